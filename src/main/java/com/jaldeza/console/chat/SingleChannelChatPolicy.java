/*
 * Makes sure a conversation with id Squad exists and is active, creating it through ChatService
 * when it is missing.
 */
package com.jaldeza.console.chat;

public final class SingleChannelChatPolicy {
    public static final String PRIMARY_CHANNEL_ID = "Squad";

    public String ensurePrimaryConversation(ChatService chatService) {
        // Without a service the fixed id is still returned, so callers always get a channel id.
        if (chatService == null) {
            return PRIMARY_CHANNEL_ID;
        }

        boolean hasPrimary = false;
        for (ChatConversation conversation : chatService.conversations()) {
            if (conversation == null) continue;
            // The match ignores case, so an existing squad conversation counts and no second one
            // is created.
            if (PRIMARY_CHANNEL_ID.equalsIgnoreCase(conversation.id())) {
                hasPrimary = true;
                break;
            }
        }
        if (!hasPrimary) {
            chatService.createConversation(PRIMARY_CHANNEL_ID);
        }
        // Set active on every call, even when the conversation already existed.
        chatService.setActiveConversation(PRIMARY_CHANNEL_ID);
        return PRIMARY_CHANNEL_ID;
    }
}
