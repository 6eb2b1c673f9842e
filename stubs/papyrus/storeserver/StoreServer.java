// Stand-in for the book store's servers (store, payment and cloud APIs, JSON over HTTPS as their clients in
// net/jalsavo/papyrus/{store,payment,cloud} speak it: "https://<Host>/v<Version>/<path>"). One server listens on
// 127.0.0.1 at every port that the hosts of Settings.json name, with the self-signed certificate localhost.p12 beside
// this file (trust() makes this JVM trust it), and tells the APIs apart by the first path segment of each host
// ("store", "payment", "cloud"; anything else answers as the store). It answers from its data directory: store.json
// (catalog objects, showcases, users, purchases, points, coupons, tokens, issued receipts), which it rewrites after
// each change, and the files beside it (catalogs/<name>.<store>.zip, files of items, images/, covers/, icons/) that
// the start and the tests write. Nothing is paid here: a product is granted only when free, bought with points the
// user holds (points are only spent: a PUT that would credit them is refused), given by a coupon, token or ad the data
// names; receipts of other stores are refused, and a book download
// is refused (403) unless its item is free or the receipt sent with it is one this server issued for a product that
// holds the item. An item is answered with the products that hold it. Flags are answered as "yes"/"no", as the
// clients read them. An account holds at most DEVICE_LIMIT devices: another one's registration is refused (403) and
// the account's devices are listed.
package papyrus.storeserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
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
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StoreServer {

	/** The certificate and key the server presents (CN and SAN localhost, 127.0.0.1). */
	public static final String KEYSTORE = "stubs/papyrus/storeserver/localhost.p12";
	private static final char[] PASSWORD = "storeserver".toCharArray();

	/** The devices an account may hold at once. */
	private static final int DEVICE_LIMIT = 3;

	private static final String[] OBJECT_TYPES = {
			"products", "series", "items", "memberships", "points", "events", "apps", "ads", "notifications" };

	private final File dataDir;
	private final File dataFile;
	/** port → path prefix of the host ("/store", "/payment", ...; "" when the host has no path) */
	private final Map<Integer, String> prefixes = new LinkedHashMap<>();
	/** path prefix → API ("store", "payment" or "cloud") */
	private final Map<String, String> apis = new HashMap<>();
	private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
	private final List<HttpsServer> servers = new ArrayList<>();
	private JsonObject data;

	/**
	 * @param dataDir  where store.json and the files are
	 * @param settings the contents of Settings.json: the hosts of Store, Store/Payment, Payment, Cloud, Article and
	 *                 Tracker ("localhost:PORT/prefix") give the ports and prefixes
	 */
	public StoreServer(File dataDir, String settings) {
		this.dataDir = dataDir;
		this.dataFile = new File(dataDir, "store.json");
		JsonObject root = JsonParser.parseString(settings).getAsJsonObject();
		addHost(root, "store", "Store");
		addHost(root, "payment", "Payment");
		addHost(root, "cloud", "Cloud");
		addHost(root, "store", "Article");
		addHost(root, "store", "Tracker");
	}

	private void addHost(JsonObject root, String api, String key) {
		JsonObject section = root.has(key) ? root.getAsJsonObject(key) : null;
		if (section == null || !section.has("Host"))
			return;
		String host = section.get("Host").getAsString();
		int slash = host.indexOf('/');
		String hostPort = slash < 0 ? host : host.substring(0, slash);
		String prefix = slash < 0 ? "" : host.substring(slash);
		int colon = hostPort.lastIndexOf(':');
		int port = colon < 0 ? 443 : Integer.parseInt(hostPort.substring(colon + 1));
		prefixes.putIfAbsent(port, prefix);
		apis.putIfAbsent(prefix, api);
	}

	public synchronized StoreServer start() throws IOException {
		dataDir.mkdirs();
		data = dataFile.exists()
				? JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()
				: new JsonObject();
		SSLContext context = sslContext(true);
		try {
			for (int port : prefixes.keySet()) {
				HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
				server.setHttpsConfigurator(new HttpsConfigurator(context));
				server.createContext("/", this::handle);
				server.start();
				servers.add(server);
			}
		} catch (IOException e) {
			stop();
			throw e;
		}
		return this;
	}

	/** Not synchronized: HttpServer.stop waits for a running exchange, whose handler takes this lock. */
	public void stop() {
		List<HttpsServer> running;
		synchronized (this) {
			running = new ArrayList<>(servers);
			servers.clear();
		}
		for (HttpsServer server : running)
			server.stop(0);
	}

	/** Makes HTTPS connections of this JVM trust the server's certificate (and only it). */
	public static void trust() throws IOException {
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext(false).getSocketFactory());
	}

	private static SSLContext sslContext(boolean server) throws IOException {
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			if (server) {
				KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keys.init(keyStore, PASSWORD);
				context.init(keys.getKeyManagers(), null, null);
			} else {
				Certificate certificate = keyStore.getCertificate("localhost");
				KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
				trusted.load(null, null);
				trusted.setCertificateEntry("localhost", certificate);
				TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trust.init(trusted);
				context.init(null, trust.getTrustManagers(), null);
			}
			return context;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** The data as the server holds it now (a copy). */
	public synchronized JsonObject data() {
		return data.deepCopy();
	}

	/** Replaces the data (and store.json). */
	public synchronized void setData(JsonObject newData) throws IOException {
		data = newData.deepCopy();
		save();
	}

	private void save() throws IOException {
		Files.write(dataFile.toPath(), gson.toJson(data).getBytes(StandardCharsets.UTF_8));
	}

	// ------------------------------------------------------------------ exchange

	private static final class Reply {
		final int status;
		final byte[] body;
		final Map<String, String> headers = new HashMap<>();

		Reply(int status, byte[] body) {
			this.status = status;
			this.body = body;
		}
	}

	private Reply json(JsonElement element) {
		return new Reply(200, gson.toJson(element).getBytes(StandardCharsets.UTF_8));
	}

	private static Reply status(int status) {
		return new Reply(status, "{}".getBytes(StandardCharsets.UTF_8));
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			String method = exchange.getRequestMethod();
			String rawPath = exchange.getRequestURI().getRawPath();
			int port = exchange.getLocalAddress().getPort();
			String prefix = prefixes.getOrDefault(port, "");
			String api = apis.getOrDefault(prefix, "store");
			String rest = rawPath.startsWith(prefix) ? rawPath.substring(prefix.length()) : rawPath;
			// "/v<version>/<path>"
			List<String> path = new ArrayList<>();
			for (String part : rest.split("/"))
				if (!part.isEmpty())
					path.add(URLDecoder.decode(part, "UTF-8"));
			if (!path.isEmpty() && path.get(0).matches("v[0-9.]+"))
				path.remove(0);
			JsonObject params = query(exchange.getRequestURI().getRawQuery());
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (body.length > 0 && !"GET".equals(method) && !"DELETE".equals(method)) {
				String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
				if (contentType == null || contentType.contains("json")) {
					JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
					if (element.isJsonObject())
						for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet())
							params.add(entry.getKey(), entry.getValue());
				} else {
					params.addProperty("__body", java.util.Base64.getEncoder().encodeToString(body));
				}
			}
			String session = exchange.getRequestHeaders().getFirst("Session-Key");
			synchronized (this) {
				if (api.equals("payment"))
					reply = payment(method, path, params, session);
				else if (api.equals("cloud"))
					reply = cloud(method, path, params, session);
				else
					reply = store(method, path, params, session);
				save();
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = status(500);
		}
		for (Map.Entry<String, String> header : reply.headers.entrySet())
			exchange.getResponseHeaders().set(header.getKey(), header.getValue());
		if (!reply.headers.containsKey("Content-Type"))
			exchange.getResponseHeaders().set("Content-Type", "application/json");
		// the connection is closed after this answer when the client asked so (the clients send "Connection: close"):
		// say it, as a web server does, so that the client does not send its next request on the closed connection
		if ("close".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Connection")))
			exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private static JsonObject query(String rawQuery) throws IOException {
		JsonObject params = new JsonObject();
		if (rawQuery == null)
			return params;
		for (String pair : rawQuery.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0)
				params.addProperty(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}
		return params;
	}

	// ------------------------------------------------------------------ data helpers

	private JsonObject section(JsonObject parent, String key) {
		if (!parent.has(key) || !parent.get(key).isJsonObject())
			parent.add(key, new JsonObject());
		return parent.getAsJsonObject(key);
	}

	private JsonArray list(JsonObject parent, String key) {
		if (!parent.has(key) || !parent.get(key).isJsonArray())
			parent.add(key, new JsonArray());
		return parent.getAsJsonArray(key);
	}

	private static String string(JsonObject object, String key) {
		JsonElement element = object == null ? null : object.get(key);
		return element == null || element.isJsonNull() ? null : element.isJsonPrimitive() ? element.getAsString() : element.toString();
	}

	private static long number(JsonObject object, String key, long fallback) {
		String value = string(object, key);
		try {
			return value == null ? fallback : (long) Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static boolean truth(JsonObject object, String key) {
		String value = string(object, key);
		return value != null && (value.equals("true") || value.equals("yes") || value.equals("1"));
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private byte[] file(String relative) throws IOException {
		File file = new File(dataDir, relative);
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	/** A file body from the given offset, or 404. */
	private Reply fileReply(String relative, long offset) throws IOException {
		byte[] bytes = relative == null ? null : file(relative);
		if (bytes == null)
			return status(404);
		int from = (int) Math.min(Math.max(offset, 0), bytes.length);
		byte[] part = java.util.Arrays.copyOfRange(bytes, from, bytes.length);
		Reply reply = new Reply(200, part);
		reply.headers.put("Content-Type", "application/octet-stream");
		reply.headers.put("Content-Disposition", "attachment; filename=" + new File(relative).getName());
		return reply;
	}

	/** The user whose session key this is, or null. */
	private String userForSession(String session) {
		if (session == null)
			return null;
		for (Map.Entry<String, JsonElement> entry : section(data, "users").entrySet())
			if (session.equals(string(entry.getValue().getAsJsonObject(), "session_key")))
				return entry.getKey();
		return null;
	}

	private JsonObject product(String identifier) {
		JsonElement element = section(data, "products").get(identifier);
		return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
	}

	private boolean productHoldsItem(JsonObject product, String item) {
		return product != null && product.has("items") && product.getAsJsonArray("items").contains(new JsonPrimitive(item));
	}

	/** Records a purchase of the product by the user and returns its entry of a purchase answer. */
	private JsonObject grant(String user, String productId, String source) {
		String receipt = "R-" + UUID.randomUUID();
		JsonObject info = new JsonObject();
		info.addProperty("receipt", receipt);
		info.addProperty("type", "normal");
		info.addProperty("created_at", now());
		JsonObject product = product(productId);
		if (product != null && product.has("period"))
			info.addProperty("expired_at", now() + number(product, "period", 0));
		JsonObject purchase = info.deepCopy();
		purchase.addProperty("product_id", productId);
		purchase.addProperty("source", source);
		if (product != null && product.has("price"))
			purchase.add("price", product.get("price"));
		list(section(section(data, "users"), user), "purchases").add(purchase);
		JsonObject issued = new JsonObject();
		issued.addProperty("user", user);
		issued.addProperty("product_id", productId);
		section(data, "receipts").add(receipt, issued);
		JsonObject entry = new JsonObject();
		entry.addProperty("product_id", productId);
		entry.add("purchase_info", info);
		return entry;
	}

	private JsonObject purchaseAnswer(List<JsonObject> products) {
		JsonObject answer = new JsonObject();
		JsonArray array = new JsonArray();
		for (JsonObject product : products)
			array.add(product);
		answer.add("products", array);
		return answer;
	}

	// ------------------------------------------------------------------ store API

	private Reply store(String method, List<String> path, JsonObject params, String session) throws IOException {
		if (path.isEmpty())
			return status(404);
		String head = path.get(0);
		long offset = number(params, "offset", 0);
		if (head.equals("catalogs") && path.size() == 2)
			// another app's catalog (a widget's, named by app_id) is catalogs/<app>.<name>.<store>.zip
			return fileReply("catalogs/" + (params.has("app_id") ? string(params, "app_id") + "." : "") + path.get(1) + ".zip", offset);
		if (head.equals("catalogs") && path.size() == 3) {
			String catalogName = path.get(1).contains(".") ? path.get(1).substring(0, path.get(1).lastIndexOf('.')) : path.get(1);
			JsonElement unit = section(section(data, "units"), catalogName).get(path.get(2));
			if (unit == null)
				return status(404);
			JsonObject units = new JsonObject();
			units.add(path.get(2), unit);
			JsonObject answer = new JsonObject();
			answer.add("units", units);
			return json(answer);
		}
		if ((head.equals("showcases") || head.equals("collections")) && path.size() >= 3)
			return page(head, path.get(1), path.get(2), params);
		if (head.equals("banners") && path.size() == 3) {
			JsonArray banners = filter(section(section(data, "banners"), path.get(1)), path.get(2), string(params, "category"), null);
			JsonObject named = new JsonObject();
			named.add(path.get(2), banners);
			JsonObject answer = new JsonObject();
			answer.add("banners", named);
			return json(answer);
		}
		if (head.equals("images") && path.size() == 2)
			return fileReply("images/" + path.get(1), offset);
		if (head.equals("covers") && path.size() == 2)
			return fileReply("covers/" + path.get(1), offset);
		if (head.equals("apps") && path.size() == 3 && path.get(2).equals("icon"))
			return fileReply("icons/" + path.get(1), offset);
		if (head.equals("items") && path.size() == 3 && path.get(2).equals("download"))
			return download(path.get(1), params, offset);
		if (head.equals("events") && path.size() == 2 && path.get(1).equals("submit")) {
			if (!section(data, "events").has(string(params, "event_id")))
				return status(404);
			String token = "T-" + UUID.randomUUID();
			JsonObject issued = new JsonObject();
			issued.addProperty("event_id", string(params, "event_id"));
			section(data, "tokens").add(token, issued);
			JsonObject answer = new JsonObject();
			answer.addProperty("token", token);
			return json(answer);
		}
		if (head.equals("tokens") || head.equals("devices"))
			return json(new JsonObject());
		for (String type : OBJECT_TYPES) {
			if (!head.equals(type))
				continue;
			JsonObject all = section(data, type);
			JsonObject found = new JsonObject();
			if (path.size() == 2) {
				if (!all.has(path.get(1)))
					return status(404);
				found.add(path.get(1), all.get(path.get(1)));
			} else if (params.has("query") && params.get("query").isJsonObject()) {
				// items of a product
				JsonObject product = product(string(params.getAsJsonObject("query"), "product_id"));
				if (product == null)
					return status(404);
				for (JsonElement item : product.has("items") ? product.getAsJsonArray("items") : new JsonArray())
					if (all.has(item.getAsString()))
						found.add(item.getAsString(), all.get(item.getAsString()));
			} else if (params.has(type) && params.get(type).isJsonArray()) {
				for (JsonElement identifier : params.getAsJsonArray(type))
					if (all.has(identifier.getAsString()))
						found.add(identifier.getAsString(), all.get(identifier.getAsString()));
			} else {
				return status(400);
			}
			// an item names the products that hold it
			if (type.equals("items"))
				for (String item : new ArrayList<>(found.keySet())) {
					JsonObject named = found.getAsJsonObject(item).deepCopy();
					JsonArray holders = new JsonArray();
					for (String identifier : section(data, "products").keySet())
						if (productHoldsItem(product(identifier), item))
							holders.add(identifier);
					named.add("products", holders);
					found.add(item, named);
				}
			JsonObject answer = new JsonObject();
			answer.add(type, found);
			return json(answer);
		}
		return status(404);
	}

	/** The units of a showcase or collection page (or search) of "<catalog>.<store>". */
	private Reply page(String kind, String catalogAndStore, String name, JsonObject params) {
		String catalog = catalogAndStore.contains(".") ? catalogAndStore.substring(0, catalogAndStore.lastIndexOf('.')) : catalogAndStore;
		JsonArray units = filter(section(section(data, kind), catalog), name, string(params, "category"), string(params, "keyword"));
		String sortKey = string(params, "sortkey");
		String sortOrder = string(params, "sortOrder");
		List<JsonElement> sorted = new ArrayList<>();
		units.forEach(sorted::add);
		if (sortKey != null && sortOrder != null && !sortOrder.equals("random")) {
			sorted.sort((a, b) -> {
				String x = String.valueOf(string(a.getAsJsonObject(), sortKey));
				String y = String.valueOf(string(b.getAsJsonObject(), sortKey));
				return sortOrder.equals("descending") ? y.compareTo(x) : x.compareTo(y);
			});
		} else if ("random".equals(sortOrder)) {
			java.util.Collections.shuffle(sorted);
		}
		JsonArray all = new JsonArray();
		sorted.forEach(all::add);
		JsonObject named = new JsonObject();
		named.add(name, range(all, params));
		JsonObject answer = new JsonObject();
		answer.add(kind, named);
		return json(answer);
	}

	/**
	 * The elements of the range asked for (location, length), as a page of units. A length of 0 or none (the
	 * Range(0, 0) of the card, panes and banner views, which page no further) asks for the whole list.
	 */
	private static JsonArray range(JsonArray all, JsonObject params) {
		long location = number(params, "location", 0);
		long length = number(params, "length", 0);
		if (length <= 0)
			length = all.size();
		JsonArray slice = new JsonArray();
		for (long index = location; index < Math.min(all.size(), location + length); index++)
			slice.add(all.get((int) index).deepCopy());
		return slice;
	}

	/** The units of a list that are in the category (when given) and whose title holds the keyword (when given). */
	private JsonArray filter(JsonObject lists, String name, String category, String keyword) {
		JsonArray result = new JsonArray();
		JsonElement element = lists.get(name);
		if (element == null || !element.isJsonArray())
			return result;
		for (JsonElement unit : element.getAsJsonArray()) {
			JsonObject object = unit.getAsJsonObject();
			if (category != null && !(object.has("categories") && object.getAsJsonArray("categories").contains(new JsonPrimitive(category))))
				continue;
			if (keyword != null) {
				String title = string(object, "title");
				if (title == null || !title.toLowerCase().contains(keyword.toLowerCase()))
					continue;
			}
			result.add(unit);
		}
		return result;
	}

	/** A book's file, when its item is free or the receipt is one this server issued for a product holding it. */
	private Reply download(String item, JsonObject params, long offset) throws IOException {
		JsonElement itemElement = section(data, "items").get(item);
		if (itemElement == null)
			return status(404);
		JsonObject itemObject = itemElement.getAsJsonObject();
		boolean allowed = truth(itemObject, "free");
		for (Map.Entry<String, JsonElement> entry : section(data, "products").entrySet()) {
			JsonObject product = entry.getValue().getAsJsonObject();
			if (productHoldsItem(product, item) && truth(product, "free-of-charge"))
				allowed = true;
		}
		JsonElement purchaseInfo = params.get("purchase_info");
		if (!allowed && purchaseInfo != null && purchaseInfo.isJsonObject()) {
			String receipt = string(purchaseInfo.getAsJsonObject(), "receipt");
			JsonElement issued = receipt == null ? null : section(data, "receipts").get(receipt);
			if (issued != null)
				allowed = productHoldsItem(product(string(issued.getAsJsonObject(), "product_id")), item);
		}
		if (!allowed)
			return status(403);
		return fileReply(string(itemObject, "file"), offset);
	}

	// ------------------------------------------------------------------ payment API

	private Reply payment(String method, List<String> path, JsonObject params, String session) {
		String user = userForSession(session);
		if (path.isEmpty())
			return status(404);
		String head = path.get(0);
		if (head.equals("payments")) {
			// the web payment page (Store/Payment/Host): no payment can be made here
			Reply page = new Reply(403, "<html><body><p>Payment is not available.</p></body></html>".getBytes(StandardCharsets.UTF_8));
			page.headers.put("Content-Type", "text/html; charset=utf-8");
			return page;
		}
		if (head.equals("date")) {
			JsonObject answer = new JsonObject();
			answer.addProperty("timestamp", now());
			return json(answer);
		}
		if (head.equals("products") && path.size() == 1) {
			JsonArray products = new JsonArray();
			for (JsonElement identifier : params.has("products") ? params.getAsJsonArray("products") : new JsonArray()) {
				JsonObject product = product(identifier.getAsString());
				JsonObject entry = new JsonObject();
				entry.addProperty("product_id", identifier.getAsString());
				if (product == null || !(product.has("stores") && product.getAsJsonArray("stores").contains(new JsonPrimitive("jalsavo")))) {
					entry.addProperty("invalid", "yes");
				} else {
					entry.add("title", product.get("title"));
					entry.add("description", product.get("title"));
					JsonArray payments = new JsonArray();
					JsonObject normal = new JsonObject();
					normal.addProperty("payment_type", "normal");
					normal.addProperty("points_id", "");
					normal.addProperty("price", number(product, "price", 0));
					payments.add(normal);
					for (Map.Entry<String, JsonElement> points : section(product, "points").entrySet()) {
						JsonObject byPoints = new JsonObject();
						byPoints.addProperty("payment_type", "points");
						byPoints.addProperty("points_id", points.getKey());
						byPoints.add("points_name", section(section(data, "points"), points.getKey()).get("title"));
						byPoints.add("price", points.getValue());
						payments.add(byPoints);
					}
					entry.add("payments", payments);
				}
				products.add(entry);
			}
			JsonObject answer = new JsonObject();
			answer.add("products", products);
			return json(answer);
		}
		// Everything else is the user's.
		if (user == null)
			return status(401);
		JsonObject account = section(section(data, "users"), user);
		if (head.equals("purchases") || head.equals("multi_purchases")) {
			JsonArray identifiers = new JsonArray();
			if (params.has("products"))
				identifiers = params.getAsJsonArray("products");
			else if (params.has("product_id"))
				identifiers.add(string(params, "product_id"));
			else
				return status(400);
			if (params.has("purchase_info")) {
				// a receipt of a store: only one this server issued stands
				String receipt = string(params.getAsJsonObject("purchase_info"), "receipt");
				JsonElement issued = receipt == null ? null : section(data, "receipts").get(receipt);
				if (issued == null || !string(issued.getAsJsonObject(), "product_id").equals(string(params, "product_id")))
					return status(403);
				JsonObject entry = new JsonObject();
				entry.addProperty("product_id", string(params, "product_id"));
				JsonObject info = new JsonObject();
				info.addProperty("receipt", receipt);
				info.addProperty("type", "normal");
				entry.add("purchase_info", info);
				return json(purchaseAnswer(List.of(entry)));
			}
			String pointsId = string(params, "points_id");
			long cost = 0;
			for (JsonElement identifier : identifiers) {
				JsonObject product = product(identifier.getAsString());
				if (product == null)
					return status(404);
				if (truth(product, "free-of-charge"))
					continue;
				if (pointsId == null || !section(product, "points").has(pointsId))
					return status(402);
				cost += number(section(product, "points"), pointsId, 0);
			}
			JsonObject points = null;
			if (cost > 0) {
				points = section(section(account, "points"), pointsId);
				if (number(points, "total_amount", 0) < cost)
					return status(493);
				points.addProperty("total_amount", number(points, "total_amount", 0) - cost);
			}
			List<JsonObject> granted = new ArrayList<>();
			for (JsonElement identifier : identifiers)
				granted.add(grant(user, identifier.getAsString(), pointsId == null ? "free" : "points"));
			JsonObject answer = purchaseAnswer(granted);
			if (points != null) {
				JsonArray pointsArray = new JsonArray();
				pointsArray.add(pointsEntry(pointsId, points, -cost));
				answer.add("points", pointsArray);
			}
			return json(answer);
		}
		if (head.equals("exchanges")) {
			JsonElement issued = section(data, "tokens").remove(string(params, "token"));
			if (issued == null)
				return status(403);
			JsonObject event = section(section(data, "events"), string(issued.getAsJsonObject(), "event_id"));
			List<JsonObject> granted = new ArrayList<>();
			if (string(event, "product") != null)
				granted.add(grant(user, string(event, "product"), "event"));
			return json(purchaseAnswer(granted));
		}
		if (head.equals("logs")) {
			JsonObject answer = new JsonObject();
			answer.add("purchases", list(account, "purchases").deepCopy());
			return json(answer);
		}
		if (!head.equals(user))
			return status(401);
		String what = path.size() > 1 ? path.get(1) : "";
		if (what.equals("purchases")) {
			List<JsonObject> restored = new ArrayList<>();
			for (JsonElement purchase : list(account, "purchases")) {
				JsonObject entry = new JsonObject();
				entry.add("product_id", purchase.getAsJsonObject().get("product_id"));
				JsonObject info = purchase.getAsJsonObject().deepCopy();
				info.remove("product_id");
				info.remove("source");
				entry.add("purchase_info", info);
				restored.add(entry);
			}
			return json(purchaseAnswer(restored));
		}
		if (what.equals("adult")) {
			JsonObject answer = new JsonObject();
			answer.addProperty("adult", truth(account, "adult") ? "yes" : "no");
			return json(answer);
		}
		if (what.equals("rewards")) {
			JsonObject ad = section(section(data, "ads"), string(params, "ad_id"));
			if (string(ad, "product") == null)
				return status(404);
			return json(purchaseAnswer(List.of(grant(user, string(ad, "product"), "ad"))));
		}
		if (what.equals("coupons")) {
			JsonArray coupons = list(account, "coupons");
			if (path.size() == 2)
				return json(range(coupons, params));
			String code = path.get(2);
			JsonObject coupon = section(data, "coupons").has(code) ? section(data, "coupons").getAsJsonObject(code) : null;
			if (coupon == null)
				return status(404);
			JsonObject mine = null;
			for (JsonElement element : coupons)
				if (code.equals(string(element.getAsJsonObject(), "coupon_code")))
					mine = element.getAsJsonObject();
			if (method.equals("POST")) {
				if (mine != null || truth(coupon, "used"))
					return status(409);
				mine = coupon.deepCopy();
				mine.addProperty("coupon_code", code);
				mine.addProperty("status", "registered");
				mine.addProperty("created_at", now());
				coupons.add(mine);
				coupon.addProperty("used", true);
				return json(purchaseAnswer(List.of()));
			}
			if (mine == null || "exchanged".equals(string(mine, "status")))
				return status(409);
			mine.addProperty("status", "exchanged");
			mine.addProperty("exchanged_at", now());
			return json(purchaseAnswer(List.of(grant(user, string(coupon, "product_id"), "coupon"))));
		}
		if (what.equals("points")) {
			JsonObject held = section(account, "points");
			JsonArray array = new JsonArray();
			if (method.equals("PUT")) {
				for (JsonElement element : params.has("points") ? params.getAsJsonArray("points") : new JsonArray()) {
					JsonObject usage = element.getAsJsonObject();
					String id = string(usage, "points_id");
					long amount = number(usage.getAsJsonObject("points_info"), "amount", 0);
					JsonObject points = section(held, id);
					// points are only spent here (the app sends negative amounts): a credit would be had without paying
					if (amount > 0)
						return status(403);
					if (number(points, "total_amount", 0) + amount < 0)
						return status(493);
					points.addProperty("total_amount", number(points, "total_amount", 0) + amount);
					array.add(pointsEntry(id, points, amount));
				}
			} else {
				for (Map.Entry<String, JsonElement> entry : held.entrySet())
					if (path.size() == 2 || entry.getKey().equals(path.get(2)))
						array.add(pointsEntry(entry.getKey(), entry.getValue().getAsJsonObject(), 0));
			}
			JsonObject answer = new JsonObject();
			answer.add("points", array);
			return json(answer);
		}
		if (what.equals("memberships")) {
			JsonArray array = new JsonArray();
			for (Map.Entry<String, JsonElement> entry : section(account, "memberships").entrySet()) {
				if (path.size() > 2 && !entry.getKey().equals(path.get(2)))
					continue;
				JsonObject held = entry.getValue().getAsJsonObject();
				JsonObject membership = new JsonObject();
				membership.addProperty("membership_id", entry.getKey());
				membership.add("product_id", held.get("product_id"));
				JsonObject info = new JsonObject();
				info.add("created_at", held.get("created_at"));
				info.add("expired_at", held.get("expired_at"));
				info.add("membership_number", held.get("membership_number"));
				membership.add("subscription_info", info);
				array.add(membership);
			}
			JsonObject answer = new JsonObject();
			answer.add("memberships", array);
			return json(answer);
		}
		return status(404);
	}

	private JsonObject pointsEntry(String id, JsonObject held, long amount) {
		JsonObject entry = new JsonObject();
		entry.addProperty("points_id", id);
		entry.addProperty("status", held.has("status") ? string(held, "status") : "activated");
		entry.add("product_id", held.get("product_id"));
		JsonObject info = new JsonObject();
		info.addProperty("amount", amount);
		info.addProperty("total_amount", number(held, "total_amount", 0));
		if (held.has("refill_at"))
			info.add("refill_at", held.get("refill_at"));
		entry.add("points_info", info);
		return entry;
	}

	// ------------------------------------------------------------------ cloud API

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A list of a book (its marks or reading steps) kept under a version: a GET that names the version the device
	 * holds answers 304 when nothing changed since, a PUT of the version the server holds stores the list under the
	 * next one (another version: 409).
	 */
	private Reply versionedList(JsonObject kept, String key, String listKey, String versionKey, String method, JsonObject params) {
		JsonObject stored = kept.has(key) ? kept.getAsJsonObject(key) : null;
		long version = stored == null ? 0 : number(stored, versionKey, 0);
		if (method.equals("GET")) {
			if (number(params, versionKey, -1) == version)
				return new Reply(304, new byte[0]);
			if (stored == null) {
				stored = new JsonObject();
				stored.add(listKey, new JsonArray());
				stored.addProperty(versionKey, 0);
			}
			return json(stored);
		}
		if (number(params, versionKey, -1) != version)
			return status(409);
		JsonObject list = new JsonObject();
		list.add(listKey, params.has(listKey) ? params.get(listKey) : new JsonArray());
		list.addProperty(versionKey, version + 1);
		kept.add(key, list);
		JsonObject answer = new JsonObject();
		answer.addProperty(versionKey, version + 1);
		return json(answer);
	}

	/** The user's purchase of a product that holds the item, as the cloud gives it to a device, or 404. */
	private Reply purchaseOfItem(JsonObject account, String item) {
		for (JsonElement element : list(account, "purchases")) {
			JsonObject purchase = element.getAsJsonObject();
			if (!productHoldsItem(product(string(purchase, "product_id")), item))
				continue;
			JsonObject info = new JsonObject();
			for (String key : new String[] { "receipt", "type", "created_at", "expired_at" })
				if (purchase.has(key))
					info.add(key, purchase.get(key));
			info.addProperty("store", "jalsavo");
			JsonObject answer = new JsonObject();
			answer.add("product_id", purchase.get("product_id"));
			answer.add("purchase_info", info);
			return json(answer);
		}
		return status(404);
	}

	/** The user of the channel with this e-mail address, or null. */
	private String userForEmail(String channel, String email) {
		for (Map.Entry<String, JsonElement> entry : section(data, "users").entrySet()) {
			JsonObject account = entry.getValue().getAsJsonObject();
			if (email != null && email.equals(string(account, "email")) && String.valueOf(channel).equals(string(account, "channel")))
				return entry.getKey();
		}
		return null;
	}

	/** The stored password is the given one or its MD5 (the register form sends the MD5). */
	private static boolean passwordMatches(JsonObject account, String password) {
		String stored = string(account, "password");
		return stored != null && password != null && (stored.equals(password) || stored.equals(md5(password)));
	}

	private Reply cloud(String method, List<String> path, JsonObject params, String session) throws IOException {
		if (path.isEmpty())
			return status(404);
		String head = path.get(0);
		JsonObject users = section(data, "users");
		String channel = string(params, "channel");
		if (head.equals("register")) {
			if (userForEmail(channel, string(params, "email")) != null)
				return status(409);
			JsonObject account = new JsonObject();
			for (String key : new String[] { "channel", "email", "password", "name" })
				account.add(key, params.has(key) ? params.get(key) : JsonNull.INSTANCE);
			account.addProperty("activated", "no");
			users.add("U" + (users.size() + 1), account);
			return json(new JsonObject());
		}
		if (head.equals("login") || head.equals("verify")) {
			// a verify sent with a session checks the password of the session's user
			String user = head.equals("verify") && userForSession(session) != null ? userForSession(session)
					: userForEmail(channel, string(params, "email"));
			if (user == null || !passwordMatches(users.getAsJsonObject(user), string(params, "password")))
				return status(401);
			if (head.equals("verify"))
				return json(new JsonObject());
			JsonObject account = users.getAsJsonObject(user);
			account.addProperty("session_key", UUID.randomUUID().toString());
			JsonObject answer = new JsonObject();
			answer.addProperty("user_id", user);
			answer.add("session_key", account.get("session_key"));
			answer.add("name", account.get("name"));
			answer.add("email", account.get("email"));
			answer.addProperty("session_expired", now() + 30L * 24 * 3600);
			answer.addProperty("activated", truth(account, "activated") ? "yes" : "no");
			answer.addProperty("device_status", "registered");
			answer.addProperty("email_status", "verified");
			return json(answer);
		}
		if (head.equals("password")) {
			// a reset goes to the address, whichever account holds it (the app names one fixed channel here)
			for (Map.Entry<String, JsonElement> account : users.entrySet())
				if (String.valueOf(string(params, "email")).equals(string(account.getValue().getAsJsonObject(), "email")))
					return json(new JsonObject());
			return status(404);
		}
		if (head.equals("assets") && path.size() == 4)
			return fileReply("profiles/" + path.get(3), 0);
		String user = userForSession(session);
		if (user == null || !head.equals(user))
			return status(401);
		JsonObject account = users.getAsJsonObject(user);
		String what = path.size() > 1 ? path.get(1) : "";
		if (what.equals("items") && method.equals("GET")) {
			JsonArray items = new JsonArray();
			for (JsonElement element : list(account, "purchases")) {
				JsonObject purchase = element.getAsJsonObject();
				JsonObject product = product(string(purchase, "product_id"));
				for (JsonElement item : product != null && product.has("items") ? product.getAsJsonArray("items") : new JsonArray()) {
					JsonObject entry = new JsonObject();
					entry.add("item_id", item);
					entry.add("title", section(section(data, "items"), item.getAsString()).get("title"));
					entry.add("product_id", purchase.get("product_id"));
					if (purchase.has("expired_at"))
						entry.add("expired_at", purchase.get("expired_at"));
					items.add(entry);
				}
			}
			JsonObject answer = new JsonObject();
			answer.add("items", items);
			answer.addProperty("item_list_version", list(account, "purchases").size());
			return json(answer);
		}
		if (what.equals("activate")) {
			account.addProperty("activated", "yes");
			return json(new JsonObject());
		}
		if (what.equals("profile")) {
			Files.createDirectories(new File(dataDir, "profiles").toPath());
			Files.write(new File(dataDir, "profiles/" + user).toPath(), java.util.Base64.getDecoder().decode(String.valueOf(string(params, "__body"))));
			return json(new JsonObject());
		}
		if (what.equals("purchases") && method.equals("POST"))
			return purchaseOfItem(account, string(params, "from_item_id"));
		if (what.equals("purchases") && method.equals("PUT"))
			return json(JsonParser.parseString("{\"errors\":{}}"));
		if ((what.equals("marks") || what.equals("steps")) && path.size() == 3)
			return versionedList(section(account, "kept"), what + "/" + path.get(2), what,
					what.equals("marks") ? "mark_list_version" : "step_list_version", method, params);
		if (what.equals("location") && path.size() >= 3) {
			// the place a book (or an episode of it) was last read at, and when
			String key = String.join("/", path.subList(1, path.size()));
			JsonObject kept = section(account, "kept");
			if (method.equals("GET"))
				return json(kept.has(key) ? kept.get(key) : JsonParser.parseString("{\"location\":0,\"volume\":0,\"updated_at\":0}"));
			JsonObject location = new JsonObject();
			location.add("location", params.get("location"));
			location.add("volume", params.get("volume"));
			location.addProperty("updated_at", now());
			kept.add(key, location);
			JsonObject answer = new JsonObject();
			answer.add("updated_at", location.get("updated_at"));
			return json(answer);
		}
		if (what.equals("devices") && path.size() == 2 && method.equals("GET")) {
			// the devices the account registered (PUT)
			JsonArray devices = new JsonArray();
			for (Map.Entry<String, JsonElement> entry : section(account, "kept").entrySet())
				if (entry.getKey().startsWith("devices/")) {
					JsonObject device = entry.getValue().getAsJsonObject().deepCopy();
					device.addProperty("device_id", entry.getKey().substring("devices/".length()));
					device.addProperty("status", "registered");
					devices.add(device);
				}
			JsonObject answer = new JsonObject();
			answer.add("devices", devices);
			return json(answer);
		}
		if (what.equals("devices") && path.size() == 3 && method.equals("PUT")) {
			// an account holds at most DEVICE_LIMIT devices: another one is refused until one of them is unregistered
			JsonObject kept = section(account, "kept");
			if (!kept.has("devices/" + path.get(2)) && kept.keySet().stream().filter(key -> key.startsWith("devices/")).count() >= DEVICE_LIMIT)
				return status(403);
			JsonObject device = params.deepCopy();
			device.remove("app_id");
			device.addProperty("login_at", now());
			kept.add("devices/" + path.get(2), device);
			return json(new JsonObject());
		}
		if (what.equals("devices") && path.size() == 3 && method.equals("GET")) {
			// a device as it registered (PUT), with its status: "unregistered" before that and after a DELETE
			JsonObject kept = section(account, "kept");
			String key = String.join("/", path.subList(1, path.size()));
			JsonObject device = kept.has(key) ? kept.getAsJsonObject(key).deepCopy() : new JsonObject();
			device.addProperty("device_id", path.get(2));
			device.addProperty("status", kept.has(key) ? "registered" : "unregistered");
			return json(device);
		}
		// Whatever else the user keeps (info, data, reviews, devices, ...): a PUT or POST
		// stores the body under the path, a GET gives it back (an empty object when there is none), DELETE removes it.
		JsonObject kept = section(account, "kept");
		String key = String.join("/", path.subList(1, path.size()));
		if (method.equals("GET")) {
			JsonElement element = kept.get(key);
			if (element == null && what.equals("info")) {
				JsonObject info = new JsonObject();
				info.add("name", account.get("name"));
				info.add("email", account.get("email"));
				return json(info);
			}
			return json(element == null ? new JsonObject() : element);
		}
		if (method.equals("DELETE")) {
			kept.remove(key);
			return json(new JsonObject());
		}
		JsonObject stored = params.deepCopy();
		stored.remove("app_id");
		kept.add(key, stored);
		if (what.equals("info")) {
			if (stored.has("name"))
				account.add("name", stored.get("name"));
			if (stored.has("email"))
				account.add("email", stored.get("email"));
		}
		return json(new JsonObject());
	}
}
