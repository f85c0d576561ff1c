/*
 * XtreamStub: a stand-in for an Xtream Codes panel, the outside server that the app's
 * XtreamClient talks to. It is not that server: it answers player_api.php (the account and the
 * get_* actions) and xmltv.php from catalogue.tsv beside it, on this machine only, and serves any
 * other path as a file of its folder, so that an M3U playlist can be tried from it too.
 *
 * Run: java stubs/XtreamStub.java PORT [FOLDER]   (FOLDER defaults to stubs)
 */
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class XtreamStub {
    static Path dir;
    static List<String[]> rows = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        dir = Path.of(args.length > 1 ? args[1] : "stubs").toAbsolutePath().normalize();
        for (String line : Files.readAllLines(dir.resolve("catalogue.tsv"))) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t"));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", XtreamStub::handle);
        server.start();
        System.out.println("XtreamStub on http://127.0.0.1:" + args[0] + "/ serving " + dir);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String[] account = of("account").get(0);
        boolean ok = account[1].equals(q.get("username")) && account[2].equals(q.get("password"));
        try {
            if (path.equals("/player_api.php")) {
                String action = ok ? q.get("action") : null;
                send(ex, 200, "application/json", action == null ? account(ok) : api(action, q));
            } else if (path.equals("/xmltv.php")) {
                if (ok) send(ex, 200, "application/xml", guide()); else send(ex, 401, "text/plain", "unauthorized");
            } else {
                Path file = dir.resolve(path.substring(1)).normalize();
                if (file.startsWith(dir) && Files.isRegularFile(file)) send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
                else send(ex, 404, "text/plain", "not found");
            }
        } finally {
            ex.close();
        }
    }

    static String account(boolean ok) {
        // user_info here has only auth, status and formats, and no server_info object follows,
        // where a real panel sends both with more fields.
        return "{\"user_info\":{\"auth\":" + (ok ? 1 : 0) + ",\"status\":\"Active\",\"allowed_output_formats\":[\"m3u8\",\"ts\"]}}";
    }

    static String api(String action, Map<String, String> q) {
        switch (action) {
            case "get_live_categories": return categories("live");
            case "get_vod_categories": return categories("vod");
            case "get_series_categories": return categories("series");
            // A category_id query parameter is ignored, so every live row comes back, while a real
            // panel filters the list by it.
            case "get_live_streams": return list("live", "stream_id", "category_id", "name", "epg_channel_id", "stream_type");
            case "get_vod_streams": return list("vod", "stream_id", "category_id", "name", "container_extension");
            case "get_series": return list("series", "series_id", "category_id", "name");
            case "get_series_info": {
                Map<Integer, List<String>> seasons = new TreeMap<>();
                for (String[] r : of("episode")) {
                    if (!r[1].equals(q.get("series_id"))) continue;
                    seasons.computeIfAbsent(Integer.parseInt(r[3]), k -> new ArrayList<>())
                        .add(obj(r, "", "id", "season", "episode_num", "title", "container_extension"));
                }
                List<String> groups = new ArrayList<>();
                seasons.forEach((s, eps) -> groups.add("\"" + s + "\":[" + String.join(",", eps) + "]"));
                // Only "episodes" is returned; a real panel's get_series_info also carries
                // "seasons" and "info".
                return "{\"episodes\":{" + String.join(",", groups) + "}}";
            }
            default: return "[]";
        }
    }

    static String categories(String kind) {
        List<String> out = new ArrayList<>();
        for (String[] r : of("category")) if (r[1].equals(kind)) out.add(obj(r, "", "category_id", "category_name"));
        return "[" + String.join(",", out) + "]";
    }

    static String list(String type, String... keys) {
        List<String> out = new ArrayList<>();
        for (String[] r : of(type)) out.add(obj(r, keys));
        return "[" + String.join(",", out) + "]";
    }

    /** A JSON object of the row's columns from 1 on, under [keys]; an empty key skips its column. */
    static String obj(String[] row, String... keys) {
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < keys.length && i + 1 < row.length; i++) {
            if (!keys[i].isEmpty()) fields.add("\"" + keys[i] + "\":\"" + row[i + 1].replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        }
        return "{" + String.join(",", fields) + "}";
    }

    /** XMLTV for the live channels, with each programme placed from the current hour on. */
    static String guide() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss Z");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Programmes are placed from the current hour using minute offsets, not served from a real
        // guide.
        long hour = System.currentTimeMillis() / 3_600_000L * 3_600_000L;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (String[] r : of("live")) {
            if (r.length > 4 && !r[4].isEmpty()) sb.append("<channel id=\"").append(xml(r[4])).append("\"><display-name>").append(xml(r[3])).append("</display-name></channel>\n");
        }
        for (String[] r : of("programme")) {
            sb.append("<programme channel=\"").append(xml(r[1])).append("\" start=\"").append(fmt.format(new Date(hour + Long.parseLong(r[2]) * 60_000L)))
                .append("\" stop=\"").append(fmt.format(new Date(hour + Long.parseLong(r[3]) * 60_000L))).append("\"><title>").append(xml(r[4])).append("</title></programme>\n");
        }
        return sb.append("</tv>\n").toString();
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    static List<String[]> of(String type) {
        List<String[]> out = new ArrayList<>();
        for (String[] r : rows) if (r[0].equals(type)) out.add(r);
        return out;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
