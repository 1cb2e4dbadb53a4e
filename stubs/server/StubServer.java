/*
 * Stand-in for the app's server (NetworkTask, the version check and the WebView pages call it).
 * A small HTTP server on 127.0.0.1 that keeps its users, joins, messages, locations, tokens and
 * posted forms in memory; its tribes come from server/tribes.json. Run alone:
 * java -cp <classes> server.StubServer [port]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {

    /** Newest app version; the version check asks older apps to update. */
    public volatile String version = "1.0.0";

    public final List<Map<String, Object>> tribes;
    /** handle → certificate */
    public final Map<String, String> certificates = new ConcurrentHashMap<>();
    /** handle → global ids of the tribes joined */
    public final Map<String, List<String>> joined = new ConcurrentHashMap<>();
    /** recipient handle → "sender: text" */
    public final Map<String, List<String>> inbox = new ConcurrentHashMap<>();
    /** handle → {"[lon,lat]", "[tribe ids]"} */
    public final Map<String, String[]> locations = new ConcurrentHashMap<>();
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** "feedback" / "bugreport" → the texts posted */
    public final Map<String, List<String>> posts = new ConcurrentHashMap<>();

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();

    @SuppressWarnings("unchecked")
    private StubServer(int port) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/server/tribes.json")) {
            tribes = (List<Map<String, Object>>) parse(new String(read(in), StandardCharsets.UTF_8), new int[1]);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } catch (RuntimeException e) {
                    reply(ex, 500, "{\"error\":" + json(String.valueOf(e)) + "}");
                }
            }
        });
        http.start();
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Server stand-in on http://127.0.0.1:" + server.getPort());
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        Map<String, String> p = form(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
        String user = p.get("username");
        boolean signedIn = user != null && certificates.containsKey(user)
                && certificates.get(user).equals(p.get("cerificate"));

        if (path.equals("/feedback") || path.equals("/bugreport")) {
            String page = path.substring(1);
            if (ex.getRequestMethod().equals("POST")) {
                list(posts, page).add(p.get("text"));
                reply(ex, 200, "<html><body>Thank you.</body></html>");
            } else {
                reply(ex, 200, "<html><body><form method=\"post\" action=\"" + path + "\">"
                        + "<textarea name=\"text\"></textarea><input type=\"submit\" value=\"Send\"/>"
                        + "</form></body></html>");
            }
        } else if (path.equals("/")) {
            String active = "," + (q.get("active_tribes") == null ? "" : q.get("active_tribes")) + ",";
            StringBuilder page = new StringBuilder("<html><body><h1>Tribe Store</h1><ul>");
            for (Map<String, Object> tribe : tribes) {
                if (!active.contains("," + tribe.get("_id") + ","))
                    page.append("<li><a href=\"app://TribeJoined#").append(tribe.get("_id")).append("\">")
                            .append(tribe.get("name")).append("</a></li>");
            }
            reply(ex, 200, page.append("</ul></body></html>").toString());
        } else if (path.equals("/api/version")) {
            reply(ex, 200, older(q.get("version"), version)
                    ? "{\"text\":" + json("Version " + version + " is out. Please update the app.") + "}" : "{}");
        } else if (path.equals("/api/user/create")) {
            if (user == null) {
                do {
                    user = handle();
                } while (certificates.containsKey(user));
            } else if (certificates.containsKey(user)) {
                reply(ex, 409, "{\"error\":\"username taken\"}");
                return;
            }
            String cert = UUID.randomUUID().toString();
            certificates.put(user, cert);
            List<Object> starters = new ArrayList<>();
            for (Map<String, Object> tribe : tribes) {
                if (Boolean.TRUE.equals(tribe.get("starter"))) {
                    starters.add(tribe);
                    list(joined, user).add((String) tribe.get("_id"));
                }
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("user", Collections.singletonMap("username", user));
            out.put("cert", cert);
            out.put("tribes", starters);
            reply(ex, 200, json(out));
        } else if (!path.startsWith("/api/")) {
            reply(ex, 404, "{\"error\":\"not found\"}");
        } else if (!signedIn) {
            reply(ex, 401, "{\"error\":\"unknown user or certificate\"}");
        } else if (path.equals("/api/tribe/join")) {
            String id = p.get("tribe");
            for (Map<String, Object> tribe : tribes) {
                if (tribe.get("_id").equals(id) || tribe.get("url_alias").equals(id)) {
                    list(joined, user).add((String) tribe.get("_id"));
                    reply(ex, 200, json(tribe));
                    return;
                }
            }
            reply(ex, 404, "{\"error\":\"no such tribe\"}");
        } else if (path.equals("/api/message/send")) {
            if (certificates.containsKey(String.valueOf(p.get("to")))) {
                list(inbox, p.get("to")).add(user + ": " + p.get("message"));
                reply(ex, 200, "{}");
            } else {
                reply(ex, 404, "{\"error\":\"no such user\"}");
            }
        } else if (path.equals("/api/user/location")) {
            locations.put(user, new String[]{p.get("location"), p.get("tribes")});
            reply(ex, 200, "{}");
        } else if (path.equals("/api/user/token")) {
            tokens.put(user, String.valueOf(p.get("token")));
            reply(ex, 200, "{}");
        } else {
            reply(ex, 404, "{\"error\":\"not found\"}");
        }
    }

    private String handle() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 7; i++)
            b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }

    private static boolean older(String v, String than) {
        if (v == null)
            return true;
        String[] a = v.split("\\."), b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y)
                return x < y;
        }
        return false;
    }

    private static List<String> list(Map<String, List<String>> map, String key) {
        map.putIfAbsent(key, Collections.synchronizedList(new ArrayList<String>()));
        return map.get(key);
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (body.startsWith("<") ? "text/html" : "application/json") + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    /** Reads a JSON value (objects, arrays, strings, numbers, true, false, null) from at[0] on. */
    private static Object parse(String s, int[] at) {
        while (Character.isWhitespace(s.charAt(at[0])))
            at[0]++;
        char c = s.charAt(at[0]);
        if (c == '{' || c == '[') {
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> items = new ArrayList<>();
            at[0]++;
            while (true) {
                while (Character.isWhitespace(s.charAt(at[0])))
                    at[0]++;
                char d = s.charAt(at[0]);
                if (d == '}' || d == ']') {
                    at[0]++;
                    return c == '{' ? map : items;
                } else if (d == ',') {
                    at[0]++;
                } else if (c == '[') {
                    items.add(parse(s, at));
                } else {
                    String key = (String) parse(s, at);
                    at[0] = s.indexOf(':', at[0]) + 1;
                    map.put(key, parse(s, at));
                }
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (at[0]++; s.charAt(at[0]) != '"'; at[0]++) {
                char d = s.charAt(at[0]);
                if (d == '\\') {
                    d = s.charAt(++at[0]);
                    if (d == 'u') {
                        d = (char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16);
                        at[0] += 4;
                    } else if (d == 'n') {
                        d = '\n';
                    } else if (d == 't') {
                        d = '\t';
                    }
                }
                b.append(d);
            }
            at[0]++;
            return b.toString();
        }
        int start = at[0];
        while (at[0] < s.length() && ",]} \t\r\n".indexOf(s.charAt(at[0])) < 0)
            at[0]++;
        String word = s.substring(start, at[0]);
        if (word.equals("true") || word.equals("false"))
            return Boolean.valueOf(word);
        return word.equals("null") ? null : Double.valueOf(word);
    }

    private static String json(Object o) {
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                b.append(b.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            return b.length() == 0 ? "{}" : b.append('}').toString();
        }
        if (o instanceof List) {
            for (Object item : (List<?>) o)
                b.append(b.length() == 0 ? "[" : ",").append(json(item));
            return b.length() == 0 ? "[]" : b.append(']').toString();
        }
        if (!(o instanceof String))
            return String.valueOf(o);
        b.append('"');
        for (char c : ((String) o).toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }
}
