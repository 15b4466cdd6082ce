/*
 * Thin facade over a ChatRepository. Each method delegates straight to the repository with no
 * caching or validation, so unknown ids and null values behave however the repository handles
 * them.
 */
package com.jaldeza.console.chat;

import com.tornado.core.chat.ChatMessage;

import java.util.List;

public final class ChatService {
    private final ChatRepository repository;

    public ChatService(ChatRepository chatRepository) {
        this.repository = chatRepository;
    }

    public List<ChatConversation> conversations() {
        return repository.listConversations();
    }

    public String activeConversationId() {
        return repository.activeConversationId();
    }

    public void setActiveConversation(String conversationId) {
        repository.setActiveConversation(conversationId);
    }

    /**
     * Reads the active id first, then fetches its messages, so the repository receives whatever
     * activeConversationId returned.
     */
    public List<ChatMessage> activeMessages() {
        return repository.messages(activeConversationId());
    }

    public List<ChatMessage> messages(String conversationId) {
        return repository.messages(conversationId);
    }

    /**
     * Returns nothing, so callers that need the new conversation must list the conversations
     * again.
     */
    public void createConversation(String title) {
        repository.createConversation(title);
    }

    public boolean renameConversation(String conversationId, String newTitle) {
        return repository.renameConversation(conversationId, newTitle);
    }

    public boolean archiveConversation(String conversationId) {
        return repository.archiveConversation(conversationId);
    }

    public boolean deleteConversation(String conversationId) {
        return repository.deleteConversation(conversationId);
    }
}
