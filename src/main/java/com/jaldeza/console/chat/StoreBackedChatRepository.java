/*
 * Implements ChatRepository on top of AppStateStore by treating store groups as conversations.
 * Each group name serves as both the id and the title, and each operation maps to the matching
 * group call on the store. Because ids are group names, the title given to createConversation
 * becomes the new conversation's id.
 */
package com.jaldeza.console.chat;

import com.tornado.core.chat.ChatMessage;
import com.jaldeza.console.AppStateStore;

import java.util.ArrayList;
import java.util.List;

public final class StoreBackedChatRepository implements ChatRepository {
    private final AppStateStore store;

    public StoreBackedChatRepository(AppStateStore appStateStore) {
        this.store = appStateStore;
    }

    @Override
    public List<ChatConversation> listConversations() {
        List<ChatConversation> out = new ArrayList<>();
        // Each store group becomes a conversation whose id and title are the group name
        for (String group : store.groupSnapshot()) {
            // The archived flag is false for every listed entry, whatever archiveGroup calls were
            // made.
            out.add(new ChatConversation(group, group, false));
        }

        return out;
    }

    @Override
    public List<ChatMessage> messages(String conversationId) {
        return store.chatSnapshot(conversationId);
    }

    @Override
    public String activeConversationId() {
        return store.activeGroup();
    }

    @Override
    public void setActiveConversation(String conversationId) {
        store.setActiveGroup(conversationId);
    }

    @Override
    public void createConversation(String title) {
        store.addGroup(title);
    }

    @Override
    public boolean renameConversation(String conversationId, String newTitle) {
        // Renaming a group also changes the conversation's id, because listConversations uses the
        // group name as the id.
        return store.renameGroup(conversationId, newTitle);
    }

    @Override
    public boolean archiveConversation(String conversationId) {
        return store.archiveGroup(conversationId);
    }

    @Override
    public boolean deleteConversation(String conversationId) {
        // The store's boolean result is returned unchanged, so false means the store declined or
        // did not find the group.
        return store.deleteGroup(conversationId);
    }
}
