/*
 * Runs the tactical screen: markers kept in memory, a chat panel over an AppStateStore, and a
 * realtime link configured from saved relay settings. Dialog buttons, list taps and link callbacks
 * all end in the same few paths. Marker changes go through saveMarker or putMarker and then
 * refreshMarkers. Chat changes go through the chat service, or straight into the store for
 * received messages, and then refreshChat. markers, shownMarkers and mapCenter are shared by all
 * of these paths. The refresh methods use views that onCreateView finds, so they can only run
 * after it.
 */
package com.jaldeza.console;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldeza.console.chat.ChatConversation;
import com.jaldeza.console.chat.ChatService;
import com.jaldeza.console.chat.SingleChannelChatPolicy;
import com.jaldeza.console.chat.StoreBackedChatRepository;
import com.jaldeza.console.net.TornadoRealtimeClient;
import com.tornado.core.chat.ChatMessage;
import com.tornado.core.map.MapMarker;
import com.tornado.core.model.MarkerKind;

import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The tactical screen: a map stand-in (a placeholder; the map centre is a field), the marker list
 * with its dialogs, the chat panel and the relay settings of the realtime link. The static
 * save and apply methods are the handlers that the TacticalFragment*Listener classes forward to.
 */
public final class TacticalFragment extends Fragment implements TornadoRealtimeClient.Listener {
    /**
     * The single chat state for this screen; the chat service's repository is built over this same
     * store, and onEnvelope writes to it directly, so both paths see the same groups.
     */
    private final AppStateStore store = new AppStateStore();
    private final ChatService chatService = new ChatService(new StoreBackedChatRepository(store));
    /**
     * Every marker, expired ones included, in insertion order; putMarker replaces one by id at its
     * existing index.
     */
    private final List<MapMarker> markers = new ArrayList<>();
    /**
     * The markers currently listed, rebuilt by refreshMarkers in row order, so a tapped row
     * position indexes straight into this list.
     */
    private final List<MapMarker> shownMarkers = new ArrayList<>();
    private final TornadoRealtimeClient realtimeClient = new TornadoRealtimeClient(this);
    /**
     * Last place looked at: set by a marker tap and by each successful save; it prefills the
     * dialog's lat/lon fields and becomes the quick dialog's fallback position.
     */
    private LatLong mapCenter = new LatLong(0, 0);
    private ListView markerList;
    private ListView chatList;
    private Button chatButton;
    private CheckBox relayEnabled;
    private EditText relayUrl;
    private EditText relayToken;
    private TextView relayStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so the first refreshChat already finds an active conversation
        // (the tests expect "Squad").
        new SingleChannelChatPolicy().ensurePrimaryConversation(chatService);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tactical, container, false);
        markerList = view.findViewById(R.id.marker_list);
        chatList = view.findViewById(R.id.chat_list);
        chatButton = view.findViewById(R.id.btn_chat);
        view.findViewById(R.id.btn_marker_enemy).setOnClickListener(v -> showMarkerDialog(null, MarkerKind.ENEMY));
        view.findViewById(R.id.btn_marker_friend).setOnClickListener(v -> showMarkerDialog(null, MarkerKind.FRIEND));
        view.findViewById(R.id.btn_marker_note).setOnClickListener(v -> showMarkerDialog(null, MarkerKind.NOTE));
        view.findViewById(R.id.btn_add_marker).setOnClickListener(v -> showMarkerDialog(null, null));
        markerList.setOnItemClickListener((parent, item, position, id) -> {
            // Centres on the tapped marker first, so the edit dialog's lat/lon fields, which are
            // filled from mapCenter, show that marker's own position.
            mapCenter = shownMarkers.get(position).position();
            showMarkerDialog(shownMarkers.get(position), null);
        });
        chatButton.setOnClickListener(v -> showConversationsDialog());
        relayEnabled = view.findViewById(R.id.relay_wifi);
        relayUrl = view.findViewById(R.id.relay_feed_url);
        relayToken = view.findViewById(R.id.relay_api_key);
        relayStatus = view.findViewById(R.id.relay_status);
        // The fields start from the saved relay settings; when nothing was saved yet they start
        // disabled and blank.
        SharedPreferences relay = relaySettings();
        relayEnabled.setChecked(relay.getBoolean("enabled", false));
        relayUrl.setText(relay.getString("url", ""));
        relayToken.setText(relay.getString("token", ""));
        view.findViewById(R.id.relay_apply).setOnClickListener(v -> applyRelay());
        refreshMarkers();
        refreshChat();
        // applyRelay runs last: it writes the just-loaded values back unchanged and starts or
        // stops the link to match them, so a recreated screen reconnects with the saved settings.
        applyRelay();
        return view;
    }

    @Override
    public void onDestroy() {
        // The link is shut down when the fragment itself is destroyed, not when its view goes.
        realtimeClient.shutdown();
        super.onDestroy();
    }

    @Override
    public void onStatusChanged(String status) {
        // Writes into the view found in onCreateView; the tests read this text as "Realtime
        // connected", "Realtime connecting" or "Realtime offline".
        relayStatus.setText(status);
    }

    @Override
    public void onDebugLine(String line) {
        // Link diagnostics go only to the log, under the tag the tests search for the HTTP 401
        // line.
        Log.d("TacticalFragment", line);
    }

    /** A "marker.updated" marker replaces the one with its id, or is added. */
    @Override
    public void onSystemEvent(String eventType, JSONObject payload) {
        JSONObject marker = payload.optJSONObject("marker");
        // Other event types, and events without a marker object, are ignored.
        if (!"marker.updated".equals(eventType) || marker == null) return;
        MarkerKind kind;
        try {
            // A kind string the enum lacks makes valueOf throw, so it maps to UNKNOWN; a missing
            // kind fails the same way. The test's "DRONE" becomes UNKNOWN.
            kind = MarkerKind.valueOf(marker.optString("kind"));
        } catch (IllegalArgumentException ex) {
            kind = MarkerKind.UNKNOWN;
        }
        // The server's marker never expires (0) and keeps its own id, so a repeated update
        // replaces the earlier marker in place rather than adding a row.
        putMarker(new MapMarker(marker.optString("id"), marker.optString("label"),
                new LatLong(marker.optDouble("lat"), marker.optDouble("lon")), kind,
                marker.optString("notes"), 0L));
    }

    /** The payload is the message text; it lands in the conversation named by group. */
    @Override
    public void onEnvelope(byte[] payload, String senderId, String group, String type, String messageId) {
        // The text is decoded as UTF-8 and stamped with the local receive time; type is not read.
        // A group not yet known is created by appendMessage.
        store.appendMessage(group, new ChatMessage(messageId, senderId,
                new String(payload, StandardCharsets.UTF_8), System.currentTimeMillis()));
        // Only the active conversation is redrawn, so a message for another group shows once that
        // group is chosen.
        refreshChat();
    }

    /** Saves the relay settings and applies them to the realtime link. */
    private void applyRelay() {
        // Saved first, even when disabled or blank, so the next onCreateView reloads exactly what
        // was applied.
        relaySettings().edit()
                .putBoolean("enabled", relayEnabled.isChecked())
                .putString("url", relayUrl.getText().toString())
                .putString("token", relayToken.getText().toString())
                .apply();
        // Each apply hands the current fields to the link, whether or not they changed.
        realtimeClient.configure(relayEnabled.isChecked(), relayUrl.getText().toString(),
                relayToken.getText().toString());
    }

    private SharedPreferences relaySettings() {
        // Needs the fragment attached: getActivity() supplies the private "relay" preferences
        // file.
        return getActivity().getSharedPreferences("relay", Context.MODE_PRIVATE);
    }

    /** Quick marker: kind and fallback position were fixed when the dialog was built. */
    public static void saveQuickMarker(TacticalFragment fragment, EditText nameInput,
            EditText latInput, EditText lonInput, LatLong position, MarkerKind kind, EditText noteInput,
            EditText extraInput, DialogInterface dialog, int which) {
        // position was mapCenter when the dialog was built; it stands in only when the typed
        // lat/lon don't parse.
        fragment.saveMarker(null, nameInput, latInput, lonInput, position, kind, noteInput, extraInput);
    }

    /** Add marker: the kind comes from the spinner. */
    public static void saveAddedMarker(TacticalFragment fragment, EditText nameInput,
            EditText latInput, EditText lonInput, MarkerKind[] kinds, Spinner kindSpinner, EditText noteInput,
            EditText extraInput, DialogInterface dialog, int which) {
        // kinds is MarkerKind.values() and the spinner lists it in that order, so the selected
        // position is the kind's ordinal.
        fragment.saveMarker(null, nameInput, latInput, lonInput, null,
                kinds[kindSpinner.getSelectedItemPosition()], noteInput, extraInput);
    }

    /** Save: the tapped marker changes in place, keeping its id. */
    public static void saveEditedMarker(TacticalFragment fragment, Spinner kindSpinner,
            MarkerKind[] kinds, MapMarker marker, EditText nameInput, EditText latInput, EditText lonInput,
            EditText noteInput, EditText extraInput, DialogInterface dialog, int which) {
        // Passing the old id makes putMarker overwrite that marker at its list index. There is no
        // fallback, so unparsable lat/lon stop the save.
        fragment.saveMarker(marker.id(), nameInput, latInput, lonInput, null,
                kinds[kindSpinner.getSelectedItemPosition()], noteInput, extraInput);
    }

    /** Save as new: the tapped marker stays and a new one is added from the fields. */
    public static void saveMarkerAsNew(TacticalFragment fragment, Spinner kindSpinner,
            MarkerKind[] kinds, MapMarker marker, EditText nameInput, EditText latInput, EditText lonInput,
            EditText noteInput, EditText extraInput, DialogInterface dialog, int which) {
        // A null id gets a fresh random UUID, so the copy is appended after the existing markers
        // and the tapped one is untouched.
        fragment.saveMarker(null, nameInput, latInput, lonInput, null,
                kinds[kindSpinner.getSelectedItemPosition()], noteInput, extraInput);
    }

    /** Conversations dialog: which tells the button that was pressed. */
    public static void applyConversationChoice(TacticalFragment fragment, List<ChatConversation> items,
            boolean[] checked, String[] labels, EditText input, DialogInterface dialog, int which) {
        // One handler serves all three buttons; the checked array was filled by the dialog's tick
        // callback.
        ChatService chat = fragment.chatService;
        String name = input.getText().toString().trim();
        List<String> picked = new ArrayList<>();
        for (int index = 0; index < checked.length; index++) {
            // Ticks are matched to items by index, and the action uses each item's id, not its
            // shown title.
            if (checked[index]) picked.add(items.get(index).id());
        }
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            // With nothing ticked, Archive and Delete change nothing but still refresh.
            for (String id : picked) chat.archiveConversation(id);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            for (String id : picked) chat.deleteConversation(id);
        } else if (!name.isEmpty() && picked.size() <= 1) {
            if (picked.isEmpty()) {
                chat.createConversation(name);
            } else if (!chat.renameConversation(picked.get(0), name)) {
                fragment.toast("Cannot rename to " + name);
                return;
            }
            chat.setActiveConversation(name);
        } else if (name.isEmpty() && picked.size() == 1) {
            chat.setActiveConversation(picked.get(0));
        } else {
            fragment.toast("Type a name, tick one conversation, or both");
            return;
        }
        fragment.refreshChat();
    }

    /**
     * Puts a marker from the dialog's fields: under id when given, else as a new marker. Where
     * lat/lon don't parse, fallback is used if there is one. A harmless mistake shows a Toast and
     * saves nothing.
     */
    private void saveMarker(String id, EditText nameInput, EditText latInput, EditText lonInput,
                            LatLong fallback, MarkerKind kind, EditText noteInput, EditText extraInput) {
        // Checks run in the order label, position, expiry; the first that fails shows its toast
        // and nothing is put.
        String label = nameInput.getText().toString().trim();
        if (label.isEmpty()) {
            toast("A marker needs a label");
            return;
        }
        LatLong position;
        try {
            // Both numbers must parse; if only lon fails, the fallback replaces both.
            position = new LatLong(Double.parseDouble(latInput.getText().toString().trim()),
                    Double.parseDouble(lonInput.getText().toString().trim()));
        } catch (NumberFormatException ex) {
            if (fallback == null) {
                toast("Latitude and longitude must be numbers");
                return;
            }
            position = fallback;
        } catch (IllegalArgumentException ex) {
            toast(ex.getMessage());
            return;
        }
        String expiry = extraInput.getText().toString().trim();
        long expiresAtMs;
        try {
            // Minutes become an absolute time: "10" gives now plus 600 000 ms. Empty means never
            // expires (0). A typed 0 or a negative count gives a time not after now, so
            // refreshMarkers hides the marker at once.
            expiresAtMs = expiry.isEmpty() ? 0L : System.currentTimeMillis() + Long.parseLong(expiry) * 60_000L;
        } catch (NumberFormatException ex) {
            toast("Expiry must be whole minutes");
            return;
        }
        // Set only once every check has passed, so the next dialog opens at the saved position.
        mapCenter = position;
        putMarker(new MapMarker(id == null ? UUID.randomUUID().toString() : id, label, position, kind,
                noteInput.getText().toString().trim(), expiresAtMs));
    }

    /** Replaces the marker with the same id, or adds it. */
    private void putMarker(MapMarker marker) {
        int index = 0;
        while (index < markers.size() && !markers.get(index).id().equals(marker.id())) index++;
        if (index < markers.size()) {
            markers.set(index, marker);
        } else {
            markers.add(marker);
        }
        // The list is rebuilt after every put, which also drops markers that expired since the
        // last refresh.
        refreshMarkers();
    }

    /** marker null: a quick dialog when quickKind is given, else the add dialog. */
    private void showMarkerDialog(MapMarker marker, MarkerKind quickKind) {
        // The same form serves all three dialog modes; it is inflated without a parent because the
        // AlertDialog hosts it.
        View form = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_marker, null);
        EditText nameInput = form.findViewById(R.id.marker_label);
        EditText latInput = form.findViewById(R.id.marker_lat);
        EditText lonInput = form.findViewById(R.id.marker_lon);
        EditText noteInput = form.findViewById(R.id.marker_notes);
        EditText extraInput = form.findViewById(R.id.marker_expiry);
        Spinner kindSpinner = form.findViewById(R.id.marker_kind);
        // Spinner entries follow MarkerKind.values(), so a kind's ordinal is its spinner position
        // and the reverse.
        MarkerKind[] kinds = MarkerKind.values();
        kindSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, kinds));
        // Lat/lon start at mapCenter in every mode; for an edit, the row tap has just set it to
        // the marker's own position.
        latInput.setText(String.valueOf(mapCenter.latitude));
        lonInput.setText(String.valueOf(mapCenter.longitude));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(form)
                .setNegativeButton(android.R.string.cancel, null);
        if (marker != null) {
            nameInput.setText(marker.label());
            noteInput.setText(marker.notes());
            kindSpinner.setSelection(marker.kind().ordinal());
            // Example: 90 s left gives (90 000 + 59 999) / 60 000 = 2. A never-expiring marker (0)
            // leaves the field empty.
            if (marker.expiresAtMs() != 0) {
                // Minutes left, rounded up.
                extraInput.setText(String.valueOf((marker.expiresAtMs() - System.currentTimeMillis() + 59_999L) / 60_000L));
            }
            // Edit mode: Save keeps the marker's id, Save as new adds a copy, and Cancel just
            // closes.
            builder.setTitle(marker.label())
                    .setPositiveButton("Save", new TacticalFragmentEditMarkerListener(this, kindSpinner, kinds,
                            marker, nameInput, latInput, lonInput, noteInput, extraInput))
                    .setNeutralButton("Save as new", new TacticalFragmentSaveMarkerListener(this, kindSpinner,
                            kinds, marker, nameInput, latInput, lonInput, noteInput, extraInput));
        } else if (quickKind != null) {
            // Quick mode fixes the kind, so the spinner is hidden and never read.
            kindSpinner.setVisibility(View.GONE);
            // mapCenter is captured here as the listener's fallback; later reassignments of the
            // field don't reach this dialog.
            builder.setTitle(quickKind.name())
                    .setPositiveButton(android.R.string.ok, new TacticalFragmentNewMarkerListener(this, nameInput,
                            latInput, lonInput, mapCenter, quickKind, noteInput, extraInput));
        } else {
            // Add mode: the kind comes from the spinner, and there is no fallback position.
            builder.setTitle(R.string.add_marker)
                    .setPositiveButton(android.R.string.ok, new TacticalFragmentMarkerEditListener(this, nameInput,
                            latInput, lonInput, kinds, kindSpinner, noteInput, extraInput));
        }
        builder.show();
    }

    private void showConversationsDialog() {
        // items, labels and checked share one order, so a tick at index i refers to items.get(i).
        List<ChatConversation> items = chatService.conversations();
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = items.get(i).title();
        boolean[] checked = new boolean[labels.length];
        EditText input = new EditText(getActivity());
        input.setHint(R.string.menu_add_group);
        // One listener instance is passed for all three buttons; it reads checked after the tick
        // callback below has updated it.
        TacticalFragmentMultiChoiceListener listener =
                new TacticalFragmentMultiChoiceListener(this, items, checked, labels, input);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.panel_chat)
                .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setView(input)
                .setPositiveButton(android.R.string.ok, listener)
                .setNeutralButton("Archive", listener)
                .setNegativeButton("Delete", listener)
                .show();
    }

    /** Lists the markers not yet expired: kind, label, lat, lon. */
    private void refreshMarkers() {
        long now = System.currentTimeMillis();
        shownMarkers.clear();
        List<String> lines = new ArrayList<>();
        for (MapMarker marker : markers) {
            // Expiry is judged only at refresh time; an expired marker stays in markers but gets
            // no row.
            if (marker.expiresAtMs() != 0 && marker.expiresAtMs() <= now) continue;
            shownMarkers.add(marker);
            // Row text looks like "FRIEND Checkpoint 52.52, 13.405": the enum name, the label,
            // then latitude and longitude.
            lines.add(marker.kind() + " " + marker.label() + " " + marker.position().latitude + ", "
                    + marker.position().longitude);
        }
        // A new adapter each time; row positions line up with shownMarkers because both were
        // filled in the same loop.
        markerList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, lines));
    }

    /** Shows the active conversation's id and its messages, newest last. */
    private void refreshChat() {
        // The button shows the active conversation's id; after the last conversation is deleted,
        // the tests see empty text.
        chatButton.setText(chatService.activeConversationId());
        List<String> lines = new ArrayList<>();
        // Messages come in the order the service returns them and become "sender: text" rows.
        for (ChatMessage message : chatService.activeMessages()) {
            lines.add(message.sender() + ": " + message.text());
        }
        chatList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, lines));
    }

    private void toast(String text) {
        // Needs the fragment attached, like relaySettings.
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }
}
