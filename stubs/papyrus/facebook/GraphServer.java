// Stand-in for the Facebook Graph API that venders/facebook reads ("https://<Facebook/Host>/v<Version>/<page>/posts",
// ".../<post>/attachments"): an HTTPS server on 127.0.0.1 at the port of the host in Settings.json, with the store
// stand-in's self-signed certificate (papyrus.storeserver.StoreServer.trust() makes the JVM trust it). It answers from
// facebook.json in its data directory: {"posts": {"<page>": [post, ...]}, "attachments": {"<post>": [attachment, ...]}},
// newest first, each post with its "id" and "created_time" ("yyyy-MM-dd'T'HH:mm:ssZ"). A list comes in pages of
// "limit" (25 when not given) as {"data": [...], "paging": {"next": ...}}; the next link carries "until" (the last
// entry's time) and "__paging_token" (its id), and a request carrying that token continues after that entry.
package papyrus.facebook;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GraphServer {

	private static final char[] PASSWORD = "storeserver".toCharArray();

	private final File dataDir;
	private final String host;
	private final String version;
	private HttpsServer server;

	/**
	 * @param dataDir  where facebook.json is
	 * @param settings the contents of Settings.json, whose Facebook/Host ("localhost:PORT") gives the port
	 */
	public GraphServer(File dataDir, String settings) {
		this.dataDir = dataDir;
		JsonObject facebook = JsonParser.parseString(settings).getAsJsonObject().getAsJsonObject("Facebook");
		this.host = facebook.get("Host").getAsString();
		this.version = facebook.get("Version").getAsString();
	}

	public GraphServer start() throws IOException {
		try (InputStream in = new FileInputStream("stubs/papyrus/storeserver/localhost.p12")) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, PASSWORD);
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			int port = Integer.parseInt(host.substring(host.lastIndexOf(':') + 1));
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(context));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		if (server != null)
			server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] body;
		try {
			// "/v<version>/<owner>/<edge>"
			String[] path = exchange.getRequestURI().getPath().split("/");
			String owner = path.length == 4 ? path[2] : null;
			String edge = path.length == 4 ? path[3] : null;
			Map<String, String> params = new HashMap<>();
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null)
				for (String pair : query.split("&")) {
					int equals = pair.indexOf('=');
					if (equals > 0)
						params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			File file = new File(dataDir, "facebook.json");
			JsonObject data = file.exists()
					? JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()
					: new JsonObject();
			JsonObject lists = "posts".equals(edge) || "attachments".equals(edge) ? data.getAsJsonObject(edge) : null;
			if (lists == null || !lists.has(owner)) {
				status = 404;
				body = "{\"error\":{\"code\":100}}".getBytes(StandardCharsets.UTF_8);
			} else {
				body = page(lists.getAsJsonArray(owner), owner, edge, params).toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			status = 400;
			body = "{\"error\":{\"code\":1}}".getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JsonObject page(JsonArray list, String owner, String edge, Map<String, String> params) {
		int limit = Integer.parseInt(params.getOrDefault("limit", "25"));
		int from = 0;
		String token = params.get("__paging_token");
		if (token != null)
			for (int i = 0; i < list.size(); i++)
				if (token.equals(list.get(i).getAsJsonObject().get("id").getAsString()))
					from = i + 1;
		JsonArray data = new JsonArray();
		for (int i = from; i < Math.min(list.size(), from + limit); i++)
			data.add(list.get(i));
		JsonObject answer = new JsonObject();
		answer.add("data", data);
		if (from + limit < list.size() && data.size() > 0) {
			JsonObject last = data.get(data.size() - 1).getAsJsonObject();
			long until = last.has("created_time")
					? OffsetDateTime.parse(last.get("created_time").getAsString(), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")).toEpochSecond()
					: 0;
			JsonObject paging = new JsonObject();
			paging.addProperty("next", String.format("https://%s/v%s/%s/%s?limit=%d&until=%d&__paging_token=%s",
					host, version, owner, edge, limit, until, last.get("id").getAsString()));
			answer.add("paging", paging);
		}
		return answer;
	}
}
