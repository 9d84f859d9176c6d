/*
 * Stand-in for the scheduling service's REST API, which can't be had here: a small in-memory
 * server on 127.0.0.1 (the JDK's com.sun.net.httpserver and Gson), seeded from stubs/seed.json,
 * that serves under /v1/ the calls RG.Holder makes and each user's picture under /images/.
 * Seeded bookings and time off are placed in days from today (start_day, end_day).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class StandInApi implements HttpHandler {
    /** The only bearer token that the stand-in accepts. */
    public final String token = UUID.randomUUID().toString();
    private final HttpServer server;
    private final JsonObject me;
    private final JsonArray accounts;
    private int nextId = 10000;

    public StandInApi(String seedFile) throws IOException {
        JsonObject seed;
        try (Reader in = new FileReader(seedFile, StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        me = seed.getAsJsonObject("me");
        setImage(me);
        accounts = seed.getAsJsonArray("accounts");
        for (JsonElement e : accounts) {
            JsonObject a = e.getAsJsonObject();
            for (JsonElement u : a.getAsJsonArray("users"))
                setImage(u.getAsJsonObject());
            for (JsonElement d : a.getAsJsonArray("downtimes"))
                placeInDays(d.getAsJsonObject(), "from", "to");
            for (JsonElement b : a.getAsJsonArray("bookings")) {
                placeInDays(b.getAsJsonObject(), "start_date", "end_date");
                fillBooking(b.getAsJsonObject());
            }
        }
        server.start();
    }

    /** Starts it on a free port with the seed in stubs/. */
    public static StandInApi start() throws IOException {
        return new StandInApi("stubs/seed.json");
    }

    public String url() {
        return root() + "v1/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The account with this subdomain, as the stand-in holds it now. */
    public synchronized JsonObject account(String subdomain) {
        for (JsonElement e : accounts)
            if (e.getAsJsonObject().get("subdomain").getAsString().equals(subdomain))
                return e.getAsJsonObject();
        return null;
    }

    private String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void setImage(JsonObject user) {
        user.addProperty("image", root() + "images/" + user.get("id").getAsInt() + ".png");
    }

    private static void placeInDays(JsonObject item, String startKey, String endKey) {
        item.addProperty(startKey, LocalDate.now().plusDays(item.remove("start_day").getAsInt()).toString());
        item.addProperty(endKey, LocalDate.now().plusDays(item.remove("end_day").getAsInt()).toString());
    }

    /** The signed-in user books; one durations entry a day from start_date to end_date. */
    private void fillBooking(JsonObject b) {
        JsonObject booker = new JsonObject();
        booker.add("id", me.get("id"));
        booker.addProperty("name", me.get("first_name").getAsString() + " " + me.get("last_name").getAsString());
        booker.add("email", me.get("email"));
        b.add("booker", booker);
        for (String text : new String[]{"details", "notes"})
            if (!b.has(text))
                b.addProperty(text, "");
        int start = number(b, "start_time"), end = number(b, "end_time");
        int duration = b.has("duration") ? number(b, "duration") : end - start;
        JsonArray durations = new JsonArray();
        LocalDate last = LocalDate.parse(b.get("end_date").getAsString());
        for (LocalDate d = LocalDate.parse(b.get("start_date").getAsString()); !d.isAfter(last); d = d.plusDays(1)) {
            JsonObject day = new JsonObject();
            day.addProperty("date", d.toString());
            day.addProperty("start_time", start);
            day.addProperty("end_time", end);
            day.addProperty("duration", duration);
            durations.add(day);
        }
        b.add("durations", durations);
    }

    private static int number(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsInt() : 0;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/images/")) {
                send(ex, 200, "image/png", picture(path.hashCode()));
            } else if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, "{\"error\":\"invalid_token\"}");
            } else if (!path.startsWith("/v1/")) {
                send(ex, 404, "");
            } else {
                api(ex, ex.getRequestMethod(), path.substring(4).split("/"), query(ex.getRequestURI().getRawQuery()));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "{\"error\":\"" + e + "\"}");
        }
    }

    private void api(HttpExchange ex, String method, String[] p, Map<String, String> q) throws IOException {
        if (p.length == 1 && p[0].equals("me")) {
            send(ex, 200, me.toString());
            return;
        }
        if (p.length == 1 && p[0].equals("accounts")) {
            JsonArray list = new JsonArray();
            for (JsonElement e : accounts) {
                JsonObject a = new JsonObject();
                for (String key : new String[]{"id", "subdomain", "name"})
                    a.add(key, e.getAsJsonObject().get(key));
                list.add(a);
            }
            send(ex, 200, list.toString());
            return;
        }
        JsonObject a = account(p[0]);
        if (a == null) {
            send(ex, 403, "");
        } else if (p.length == 4 && p[1].equals("resources") && p[3].equals("bookings") && method.equals("GET")) {
            JsonArray own = new JsonArray();
            for (JsonElement b : a.getAsJsonArray("bookings"))
                if (b.getAsJsonObject().get("resource_id").getAsString().equals(p[2]))
                    own.add(b);
            send(ex, 200, overlapping(own, q.get("start_date"), q.get("end_date"), "start_date", "end_date").toString());
        } else if (p.length == 2 && p[1].equals("downtimes") && method.equals("GET")) {
            send(ex, 200, overlapping(a.getAsJsonArray("downtimes"), q.get("from"), q.get("to"), "from", "to").toString());
        } else if (p.length == 2 && method.equals("GET") && a.has(p[1])) {
            send(ex, 200, a.get(p[1]).toString());
        } else if (WRITABLE.containsKey(p[1]) && (p.length == 2 && method.equals("POST")
                || p.length == 3 && (method.equals("PUT") || method.equals("DELETE")))) {
            write(ex, method, a.getAsJsonArray(p[1]), p[1], p.length == 3 ? p[2] : null);
        } else {
            send(ex, 404, "");
        }
    }

    /** Each collection that can be written, with the fields that may not be blank. */
    private static final Map<String, List<String>> WRITABLE = Map.of(
            "clients", Arrays.asList("name"),
            "projects", Arrays.asList("name"),
            "bookings", Arrays.asList("resource_id", "start_date", "end_date"));

    private void write(HttpExchange ex, String method, JsonArray items, String collection, String id) throws IOException {
        int index = -1;
        for (int i = 0; id != null && i < items.size(); i++)
            if (items.get(i).getAsJsonObject().get("id").getAsString().equals(id))
                index = i;
        if (id != null && index < 0) {
            send(ex, 404, "");
            return;
        }
        if (method.equals("DELETE")) {
            items.remove(index);
            send(ex, 204, "");
            return;
        }
        JsonObject item = id == null ? new JsonObject() : items.get(index).getAsJsonObject().deepCopy();
        for (Map.Entry<String, String> field : form(ex).entrySet())
            item.add(field.getKey(), typed(field.getKey(), field.getValue()));
        JsonObject errors = new JsonObject();
        for (String required : WRITABLE.get(collection)) {
            JsonElement value = item.get(required);
            if (value == null || value.isJsonNull() || value.getAsString().trim().isEmpty()) {
                JsonArray messages = new JsonArray();
                messages.add("can't be blank");
                errors.add(required, messages);
            }
        }
        if (errors.size() > 0) {
            send(ex, 422, errors.toString());
            return;
        }
        if (collection.equals("bookings"))
            fillBooking(item);
        if (id == null) {
            item.addProperty("id", nextId++);
            items.add(item);
            send(ex, 201, item.toString());
        } else {
            items.set(index, item);
            send(ex, 200, item.toString());
        }
    }

    /** Ids and minutes are numbers, billable a boolean, the rest text, as the API gives them. */
    private static JsonElement typed(String key, String value) {
        if (key.equals("billable"))
            return new JsonPrimitive(Boolean.parseBoolean(value));
        boolean number = key.endsWith("_id") || key.equals("duration") || key.endsWith("_time");
        if (number && value.trim().matches("-?\\d+"))
            return new JsonPrimitive(Integer.parseInt(value.trim()));
        return new JsonPrimitive(value);
    }

    private static JsonArray overlapping(JsonArray items, String from, String to, String startKey, String endKey) {
        JsonArray found = new JsonArray();
        for (JsonElement e : items) {
            JsonObject o = e.getAsJsonObject();
            if ((to == null || o.get(startKey).getAsString().compareTo(to) <= 0)
                    && (from == null || o.get(endKey).getAsString().compareTo(from) >= 0))
                found.add(o);
        }
        return found;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return q;
    }

    /** The fields of the multipart form that RG.Holder.dataReq sends. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary="))
            return form;
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
            int name = part.indexOf("name=\""), value = part.indexOf("\r\n\r\n");
            if (name < 0 || value < name)
                continue;
            form.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(value + 4, part.length() - 2));
        }
        return form;
    }

    /** A small PNG of one colour, told apart by the user's path. */
    private static byte[] picture(int seed) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++)
            for (int y = 0; y < 16; y++)
                image.setRGB(x, y, new Color(seed | 0x404040).getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            ex.getResponseBody().write(body);
        ex.close();
    }
}
