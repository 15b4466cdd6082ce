/*
 * Both format helpers give the same text for the same input: an empty name list yields the class's
 * simple name with empty brackets, and "id;title" pairs each name with the value at its index.
 */
package com.jaldeza.console;

import static org.junit.Assert.assertEquals;

import com.jaldeza.console.chat.ChatConversationFormatHelper;

import org.junit.Test;

public class RecordTextHelpersTest {
    @Test
    public void noNamesGiveEmptyBrackets() {
        Object[] values = {"Squad", "Squad"};
        assertEquals("String[]", IncomingLogEntryFormatHelper.format(values, String.class, ""));
        assertEquals("String[]", ChatConversationFormatHelper.format(values, String.class, ""));
        assertEquals("String[id=Squad, title=Squad]", IncomingLogEntryFormatHelper.format(values, String.class, "id;title"));
        assertEquals("String[id=Squad, title=Squad]", ChatConversationFormatHelper.format(values, String.class, "id;title"));
    }
}
