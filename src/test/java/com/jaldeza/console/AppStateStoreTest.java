/*
 * Checks AppStateStore's rename rules, and how archiving, deleting and re-adding groups move the
 * active group while keeping messages.
 */
package com.jaldeza.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tornado.core.chat.ChatMessage;

import org.junit.Test;

import java.util.List;

public class AppStateStoreTest {
    private final AppStateStore store = new AppStateStore();
    private final ChatMessage hello = new ChatMessage("1", "alpha", "hello", 1L);

    @Test
    public void renameRefusesTakenBlankOrUnknownNames() {
        store.addGroup("Squad");
        store.addGroup("Medics");
        store.appendMessage("Medics", hello);
        store.setActiveGroup("Medics");
        assertFalse(store.renameGroup("Medics", "Squad"));
        assertFalse(store.renameGroup("Medics", " "));
        assertFalse(store.renameGroup("Nobody", "Other"));
        // Only this fourth rename passes: the group stays second in the order, keeps its message
        // and stays active.
        assertTrue(store.renameGroup("Medics", "Medevac"));
        assertEquals(List.of("Squad", "Medevac"), store.groupSnapshot());
        assertEquals(List.of(hello), store.chatSnapshot("Medevac"));
        assertEquals("Medevac", store.activeGroup());
    }

    @Test
    public void archivingOrDeletingTheActiveGroupSelectsTheFirstLeft() {
        store.addGroup("Squad");
        store.addGroup("Medics");
        store.addGroup("Recon");
        store.appendMessage("Recon", hello);
        store.setActiveGroup("Recon");
        assertTrue(store.archiveGroup("Recon"));
        // Recon was active, so archiving it selects the first group still shown.
        assertEquals("Squad", store.activeGroup());
        assertEquals(List.of(hello), store.chatSnapshot("Recon"));
        assertTrue(store.deleteGroup("Squad"));
        // Recon is archived and skipped, so Medics is the first group left.
        assertEquals("Medics", store.activeGroup());
        assertFalse(store.deleteGroup("Squad"));
        assertFalse(store.archiveGroup("Nobody"));
        // Re-adding the archived Recon shows it again in its old place after Medics, with its
        // message kept.
        store.addGroup("Recon");
        assertEquals(List.of("Medics", "Recon"), store.groupSnapshot());
        assertEquals(List.of(hello), store.chatSnapshot("Recon"));
    }
}
