/*
 * Immutable conversation entry with an id, a display title and an archived flag.
 */
package com.jaldeza.console.chat;

public record ChatConversation(String id, String title, boolean archived) {
}
