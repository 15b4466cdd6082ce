/*
 * Storage contract for chat conversations, their messages and which conversation is active.
 * Rename, archive and delete report success as a boolean, while creation returns nothing.
 */
package com.jaldeza.console.chat;

import com.tornado.core.chat.ChatMessage;

import java.util.List;

public interface ChatRepository {
    List<ChatConversation> listConversations();

    List<ChatMessage> messages(String conversationId);

    String activeConversationId();

    void setActiveConversation(String conversationId);

    /**
     * Takes only a title; how the id is chosen is left to each implementation.
     */
    void createConversation(String title);

    boolean renameConversation(String conversationId, String newTitle);

    boolean archiveConversation(String conversationId);

    boolean deleteConversation(String conversationId);
}
