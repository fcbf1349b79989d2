// Stand-in for the game's Parse backend (a game's server, not rebuilt here): a small HTTP server on
// 127.0.0.1 that stores what the Parse SDK sends. POST /parse/classes/<Class> creates an object,
// PUT /parse/classes/<Class>/<objectId> updates it, POST /parse/files/<name> stores the bytes and
// GET serves them back at the url it answered.
package parseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class ParseServerStandIn {
    private final HttpServer server;
    private final Map<String, List<JSONObject>> objects = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    public ParseServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/parse/", this::handle);
        server.start();
    }

    /** The address to give the Parse SDK as its server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/parse/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Copies of the stored objects of one class, in the order they were created. */
    public synchronized List<JSONObject> objects(String className) throws JSONException {
        List<JSONObject> copies = new ArrayList<>();
        for (JSONObject object : objects.getOrDefault(className, new ArrayList<>())) {
            copies.add(new JSONObject(object.toString()));
        }
        return copies;
    }

    /**
     * Reads no headers, so there is no X-Parse-Application-Id check; Parse Server answers 403
     * unauthorized without one.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().substring("/parse/".length()).split("/");
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                if (path.length == 2 && path[0].equals("classes") && method.equals("POST")) {
                    JSONObject object = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    // Ids are the first ten characters of a random UUID, hyphen included; Parse
                    // Server makes ten alphanumeric characters.
                    object.put("objectId", UUID.randomUUID().toString().substring(0, 10));
                    object.put("createdAt", now());
                    objects.computeIfAbsent(path[1], name -> new ArrayList<>()).add(object);
                    answer(exchange, 201, new JSONObject().put("objectId", object.get("objectId"))
                            .put("createdAt", object.get("createdAt")));
                } else if (path.length == 3 && path[0].equals("classes") && method.equals("PUT")) {
                    JSONObject object = find(path[1], path[2]);
                    if (object == null) {
                        answer(exchange, 404, new JSONObject().put("code", 101).put("error", "Object not found."));
                        return;
                    }
                    JSONObject changes = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    // Copies each value as sent, so operation objects such as {"__op":"Increment"}
                    // are stored as they are instead of applied as Parse Server does.
                    for (String key : iterable(changes)) {
                        object.put(key, changes.get(key));
                    }
                    object.put("updatedAt", now());
                    answer(exchange, 200, new JSONObject().put("updatedAt", object.get("updatedAt")));
                } else if (path.length == 2 && path[0].equals("files") && method.equals("POST")) {
                    String name = UUID.randomUUID().toString().substring(0, 8) + "_" + path[1];
                    files.put(name, body);
                    answer(exchange, 201, new JSONObject().put("name", name).put("url", url() + "files/" + name));
                } else if (path.length == 2 && path[0].equals("files") && method.equals("GET") && files.containsKey(path[1])) {
                    exchange.sendResponseHeaders(200, files.get(path[1]).length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(files.get(path[1]));
                    }
                } else {
                    // GET, queries and DELETE on classes end here as not found; Parse Server
                    // serves them.
                    answer(exchange, 404, new JSONObject().put("code", 101).put("error", "Not found."));
                }
            }
        } catch (JSONException e) {
            byte[] text = ("{\"code\":107,\"error\":\"invalid JSON\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, text.length);
            exchange.getResponseBody().write(text);
            exchange.close();
        }
    }

    private JSONObject find(String className, String objectId) throws JSONException {
        for (JSONObject object : objects.getOrDefault(className, new ArrayList<>())) {
            if (object.getString("objectId").equals(objectId)) {
                return object;
            }
        }
        return null;
    }

    private static Iterable<String> iterable(JSONObject object) {
        return object::keys;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] text = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, text.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(text);
        }
    }
}
