// Stand-in for the article server (the "Article/Host" of Settings.json): a loopback HTTP server
// answering POST <base>/v<version>/article|like|status|recommend (form-encoded article_id,
// device_id, offset, ...) from its data folder, which the tests or the start write:
//   articles/<id>          an article served directly: "article" answers its bytes from "offset" on;
//   remote/<id>            an article served by a second request: "article" answers its URL
//                          (Content-Transfer-Type: remote, Remote-Content-Length), which is then
//                          fetched with a Range header;
//   article.json           {"likes": {"<id>": ["<device id>", ...]}, "recommend": {"<id>": [...]}},
//                          rewritten after each like.
// "status" answers {"likes": "<count>", "liked": "yes"|"no"} for the asking device; "recommend"
// the ids listed for the article, else the other articles. Listens on 127.0.0.1 only; written on a plain
// socket so that header names go out as written (Content-Transfer-Type, Content-Length), which the
// app looks up as such.
package papyrus.article;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ArticleServer {

    /** The port of "Article/Host" in Settings.json. */
    public static final int PORT = 18081;
    /** The path of "Article/Host" in Settings.json. */
    public static final String BASE = "/article";

    private final File dataDir;
    private int port;
    private ServerSocket server;

    /** One request as read from the socket: header names in lower case. */
    private static final class Exchange {
        String method;
        String path;
        String query;
        final HashMap<String, String> headers = new HashMap<String, String>();
        byte[] body;
        final LinkedHashMap<String, String> responseHeaders = new LinkedHashMap<String, String>();
        OutputStream out;
    }

    public ArticleServer(File dataDir) {
        this(dataDir, PORT);
    }

    public ArticleServer(File dataDir, int port) {
        this.dataDir = dataDir;
        this.port = port;
    }

    public ArticleServer start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        port = server.getLocalPort();
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket), "ArticleServer").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "ArticleServer");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    /** The port listened on (the one given, or the one the system chose for 0). */
    public int getPort() {
        return port;
    }

    public void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            Exchange exchange = new Exchange();
            String requestLine = readLine(in);
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                return;
            }
            exchange.method = parts[0];
            int q = parts[1].indexOf('?');
            exchange.path = (q < 0) ? parts[1] : parts[1].substring(0, q);
            exchange.query = (q < 0) ? null : parts[1].substring(q + 1);
            String line;
            while ((line = readLine(in)).length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    exchange.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            int length = (int)parseLong(exchange.headers.get("content-length"));
            exchange.body = new byte[length];
            int read = 0;
            while (read < length) {
                int n = in.read(exchange.body, read, length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            exchange.out = s.getOutputStream();
            handle(exchange);
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    private void handle(Exchange exchange) throws IOException {
        try {
            if (!exchange.path.startsWith(BASE + "/")) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            String path = exchange.path.substring(BASE.length());
            if (path.startsWith("/files/")) {
                sendFile(exchange, new File(new File(dataDir, "remote"), path.substring(7)));
                return;
            }
            String command = path.substring(path.lastIndexOf('/') + 1);
            HashMap<String, String> form = readForm(exchange);
            String article = form.get("article_id");
            if (article == null || article.contains("/") || article.contains("..")) {
                send(exchange, 400, "text/plain", new byte[0]);
                return;
            }
            if (command.equals("article")) {
                answerArticle(exchange, article, form);
            } else if (command.equals("like")) {
                synchronized (this) {
                    JsonObject data = readData();
                    JsonArray devices = likesOf(data, article);
                    if (!devices.contains(new JsonPrimitive(form.get("device_id")))) {
                        devices.add(form.get("device_id"));
                    }
                    Files.write(new File(dataDir, "article.json").toPath(), new Gson().toJson(data).getBytes(StandardCharsets.UTF_8));
                }
                send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else if (command.equals("status")) {
                JsonArray devices = likesOf(readData(), article);
                JsonObject status = new JsonObject();
                status.addProperty("likes", String.valueOf(devices.size()));
                status.addProperty("liked", devices.contains(new JsonPrimitive(String.valueOf(form.get("device_id")))) ? "yes" : "no");
                send(exchange, 200, "application/json", status.toString().getBytes(StandardCharsets.UTF_8));
            } else if (command.equals("recommend")) {
                JsonObject data = readData();
                JsonArray list = new JsonArray();
                if (data.has("recommend") && data.getAsJsonObject("recommend").has(article)) {
                    list = data.getAsJsonObject("recommend").getAsJsonArray(article);
                } else {
                    for (String dir : new String[] { "articles", "remote" }) {
                        String[] names = new File(dataDir, dir).list();
                        for (String name : (names != null) ? names : new String[0]) {
                            if (!name.equals(article)) {
                                list.add(name);
                            }
                        }
                    }
                }
                send(exchange, 200, "application/json", list.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void answerArticle(Exchange exchange, String article, HashMap<String, String> form) throws IOException {
        File direct = new File(new File(dataDir, "articles"), article);
        File remote = new File(new File(dataDir, "remote"), article);
        if (direct.isFile()) {
            byte[] bytes = Files.readAllBytes(direct.toPath());
            int offset = (int)Math.min(bytes.length, Math.max(0, parseLong(form.get("offset"))));
            byte[] rest = new byte[bytes.length - offset];
            System.arraycopy(bytes, offset, rest, 0, rest.length);
            send(exchange, 200, "application/octet-stream", rest);
        } else if (remote.isFile()) {
            String url = String.format("http://localhost:%d%s/files/%s", port, BASE, article);
            exchange.responseHeaders.put("Content-Transfer-Type", "remote");
            exchange.responseHeaders.put("Remote-Content-Length", String.valueOf(remote.length()));
            send(exchange, 200, "text/plain", url.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void sendFile(Exchange exchange, File file) throws IOException {
        if (!file.isFile() || file.getName().contains("..")) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String range = exchange.headers.get("range");
        int from = 0;
        if (range != null && range.startsWith("bytes=")) {
            from = (int)Math.min(bytes.length, parseLong(range.substring(6, range.indexOf('-') > 6 ? range.indexOf('-') : range.length())));
        }
        byte[] rest = new byte[bytes.length - from];
        System.arraycopy(bytes, from, rest, 0, rest.length);
        if (range != null) {
            exchange.responseHeaders.put("Content-Range", String.format("bytes %d-%d/%d", from, bytes.length - 1, bytes.length));
        }
        send(exchange, (range != null) ? 206 : 200, "application/octet-stream", rest);
    }

    private JsonObject readData() throws IOException {
        File file = new File(dataDir, "article.json");
        if (!file.isFile()) {
            return new JsonObject();
        }
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonArray likesOf(JsonObject data, String article) {
        if (!data.has("likes")) {
            data.add("likes", new JsonObject());
        }
        JsonObject likes = data.getAsJsonObject("likes");
        if (!likes.has(article)) {
            likes.add(article, new JsonArray());
        }
        return likes.getAsJsonArray(article);
    }

    private static HashMap<String, String> readForm(Exchange exchange) throws IOException {
        HashMap<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.body, StandardCharsets.UTF_8);
        for (String part : ((exchange.query != null ? exchange.query + "&" : "") + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static long parseLong(String value) {
        try {
            return (value != null) ? Long.parseLong(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void send(Exchange exchange, int status, String type, byte[] body) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status).append(status < 300 ? " OK" : " Error").append("\r\n");
        head.append("Content-Type: ").append(type).append("\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\n");
        for (Map.Entry<String, String> header : exchange.responseHeaders.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        exchange.out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        exchange.out.write(body);
        exchange.out.flush();
    }
}
