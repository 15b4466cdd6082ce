/*
 * Keeps a WebSocket link to the first team channel a server lists and hands what arrives to a
 * Listener on the Android main thread. configure stores the base URL and token and starts connect,
 * which on a single worker thread loads the channel id over HTTP and then opens the socket. Once
 * the socket opens, presence is posted and a marker snapshot is fetched, while incoming frames
 * pass through consumeFrame as system events or envelopes. Failures and server closes schedule
 * connect again on the main handler with a doubling delay. The socket, enabled and closed are read
 * and written under the object lock, and after shutdown the instance never connects again.
 */
package com.jaldeza.console.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TornadoRealtimeClient {
    /**
     * Every callback reaches the listener through mainHandler, so all of them run on the main
     * thread in the order they were posted.
     */
    public interface Listener {
        void onStatusChanged(String status);
        void onDebugLine(String line);
        void onSystemEvent(String eventType, JSONObject payload);
        void onEnvelope(byte[] payload, String senderId, String group, String type, String messageId);
    }

    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final OkHttpClient webSocketClient = new OkHttpClient.Builder().build();
    private WebSocket socket;
    /**
     * Only configure sets this; shutdown clears it, and connect, scheduleReconnect and openSocket
     * stop while it is false.
     */
    private boolean enabled;
    /**
     * Only shutdown sets this and nothing resets it, so after shutdown configure only posts
     * "Realtime offline".
     */
    private boolean closed;
    private String baseUrl = "";
    private String bearerToken = "";
    private String configurationKey = "";
    /**
     * Backoff delay for the next reconnect, doubled per scheduled retry up to 30 s and reset to 1
     * s on each open or new configuration.
     */
    private long reconnectDelayMs = 1_000L;
    /**
     * Newest created_at_ms seen in any message, sent as after_ms on each new socket.
     */
    private long lastEventMs = 0L;

    /**
     * A single instance is kept so removeCallbacks can find and cancel a pending reconnect.
     */
    private final Runnable reconnectRunnable = this::connect;

    public TornadoRealtimeClient(Listener listener) {
        this.listener = listener;
    }

    public synchronized void configure(boolean enabled, String baseUrl, String bearerToken) {
        String nextBase = trimSlash(baseUrl);
        String nextToken = bearerToken == null ? "" : bearerToken.trim();
        String key = enabled + "|" + nextBase + "|" + nextToken;
        // An unchanged configuration with a live socket is a no-op; with no socket (offline or
        // waiting to retry) the same settings still redo the steps below.
        if (key.equals(configurationKey) && socket != null) {
            return;
        }
        configurationKey = key;
        this.enabled = enabled;
        this.baseUrl = nextBase;
        this.bearerToken = nextToken;
        // Cancels a pending backoff so it cannot start a second connect beside the one below.
        mainHandler.removeCallbacks(reconnectRunnable);
        closeSocket();
        if (closed || !enabled || this.baseUrl.isBlank() || this.bearerToken.isBlank()) {
            postStatus("Realtime offline");
            return;
        }
        reconnectDelayMs = 1_000L;
        connect();
    }

    public synchronized void shutdown() {
        closed = true;
        enabled = false;
        mainHandler.removeCallbacks(reconnectRunnable);
        closeSocket();
        executor.shutdownNow();
    }

    /**
     * Runs on the caller's thread, either configure's or the main thread through
     * reconnectRunnable, and moves all network work to the executor; its single thread runs
     * channel loading, presence and snapshot tasks one at a time in order.
     */
    private void connect() {
        if (closed || !enabled || baseUrl.isBlank() || bearerToken.isBlank()) return;
        postStatus("Realtime connecting");
        executor.execute(() -> {
            try {
                String channelId = loadTeamChannelId();
                // No channel is treated like a failure and retried with backoff.
                if (channelId.isBlank()) {
                    postDebug("Realtime connection blocked: no team channel");
                    scheduleReconnect();
                    return;
                }
                String wsBase = baseUrl.startsWith("https://")
                        ? "wss://" + baseUrl.substring("https://".length())
                        : "ws://" + baseUrl.substring("http://".length());
                // On the first connect lastEventMs is 0, so after_ms=0; later sockets ask only for
                // messages after the newest one already seen.
                String url = wsBase + "/v2/realtime/channels/ws/" + channelId
                        + "?after_ms=" + Math.max(0L, lastEventMs) + "&max_session_s=900";
                Request request = new Request.Builder()
                        .url(url)
                        .header("Authorization", "Bearer " + bearerToken)
                        .build();
                openSocket(request, new WebSocketListener() {
                    @Override public void onOpen(WebSocket webSocket, Response response) {
                        // Resets the backoff so the next failure waits 1 s again; the two calls
                        // below queue behind any task still on the executor.
                        reconnectDelayMs = 1_000L;
                        postStatus("Realtime connected");
                        postPresence();
                        requestMarkerSnapshot();
                    }

                    @Override public void onMessage(WebSocket webSocket, String text) {
                        consumeFrame(text);
                    }

                    @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                        // A socket that configure or shutdown already closed must not reconnect.
                        if (!isCurrent(webSocket)) return;
                        postStatus("Realtime reconnecting");
                        postDebug("Realtime socket error: " + t.getClass().getSimpleName());
                        scheduleReconnect();
                    }

                    @Override public void onClosing(WebSocket webSocket, int code, String reason) {
                        // Answers a close from the server, such as the end of max_session_s, so
                        // that onClosed follows and the link reconnects.
                        webSocket.close(1000, null);
                    }

                    @Override public void onClosed(WebSocket webSocket, int code, String reason) {
                        if (!isCurrent(webSocket)) return;
                        postStatus("Realtime reconnecting");
                        scheduleReconnect();
                    }
                });
            } catch (Exception ex) {
                postDebug("Realtime connect error: " + ex.getClass().getSimpleName() + ": " + safe(ex.getMessage()));
                scheduleReconnect();
            }
        });
    }

    /**
     * Sends {"platform":"android"}; the outcome only reaches the listener as a debug line, and the
     * connection is disconnected in every case.
     */
    private void postPresence() {
        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                JSONObject body = new JSONObject();
                body.put("platform", "android");
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                conn = (HttpURLConnection) new URL(baseUrl + "/v2/tornado/presence").openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(6_000);
                conn.setReadTimeout(10_000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
                int code = conn.getResponseCode();
                // The response body is drained from the input or error stream and discarded; only
                // the status code decides the debug line.
                readUtf8(code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream());
                if (code >= 200 && code < 300) {
                    postDebug("Realtime presence registered");
                } else {
                    postDebug("Realtime presence failed HTTP " + code);
                }
            } catch (Exception ex) {
                postDebug("Realtime presence error: " + ex.getClass().getSimpleName());
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * Each marker object is posted as a "marker.updated" event flagged snapshot=true, the same
     * event type live system events may use, so the listener can treat both alike.
     */
    private void requestMarkerSnapshot() {
        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(baseUrl + "/v2/markers").openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(6_000);
                conn.setReadTimeout(10_000);
                conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
                conn.setRequestProperty("Accept", "application/json");
                int code = conn.getResponseCode();
                String body = readUtf8(code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream());
                if (code < 200 || code >= 300) {
                    postDebug("Realtime snapshot failed HTTP " + code);
                    return;
                }
                JSONArray markers = new JSONObject(body).optJSONArray("markers");
                // A body without a "markers" array ends silently, with no debug line.
                if (markers == null) return;
                for (int i = 0; i < markers.length(); i++) {
                    JSONObject marker = markers.optJSONObject(i);
                    if (marker == null) continue;
                    JSONObject payload = new JSONObject();
                    payload.put("marker", marker);
                    payload.put("snapshot", true);
                    postSystemEvent("marker.updated", payload);
                }
                // The count is the array length, so entries skipped as non-objects are counted
                // too.
                postDebug("Realtime snapshot loaded: " + markers.length() + " marker(s)");
            } catch (Exception ex) {
                postDebug("Realtime snapshot error: " + ex.getClass().getSimpleName());
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * Uses only the first channel: a missing or empty array, a non-object first entry or one
     * without "id" all give "". Non-2xx responses throw with the code and body.
     */
    private String loadTeamChannelId() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + "/v2/channels").openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(6_000);
        conn.setReadTimeout(10_000);
        conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
        conn.setRequestProperty("Accept", "application/json");
        int code;
        String body;
        try {
            code = conn.getResponseCode();
            body = readUtf8(code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream());
        } finally {
            // The connection is released before the body is parsed, even if reading fails.
            conn.disconnect();
        }
        if (code < 200 || code >= 300) throw new IllegalStateException("channel HTTP " + code + " " + body);
        JSONArray channels = new JSONObject(body).optJSONArray("channels");
        if (channels == null || channels.length() == 0) return "";
        JSONObject first = channels.optJSONObject(0);
        return first == null ? "" : first.optString("id", "");
    }

    /**
     * Called on OkHttp's socket thread. A frame holds a "messages" array, and each message's
     * "body" is itself a JSON string parsed a second time.
     */
    private void consumeFrame(String frameText) {
        try {
            JSONObject frame = new JSONObject(frameText == null ? "{}" : frameText);
            JSONArray messages = frame.optJSONArray("messages");
            if (messages == null) return;
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message == null) continue;
                try {
                    // Runs before the body is parsed, so a message whose body is rejected still
                    // advances the resume point; for messages at 1500 and 1200 it ends at 1500.
                    lastEventMs = Math.max(lastEventMs, message.optLong("created_at_ms", 0L));
                    JSONObject body = new JSONObject(message.optString("body", "{}"));
                    if ("SYSTEM_EVENT".equals(body.optString("kind", ""))) {
                        JSONObject payload = body.optJSONObject("payload");
                        postSystemEvent(body.optString("event_type", ""), payload == null ? new JSONObject() : payload);
                    } else if ("TORNADO_ENVELOPE".equals(body.optString("kind", ""))) {
                        byte[] payload = Base64.decode(body.optString("payloadBase64", ""), Base64.DEFAULT);
                        postEnvelope(payload, body.optString("senderId", ""), body.optString("group", "Chat"), body.optString("type", "TORNADO_ENVELOPE"), body.optString("messageId", ""));
                    }
                } catch (Exception ex) {
                    postDebug("Realtime message ignored: " + ex.getClass().getSimpleName());
                }
            }
        } catch (Exception ex) {
            postDebug("Realtime frame ignored: " + ex.getClass().getSimpleName());
        }
    }

    /**
     * Delays run 1, 2, 4, 8, 16, 30, 30 s: the post uses the current value, then the next is
     * doubled and capped at 30 000 ms.
     */
    private synchronized void scheduleReconnect() {
        if (closed || !enabled) return;
        // Leaves at most one reconnect pending when failure and close both fire.
        mainHandler.removeCallbacks(reconnectRunnable);
        mainHandler.postDelayed(reconnectRunnable, reconnectDelayMs);
        reconnectDelayMs = Math.min(30_000L, reconnectDelayMs * 2L);
    }

    /**
     * Holds the lock so that the socket's callbacks see it assigned. A socket that an earlier
     * connect opened meanwhile is closed, not left open beside the new one, and none opens once
     * configure disabled the link or shutdown ran while the channel was loading.
     */
    private synchronized void openSocket(Request request, WebSocketListener socketListener) {
        if (closed || !enabled) return;
        closeSocket();
        socket = webSocketClient.newWebSocket(request, socketListener);
    }

    /**
     * Compares by identity under the lock, so callbacks of a socket closeSocket already cleared
     * see false.
     */
    private synchronized boolean isCurrent(WebSocket webSocket) {
        return webSocket == socket;
    }

    /**
     * Nulls the field right after closing so later callbacks from that socket fail isCurrent and
     * do not reconnect.
     */
    private synchronized void closeSocket() {
        if (socket != null) {
            socket.close(1000, "reconfigure");
            socket = null;
        }
    }

    private void postStatus(String status) { mainHandler.post(() -> listener.onStatusChanged(status)); }
    private void postDebug(String line) { mainHandler.post(() -> listener.onDebugLine(line)); }
    private void postSystemEvent(String type, JSONObject payload) { mainHandler.post(() -> listener.onSystemEvent(type, payload)); }
    private void postEnvelope(byte[] payload, String sender, String group, String type, String messageId) { mainHandler.post(() -> listener.onEnvelope(payload, sender, group, type, messageId)); }

    /**
     * A null stream, as getErrorStream can return, gives ""; otherwise the whole stream is read,
     * closed and decoded as UTF-8.
     */
    private static String readUtf8(InputStream in) throws Exception {
        if (in == null) return "";
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) out.write(buffer, 0, read);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static String trimSlash(String value) {
        String text = value == null ? "" : value.trim();
        while (text.endsWith("/")) text = text.substring(0, text.length() - 1);
        return text;
    }

    /**
     * Keeps "null" out of debug lines when an exception has no message.
     */
    private static String safe(String value) { return value == null ? "" : value; }
}
