/*
 * Combines the array hash of the field values, multiplied by 31, with the class hash.
 */
package com.jaldeza.console;

import java.util.Arrays;

public final class IncomingLogEntryHashHelper {
    public static int hash(Class clazz, Object[] values) {
        return Arrays.hashCode(values) * 31 + clazz.hashCode();
    }
}
