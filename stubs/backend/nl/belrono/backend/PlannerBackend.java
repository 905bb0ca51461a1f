/*
 * Serves the data file's JSON and iCalendar texts over HTTP on the loopback address. The
 * constructor binds the server before reading the file, because resolving the file needs the bound
 * port for {backend}; it also turns each {today+N} or {today+N:pattern} into that day's date
 * (yyyy-MM-dd by default), then routes every path to handle. Feed paths answer without a token.
 * Any other request needs an authentication_token query equal to the file's token, or it gets 401;
 * unknown paths and missing ids get 404, and a JSONException gives 500. Events are matched to a
 * range by comparing date strings as text. Token posts are recorded under the instance lock, and
 * getTokenPosts returns a copy.
 */
package nl.belrono.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the planner backend, the app's own server, which cannot be had here. It serves the
 * endpoints that the app calls on 127.0.0.1 from a JSON data file: "token", "users", "groups",
 * "events", "iCalendars" and "feeds" (iCalendar texts by path, served as text/calendar). In the
 * file, {backend} stands for this server's address and {today+N} (or {today+N:pattern}) for the
 * date N days from today, so that the data stays in the coming weeks.
 */
public class PlannerBackend implements AutoCloseable {
    private static final Pattern TODAY = Pattern.compile("\\{today([+-]\\d+)?(?::([^}]+))?}");

    private final HttpServer server;
    private final JSONObject data;
    private final List<Map<String, String>> tokenPosts = new ArrayList<>();

    public PlannerBackend(Path dataFile, int port) throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        data = new JSONObject(resolve(Files.readString(dataFile)));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to store as API_ENDPOINT. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Each POST /json/firebase-token: its form fields and the fcmToken, appVersion and lang headers. */
    public synchronized List<Map<String, String>> getTokenPosts() {
        return new ArrayList<>(tokenPosts);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private String resolve(String text) {
        Matcher matcher = TODAY.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            LocalDate day = LocalDate.now().plusDays(matcher.group(1) == null ? 0 : Integer.parseInt(matcher.group(1)));
            String pattern = matcher.group(2) == null ? "yyyy-MM-dd" : matcher.group(2);
            matcher.appendReplacement(sb, day.format(DateTimeFormatter.ofPattern(pattern)));
        }
        matcher.appendTail(sb);
        return sb.toString().replace("{backend}", getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject feeds = data.optJSONObject("feeds");
            if (feeds != null && feeds.has(path)) {
                send(exchange, 200, "text/calendar", feeds.getString(path));
                return;
            }
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            if (!data.optString("token").equals(query.get("authentication_token"))) {
                send(exchange, 401, "application/json", "{\"error\":\"invalid token\"}");
                return;
            }
            String[] parts = path.split("/");
            JSONObject answer = null;
            if (path.equals("/json/users")) {
                answer = new JSONObject().put("users", data.optJSONArray("users"));
            } else if (path.equals("/json/groups")) {
                answer = new JSONObject().put("groups", data.optJSONArray("groups"));
            } else if (path.equals("/json/icalendars")) {
                answer = new JSONObject().put("iCalendars", data.optJSONArray("iCalendars"));
            } else if (path.startsWith("/json/events/") && parts.length == 6) {
                answer = new JSONObject().put("events", events(parts[3], parts[4]));
            } else if (path.startsWith("/json/event/get/") && parts.length == 5) {
                JSONObject event = byId(data.optJSONArray("events"), parts[4]);
                answer = event == null ? null : new JSONObject().put("event", event);
            } else if (path.startsWith("/json/user/get/") && parts.length == 5) {
                JSONObject user = byId(data.optJSONArray("users"), parts[4]);
                answer = user == null ? null : new JSONObject().put("user", user);
            } else if (path.equals("/json/firebase-token") && exchange.getRequestMethod().equals("POST")) {
                Map<String, String> post = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                for (String header : new String[]{"fcmToken", "appVersion", "lang"}) {
                    post.put(header, exchange.getRequestHeaders().getFirst(header));
                }
                synchronized (this) {
                    tokenPosts.add(post);
                }
                answer = new JSONObject().put("success", true);
            }
            if (answer == null) {
                send(exchange, 404, "application/json", "{\"error\":\"not found\"}");
            } else {
                send(exchange, 200, "application/json", answer.toString());
            }
        } catch (JSONException e) {
            send(exchange, 500, "application/json", "{\"error\":\"bad data\"}");
        }
    }

    /** Events that lie in the range; a repeating one is kept while its start lies before the end. */
    private JSONArray events(String start, String end) {
        JSONArray list = new JSONArray();
        JSONArray events = data.optJSONArray("events");
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            boolean repeats = event.optJSONObject("rrule") != null;
            if (event.optString("start").compareTo(end) < 0 && (repeats || event.optString("end").compareTo(start) >= 0)) {
                list.put(event);
            }
        }
        return list;
    }

    private static JSONObject byId(JSONArray list, String id) {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (id.equals(list.optJSONObject(i).optString("id"))) {
                return list.optJSONObject(i);
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] keyValue = pair.split("=", 2);
                fields.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
