// Stand-in for the reading-tracker server (the "Tracker/Host" of Settings.json, reached over HTTPS):
// a loopback HTTPS server, with the TLS identity its caller gives, answering
//   PUT <base>/v<version>/tracks          {"tracks": [{user_id, item_id, product_id, points_id,
//                                         read_at (seconds), duration, location, volume}, ...]}:
//                                         the records are added to <dataDir>/tracks.json;
//   GET <base>/v<version>/stats/users/<user>?period=days|weeks|months&location=&length=:
//                                         {"stats": {"<day, week or month>": seconds read, ...},
//                                         "total-time", "average-time", "first-date"} computed from
//                                         that user's records, the most recent `length` periods
//                                         after skipping `location` of them.
// Listens on 127.0.0.1 only.
package papyrus.tracker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;

public class TrackerServer {

    /** The port of "Tracker/Host" in Settings.json. */
    public static final int PORT = 18082;
    /** The path of "Tracker/Host" in Settings.json. */
    public static final String BASE = "/tracker";

    private final File dataFile;
    private final SSLContext sslContext;
    private final int port;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private HttpsServer server;

    public TrackerServer(File dataDir, SSLContext sslContext) {
        this(dataDir, sslContext, PORT);
    }

    public TrackerServer(File dataDir, SSLContext sslContext, int port) {
        this.dataFile = new File(dataDir, "tracks.json");
        this.sslContext = sslContext;
        this.port = port;
    }

    public TrackerServer start() throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext(BASE + "/", this::handle);
        server.start();
        return this;
    }

    /** The port listened on (the one given, or the one the system chose for 0). */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = readBody(exchange.getRequestBody());
            if (method.equals("PUT") && path.endsWith("/tracks")) {
                JsonArray tracks = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("tracks");
                synchronized (this) {
                    JsonArray stored = readTracks();
                    stored.addAll(tracks);
                    Files.write(dataFile.toPath(), gson.toJson(stored).getBytes(StandardCharsets.UTF_8));
                }
                send(exchange, 200, "{}");
            } else if (method.equals("GET") && path.contains("/stats/users/")) {
                String user = path.substring(path.lastIndexOf('/') + 1);
                HashMap<String, String> query = readQuery(exchange.getRequestURI().getRawQuery());
                send(exchange, 200, stats(user, query.getOrDefault("period", "days"),
                        (int)number(query.get("location")), (int)number(query.get("length"))).toString());
            } else {
                send(exchange, 404, "{}");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "{}");
        }
    }

    private JsonObject stats(String user, String period, int location, int length) throws IOException {
        SimpleDateFormat day = format("yyyy-MM-dd");
        SimpleDateFormat key = format(period.equals("months") ? "yyyy-MM" : period.equals("weeks") ? "YYYY-'W'ww" : "yyyy-MM-dd");
        TreeMap<String, Long> seconds = new TreeMap<String, Long>();
        String firstDate = null;
        for (JsonElement element : readTracks()) {
            JsonObject track = element.getAsJsonObject();
            if (!user.equals(string(track, "user_id"))) {
                continue;
            }
            Date readAt = new Date((long)number(string(track, "read_at")) * 1000L);
            String k = key.format(readAt);
            seconds.put(k, seconds.getOrDefault(k, 0L) + (long)number(string(track, "duration")));
            String d = day.format(readAt);
            if (firstDate == null || d.compareTo(firstDate) < 0) {
                firstDate = d;
            }
        }
        ArrayList<String> keys = new ArrayList<String>(seconds.descendingKeySet());
        int from = Math.min(Math.max(0, location), keys.size());
        int to = (length > 0) ? Math.min(keys.size(), from + length) : keys.size();
        ArrayList<String> chosen = new ArrayList<String>(keys.subList(from, to));
        Collections.sort(chosen);
        JsonObject stats = new JsonObject();
        long total = 0;
        for (String k : chosen) {
            stats.addProperty(k, seconds.get(k));
            total += seconds.get(k);
        }
        JsonObject result = new JsonObject();
        result.add("stats", stats);
        result.addProperty("total-time", total);
        result.addProperty("average-time", chosen.isEmpty() ? 0 : total / chosen.size());
        if (firstDate != null) {
            result.addProperty("first-date", firstDate);
        }
        return result;
    }

    private JsonArray readTracks() throws IOException {
        if (!dataFile.isFile()) {
            return new JsonArray();
        }
        return JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return (value == null || value.isJsonNull()) ? null : value.getAsString();
    }

    private static double number(String value) {
        try {
            return (value != null) ? Double.parseDouble(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static HashMap<String, String> readQuery(String query) throws IOException {
        HashMap<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String part : query.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
