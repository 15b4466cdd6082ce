/*
 * Stand-in for the team server that TornadoRealtimeClient talks to, written from that client
 * alone. It serves what its JSON data file holds (the team channel, markers, stored messages) on
 * 127.0.0.1 and checks the bearer token on every request.
 *
 * Start: TeamServer PORT TOKEN DATA_FILE (PORT 0 takes any free port). Each line read on standard
 * input is a message body (JSON): it is stamped, stored and sent to every open socket.
 */
package teamserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TeamServer {
    private final MockWebServer server = new MockWebServer();
    private final String token;
    private final JSONObject data;
    public final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    public final List<String> presence = new CopyOnWriteArrayList<>();

    public TeamServer(String token, JSONObject data) {
        this.token = token;
        this.data = data;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return answer(request);
                } catch (JSONException ex) {
                    return json(500, ex.getMessage());
                }
            }
        });
    }

    /** Returns the base URL that the app's relay settings take. */
    public String start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return "http://127.0.0.1:" + server.getPort();
    }

    public void close() {
        server.close();
    }

    /** Stores a message body (JSON text) stamped with the current time and sends it out. */
    public synchronized void publish(String body) throws JSONException {
        JSONObject message = new JSONObject()
                .put("created_at_ms", System.currentTimeMillis())
                .put("body", new JSONObject(body));
        data.getJSONArray("messages").put(message);
        String frame = frame(List.of(message));
        for (WebSocket socket : sockets) socket.send(frame);
    }

    private MockResponse answer(RecordedRequest request) throws JSONException {
        if (!("Bearer " + token).equals(request.getHeaders().get("Authorization"))) {
            return json(401, "{\"error\":\"unauthorized\"}");
        }
        String path = request.getUrl().encodedPath();
        String channel = data.getString("channel");
        if (path.equals("/v2/channels")) {
            JSONObject channels = new JSONObject().put("channels",
                    new JSONArray().put(new JSONObject().put("id", channel)));
            return json(200, channels.toString());
        }
        if (path.equals("/v2/markers")) {
            return json(200, new JSONObject().put("markers", data.getJSONArray("markers")).toString());
        }
        if (path.equals("/v2/tornado/presence") && request.getMethod().equals("POST")) {
            String body = request.getBody() == null ? "" : request.getBody().utf8();
            System.out.println("presence " + body);
            presence.add(body);
            return json(200, "{}");
        }
        if (path.equals("/v2/realtime/channels/ws/" + channel)) {
            String after = request.getUrl().queryParameter("after_ms");
            return new MockResponse.Builder()
                    .webSocketUpgrade(new Session(after == null ? 0L : Long.parseLong(after)))
                    .build();
        }
        return json(404, "{\"error\":\"not found\"}");
    }

    /** A frame as the client reads it: each body goes out as JSON text. */
    private static String frame(List<JSONObject> stored) throws JSONException {
        JSONArray messages = new JSONArray();
        for (JSONObject message : stored) {
            messages.put(new JSONObject()
                    .put("created_at_ms", message.getLong("created_at_ms"))
                    .put("body", message.get("body").toString()));
        }
        return new JSONObject().put("messages", messages).toString();
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse.Builder().code(code).addHeader("Content-Type", "application/json")
                .body(body).build();
    }

    /** One open socket: on open it gets the stored messages newer than after_ms. */
    private final class Session extends WebSocketListener {
        private final long afterMs;

        Session(long afterMs) {
            this.afterMs = afterMs;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (TeamServer.this) {
                try {
                    List<JSONObject> newer = new ArrayList<>();
                    JSONArray stored = data.getJSONArray("messages");
                    for (int i = 0; i < stored.length(); i++) {
                        if (stored.getJSONObject(i).getLong("created_at_ms") > afterMs) newer.add(stored.getJSONObject(i));
                    }
                    webSocket.send(frame(newer));
                    sockets.add(webSocket);
                } catch (JSONException ex) {
                    webSocket.close(1011, ex.getMessage());
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            sockets.remove(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sockets.remove(webSocket);
        }
    }

    public static void main(String[] args) throws Exception {
        TeamServer server = new TeamServer(args[1], new JSONObject(Files.readString(Path.of(args[2]))));
        System.out.println("Team server stand-in at " + server.start(Integer.parseInt(args[0])));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) server.publish(line);
        }
        server.close();
    }
}
