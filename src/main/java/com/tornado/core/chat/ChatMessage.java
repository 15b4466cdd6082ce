package com.tornado.core.chat;

/**
 * One chat line of a conversation; timeMs is when it was sent or received.
 */
public record ChatMessage(String id, String sender, String text, long timeMs) {
}
