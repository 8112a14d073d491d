// Stands in for the Squawker web server, which can't be had here: a small in-memory HTTP server on 127.0.0.1
// that speaks the app's protocol (POST /upload, POST /poll) and serves the simple web pages the app shows.
package squawkerserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SquawkerServer {

    static final String GROUPS_FILE = "stubs/squawkerserver/groups.json";
    static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** One comment of a squawk; the first comment of a squawk also stands for the squawk itself. */
    static final class Comment {
        long messageId, squawkId, registrationId;
        int groupNumber, overallRating;
        String type, name, message, streamUrl, bearing, distance, imageDesc;
        String latitude, longitude, showStreet, address, timestamp, imageFileExtn = "";
        byte[] image;
    }

    /** A device, known by its "mac"; registered once it has a registration id. */
    static final class Device {
        final String mac;
        long registrationId;
        String name = "unknown", email = "", pin = "";
        final String[] occupations = {"", "", ""};
        final Set<Integer> groups = new HashSet<>();   // groups joined, besides the master group
        final Set<Long> had = new HashSet<>();         // messageIds already delivered to this device

        Device(String mac) { this.mac = mac; }
    }

    /** Request parameters (query string plus form body) and an optional uploaded file. */
    static final class Form {
        final Map<String, String> fields = new HashMap<>();
        byte[] file;
        String fileName;

        String get(String key) { return fields.getOrDefault(key, ""); }
        long num(String key) { String v = get(key).trim(); return v.isEmpty() ? 0 : Long.parseLong(v); }
        double dbl(String key) { String v = get(key).trim(); return v.isEmpty() ? 0 : Double.parseDouble(v); }
    }

    private final HttpServer server;
    private final String root;
    private final Map<Integer, JSONObject> groups = new LinkedHashMap<>();
    private final int masterGroup;
    private final Map<String, Device> devices = new HashMap<>();
    private final List<Comment> comments = new ArrayList<>();     // in messageId order
    private final Map<Long, Comment> squawks = new HashMap<>();   // squawkId -> its first comment
    private long lastRegistrationId, lastSquawkId, lastMessageId;

    private SquawkerServer(HttpServer server) throws IOException, JSONException {
        this.server = server;
        root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        JSONArray array = new JSONArray(Files.readString(Path.of(GROUPS_FILE)).replace("{root}", root));
        for (int i = 0; i < array.length(); i++) {
            groups.put(array.getJSONObject(i).getInt("groupNumber"), array.getJSONObject(i));
        }
        masterGroup = array.getJSONObject(0).getInt("groupNumber");   // the first group is the master group
        server.createContext("/", this::handle);
    }

    public static SquawkerServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        try {
            SquawkerServer s = new SquawkerServer(http);
            http.start();
            return s;
        } catch (IOException | JSONException | RuntimeException e) {
            http.stop(0);
            throw e instanceof IOException io ? io : new IOException("cannot load " + GROUPS_FILE, e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SquawkerServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("Squawker server stand-in on " + s.root);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            if (method.equals("POST") && path.equals("/upload")) upload(ex, parse(ex));
            else if (method.equals("POST") && path.equals("/poll")) poll(ex, parse(ex));
            else if (method.equals("GET")) page(ex, path, parse(ex));
            else error(ex, 404, "no such page: " + method + " " + path);
        } catch (NumberFormatException e) {
            error(ex, 400, "bad number: " + e.getMessage());
        } catch (Exception e) {
            error(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    // ---- POST /upload ----

    private void upload(HttpExchange ex, Form f) throws Exception {
        String mac = f.get("mac"), uploadType = f.get("UPLOAD_TYPE");
        Device d = devices.get(mac);
        switch (uploadType) {
            case "REGISTRATION" -> {
                d = devices.computeIfAbsent(mac, Device::new);
                if (d.registrationId == 0) d.registrationId = ++lastRegistrationId;
                d.name = f.get("name");
                d.email = f.get("email");
                d.pin = f.get("pin");
                json(ex, 200, obj("registrationId", d.registrationId));
            }
            case "PREFERENCES" -> {
                if (!registered(d)) {
                    error(ex, 404, "unknown device: " + mac);
                } else {
                    for (int i = 0; i < d.occupations.length; i++) d.occupations[i] = f.get("occup_code_" + i);
                    json(ex, 200, obj("status", "ok"));
                }
            }
            case "NEW_GROUP" -> {
                JSONObject g = groupByName(f.get("groupName"));
                if (g == null || !g.getString("password").equals(f.get("groupPassword"))) {
                    error(ex, 403, "unknown group or wrong password: " + f.get("groupName"));
                } else {
                    devices.computeIfAbsent(mac, Device::new).groups.add(g.getInt("groupNumber"));
                    json(ex, 200, g);
                }
            }
            case "REMOVE_GROUP" -> {
                JSONObject g = groupByName(f.get("groupName"));
                if (g == null) {
                    error(ex, 404, "unknown group: " + f.get("groupName"));
                } else {
                    if (d != null) d.groups.remove(g.getInt("groupNumber"));
                    json(ex, 200, obj("status", "removed", "groupName", g.getString("groupName")));
                }
            }
            case "MESSAGE", "STREAM_URL", "PHOTO" -> addComment(ex, f, d);
            case "REHOWL" -> {
                long id = f.num("currentSquawkId");
                if (!squawks.containsKey(id)) {
                    error(ex, 404, "unknown squawk: " + id);
                } else {
                    comments.stream().filter(c -> c.squawkId == id).forEach(this::sendAgain);
                    json(ex, 200, obj("currentSquawkId", id));
                }
            }
            case "VERIFY", "DISPUTE" -> {
                long squawkId = f.num("squawkId"), messageId = f.num("messageId");
                Comment c = comments.stream()
                        .filter(x -> x.messageId == messageId && x.squawkId == squawkId).findFirst().orElse(null);
                if (c == null) {
                    error(ex, 404, "unknown comment " + messageId + " of squawk " + squawkId);
                } else {
                    c.overallRating += uploadType.equals("VERIFY") ? 1 : -1;
                    sendAgain(c);
                    json(ex, 200, obj("currentSquawkId", squawkId));
                }
            }
            default -> error(ex, 400, "unknown UPLOAD_TYPE: " + uploadType);
        }
    }

    private void addComment(HttpExchange ex, Form f, Device sender) throws Exception {
        Comment c = new Comment();
        long current = f.num("currentSquawkId");
        if (current == 0) {                       // a new squawk begins
            int group = (int) f.num("group");
            if (!groups.containsKey(group)) {
                error(ex, 404, "unknown group: " + group);
                return;
            }
            c.squawkId = ++lastSquawkId;
            c.groupNumber = group;
            c.type = f.get("type");
            squawks.put(c.squawkId, c);
        } else {                                  // the comment joins a running squawk
            Comment first = squawks.get(current);
            if (first == null) {
                error(ex, 404, "unknown squawk: " + current);
                return;
            }
            c.squawkId = current;
            c.groupNumber = first.groupNumber;
            c.type = first.type;
        }
        c.messageId = ++lastMessageId;
        c.registrationId = registered(sender) ? sender.registrationId : 0;
        c.name = registered(sender) ? sender.name : "unknown";
        c.message = f.get("message");
        c.streamUrl = f.get("streamUrl");
        c.bearing = f.get("bearing");
        c.distance = f.get("distance");
        boolean photo = f.get("UPLOAD_TYPE").equals("PHOTO");
        c.imageDesc = photo ? f.get("desc") : "";
        double lat = f.dbl("lat"), log = f.dbl("log");
        c.latitude = Double.toString(lat);
        c.longitude = Double.toString(log);
        c.showStreet = f.get("addr");
        c.address = c.showStreet.equals("P")     // no geocoder here: the address is made from the coordinates
                ? String.format(Locale.ROOT, "suburb near %.2f, %.2f", lat, log)
                : String.format(Locale.ROOT, "street at %.5f, %.5f", lat, log);
        c.timestamp = ZonedDateTime.now(ZoneOffset.UTC).format(TIMESTAMP);
        if (photo && f.file != null) {
            c.image = f.file;
            int dot = f.fileName.lastIndexOf('.');
            c.imageFileExtn = dot < 0 ? "" : f.fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        }
        comments.add(c);
        json(ex, 200, obj("currentSquawkId", c.squawkId));
    }

    /** Marks a comment undelivered for every device, so each member of its group gets it again. */
    private void sendAgain(Comment c) {
        devices.values().forEach(d -> d.had.remove(c.messageId));
    }

    // ---- POST /poll ----

    private void poll(HttpExchange ex, Form f) throws Exception {
        Device d = devices.get(f.get("mac"));
        Comment c = comments.stream()
                .filter(x -> isMember(d, x.groupNumber) && !d.had.contains(x.messageId)).findFirst().orElse(null);
        if (c == null) {
            send(ex, 200, null, "");
            return;
        }
        d.had.add(c.messageId);
        JSONObject answer = obj("squawkId", c.squawkId, "messageId", c.messageId, "registrationId", c.registrationId,
                "name", c.name, "message", c.message, "streamUrl", c.streamUrl, "imageDesc", c.imageDesc,
                "groupNumber", c.groupNumber, "groupName", groups.get(c.groupNumber).getString("groupName"),
                "bearing", c.bearing, "distance", c.distance, "type", c.type,
                "latitude", c.latitude, "longitude", c.longitude, "showStreet", c.showStreet, "address", c.address,
                "overallRating", Integer.toString(c.overallRating), "timestamp", c.timestamp,
                "imageFileExtn", c.imageFileExtn);
        if (c.image != null) answer.put("base64String", Base64.getEncoder().encodeToString(c.image));
        json(ex, 200, answer);
    }

    private static boolean registered(Device d) {
        return d != null && d.registrationId != 0;
    }

    private boolean isMember(Device d, int group) {
        return registered(d) && (group == masterGroup || d.groups.contains(group));
    }

    private JSONObject groupByName(String name) throws JSONException {
        for (JSONObject g : groups.values()) {
            if (g.getString("groupName").equalsIgnoreCase(name.trim())) return g;
        }
        return null;
    }

    // ---- GET pages ----

    private void page(HttpExchange ex, String path, Form q) throws Exception {
        JSONObject g = path.equals("/manage_groups") || path.equals("/stream") ? null : groups.get((int) q.num("group"));
        String title, sound = g == null ? "" : g.getString("animalSound");
        StringBuilder b = new StringBuilder();
        if (path.equals("/manage_groups")) {
            Device d = devices.get(q.get("mac"));
            title = "Manage groups";
            if (d != null) b.append("<p>Groups of ").append(esc(d.name)).append(" (").append(esc(d.mac)).append(")</p>");
            b.append("<ul>");
            for (JSONObject grp : groups.values()) {
                int n = grp.getInt("groupNumber");
                b.append("<li>").append(esc(grp.getString("selectionItem"))).append(" (")
                        .append(esc(grp.getString("groupName"))).append(")")
                        .append(isMember(d, n) || (d != null && d.groups.contains(n)) ? " &#10003; member" : "")
                        .append("</li>");
            }
            b.append("</ul>");
        } else if (path.equals("/stream")) {
            String id = q.get("videoId");
            title = "Live video " + id;
            b.append("<video controls autoplay src=\"rtmp://127.0.0.1:18935/live/").append(esc(id)).append("\"></video>");
        } else if (g != null && path.equals("/locality")) {
            title = g.getString("displayTitle") + " locality";
            b.append("<ul>");
            for (Comment c : comments) {
                if (c.groupNumber != g.getInt("groupNumber")) continue;
                b.append("<li>").append(esc(c.type)).append(' ').append(sound).append(" #").append(c.squawkId)
                        .append(": ").append(esc(c.address)).append("</li>");
            }
            b.append("</ul>");
        } else if (g != null && path.equals("/news")) {
            title = g.getString("displayTitle") + " news";
            b.append("<ul>");
            for (int i = comments.size() - 1; i >= 0; i--) {
                Comment c = comments.get(i);
                if (c.groupNumber != g.getInt("groupNumber")) continue;
                b.append("<li>").append(c.timestamp).append(" UTC, ").append(esc(c.name)).append(": ")
                        .append(esc(c.message)).append(c.imageDesc.isEmpty() ? "" : " [photo: " + esc(c.imageDesc) + "]")
                        .append(" (rating ").append(c.overallRating).append(")</li>");
            }
            b.append("</ul>");
        } else if (g != null && path.equals("/help")) {
            title = g.getString("displayTitle") + " help";
            int n = g.getInt("groupNumber");
            long members = devices.values().stream().filter(d -> isMember(d, n)).count();
            b.append("<p>Press the amber or red button to ").append(sound).append(" to the ")
                    .append(esc(g.getString("displayTitle"))).append(" group (").append(members)
                    .append(" registered members).</p><p>").append(esc(g.getString("footerMessage"))).append("</p>");
        } else {
            error(ex, 404, "no such page: " + path);
            return;
        }
        int empty = b.indexOf("<ul></ul>");
        if (empty >= 0) b.replace(empty, empty + "<ul></ul>".length(), "<p>Nothing yet.</p>");
        send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + b + "</body></html>");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- request parsing and answers ----

    private static Form parse(HttpExchange ex) throws IOException {
        Form f = new Form();
        parseUrlEncoded(f, ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            parseMultipart(f, body, type.replaceAll("(?s).*boundary=\"?([^\";]+)\"?.*", "$1"));
        } else {
            parseUrlEncoded(f, new String(body, UTF_8));
        }
        return f;
    }

    private static void parseUrlEncoded(Form f, String s) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty() || eq == 0) continue;
            f.fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    private static void parseMultipart(Form f, byte[] body, String boundary) {
        String all = new String(body, ISO_8859_1);   // one char per byte, so the file's bytes survive
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;                   // the preamble or the closing "--"
            String head = part.substring(0, split), value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            String name = headerAttribute(head, "name"), fileName = headerAttribute(head, "filename");
            if ("file".equals(name) && fileName != null) {
                f.file = value.getBytes(ISO_8859_1);
                f.fileName = fileName;
            } else if (name != null) {
                f.fields.put(name, new String(value.getBytes(ISO_8859_1), UTF_8));
            }
        }
    }

    private static String headerAttribute(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static JSONObject obj(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static void json(HttpExchange ex, int status, JSONObject o) throws IOException {
        send(ex, status, "application/json", o.toString());
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        try {
            json(ex, status, obj("error", message));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
