// Stand-in for the YouTube Data API (v3) that venders/youtube reads ("https://<YouTube/Host>/youtube/v<Version>/<path>"):
// an HTTPS server on 127.0.0.1 at the port of the host in Settings.json, with the store stand-in's self-signed
// certificate (papyrus.storeserver.StoreServer.trust() makes the JVM trust it). It answers search, channels,
// playlists, playlistItems and videos from youtube.json in its data directory: {"channels": [...], "playlists": [...],
// "playlistItems": [...], "videos": [...]}, each resource {"id": ..., "snippet": {...}} as the API gives it (a playlist's
// snippet names its channelId, a playlist item's its playlistId and resourceId.videoId, a channel's its customUrl).
// A listed resource carries its kind ("youtube#video", ...), and a playlist item, when part names contentDetails,
// the contentDetails.videoId of its snippet's resourceId.
// Lists are paged by maxResults (5 when not given) and pageToken (the offset), with nextPageToken while more remain.
package papyrus.youtube;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class YouTubeServer {

	private static final char[] PASSWORD = "storeserver".toCharArray();

	private final File dataDir;
	private final int port;
	private HttpsServer server;

	/**
	 * @param dataDir  where youtube.json is
	 * @param settings the contents of Settings.json, whose YouTube/Host ("localhost:PORT") gives the port
	 */
	public YouTubeServer(File dataDir, String settings) {
		this.dataDir = dataDir;
		String host = JsonParser.parseString(settings).getAsJsonObject().getAsJsonObject("YouTube").get("Host").getAsString();
		this.port = Integer.parseInt(host.substring(host.lastIndexOf(':') + 1));
	}

	public YouTubeServer start() throws IOException {
		try (InputStream in = new FileInputStream("stubs/papyrus/storeserver/localhost.p12")) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, PASSWORD);
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(context));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		server.createContext("/youtube/", this::handle);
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
			String path = exchange.getRequestURI().getPath();
			String resource = path.substring(path.lastIndexOf('/') + 1);
			Map<String, String> params = new HashMap<>();
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null)
				for (String pair : query.split("&")) {
					int equals = pair.indexOf('=');
					if (equals > 0)
						params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			File file = new File(dataDir, "youtube.json");
			JsonObject data = file.exists()
					? JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()
					: new JsonObject();
			JsonArray found = resource.equals("search") ? search(data, params) : list(data, resource, params);
			if (found == null) {
				status = 404;
				body = "{\"error\":{\"code\":404}}".getBytes(StandardCharsets.UTF_8);
			} else {
				body = page(found, params).toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			status = 400;
			body = "{\"error\":{\"code\":400}}".getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static JsonArray resources(JsonObject data, String kind) {
		return data.has(kind) ? data.getAsJsonArray(kind) : new JsonArray();
	}

	private static String snippet(JsonObject resource, String key) {
		JsonObject snippet = resource.has("snippet") ? resource.getAsJsonObject("snippet") : new JsonObject();
		return snippet.has(key) ? snippet.get(key).getAsString() : null;
	}

	/** channels, playlists, playlistItems or videos, chosen by id or by their owner, or null for another path. */
	private static JsonArray list(JsonObject data, String kind, Map<String, String> params) {
		if (!Arrays.asList("channels", "playlists", "playlistItems", "videos").contains(kind))
			return null;
		List<String> ids = params.containsKey("id") ? Arrays.asList(params.get("id").split(",")) : null;
		JsonArray found = new JsonArray();
		for (JsonElement element : resources(data, kind)) {
			JsonObject resource = element.getAsJsonObject();
			boolean matches;
			if (ids != null)
				matches = ids.contains(resource.get("id").getAsString());
			else if (params.containsKey("channelId"))
				matches = params.get("channelId").equals(snippet(resource, "channelId"));
			else if (params.containsKey("playlistId"))
				matches = params.get("playlistId").equals(snippet(resource, "playlistId"));
			else if (params.containsKey("forUsername"))
				matches = params.get("forUsername").equals(snippet(resource, "customUrl"));
			else if (params.containsKey("categoryId"))
				matches = params.get("categoryId").equals(snippet(resource, "categoryId"));
			else
				matches = false;
			if (!matches)
				continue;
			// as the API gives it: with its kind, and a playlist item's contentDetails (its video) when asked for
			JsonObject answer = resource.deepCopy();
			answer.addProperty("kind", "youtube#" + kind.substring(0, kind.length() - 1));
			if (kind.equals("playlistItems") && Arrays.asList(params.getOrDefault("part", "").split(",")).contains("contentDetails")) {
				JsonObject details = new JsonObject();
				details.add("videoId", resource.getAsJsonObject("snippet").getAsJsonObject("resourceId").get("videoId"));
				answer.add("contentDetails", details);
			}
			found.add(answer);
		}
		return found;
	}

	/** Search results of the types asked for (all when none) whose title or description holds the words of q. */
	private static JsonArray search(JsonObject data, Map<String, String> params) {
		String words = params.getOrDefault("q", "").toLowerCase(Locale.ROOT);
		List<String> types = Arrays.asList(params.getOrDefault("type", "channel,playlist,video").split(","));
		JsonArray found = new JsonArray();
		String[][] kinds = { { "channel", "channels", "channelId" }, { "playlist", "playlists", "playlistId" }, { "video", "videos", "videoId" } };
		for (String[] kind : kinds) {
			if (!types.contains(kind[0]))
				continue;
			for (JsonElement element : resources(data, kind[1])) {
				JsonObject resource = element.getAsJsonObject();
				String text = (snippet(resource, "title") + " " + snippet(resource, "description")).toLowerCase(Locale.ROOT);
				if (params.containsKey("channelId") && !params.get("channelId").equals(snippet(resource, "channelId"))
						&& !params.get("channelId").equals(resource.get("id").getAsString()))
					continue;
				if (!text.contains(words))
					continue;
				JsonObject id = new JsonObject();
				id.addProperty("kind", "youtube#" + kind[0]);
				id.add(kind[2], resource.get("id"));
				JsonObject result = new JsonObject();
				result.addProperty("kind", "youtube#searchResult");
				result.add("id", id);
				result.add("snippet", resource.has("snippet") ? resource.get("snippet") : new JsonObject());
				found.add(result);
			}
		}
		return found;
	}

	private static JsonObject page(JsonArray found, Map<String, String> params) {
		int offset = Integer.parseInt(params.getOrDefault("pageToken", "0"));
		int size = Integer.parseInt(params.getOrDefault("maxResults", "5"));
		JsonArray items = new JsonArray();
		for (int i = offset; i < Math.min(found.size(), offset + size); i++)
			items.add(found.get(i));
		JsonObject answer = new JsonObject();
		answer.add("items", items);
		if (offset + size < found.size())
			answer.addProperty("nextPageToken", String.valueOf(offset + size));
		JsonObject pageInfo = new JsonObject();
		pageInfo.addProperty("totalResults", found.size());
		pageInfo.addProperty("resultsPerPage", size);
		answer.add("pageInfo", pageInfo);
		return answer;
	}
}
