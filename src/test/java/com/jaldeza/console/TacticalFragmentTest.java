/*
 * Drives the tactical screen through a started MainActivity under Robolectric. Each helper clicks
 * a real button or row, idles the main looper, and takes the newest AlertDialog or the list rows.
 * The tests cover the start state, the three marker dialog modes with their refusals, and every
 * conversations-dialog action. Each test starts from a freshly built activity.
 */
package com.jaldeza.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TacticalFragmentTest {
    MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsTacticalScreenWithSquadActive() {
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof TacticalFragment);
        // onCreate made "Squad" the active conversation, and it has no messages yet.
        assertEquals("Squad", ((Button) activity.findViewById(R.id.btn_chat)).getText().toString());
        assertEquals(List.of(), lines(R.id.chat_list));
    }

    @Test
    public void quickMarkerUsesMapCentreWhenLatLonDoNotParse() {
        AlertDialog dialog = open(R.id.btn_marker_enemy);
        type(dialog, R.id.marker_label, "Sniper");
        // "north" doesn't parse, so the quick dialog falls back to the map centre, still 0, 0 at
        // start.
        type(dialog, R.id.marker_lat, "north");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("ENEMY Sniper 0.0, 0.0"), lines(R.id.marker_list));
    }

    @Test
    public void addMarkerTakesKindFromSpinnerAndRefusesBlankLabel() {
        AlertDialog dialog = open(R.id.btn_add_marker);
        type(dialog, R.id.marker_lat, "52.5");
        type(dialog, R.id.marker_lon, "13.4");
        // The label is checked first, so a valid position alone saves nothing.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("A marker needs a label", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), lines(R.id.marker_list));

        dialog = open(R.id.btn_add_marker);
        type(dialog, R.id.marker_label, "Well");
        type(dialog, R.id.marker_lat, "52.5");
        type(dialog, R.id.marker_lon, "13.4");
        ((Spinner) dialog.findViewById(R.id.marker_kind)).setSelection(2);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("NOTE Well 52.5, 13.4"), lines(R.id.marker_list));
    }

    @Test
    public void markerDialogRefusesBadPositionAndExpiry() {
        AlertDialog dialog = open(R.id.btn_add_marker);
        type(dialog, R.id.marker_label, "Far");
        // Latitude 95 is refused with a toast of its own, the first of the two counted below.
        type(dialog, R.id.marker_lat, "95");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        dialog = open(R.id.btn_marker_friend);
        type(dialog, R.id.marker_label, "Soon");
        // 1.5 doesn't parse as a whole number of minutes.
        type(dialog, R.id.marker_expiry, "1.5");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Expiry must be whole minutes", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(List.of(), lines(R.id.marker_list));
    }

    @Test
    public void editMarkerSavesInPlace() {
        addFriend("Post");
        // Tapping a row centres the map on the marker and opens its edit dialog, prefilled.
        AlertDialog dialog = tapMarker(0);
        assertEquals("Post", ((EditText) dialog.findViewById(R.id.marker_label)).getText().toString());
        type(dialog, R.id.marker_label, "Gate");
        type(dialog, R.id.marker_lat, "1.5");
        // Save keeps the marker's id, so the one row changes; lon stays at the prefilled 0.0.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("FRIEND Gate 1.5, 0.0"), lines(R.id.marker_list));
    }

    @Test
    public void saveAsNewKeepsTheOriginal() {
        addFriend("Post");
        AlertDialog dialog = tapMarker(0);
        type(dialog, R.id.marker_label, "Copy");
        // Save as new appends a copy and leaves the original first.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(List.of("FRIEND Post 0.0, 0.0", "FRIEND Copy 0.0, 0.0"), lines(R.id.marker_list));
    }

    @Test
    public void conversationsDialogCreatesRenamesArchivesAndDeletes() {
        AlertDialog dialog = open(R.id.btn_chat);
        typeInput(dialog, "Medics");
        // A name with no tick creates the conversation and makes it active.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Medics", chatTitle());

        dialog = open(R.id.btn_chat);
        // Index 1 is Medics, listed after Squad; with a name typed, OK renames it.
        tick(dialog, 1);
        typeInput(dialog, "Medevac");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Medevac", chatTitle());

        dialog = open(R.id.btn_chat);
        tick(dialog, 1);
        // Archiving the active Medevac hands activity to Squad, the first group still shown.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Squad", chatTitle());

        dialog = open(R.id.btn_chat);
        // Archived conversations are left out of the list, so only Squad remains.
        assertEquals(1, dialog.getListView().getCount());
        tick(dialog, 0);
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        // Deleting the last conversation leaves none active, and the button shows empty text.
        assertEquals("", chatTitle());

        dialog = open(R.id.btn_chat);
        // Neither a name nor a tick: refused with a toast.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Type a name, tick one conversation, or both", ShadowToast.getTextOfLatestToast());
    }

    private void addFriend(String label) {
        AlertDialog dialog = open(R.id.btn_marker_friend);
        type(dialog, R.id.marker_label, label);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private AlertDialog open(int buttonId) {
        activity.findViewById(buttonId).performClick();
        // The dialog appears only after the main looper runs.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private AlertDialog tapMarker(int position) {
        ((ListView) activity.findViewById(R.id.marker_list)).performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void type(AlertDialog dialog, int fieldId, String text) {
        ((EditText) dialog.findViewById(fieldId)).setText(text);
    }

    private static void typeInput(AlertDialog dialog, String text) {
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
    }

    private static void tick(AlertDialog dialog, int position) {
        // An item click toggles its checkbox and fires the tick callback that fills the fragment's
        // checked array.
        dialog.getListView().performItemClick(null, position, position);
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // AlertDialog delivers button clicks through a message, so the looper is idled before
        // asserting.
        ShadowLooper.idleMainLooper();
    }

    private String chatTitle() {
        return ((Button) activity.findViewById(R.id.btn_chat)).getText().toString();
    }

    private List<String> lines(int listId) {
        ListView list = activity.findViewById(listId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.valueOf(list.getAdapter().getItem(i)));
        return out;
    }
}
