package com.jaldeza.console;

import com.tornado.core.chat.ChatMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's chat state in memory: groups in the order they were added, each with its messages.
 * Archived groups keep their messages but are left out of groupSnapshot.
 */
public final class AppStateStore {
    private final Map<String, List<ChatMessage>> groups = new LinkedHashMap<>();
    private final Set<String> archived = new HashSet<>();
    private String activeGroup;

    public List<String> groupSnapshot() {
        List<String> out = new ArrayList<>();
        for (String group : groups.keySet()) {
            if (!archived.contains(group)) out.add(group);
        }
        return out;
    }

    public List<ChatMessage> chatSnapshot(String group) {
        List<ChatMessage> messages = groups.get(group);
        return messages == null ? new ArrayList<>() : new ArrayList<>(messages);
    }

    public String activeGroup() {
        return activeGroup;
    }

    public void setActiveGroup(String group) {
        activeGroup = group;
    }

    /** Adding an archived group shows it again. */
    public void addGroup(String name) {
        groups.putIfAbsent(name, new ArrayList<>());
        archived.remove(name);
    }

    public boolean renameGroup(String oldName, String newName) {
        if (!groups.containsKey(oldName) || newName == null || newName.isBlank()
                || groups.containsKey(newName)) {
            return false;
        }
        // Rebuilt so the renamed group keeps its place in the order.
        Map<String, List<ChatMessage>> renamed = new LinkedHashMap<>();
        groups.forEach((name, messages) -> renamed.put(name.equals(oldName) ? newName : name, messages));
        groups.clear();
        groups.putAll(renamed);
        if (archived.remove(oldName)) archived.add(newName);
        if (oldName.equals(activeGroup)) activeGroup = newName;
        return true;
    }

    public boolean archiveGroup(String group) {
        if (!groups.containsKey(group)) return false;
        archived.add(group);
        reselectIfActive(group);
        return true;
    }

    public boolean deleteGroup(String group) {
        if (!groups.containsKey(group)) return false;
        groups.remove(group);
        archived.remove(group);
        reselectIfActive(group);
        return true;
    }

    /** Appends a received message, adding the group when it is new. */
    public void appendMessage(String group, ChatMessage message) {
        groups.computeIfAbsent(group, name -> new ArrayList<>()).add(message);
    }

    private void reselectIfActive(String group) {
        if (!group.equals(activeGroup)) return;
        List<String> left = groupSnapshot();
        activeGroup = left.isEmpty() ? null : left.get(0);
    }
}
