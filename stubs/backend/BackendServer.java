// Stand-in for the SDK's back end: keeps each upload, answers the user's id, tracker and its link.
package backend;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendServer {
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final Map<String, String> userTrackers = new HashMap<>();
    private final HttpServer server;

    public BackendServer(final Map<String, String> trackerLinks) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/events", exchange -> {
            try {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                received.add(body);
                String userId = body.optString("userId", UUID.randomUUID().toString());
                userTrackers.putIfAbsent(userId, body.optString("tracker", null));
                JSONArray events = body.getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    String url = events.getJSONObject(i).optString("url");
                    if (url.matches(".*[?&]tracker=.*")) {
                        userTrackers.put(userId, url.replaceAll(".*[?&]tracker=([^&#]*).*", "$1"));
                    }
                }
                String tracker = userTrackers.get(userId);
                byte[] answer = new JSONObject().put("userId", userId).put("tracker", tracker)
                        .put("deeplink", tracker == null ? null : trackerLinks.get(tracker)).toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
