/*
 * Builds a record-style string such as Point[x=1, y=2] from a class, a semicolon-separated list of
 * field names and an array of values matched to the names by position.
 */
package com.jaldeza.console.chat;

public final class ChatConversationFormatHelper {
    public static String format(Object[] values, Class clazz, String names) {
        StringBuilder builder = new StringBuilder();
        builder.append(clazz.getSimpleName()).append("[");
        // An empty names string gives no fields, so the result is just Name[]; values needs at
        // least one entry per name, or indexing fails.
        String[] fieldNames = names.length() == 0 ? new String[0] : names.split(";");
        int i = 0;
        while (i < fieldNames.length) {
            builder.append(fieldNames[i]).append("=").append(values[i]);
            // The separator is skipped after the last field, so no trailing comma appears.
            if (i != fieldNames.length - 1) {
                builder.append(", ");
            }
            i++;
        }
        builder.append("]");
        return builder.toString();
    }
}
