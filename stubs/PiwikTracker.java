/*
 * Stand-in for the Piwik tracking service, which cannot be had here: a small HTTP server on
 * 127.0.0.1 that takes Piwik's bulk request {"requests":["?k=v&...", ...]}, refuses queries
 * without idsite or rec=1, prints one line for each tracked event or view and answers with
 * Piwik's bulk answer. Run from its source, with the org.json jar:
 *     java -cp json.jar stubs/PiwikTracker.java [port]
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PiwikTracker {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Answers on every path, whereas the Piwik service takes tracking requests at its
        // piwik.php endpoint.
        server.createContext("/", PiwikTracker::handle);
        server.start();
        System.out.println("[tracker] Listening on http://127.0.0.1:" + port + "/piwik.php");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONArray requests = new JSONObject(new String(
                    exchange.getRequestBody().readAllBytes(), UTF_8)).getJSONArray("requests");
            int tracked = 0;
            for (int i = 0; i < requests.length(); i++) {
                Map<String, String> query = parse(requests.getString(i));
                if (query.containsKey("idsite") && "1".equals(query.get("rec"))) {
                    tracked++;
                    // Prints each tracked query and keeps nothing between requests, whereas Piwik
                    // stores tracked requests as visit data.
                    System.out.println("[tracker] " + describe(query));
                }
            }
            answer.put("status", "success").put("tracked", tracked)
                    .put("invalid", requests.length() - tracked);
        } catch (JSONException e) {
            status = 400;
            answer.put("status", "error").put("message", e.getMessage());
        }
        byte[] body = answer.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> fields = new TreeMap<>();
        for (String pair : query.replaceFirst("^\\?", "").split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
        }
        return fields;
    }

    private static String describe(Map<String, String> query) {
        StringBuilder line = new StringBuilder(query.containsKey("action_name")
                ? "view " + query.get("action_name")
                : "event " + query.get("e_c") + "/" + query.get("e_a"));
        query.forEach((key, value) -> {
            if (key.matches("_id|_idvc|e_n|e_v|gt_ms|pv_id|dimension\\d+"))
                line.append(' ').append(key).append('=').append(value);
        });
        return line.toString();
    }
}
