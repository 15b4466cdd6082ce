/*
 * Runs a local TeamServer loaded from stub data and a full MainActivity under Robolectric, then
 * drives the realtime link only through the relay fields and their Apply button. Link work reaches
 * the views through the main looper, so every check polls with waitFor or settle, which idle that
 * looper until a condition holds or the time passes. The tests cover connecting, live updates, a
 * refused token, going offline, changing settings while connected and a session ended by the
 * server.
 */
package com.jaldeza.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import teamserver.TeamServer;

@RunWith(RobolectricTestRunner.class)
public class RealtimeLinkTest {
    TeamServer server;
    String url;
    ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        // The token "secret" given here is the one the tests type into the relay field; "wrong" in
        // another test is refused.
        server = new TeamServer("secret", new JSONObject(Files.readString(Path.of("stubs/team-data.json"))));
        // start(0) returns the base URL that the relay field is set to.
        url = server.start(0);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stop() {
        // The activity goes first, so the fragment shuts the link down before the server closes.
        controller.destroy();
        server.close();
    }

    @Test
    public void connectRegistersPresenceAndLoadsMarkersAndMessages() throws Exception {
        apply(true, url, "secret");
        // Status, both lists and presence update independently, so one condition waits for all of
        // them.
        waitFor(() -> status().equals("Realtime connected") && lines(R.id.marker_list).size() == 2
                && lines(R.id.chat_list).size() == 1 && !server.presence.isEmpty());
        assertEquals(List.of("FRIEND Checkpoint 52.52, 13.405", "ENEMY Observer 52.53, 13.41"), lines(R.id.marker_list));
        assertEquals(List.of("alpha: Rally at the checkpoint"), lines(R.id.chat_list));
        // The first presence record the server received is JSON naming the android platform.
        assertEquals("android", new JSONObject(server.presence.get(0)).optString("platform"));

        controller.get().findViewById(R.id.btn_chat).performClick();
        AlertDialog conversations = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Ticks the second conversation; OK with no typed name then makes it active, so the chat
        // list shows its message.
        conversations.getListView().performItemClick(null, 1, 1);
        conversations.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> lines(R.id.chat_list).equals(List.of("bravo: Two vehicles heading east")));
    }

    @Test
    public void liveFramesUpdateMarkersAndChat() throws Exception {
        apply(true, url, "secret");
        waitFor(() -> lines(R.id.chat_list).size() == 1 && lines(R.id.marker_list).size() == 2);
        // The unknown kind "DRONE" arrives as UNKNOWN, and the id cp-1 replaces the first marker
        // in place, as the check below shows.
        server.publish("{\"kind\":\"SYSTEM_EVENT\",\"event_type\":\"marker.updated\",\"payload\":{\"marker\":"
                + "{\"id\":\"cp-1\",\"label\":\"Roadblock\",\"lat\":1.5,\"lon\":2.5,\"kind\":\"DRONE\",\"notes\":\"\"}}}");
        // An envelope for Squad, the active group, appends a row after alpha's message.
        server.publish("{\"kind\":\"TORNADO_ENVELOPE\",\"payloadBase64\":\"Q29weQ==\",\"senderId\":\"charlie\","
                + "\"group\":\"Squad\",\"type\":\"CHAT\",\"messageId\":\"msg-3\"}");
        waitFor(() -> lines(R.id.chat_list).size() == 2);
        assertEquals(List.of("alpha: Rally at the checkpoint", "charlie: Copy"), lines(R.id.chat_list));
        assertEquals(List.of("UNKNOWN Roadblock 1.5, 2.5", "ENEMY Observer 52.53, 13.41"), lines(R.id.marker_list));
    }

    @Test
    public void wrongTokenDoesNotConnect() {
        apply(true, url, "wrong");
        // The 401 is seen only in the log, through onDebugLine under the TacticalFragment tag.
        waitFor(() -> ShadowLog.getLogsForTag("TacticalFragment").stream()
                .anyMatch(log -> log.msg.contains("channel HTTP 401")));
        // A refused token leaves the status at connecting and loads no markers.
        assertEquals("Realtime connecting", status());
        assertEquals(List.of(), lines(R.id.marker_list));
    }

    @Test
    public void disabledOrBlankSettingsStayOfflineAndAreSaved() throws Exception {
        // Disabled before the connect that is loading the channel can open its socket (the link's
        // lock holds it back): that socket is not opened.
        Field client = TacticalFragment.class.getDeclaredField("realtimeClient");
        client.setAccessible(true);
        // The fragment is looked up by its container id; both applies run while its link is
        // locked.
        synchronized (client.get(controller.get().getFragmentManager().findFragmentById(R.id.fragment_container))) {
            apply(true, url, "secret");
            apply(false, url, "secret");
        }
        // Wall-clock settling gives the queued connect time to run and find the link disabled.
        settle(1_000L);
        assertEquals("Realtime offline", status());
        // server.sockets holds the server's open sockets; none was opened.
        assertEquals(0, server.sockets.size());

        apply(true, url, "secret");
        waitFor(() -> status().equals("Realtime connected"));
        apply(false, url, "secret");
        // The closed socket's own callbacks come later and must leave the link offline.
        waitFor(() -> server.sockets.isEmpty());
        settle(500L);
        assertEquals("Realtime offline", status());
        // Enabled but with a blank URL, the link stays offline.
        apply(true, " ", "secret");
        waitFor(() -> status().equals("Realtime offline"));

        // Rebuilding the activity reloads the saved fields, blank URL included, and applies them
        // again, which keeps the link offline.
        controller.destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(((CheckBox) controller.get().findViewById(R.id.relay_wifi)).isChecked());
        assertEquals(" ", ((EditText) controller.get().findViewById(R.id.relay_feed_url)).getText().toString());
        assertEquals("secret", ((EditText) controller.get().findViewById(R.id.relay_api_key)).getText().toString());
        waitFor(() -> status().equals("Realtime offline"));
    }

    @Test
    public void changedSettingsWhileConnectedKeepOneSocket() {
        apply(true, url, "secret");
        waitFor(() -> status().equals("Realtime connected"));
        // Two quick changes, the host swapped and then swapped back; the link must end with one
        // open socket.
        apply(true, url.replace("127.0.0.1", "localhost"), "secret");
        apply(true, url, "secret");
        settle(1_000L);
        // Runs a reconnect that the replaced socket's close would have scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle(1_000L);
        assertEquals("Realtime connected", status());
        assertEquals(1, server.sockets.size());
    }

    @Test
    public void sessionEndedByServerReconnects() {
        apply(true, url, "secret");
        waitFor(() -> status().equals("Realtime connected") && server.sockets.size() == 1);
        // The server closes with code 1000, a normal close.
        server.sockets.get(0).close(1000, "session over");
        waitFor(() -> !status().equals("Realtime connected"));
        // Advances main-looper time by 2 s so a reconnect scheduled within that time runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A second presence record shows that the link registered again.
        waitFor(() -> status().equals("Realtime connected") && server.presence.size() == 2);
    }

    private void apply(boolean enabled, String baseUrl, String token) {
        MainActivity activity = controller.get();
        ((CheckBox) activity.findViewById(R.id.relay_wifi)).setChecked(enabled);
        ((EditText) activity.findViewById(R.id.relay_feed_url)).setText(baseUrl);
        ((EditText) activity.findViewById(R.id.relay_api_key)).setText(token);
        // Clicking Apply runs applyRelay, which saves the fields and configures the link.
        activity.findViewById(R.id.relay_apply).performClick();
    }

    /** Runs what the link posted to the main looper for the given time. */
    private static void settle(long ms) {
        // Keeps idling the looper until the time has passed, rather than just sleeping.
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Runs what the link posted to the main looper until the condition holds, for 10 s at most. */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000L;
        do {
            // Runs everything posted so far before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Lets the link's other threads make progress between rounds.
            Thread.yield();
        } while (System.currentTimeMillis() < end);
        // Fails the test after 10 s of wall-clock time.
        throw new AssertionError("condition not reached in 10 s");
    }

    private String status() {
        return ((TextView) controller.get().findViewById(R.id.relay_status)).getText().toString();
    }

    private List<String> lines(int listId) {
        ListView list = controller.get().findViewById(listId);
        List<String> out = new ArrayList<>();
        // Reads each adapter item in its string form, which is the row text.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.valueOf(list.getAdapter().getItem(i)));
        return out;
    }
}
