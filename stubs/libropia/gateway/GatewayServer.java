// Stand-in for the library app's JSON gateway server and its notice, web-page and e-book download hosts: a loopback
// HTTP server answering "<url_libropia_web>serviceName=MB_.._SERVICE&..." with
// {"Result":{"ResultCode":"Y|N","ResultMessage":..},"Contents":{..}} computed from the request and from its data file
// (<dataDir>/gateway.json: users, libraries, books, comments, reviews, reports, presence, seats, beacons, call-number
// pushes, notice), which it rewrites after each change. Listens on 127.0.0.1 only.
package libropia.gateway;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the whole data set as one Gson tree in memory, loaded once by start and written back whole
 * to gateway.json by save after each changing request. Every read or change of that tree from a
 * request runs under this object's lock. handle routes each request by its path: gateway calls go
 * to service, which switches on serviceName and passes most cases to a helper; the helpers read
 * tables through table, find and rows and wrap their result with ok, fail or answer. /ebook/ paths
 * go to ebook, which answers in the platform's lower-case shape. The links these answers hand out
 * point back here through base and ebookBase, so following one reaches service or ebook again.
 * start must run before any request or data call, since data stays null until then.
 */
public class GatewayServer {

	/** The port the app's url_* strings name. */
	public static final int PORT = 18090;
	/** The key the app's PasswordCrypt shares with the gateway. */
	private static final String SHARED_SECRET = "libropia-gateway-password";

	/**
	 * Root for gateway.json, for the profile images written under profile/ and for every file the
	 * /files/ path serves.
	 */
	private final File dataDir;
	private final File dataFile;
	/**
	 * Pretty printing is used both for the data file and for every JSON answer.
	 */
	private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Source of the six-digit mail and SMS auth numbers.
	 */
	private final Random random = new Random();
	/**
	 * Null before start and after stop; stop swaps it out under the lock.
	 */
	private HttpServer server;
	/**
	 * The whole store: table names map to arrays of row objects, beside counters such as
	 * nextStudyId and settings such as notice, pages and agreement. Helpers change rows in place,
	 * so a change reaches the file only when save follows it.
	 */
	private JsonObject data;

	/**
	 * Only fixes where the data lives; nothing is read or created until start.
	 */
	public GatewayServer(File dataDir) {
		this.dataDir = dataDir;
		this.dataFile = new File(dataDir, "gateway.json");
	}

	public synchronized GatewayServer start() throws IOException {
		// A missing gateway.json starts an empty store; a file whose top level is not a JSON
		// object makes getAsJsonObject throw, and then no server is created.
		dataDir.mkdirs();
		data = dataFile.exists()
				? JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()
				: new JsonObject();
		// Binds the loopback address only, with the system's default backlog (0), and sends every
		// path to handle.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	/** Not synchronized: HttpServer.stop waits for a running exchange, whose handler takes this lock. */
	public void stop() {
		HttpServer running;
		// The field is cleared under the lock, so a second stop sees null and does nothing.
		synchronized (this) {
			running = server;
			server = null;
		}
		if (running != null) {
			running.stop(0);
		}
	}

	/** The data as the server holds it now (a copy). */
	public synchronized JsonObject data() {
		// A deep copy: the caller can inspect or change it without the lock and without touching
		// the live tree.
		return data.deepCopy();
	}

	private String base() {
		return "http://127.0.0.1:" + PORT;
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange exchange) throws IOException {
		// Query parameters are read first and POST body fields are put over them, so a body field
		// wins over a query field of the same name.
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			if ("POST".equals(exchange.getRequestMethod())) {
				params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
			}
			// Both /gateway/... paths and any path ending in requestService.jsp reach the same
			// service switch. The JSON is built under the lock but sent after the lock is
			// released, so a slow client does not hold up other requests.
			if (path.startsWith("/gateway/") || path.endsWith("/requestService.jsp")) {
				String body;
				synchronized (this) {
					body = gson.toJson(service(params));
				}
				send(exchange, 200, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/ebook/")) {
				String body;
				synchronized (this) {
					// substring(7) drops the leading "/ebook/", seven characters, so /ebook/detail
					// gives "detail".
					body = gson.toJson(ebook(path.substring(7), params));
				}
				send(exchange, 200, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/notice.xml")) {
				// notice is itself synchronized, so no block is needed here.
				send(exchange, 200, "text/xml; charset=UTF-8", notice().getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith("/getEcoBoxSmartLibOptionByLibrary")) {
				// whether the smart library lends by beacon (smartLibrary.beaconUseYN of the data)
				String body;
				synchronized (this) {
					JsonObject smart = data.has("smartLibrary") ? data.getAsJsonObject("smartLibrary") : new JsonObject();
					// An absent or empty beaconUseYN answers "N".
					body = gson.toJson(obj("beaconUseYN", str(smart, "beaconUseYN").isEmpty() ? "N" : str(smart, "beaconUseYN")));
				}
				send(exchange, 200, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/web/") || path.startsWith("/smartLibrary/")) {
				// Any /web/ or /smartLibrary/ path answers 200 with a generated page, even when
				// the data holds no text for it.
				send(exchange, 200, "text/html; charset=UTF-8", page(path, params).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/files/") && new File(dataDir, path.substring(7)).isFile()) {
				// The rest of the path after /files/ names a file under dataDir, e.g.
				// /files/profile/1a2b.png reads dataDir/profile/1a2b.png; a path that is not an
				// existing regular file falls through to the 404.
				send(exchange, 200, "application/octet-stream", Files.readAllBytes(new File(dataDir, path.substring(7)).toPath()));
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			// Only runtime exceptions become a 500 with the exception's text; an IOException from
			// the exchange itself leaves handle to HttpServer.
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Reads the stream to its end in 8 KB chunks; n is the count actually read, so only that part
	 * of the buffer is copied.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Headers must go out before the body: sendResponseHeaders fixes the length at body.length,
	 * and closing the body stream ends the exchange. An empty body passes 0, which HttpServer
	 * treats as a chunked answer with no fixed length.
	 */
	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Query text to parameters; empty pieces (callers join with "?&serviceName=") are skipped. */
	static Map<String, String> parse(String query) {
		// A request without a query (null raw query) gives an empty map.
		Map<String, String> params = new LinkedHashMap<>();
		if (query == null) {
			return params;
		}
		// Each piece splits at its first '=', so a value may itself hold '='; a name without '='
		// maps to "", and a later duplicate name replaces the earlier one. Decoding comes after
		// splitting, so an encoded '&' stays inside its value. Example: "a=1&&b=x%3Dy&c" gives
		// {a=1, b=x=y, c=}.
		for (String piece : query.split("&")) {
			if (piece.isEmpty()) {
				continue;
			}
			int eq = piece.indexOf('=');
			String name = eq < 0 ? piece : piece.substring(0, eq);
			String value = eq < 0 ? "" : piece.substring(eq + 1);
			params.put(decode(name), decode(value));
		}
		return params;
	}

	private static String decode(String text) {
		// URLDecoder turns '+' into a space and %xx sequences into UTF-8 text; a malformed escape
		// such as "%zz" throws IllegalArgumentException, and the text is then kept as it came.
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (IOException | IllegalArgumentException e) {
			return text;
		}
	}

	/** A value the app sent through PasswordCrypt (flag "Y"): AES/CBC with the shared key, then URL-decoded. */
	static String decrypt(String value, String flag) {
		// Only flag "Y", in any case, marks the value as encrypted; for any other flag, and for
		// null, the value is returned as it came.
		if (value == null || !"Y".equalsIgnoreCase(flag)) {
			return value;
		}
		try {
			// Key and IV both come from one SHA-256 digest of the shared secret: its first 16
			// bytes are the AES-128 key and its last 16 the IV, so every value is decrypted with
			// the same IV.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(SHARED_SECRET.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(java.util.Arrays.copyOfRange(digest, 0, 16), "AES"),
					new IvParameterSpec(java.util.Arrays.copyOfRange(digest, 16, 32)));
			// a Base64 "+" sent without URL-encoding arrives as a space
			return decode(new String(cipher.doFinal(Base64.getDecoder().decode(value.trim().replace(' ', '+'))), StandardCharsets.UTF_8));
		} catch (Exception e) {
			// Any failure (bad Base64, bad padding, wrong key) returns the value unchanged, so a
			// plain value sent with flag "Y" still arrives as plain text.
			return value;
		}
	}

	// ---------------------------------------------------------------- data

	private JsonArray table(String name) {
		// A missing table is created as an empty array, so even a lookup adds it to data; the new
		// array reaches the file only with the next save.
		if (!data.has(name)) {
			data.add(name, new JsonArray());
		}
		return data.getAsJsonArray(name);
	}

	private static String str(JsonObject o, String key) {
		// A null object, a missing key and a JSON null all read as "", so callers compare with
		// equals or isEmpty without null checks; getAsString also turns numbers into text, e.g. 3
		// reads as "3".
		return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	private JsonObject find(String table, String key, String value) {
		// Returns the first row whose key reads as value. A null value never matches, while ""
		// matches any row that lacks the key, since str reads it as "".
		for (JsonElement e : table(table)) {
			if (value != null && value.equals(str(e.getAsJsonObject(), key))) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private List<JsonObject> rows(String table, String key, String value) {
		// A null key returns every row; otherwise all rows matching as in find, in table order.
		// The list is new but holds the live row objects, so changing a row changes data, and
		// table(name).remove(row) removes it because JsonArray.remove compares rows with equals.
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : table(table)) {
			if (key == null || (value != null && value.equals(str(e.getAsJsonObject(), key)))) {
				list.add(e.getAsJsonObject());
			}
		}
		return list;
	}

	private void save() {
		// Rewrites the whole file from the tree; a write failure becomes an IllegalStateException,
		// which handle answers with a 500 while the change stays in memory.
		try {
			Files.write(dataFile.toPath(), gson.toJson(data).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String now() {
		// Local time; callers cut substring(0, 10) for a yyyy-MM-dd date, and the full text also
		// serves as the key that deleteComment and deleteCallNoPush match.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static JsonObject obj(Object... keyValues) {
		// Arguments alternate name and value: a JsonElement is nested as it is, null becomes ""
		// and anything else its String.valueOf text, so numbers go out as strings, e.g.
		// obj("TotalCount", 3) gives {"TotalCount":"3"}. An odd count of arguments fails on the
		// missing last value.
		JsonObject o = new JsonObject();
		for (int i = 0; i < keyValues.length; i += 2) {
			Object v = keyValues[i + 1];
			if (v instanceof JsonElement) {
				o.add((String) keyValues[i], (JsonElement) v);
			} else {
				o.addProperty((String) keyValues[i], v == null ? "" : String.valueOf(v));
			}
		}
		return o;
	}

	private static JsonObject answer(boolean ok, String message, JsonObject contents) {
		// The envelope every gateway service answers with; null contents become an empty object,
		// never JSON null.
		JsonObject root = new JsonObject();
		root.add("Result", obj("ResultCode", ok ? "Y" : "N", "ResultMessage", message));
		root.add("Contents", contents == null ? new JsonObject() : contents);
		return root;
	}

	private static JsonObject ok(JsonObject contents) {
		// Every success through ok carries this one message; helpers that need another, such as
		// reserve and nfcLoan, call answer directly.
		return answer(true, "정상 처리되었습니다.", contents);
	}

	private static JsonObject fail(String message) {
		return answer(false, message, null);
	}

	/** The rows of one page: currentCount (the 1-based page number the app sends) of pageCount rows, when given. */
	private static JsonArray page(List<JsonObject> all, Map<String, String> p) {
		// Without pageCount the page size is the whole list, so one page holds everything; sizes
		// and page numbers below 1 become 1. Example: 25 rows, pageCount 10, currentCount 3 give
		// from 20 and rows 20 to 24; currentCount 4 gives from 30 and an empty array.
		int count = Math.max(1, toInt(p.get("pageCount"), Math.max(1, all.size())));
		int from = (Math.max(1, toInt(p.get("currentCount"), 1)) - 1) * count;
		JsonArray out = new JsonArray();
		for (int i = from; i < all.size() && i < from + count; i++) {
			out.add(all.get(i));
		}
		return out;
	}

	private static int toInt(String text, int otherwise) {
		try {
			// A null text throws NullPointerException inside the try, so null, blank and
			// non-numeric text all give the fallback.
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	// ---------------------------------------------------------------- services

	private JsonObject service(Map<String, String> p) {
		// A missing or unknown serviceName ends in the default failure.
		String name = p.getOrDefault("serviceName", "");
		// The member id is decrypted when encryptFromId is "Y", else when encryptYn is "Y". user
		// is null when no account has that id, and each case decides whether that is a failure.
		String userId = decrypt(p.get("userId"), "Y".equalsIgnoreCase(p.get("encryptFromId")) ? "Y" : p.get("encryptYn"));
		JsonObject user = find("users", "id", userId);
		switch (name) {
			case "MB_01_01_01_SERVICE":
				// The entry form is stored as sent, with the time; no account is needed.
				table("lotteryEntries").add(obj("userName", p.get("userName"), "userTel", p.get("userTel"),
						"userEmail", p.get("userEmail"), "userLibName", p.get("userLibName"), "date", now()));
				save();
				return ok(null);
			case "MB_04_01_01_SERVICE":
				return register(userId, p);
			case "MB_04_01_02_SERVICE":
				return login(user, p);
			case "MB_04_01_03_SERVICE":
				if (user == null) return fail("회원정보가 없습니다.");
				// An absent pushSerialNo clears the stored one and an absent isPushUseYn turns
				// pushes on.
				user.addProperty("pushSerialNo", p.getOrDefault("pushSerialNo", ""));
				user.addProperty("isPushUseYn", p.getOrDefault("isPushUseYn", "Y"));
				save();
				return ok(null);
			case "MB_04_01_04_SERVICE":
				// Only checks that the account exists.
				return user == null ? fail("회원정보가 없습니다.") : ok(null);
			case "MB_04_01_05_SERVICE":
				// The current and the new password are both decrypted by encryptYn; a missing
				// account and a wrong current password give the same failure.
				if (user == null || !str(user, "password").equals(decrypt(p.get("currentPassword"), p.get("encryptYn")))) {
					return fail("현재 비밀번호가 일치하지 않습니다.");
				}
				user.addProperty("password", decrypt(p.get("changePassword"), p.get("encryptYn")));
				save();
				return ok(null);
			case "MB_04_01_06_SERVICE":
				if (user == null) return fail("회원정보가 없습니다.");
				// An absent changeNickName sets the nickname to "".
				user.addProperty("nickName", p.getOrDefault("changeNickName", ""));
				save();
				return ok(null);
			case "MB_04_01_07_SERVICE":
				return profileImage(user, p.getOrDefault("userProfileImage", ""));
			case "MB_04_01_08_SERVICE":
				return user == null ? fail("회원정보가 없습니다.") : ok(obj("UserProfileImageURL", str(user, "profileImageUrl")));
			case "MB_04_01_09_SERVICE":
				// Deleting the account needs its password; only the users row is removed, while
				// loans, comments and other rows keep the id.
				if (user == null || !str(user, "password").equals(decrypt(p.get("userPassword"), p.get("encryptYn")))) {
					return fail("비밀번호가 일치하지 않습니다.");
				}
				table("users").remove(user);
				save();
				return ok(obj("UserProfileImageURL", ""));
			case "MB_04_01_10_SERVICE":
				return sendAuthMail(user, userId);
			case "MB_04_01_11_SERVICE":
				// The mailed number is compared after decrypting by encryptYn; the number stays on
				// the account, so it can be checked again until the reset below removes it.
				return user != null && str(user, "authNum").equals(decrypt(p.get("authNum"), p.get("encryptYn")))
						? ok(null) : fail("인증번호가 일치하지 않습니다.");
			case "MB_04_01_12_SERVICE":
				// Fails unless an auth number is pending and authNum matches it either as sent or
				// after decryption, since && binds before ||. On success the new password is
				// stored decrypted and the number removed, so it works once.
				if (user == null || str(user, "authNum").isEmpty() || !str(user, "authNum").equals(p.get("authNum"))
						&& !str(user, "authNum").equals(decrypt(p.get("authNum"), "Y"))) {
					return fail("인증번호가 일치하지 않습니다.");
				}
				user.addProperty("password", decrypt(p.get("userPass"), "Y"));
				user.remove("authNum");
				save();
				return ok(null);
			case "MB_04_02_01_SERVICE":
				return agreement(user);
			case "MB_04_08_01_SERVICE":
				return userLibraries(user);
			case "MB_01_01_03_SERVICE":
				return removeLibrary(user, p.getOrDefault("libCode", ""));
			case "MB_02_01_01_SERVICE":
				// filterLibCode wins over libCode when both are sent.
				return loanState(userId, p.getOrDefault("filterLibCode", p.getOrDefault("libCode", "")));
			case "MB_01_01_08_SERVICE":
				return unitedLibraries(p.getOrDefault("libCode", ""));
			case "MB_01_03_01_SERVICE":
			case "MB_01_03_02_SERVICE":
			case "MB_01_03_03_SERVICE":
			case "MB_01_03_06_SERVICE":
				return searchHoldings(name, p);
			case "MB_20_01_01_SERVICE":
				// Succeeds only when the library has a member with that loan number; an empty
				// number never matches (see libMember).
				return libMember(p.getOrDefault("libCode", ""), "libUserNo", p.get("libUserNo")) == null
						? fail("대출자 번호를 확인 할 수 없습니다.") : ok(null);
			case "MB_20_02_01_SERVICE": {
				// Keeps the last copy with this tag at the requested library, so when two rows
				// match, the later one in holdings wins.
				JsonObject tagged = null;
				for (JsonObject h : rows("holdings", "tagUid", p.get("tagUid"))) {
					tagged = str(h, "libCode").equals(p.get("libCode")) ? h : tagged;
				}
				return tagged == null ? fail("등록되지 않은 태그입니다.") : ok(obj("BookRegNo", str(tagged, "regNo")));
			}
			case "MB_20_03_01_SERVICE":
				return nfcBookDetail(p);
			case "MB_20_04_01_SERVICE":
				return nfcLoan(p);
			case "MB_01_03_04_SERVICE":
				return holdingDetail(userId, p);
			case "MB_02_02_01_SERVICE":
			case "MB_02_02_02_SERVICE":
				return loanHistory(userId, p);
			case "MB_02_03_01_SERVICE":
				return reservations(userId, p);
			case "MB_02_03_02_SERVICE":
				return reserve(user, p);
			case "MB_02_03_03_SERVICE":
				return cancelReservation(userId, p);
			case "MB_09_01_01_SERVICE":
				return loanBest(p);
			case "MB_01_02_01_SERVICE":
			case "MB_01_02_03_SERVICE":
				// 01 matches the name, 03 the address.
				return findLibraries(name.equals("MB_01_02_01_SERVICE") ? "name" : "address", p);
			case "MB_01_01_09_SERVICE":
				return libraryPlaces();
			case "MB_01_01_02_SERVICE":
				return joinLibrary(user, p.getOrDefault("libCode", ""));
			case "MB_01_05_01_SERVICE":
				return searchWords(userId, p);
			case "MB_01_05_02_SERVICE":
				return deleteSearchWords(userId, p);
			case "MB_12_01_01_SERVICE":
				// The visit is logged even for an unknown id.
				table("libraryUse").add(obj("userId", userId, "libCode", p.get("libCode"), "date", now()));
				save();
				return ok(null);
			case "MB_15_02_01_SERVICE":
				return libraryNotices(p.getOrDefault("libCode", ""));
			case "MB_23_01_01_SERVICE":
				return libraryQuery(p.getOrDefault("libCode", ""), p.getOrDefault("query", ""));
			case "MB_02_04_02_SERVICE":
				return delayReturn(userId, p);
			case "MB_21_04_01_SERVICE": {
				// A non-empty comKey wins here and the ISBN is the fallback, the reverse of
				// bookKey; all counts come from rows whose bookKey equals that key.
				String key = p.getOrDefault("comKey", "").isEmpty() ? p.getOrDefault("bookIsbn", "") : p.get("comKey");
				List<JsonObject> comments = rows("comments", "bookKey", key);
				return ok(obj("BookStarPoint", average(comments), "BookCommentCount", comments.size(),
						"UsersCountILikeIt", rows("favourites", "bookKey", key).size(), "BookReviewsCount", rows("reviews", "bookKey", key).size()));
			}
			case "MB_13_01_01_SERVICE":
			case "MB_13_03_01_SERVICE":
				return illLibraries(p.getOrDefault("libCode", ""));
			case "MB_13_01_02_SERVICE":
			case "MB_13_03_02_SERVICE":
				return requestIll(user, name.equals("MB_13_01_02_SERVICE") ? "ILL" : "mutual", p);
			case "MB_13_02_09_SERVICE":
				return unmannedPlaces(user, p.getOrDefault("libCode", ""));
			case "MB_13_02_10_SERVICE":
				return requestUnmanned(user, p);
			case "MB_06_01_01_SERVICE":
			case "MB_06_01_03_SERVICE":
				return webSearch(name.equals("MB_06_01_03_SERVICE"), p);
			case "MB_06_01_02_SERVICE":
				return webBookDetail(p.get("bookIsbn"));
			case "MB_08_01_02_SERVICE":
				return wishLibraries(user);
			case "MB_08_01_05_SERVICE": {
				JsonObject lib = find("libraries", "code", p.get("libCode"));
				return lib == null ? fail("도서관 정보가 없습니다.") : ok(obj("FirstLoanReserveUseYn", str(lib, "firstLoanYn").isEmpty() ? "N" : str(lib, "firstLoanYn")));
			}
			case "MB_08_01_01_SERVICE":
				return requestWishBook(user, p);
			case "MB_08_01_03_SERVICE":
				return wishBooks(userId, p);
			case "MB_08_01_04_SERVICE":
				return cancelWishBook(p);
			case "MB_04_03_01_SERVICE":
			case "MB_04_03_02_SERVICE":
			case "MB_04_03_04_SERVICE":
			case "MB_14_01_01_SERVICE":
				return libraryLogin(user, name, p);
			case "MB_04_07_01_SERVICE":
				return sendSmsAuth(user, p);
			case "MB_04_04_01_SERVICE":
			case "MB_04_04_02_SERVICE":
			case "MB_04_04_03_SERVICE":
				return libraryCard(user, name, p);
			case "MB_04_05_01_SERVICE":
				return addFamily(user, p);
			case "MB_04_05_02_SERVICE":
				return removeFamily(user, p);
			case "MB_04_05_03_SERVICE":
				return familyCards(user, p.getOrDefault("libCode", ""));
			case "MB_04_06_01_SERVICE":
				return smartCertify(user, p);
			case "MB_03_01_24_SERVICE":
				return shelves(user);
			case "MB_03_01_07_SERVICE":
				return addShelf(user, p);
			case "MB_03_01_08_SERVICE":
			case "MB_03_01_09_SERVICE":
				return editShelf(name, p);
			case "MB_03_01_12_SERVICE":
			case "MB_03_01_13_SERVICE":
				return addShelfBook(user, p);
			case "MB_03_01_14_SERVICE":
			case "MB_03_01_15_SERVICE":
			case "MB_03_01_16_SERVICE":
			case "MB_03_01_17_SERVICE":
			case "MB_03_01_22_SERVICE":
			case "MB_03_01_23_SERVICE":
				return editShelfBook(name, p);
			case "MB_03_01_18_SERVICE":
				return shelfBooks(p);
			case "MB_03_01_19_SERVICE":
			case "MB_03_01_20_SERVICE":
				return shelfBookDetail(p);
			case "MB_23_02_01_SERVICE":
				// appVersion when the data has it, else "1.0.0".
				return ok(obj("SystemVersionInfo", data.has("appVersion") ? str(data, "appVersion") : "1.0.0"));
			case "MB_23_03_01_SERVICE":
				// The download address always goes out, but the version is "0" until dataDir holds
				// defaultInfo.sqlite; with the file present it is defaultDbVersion, or "" when
				// that is unset.
				return ok(obj("CurrentVersionAddress", base() + "/files/defaultInfo.sqlite",
						"CurrentVersion", new File(dataDir, "defaultInfo.sqlite").isFile() ? str(data, "defaultDbVersion") : "0"));
			case "MB_07_01_01_SERVICE":
				return newBookPeriods();
			case "MB_07_01_02_SERVICE":
				return newBookList(p, "NewBookSimpleList", null);
			case "MB_07_01_04_SERVICE":
				return newBookList(p, "NewBookSearchList", p.getOrDefault("searchKeyword", ""));
			case "MB_07_01_03_SERVICE":
				return bookDetail(p.get("bookIsbn"));
			case "MB_11_02_03_SERVICE":
				// Reports are stored as sent, with the sender's id and the time, without an
				// account check.
				table("reports").add(obj("userId", userId, "title", p.get("questionTitle"), "body", p.get("questionBody"),
						"writer", p.get("questionWriter"), "libName", p.get("questionLibName"), "date", now()));
				save();
				return ok(null);
			case "MB_21_01_01_SERVICE":
			case "MB_21_02_01_SERVICE":
				// Comments, favourites and reviews all key on bookKey(p), so the same book shares
				// one key across these services.
				return writeComment(user, bookKey(p), p);
			case "MB_21_01_02_SERVICE":
			case "MB_21_02_02_SERVICE":
				return comments(bookKey(p), p);
			case "MB_21_01_03_SERVICE":
			case "MB_21_02_03_SERVICE":
				// A comment is found by its writer and the exact time text now() gave it.
				return deleteComment(userId, p.get("writeDate"));
			case "MB_21_01_04_SERVICE":
			case "MB_21_02_04_SERVICE":
				return commentBooks(p);
			case "MB_21_03_01_SERVICE":
			case "MB_21_03_03_SERVICE":
				return favourite(userId, bookKey(p));
			case "MB_03_02_01_SERVICE":
			case "MB_03_02_02_SERVICE":
				return reviews(bookKey(p), p);
			case "MB_03_02_03_SERVICE":
			case "MB_03_02_04_SERVICE":
				return writeReview(user, bookKey(p), p);
			case "MB_03_02_05_SERVICE":
			case "MB_03_02_06_SERVICE":
				return deleteReview(userId, p.get("actId"));
			case "MB_25_03_02_SERVICE":
				return beaconStamp(userId, p);
			case "MB_25_03_05_SERVICE":
				// Entering and leaving set the presence state directly; beaconStamp toggles it
				// instead.
				return move(userId, p.get("libCode"), "IN");
			case "MB_25_01_12_SERVICE":
				return move(userId, p.get("libCode"), "OUT");
			case "MB_25_03_03_SERVICE":
				// Sightings are logged as sent, for any id.
				table("beaconSightings").add(obj("libCode", p.get("libCode"), "major", p.get("major"), "minor", p.get("minor"),
						"rssi", p.get("rssi"), "accuracy", p.get("accuracy"), "date", now()));
				save();
				return ok(null);
			case "MB_25_01_10_SERVICE":
				return seat(userId, p, "extend");
			case "MB_25_01_11_SERVICE":
				return seat(userId, p, "out");
			case "MB_25_04_01_SERVICE":
				// Needs an account; the row keeps the book fields under the answer's own names, so
				// callNoHistory can return copies of the rows as they are.
				if (user == null) return fail("회원정보가 없습니다.");
				table("callNoPushes").add(obj("userId", userId, "libCode", p.get("libCode"), "bookKey", p.get("bookKey"),
						"CallNo", p.get("callNo"), "BookTitle", p.get("bookTitle"), "BookAuthor", p.get("bookAuthor"),
						"BookPublisher", p.get("bookPublisher"), "BookPublisherYear", p.get("bookPublisherYear"),
						"LibraryBookLocationRoom", p.get("libraryBookLocationRoom"), "BookThumbnailURL", p.get("bookThumbnailURL"),
						"BookISBN", p.get("bookISBN"), "CallNoSendPushDate", now()));
				save();
				return ok(null);
			case "MB_25_04_02_SERVICE":
				return callNoHistory(userId, p);
			case "MB_25_04_03_SERVICE":
				return deleteCallNoPush(userId, p);
			default:
				return fail("지원하지 않는 서비스입니다: " + name);
		}
	}

	private static String bookKey(Map<String, String> p) {
		// A non-empty bookIsbn wins, else comKey, else "". Example: bookIsbn "" and comKey "E1"
		// give "E1".
		String isbn = p.get("bookIsbn");
		return isbn != null && !isbn.isEmpty() ? isbn : p.getOrDefault("comKey", "");
	}

	private JsonObject register(String userId, Map<String, String> p) {
		// The id reaches here already decrypted by service; an empty or taken id fails. A new
		// account starts with agreement and pushes on, an empty sex and no libraries.
		if (userId == null || userId.isEmpty()) {
			return fail("아이디를 입력해 주세요.");
		}
		if (find("users", "id", userId) != null) {
			return fail("이미 가입된 아이디입니다.");
		}
		table("users").add(obj("id", userId, "password", decrypt(p.get("userPassword"), p.get("encryptYn")),
				"nickName", p.getOrDefault("userNickName", ""), "sex", "", "agree", "Y", "isPushUseYn", "Y",
				"libraries", new JsonArray()));
		save();
		return ok(null);
	}

	private JsonObject login(JsonObject user, Map<String, String> p) {
		// A missing account and a wrong password give the same failure; on success the device
		// number is stored and saved before the answer.
		if (user == null || !str(user, "password").equals(decrypt(p.get("userPassword"), p.get("encryptYn")))) {
			return fail("아이디 또는 비밀번호가 일치하지 않습니다.");
		}
		user.addProperty("deviceNumber", p.getOrDefault("deviceNumber", ""));
		save();
		return ok(obj("UserNickName", str(user, "nickName"), "UserSex", str(user, "sex"), "IsPushSendYn", str(user, "isPushUseYn")));
	}

	private JsonObject profileImage(JsonObject user, String base64) {
		if (user == null) {
			return fail("회원정보가 없습니다.");
		}
		String url = "";
		// An empty image clears the URL. Otherwise the MIME Base64 decoder, which skips line
		// breaks, writes profile/<hex of the id's hashCode>.png, so each account keeps overwriting
		// its one file.
		if (!base64.isEmpty()) {
			File dir = new File(dataDir, "profile");
			dir.mkdirs();
			String name = "profile/" + Integer.toHexString(str(user, "id").hashCode()) + ".png";
			try {
				Files.write(new File(dataDir, name).toPath(), Base64.getMimeDecoder().decode(base64));
			} catch (IOException | IllegalArgumentException e) {
				// Bad Base64 or a write error fails before the stored URL changes.
				return fail("이미지를 저장하지 못했습니다.");
			}
			url = base() + "/files/" + name;
		}
		user.addProperty("profileImageUrl", url);
		save();
		return ok(obj("UserProfileImageURL", url));
	}

	private JsonObject sendAuthMail(JsonObject user, String userId) {
		if (user == null) {
			return fail("가입되지 않은 이메일입니다.");
		}
		// Six digits with leading zeros, 0 to 999999, e.g. 42 gives "000042"; a new request
		// replaces the pending number.
		String authNum = String.format("%06d", random.nextInt(1000000));
		user.addProperty("authNum", authNum);
		// the mail the gateway would send
		table("mails").add(obj("to", userId, "authNum", authNum, "date", now()));
		save();
		return ok(null);
	}

	private JsonObject agreement(JsonObject user) {
		// Texts come from data.agreement; without an account the agreement flag reads "N" but the
		// texts still go out.
		JsonObject texts = data.has("agreement") ? data.getAsJsonObject("agreement") : new JsonObject();
		return ok(obj("UserAgreementYn", user == null ? "N" : str(user, "agree"),
				"ServiceUseAgreement", str(texts, "service"), "PrivateInfoPolicy", str(texts, "private"),
				"GpsServiceUseAgreement", str(texts, "location")));
	}

	/** The member's loans at a library (data "loans": userId, libCode, isbn, regNo, loanDate, returnDate), with their books and rooms. */
	private JsonObject loanState(String userId, String libCode) {
		// An unknown library leaves lib null, which str reads as "" for its name and delay days.
		JsonObject lib = find("libraries", "code", libCode);
		JsonArray list = new JsonArray();
		for (JsonElement e : table("loans")) {
			JsonObject loan = e.getAsJsonObject();
			// Keeps only this member's loans at this library that carry no "returned" mark, that
			// is, copies still out.
			if (!str(loan, "userId").equals(userId) || !str(loan, "libCode").equals(libCode) || !str(loan, "returned").isEmpty()) {
				continue;
			}
			JsonObject book = find("books", "isbn", str(loan, "isbn"));
			// a loan is put off once, unless someone has reserved the copy, where the library puts loans off ("returnDelayDays")
			boolean delayable = !str(lib, "returnDelayDays").isEmpty() && str(loan, "delayed").isEmpty()
					&& reservationsOf(libCode, str(loan, "regNo")).isEmpty();
			// The registration number serves as both LoanKey and BookRegNo; the room comes from
			// the matching holding, or "" when the copy is not in holdings.
			list.add(obj("LoanKey", str(loan, "regNo"), "BookRegNo", str(loan, "regNo"), "BookISBN", str(loan, "isbn"),
					"BookTitle", book == null ? "" : str(book, "title"), "BookAuthor", book == null ? "" : str(book, "author"),
					"BookPublisher", book == null ? "" : str(book, "publisher"), "BookLoanDate", str(loan, "loanDate"),
					"ReturnPlanDate", str(loan, "returnDate"), "LibraryCode", libCode, "LibraryName", lib == null ? "" : str(lib, "name"),
					"LibraryBookLocationRoom", str(holding(libCode, str(loan, "regNo")), "room"),
					"BookWorkingStatus", "대출중", "IsReturnDelayUseYn", delayable ? "Y" : "N"));
		}
		// Both counts are the number of open loans; IsReturnDelayLibUseYn is "Y" whenever the
		// library sets any returnDelayDays.
		return ok(obj("TotalCount", String.valueOf(list.size()), "UserLoanCount", String.valueOf(list.size()),
				"UserBookAppendLoanCount", "0", "IsReturnDelayLibUseYn", str(lib, "returnDelayDays").isEmpty() ? "N" : "Y",
				"UserLoanStateList", list));
	}

	// a library's copies: "holdings" {libCode, isbn, regNo, bookKey, callNo, room, regDate (yyyy-MM-dd)}; a loan without
	// "returned" is still out; "reservations" {userId, libCode, regNo, date}. Links the gateway hands out name services the
	// app never names itself: MB_01_03_04 (a copy's detail), MB_02_03_02 (reserve it), MB_02_03_03 (cancel a reservation).

	/** The sender's id as it came, for the links that act for the member (the app adds nothing to them). */
	private static String userQuery(Map<String, String> p) {
		// The id goes out as it came, still encrypted if it was, and re-encoding keeps a Base64
		// '+' or '/' intact through the next parse. encryptFromId falls back to encryptYn when it
		// is absent.
		try {
			return "&userId=" + java.net.URLEncoder.encode(p.getOrDefault("userId", ""), "UTF-8")
					+ "&encryptFromId=" + p.getOrDefault("encryptFromId", p.getOrDefault("encryptYn", ""));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private JsonObject openLoan(String libCode, String regNo) {
		// rows matches regNo alone, so the library check picks this library's copy; null means the
		// copy is in.
		for (JsonObject loan : rows("loans", "regNo", regNo)) {
			if (str(loan, "libCode").equals(libCode) && str(loan, "returned").isEmpty()) {
				return loan;
			}
		}
		return null;
	}

	private JsonObject holding(String libCode, String regNo) {
		// The first holdings row with this registration number at this library, or null.
		for (JsonObject h : rows("holdings", "regNo", regNo)) {
			if (str(h, "libCode").equals(libCode)) {
				return h;
			}
		}
		return null;
	}

	private List<JsonObject> reservationsOf(String libCode, String regNo) {
		// One copy's reservations in table order, which reservations uses as the queue position.
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject r : rows("reservations", "regNo", regNo)) {
			if (str(r, "libCode").equals(libCode)) {
				list.add(r);
			}
		}
		return list;
	}

	/** A copy as the lists show it, with the link to its detail. */
	private JsonObject holdingRow(JsonObject h, Map<String, String> p) {
		// A book or library that is missing reads as "" for its fields. The status is the on-loan
		// text when openLoan finds an open loan, else the on-shelf text; the detail link names
		// MB_01_03_04 with the copy's libCode and regNo.
		JsonObject book = find("books", "isbn", str(h, "isbn"));
		JsonObject lib = find("libraries", "code", str(h, "libCode"));
		return obj("BookTitle", str(book, "title"), "BookAuthor", str(book, "author"), "BookPublisher", str(book, "publisher"),
				"BookPublisherYear", str(book, "year"), "BookThumbnailURL", str(book, "thumbnail"), "BookISBN", str(h, "isbn"),
				"BookCallNo", str(h, "callNo"), "LibraryBookLocationRoom", str(h, "room"), "LibraryCode", str(h, "libCode"),
				"LibraryName", str(lib, "name"), "BookSpeciesKey", str(h, "bookKey"),
				"BookWorkingStatus", openLoan(str(h, "libCode"), str(h, "regNo")) == null ? "비치중" : "대출중",
				"LibrarySearchDetailURL", base() + "/gateway/request?serviceName=MB_01_03_04_SERVICE&libCode=" + str(h, "libCode")
						+ "&regNo=" + str(h, "regNo") + userQuery(p));
	}

	/** Keyword (01), ISBN (02) and new-arrival (03, by regDate between startDate and endDate) searches of a library. */
	private JsonObject searchHoldings(String service, Map<String, String> p) {
		String libCode = p.getOrDefault("libCode", "");
		// The keyword is trimmed and lowercased once; ISBN search compares against it as is.
		String keyword = p.getOrDefault("searchKeyword", "").trim().toLowerCase();
		// Here the id is decrypted by encryptFromId alone.
		String userId = decrypt(p.get("userId"), p.getOrDefault("encryptFromId", ""));
		// Keyword and ISBN searches by a known account log the word; new-arrival searches and
		// searches without a keyword never do.
		if (!service.equals("MB_01_03_03_SERVICE") && !keyword.isEmpty() && find("users", "id", userId) != null) {
			table("searchWords").add(obj("userId", userId, "word", p.get("searchKeyword").trim(), "libCode", libCode, "date", now()));
			save();
		}
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject h : rows("holdings", "libCode", libCode)) {
			JsonObject book = find("books", "isbn", str(h, "isbn"));
			if (service.equals("MB_01_03_02_SERVICE")) {
				// Keeps a copy whose ISBN equals the keyword or ends with it, e.g. keyword "1234"
				// matches "9788900001234".
				if (!str(h, "isbn").equals(keyword) && !str(h, "isbn").endsWith(keyword)) continue;
			} else if (service.equals("MB_01_03_03_SERVICE")) {
				// between the dates chosen, else within the last periodDate days
				String from = p.getOrDefault("startDate", ""), to = p.getOrDefault("endDate", "");
				if (from.isEmpty() && to.isEmpty()) {
					// With neither date given, the start is today minus periodDate days (7 when
					// absent or unreadable) and there is no end bound.
					from = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()
							- toInt(p.get("periodDate"), 7) * 24L * 60 * 60 * 1000));
				}
				// regDate is compared as yyyy-MM-dd text, where string order is date order; a copy
				// without regDate is never new, and either bound alone also works.
				if (str(h, "regDate").isEmpty() || !from.isEmpty() && str(h, "regDate").compareTo(from) < 0
						|| !to.isEmpty() && str(h, "regDate").compareTo(to) > 0) continue;
			} else if (!(str(book, "title") + " " + str(book, "author") + " " + str(book, "publisher")).toLowerCase().contains(keyword)
					|| service.equals("MB_01_03_06_SERVICE") && !"Y".equals(str(h, "ecobox"))) {
				// 06: only the copies in the library's smart storage (holdings' "ecobox")
				continue;
			}
			// Any other service matches the keyword against title, author and publisher joined by
			// spaces, so an empty keyword keeps every copy; 06 also needs ecobox "Y".
			found.add(holdingRow(h, p));
		}
		// TotalCount counts all matches while the list holds only the requested page.
		return ok(obj("TotalCount", found.size(), "LibraryDataSearchList", page(found, p)));
	}

	private JsonObject holdingDetail(String userId, Map<String, String> p) {
		String libCode = p.getOrDefault("libCode", "");
		// The copy is looked up by libCode and regNo, the pair its search link carries.
		JsonObject h = holding(libCode, p.get("regNo"));
		if (h == null) {
			return fail("소장 자료가 없습니다.");
		}
		JsonObject row = holdingRow(h, p);
		// The detail drops the link to itself.
		row.remove("LibrarySearchDetailURL");
		String isbn = str(h, "isbn");
		JsonObject loan = openLoan(libCode, str(h, "regNo"));
		boolean reserved = false;
		// reserved tells whether this member already holds a reservation on the copy.
		for (JsonObject r : reservationsOf(libCode, str(h, "regNo"))) {
			reserved |= str(r, "userId").equals(userId);
		}
		// Comments, reviews and favourites are counted by the copy's ISBN.
		List<JsonObject> comments = rows("comments", "bookKey", isbn);
		row.addProperty("BookKey", str(h, "bookKey"));
		row.addProperty("SpeciesKey", str(h, "bookKey"));
		row.addProperty("BookRegNo", str(h, "regNo"));
		row.addProperty("ReturnPlanDate", loan == null ? "" : str(loan, "returnDate"));
		row.addProperty("ReservationUserCount", String.valueOf(reservationsOf(libCode, str(h, "regNo")).size()));
		// a copy on loan to someone else can be reserved, once
		row.addProperty("IsReservationUseYn", loan != null && !str(loan, "userId").equals(userId) && !reserved ? "Y" : "N");
		// The reservation link carries the copy and the caller's id, so following it reaches
		// reserve.
		row.addProperty("ReservationServiceURL", base() + "/gateway/request?serviceName=MB_02_03_02_SERVICE&libCode=" + libCode
				+ "&regNo=" + str(h, "regNo") + userQuery(p));
		// inter-library loan in the library's ILL group, mutual loan where the library offers it, lockers for unmanned pick-up
		JsonObject lib = find("libraries", "code", libCode);
		// Inter-library loan is offered when the library has any illGroup; mutual loan needs
		// mutualLoanYn "Y"; unmanned pick-up needs at least one locker.
		row.addProperty("IsIllTransUseYn", str(lib, "illGroup").isEmpty() ? "N" : "Y");
		row.addProperty("IsLIllTransUseYn", "Y".equals(str(lib, "mutualLoanYn")) ? "Y" : "N");
		row.addProperty("IsUnmanReservationUseYn", rows("lockers", "libCode", libCode).isEmpty() ? "N" : "Y");
		// Registration code "EM" when the holding has none.
		row.addProperty("BookRegCode", str(h, "regCode").isEmpty() ? "EM" : str(h, "regCode"));
		row.addProperty("BookCommentCount", String.valueOf(comments.size()));
		row.addProperty("BookReviewsCount", String.valueOf(rows("reviews", "bookKey", isbn).size()));
		row.addProperty("UsersCountILikeIt", String.valueOf(rows("favourites", "bookKey", isbn).size()));
		// See average for how the star rating is rounded.
		row.addProperty("BookStarPoint", average(comments));
		row.addProperty("SavePositionInfo", "도서관자료");
		return ok(row);
	}

	private JsonObject reserve(JsonObject user, Map<String, String> p) {
		// An unknown copy leaves loan null and fails the same way as a copy that is in.
		String libCode = p.getOrDefault("libCode", "");
		JsonObject h = holding(libCode, p.get("regNo"));
		JsonObject loan = h == null ? null : openLoan(libCode, str(h, "regNo"));
		if (user == null) {
			return fail("회원정보가 없습니다.");
		}
		// Only a copy on loan to someone else can be reserved, and only once per member.
		if (loan == null || str(loan, "userId").equals(str(user, "id"))) {
			return fail("예약할 수 없는 자료입니다.");
		}
		for (JsonObject r : reservationsOf(libCode, str(h, "regNo"))) {
			if (str(r, "userId").equals(str(user, "id"))) {
				return fail("이미 예약한 자료입니다.");
			}
		}
		// The reservation keeps the yyyy-MM-dd date only.
		table("reservations").add(obj("userId", str(user, "id"), "libCode", libCode, "regNo", str(h, "regNo"), "date", now().substring(0, 10)));
		save();
		return answer(true, "예약 되었습니다.", null);
	}

	private JsonObject reservations(String userId, Map<String, String> p) {
		String libCode = p.getOrDefault("libCode", "");
		JsonObject user = find("users", "id", userId);
		List<JsonObject> list = new ArrayList<>();
		// Only this member's reservations at the requested library whose copy still exists in
		// holdings.
		for (JsonObject r : rows("reservations", "userId", userId)) {
			JsonObject h = holding(str(r, "libCode"), str(r, "regNo"));
			if (!str(r, "libCode").equals(libCode) || h == null) {
				continue;
			}
			JsonObject row = holdingRow(h, p);
			row.remove("LibrarySearchDetailURL");
			JsonObject loan = openLoan(libCode, str(h, "regNo"));
			row.addProperty("BookKey", str(h, "bookKey"));
			row.addProperty("BookRegNo", str(h, "regNo"));
			row.addProperty("LoanKey", str(h, "regNo"));
			row.addProperty("ReservationDate", str(r, "date"));
			// The expiry is the planned return date of the open loan, or "" when the copy is in.
			row.addProperty("ReservationExpireDate", loan == null ? "" : str(loan, "returnDate"));
			// The 1-based place of this reservation in the copy's queue, e.g. the second
			// reservation of a copy gives "2"; indexOf finds it because it compares rows by
			// equals.
			row.addProperty("ReservationCntMy", String.valueOf(reservationsOf(libCode, str(h, "regNo")).indexOf(r) + 1));
			row.addProperty("LoanUserName", str(user, "nickName"));
			row.addProperty("ReservationCancelUseYn", "Y");
			row.addProperty("ReservationCancelURL", base() + "/gateway/request?serviceName=MB_02_03_03_SERVICE&libCode=" + libCode
					+ "&regNo=" + str(h, "regNo") + userQuery(p));
			row.addProperty("SwitchBookDanbiUseYn", "N");
			row.addProperty("SwitchBookUnmanUseYn", rows("lockers", "libCode", libCode).isEmpty() ? "N" : "Y");
			list.add(row);
		}
		return ok(obj("TotalCount", String.valueOf(list.size()), "UserReservStateList", page(list, p)));
	}

	private JsonObject cancelReservation(String userId, Map<String, String> p) {
		// Removes only the first of this member's reservations on that copy.
		for (JsonObject r : reservationsOf(p.getOrDefault("libCode", ""), p.get("regNo"))) {
			if (str(r, "userId").equals(userId)) {
				table("reservations").remove(r);
				save();
				return ok(null);
			}
		}
		return fail("예약 내역이 없습니다.");
	}

	/** The member's loans, returned or not, at the library (filterLibCode), or matching searchKeyword (02), with their rooms. */
	private JsonObject loanHistory(String userId, Map<String, String> p) {
		String libCode = p.getOrDefault("filterLibCode", "");
		String keyword = p.getOrDefault("searchKeyword", "").toLowerCase();
		List<JsonObject> list = new ArrayList<>();
		List<JsonObject> loans = rows("loans", "userId", userId);
		// Walks the member's loans backwards so the newest added comes first.
		for (int i = loans.size() - 1; i >= 0; i--) {
			JsonObject loan = loans.get(i);
			JsonObject book = find("books", "isbn", str(loan, "isbn"));
			// An empty filterLibCode or keyword turns that filter off; the keyword is matched
			// against the lowercased title only.
			if (!libCode.isEmpty() && !str(loan, "libCode").equals(libCode)
					|| !keyword.isEmpty() && !str(book, "title").toLowerCase().contains(keyword)) {
				continue;
			}
			JsonObject lib = find("libraries", "code", str(loan, "libCode"));
			// Returned loans show the returned mark as their date and the returned status, open
			// ones their planned return date and the on-loan status.
			list.add(obj("LoanKey", str(loan, "regNo"), "BookRegNo", str(loan, "regNo"), "BookISBN", str(loan, "isbn"),
					"BookTitle", str(book, "title"), "BookAuthor", str(book, "author"), "BookPublisher", str(book, "publisher"),
					"BookPublisherYear", str(book, "year"), "BookThumbnailURL", str(book, "thumbnail"), "BookLoanDate", str(loan, "loanDate"),
					"BookReturnDate", str(loan, "returned").isEmpty() ? str(loan, "returnDate") : str(loan, "returned"),
					"BookWorkingStatus", str(loan, "returned").isEmpty() ? "대출중" : "반납", "LibraryCode", str(loan, "libCode"),
					"LibraryName", str(lib, "name"), "LibraryBookLocationRoom", str(holding(str(loan, "libCode"), str(loan, "regNo")), "room"),
					"LoanUserName", str(find("users", "id", userId), "nickName")));
		}
		return ok(obj("TotalCount", String.valueOf(list.size()), "UserLoanHistoryList", page(list, p)));
	}

	/** The library's most lent books (by their loans), most first. */
	private JsonObject loanBest(Map<String, String> p) {
		String libCode = p.getOrDefault("libCode", "");
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (JsonObject loan : rows("loans", "libCode", libCode)) {
			// Counts every loan at the library by ISBN, returned or not.
			counts.merge(str(loan, "isbn"), 1, Integer::sum);
		}
		List<Map.Entry<String, Integer>> best = new ArrayList<>(counts.entrySet());
		// Highest count first; List.sort is stable, so ties keep the order in which each ISBN was
		// first lent.
		best.sort((a, b) -> b.getValue() - a.getValue());
		List<JsonObject> list = new ArrayList<>();
		for (Map.Entry<String, Integer> e : best) {
			// One row per ISBN, from its first holding at the library; an ISBN with no holding
			// there is left out.
			for (JsonObject h : rows("holdings", "isbn", e.getKey())) {
				if (str(h, "libCode").equals(libCode)) {
					JsonObject row = holdingRow(h, p);
					row.addProperty("BookLoanCount", String.valueOf(e.getValue()));
					list.add(row);
					break;
				}
			}
		}
		return ok(obj("TotalCount", String.valueOf(list.size()), "LibraryLoanBestList", page(list, p)));
	}

	// my library: "shelves" {studyId, userId, name, parent, showYn, default}; "shelfBooks" {studyId, isbn | comCode+comKey,
	// classCode, readYn, ownYn, star, date}. A member's first look makes the default shelf.

	private JsonObject shelves(JsonObject user) {
		if (user == null) {
			return fail("회원정보가 없습니다.");
		}
		// A member's first shelf list creates the default shelf, so a known account never sees an
		// empty list.
		if (rows("shelves", "userId", str(user, "id")).isEmpty()) {
			table("shelves").add(obj("studyId", nextId("nextStudyId"), "userId", str(user, "id"), "name", "나의 서재", "parent", "",
					"showYn", "Y", "default", "Y"));
			save();
		}
		JsonArray list = new JsonArray();
		// Sort numbers follow table order from 1; a shelf without a parent reports itself as its
		// own parent.
		int sort = 1;
		for (JsonObject shelf : rows("shelves", "userId", str(user, "id"))) {
			list.add(obj("StudyId", str(shelf, "studyId"), "StudyName", str(shelf, "name"), "ShowYn", str(shelf, "showYn"),
					"IsDefaultStudyYn", str(shelf, "default").isEmpty() ? "N" : str(shelf, "default"), "ParentStudyId",
					str(shelf, "parent").isEmpty() ? str(shelf, "studyId") : str(shelf, "parent"), "StudySortNo", sort++,
					"StudyBookCount", rows("shelfBooks", "studyId", str(shelf, "studyId")).size()));
		}
		return ok(obj("StudyList", list));
	}

	private String nextId(String counter) {
		// Counters live in data as text; an absent one starts at 1, e.g. an absent nextStudyId
		// returns "1" and stores "2". The caller's save writes the new value.
		int next = toInt(str(data, counter), 1);
		data.addProperty(counter, String.valueOf(next + 1));
		return String.valueOf(next);
	}

	private JsonObject addShelf(JsonObject user, Map<String, String> p) {
		if (user == null) {
			return fail("회원정보가 없습니다.");
		}
		// A blank name fails; parent and visibility come as sent, visibility "Y" by default.
		if (p.getOrDefault("studyName", "").trim().isEmpty()) {
			return fail("서재 이름을 입력해 주세요.");
		}
		table("shelves").add(obj("studyId", nextId("nextStudyId"), "userId", str(user, "id"), "name", p.get("studyName").trim(),
				"parent", p.getOrDefault("parentStudyId", ""), "showYn", p.getOrDefault("showYn", "Y"), "default", "N"));
		save();
		return ok(null);
	}

	/** Renames (08) or removes (09, with its books) a shelf. */
	private JsonObject editShelf(String service, Map<String, String> p) {
		JsonObject shelf = find("shelves", "studyId", p.get("studyId"));
		if (shelf == null) {
			return fail("서재가 없습니다.");
		}
		// Renaming keeps the old name when studyName is absent; removal refuses the default shelf
		// and also removes the shelf's books.
		if (service.equals("MB_03_01_08_SERVICE")) {
			shelf.addProperty("name", p.getOrDefault("studyName", str(shelf, "name")));
		} else if ("Y".equals(str(shelf, "default"))) {
			return fail("기본 서재는 삭제할 수 없습니다.");
		} else {
			table("shelves").remove(shelf);
			// rows returns a new list, so removing from the table during this loop does not
			// disturb the iteration.
			for (JsonObject book : rows("shelfBooks", "studyId", str(shelf, "studyId"))) {
				table("shelfBooks").remove(book);
			}
		}
		save();
		return ok(null);
	}

	/** The shelf's row of a book: by ISBN, or by the e-book's comCode and comKey (the odd-numbered services). */
	private JsonObject shelfBook(String studyId, Map<String, String> p) {
		for (JsonObject book : rows("shelfBooks", "studyId", studyId)) {
			// With comKey present the row must match both comKey and comCode; otherwise a
			// non-empty ISBN must equal bookIsbn, so rows without an ISBN are never found by ISBN.
			if (p.containsKey("comKey") ? str(book, "comKey").equals(p.get("comKey")) && str(book, "comCode").equals(p.get("comCode"))
					: !str(book, "isbn").isEmpty() && str(book, "isbn").equals(p.get("bookIsbn"))) {
				return book;
			}
		}
		return null;
	}

	private JsonObject addShelfBook(JsonObject user, Map<String, String> p) {
		JsonObject shelf = find("shelves", "studyId", p.get("studyId"));
		// The shelf must exist and belong to the caller.
		if (user == null || shelf == null || !str(shelf, "userId").equals(str(user, "id"))) {
			return fail("서재가 없습니다.");
		}
		if (shelfBook(str(shelf, "studyId"), p) != null) {
			return fail("이미 서재에 있는 책입니다.");
		}
		// The class is saveInfo when sent, else the e-book class for a comKey, the library class
		// for a libCode, and the new-book class otherwise.
		String classCode = !p.getOrDefault("saveInfo", "").isEmpty() ? p.get("saveInfo")
				: p.containsKey("comKey") ? "전자책자료" : !p.getOrDefault("libCode", "").isEmpty() ? "도서관자료" : "신간도서자료";
		table("shelfBooks").add(obj("studyId", str(shelf, "studyId"), "isbn", p.getOrDefault("bookIsbn", ""),
				"comCode", p.getOrDefault("comCode", ""), "comKey", p.getOrDefault("comKey", ""), "classCode", classCode,
				"readYn", p.getOrDefault("readYn", ""), "ownYn", p.getOrDefault("ownYn", ""), "star", p.getOrDefault("starPoint", "0"),
				"date", now()));
		save();
		return ok(null);
	}

	/** Removes (14/15), moves (16/17, originalStudyId to changeStudyId) or updates (22/23) a shelf's book. */
	private JsonObject editShelfBook(String service, Map<String, String> p) {
		boolean move = service.equals("MB_03_01_16_SERVICE") || service.equals("MB_03_01_17_SERVICE");
		// A move looks the book up on originalStudyId, and the target shelf must exist.
		JsonObject book = shelfBook(move ? p.get("originalStudyId") : p.get("studyId"), p);
		if (book == null) {
			return fail("서재에 없는 책입니다.");
		}
		if (move) {
			if (find("shelves", "studyId", p.get("changeStudyId")) == null) {
				return fail("서재가 없습니다.");
			}
			book.addProperty("studyId", p.get("changeStudyId"));
		} else if (service.equals("MB_03_01_22_SERVICE") || service.equals("MB_03_01_23_SERVICE")) {
			// Each field that is absent keeps its stored value.
			book.addProperty("readYn", p.getOrDefault("readYn", str(book, "readYn")));
			book.addProperty("ownYn", p.getOrDefault("ownYn", str(book, "ownYn")));
			book.addProperty("star", p.getOrDefault("starPoint", str(book, "star")));
		} else {
			table("shelfBooks").remove(book);
		}
		save();
		return ok(null);
	}

	/** The book (or e-book) a shelf row names. */
	private JsonObject shelfBookInfo(JsonObject row) {
		// The first e-book whose id is the comKey, of any library; otherwise the books row by
		// ISBN, or an empty object.
		if (!str(row, "comKey").isEmpty()) {
			for (JsonObject e : rows("ebooks", "id", str(row, "comKey"))) {
				return obj("title", str(e, "title"), "author", str(e, "author"), "publisher", str(e, "publisher"),
						"thumbnail", str(e, "thumbnail"), "isbn", str(e, "isbn"));
			}
		}
		JsonObject book = find("books", "isbn", str(row, "isbn"));
		return book == null ? new JsonObject() : book;
	}

	/** A shelf's books: newest first (sortOption 0), by title (1) or by author (2). */
	private JsonObject shelfBooks(Map<String, String> p) {
		JsonObject shelf = find("shelves", "studyId", p.get("studyId"));
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject row : rows("shelfBooks", "studyId", p.get("studyId"))) {
			JsonObject book = shelfBookInfo(row);
			// add(0, ...) reverses table order, so the newest added comes first, which is the
			// order sortOption 0 keeps.
			list.add(0, obj("BookISBN", str(row, "isbn").isEmpty() ? str(book, "isbn") : str(row, "isbn"), "BookTitle", str(book, "title"),
					"BookAuthor", str(book, "author"), "BookPublisher", str(book, "publisher"), "BookThumbnailURL", str(book, "thumbnail"),
					"IsEbookYn", str(row, "comKey").isEmpty() ? "N" : "Y", "EbookComCode", str(row, "comCode"), "EbookComKey", str(row, "comKey"),
					"StudyId", str(row, "studyId"), "parentStudyId", str(shelf, "parent"), "BookClassCode", str(row, "classCode")));
		}
		String sort = p.getOrDefault("sortOption", "0");
		if (!sort.equals("0")) {
			// Option 1 sorts by title and any other non-zero option by author, with
			// String.compareTo; the sort is stable, so equal keys keep newest first.
			String key = sort.equals("1") ? "BookTitle" : "BookAuthor";
			list.sort((a, b) -> str(a, key).compareTo(str(b, key)));
		}
		// Sort numbers are given after sorting, from 1.
		for (int i = 0; i < list.size(); i++) {
			list.get(i).addProperty("StudySortNo", String.valueOf(i + 1));
		}
		JsonArray out = new JsonArray();
		list.forEach(out::add);
		return ok(obj("StudyBookInfoList", out));
	}

	private JsonObject shelfBookDetail(Map<String, String> p) {
		JsonObject row = shelfBook(p.get("studyId"), p);
		if (row == null) {
			return fail("서재에 없는 책입니다.");
		}
		JsonObject book = shelfBookInfo(row);
		// Counts and the star rating use the comKey for an e-book, else the ISBN.
		String key = str(row, "comKey").isEmpty() ? str(row, "isbn") : str(row, "comKey");
		JsonObject shelf = find("shelves", "studyId", str(row, "studyId"));
		List<JsonObject> comments = rows("comments", "bookKey", key);
		return ok(obj("StudyId", str(row, "studyId"), "UserId", str(shelf, "userId"), "BookISBN", str(row, "isbn"),
				"BookTitle", str(book, "title"), "BookAuthor", str(book, "author"), "BookPublisher", str(book, "publisher"),
				"BookThumbnailURL", str(book, "thumbnail"), "IsEbookYn", str(row, "comKey").isEmpty() ? "N" : "Y",
				"EbookComCode", str(row, "comCode"), "EbookComKey", str(row, "comKey"), "ReadYn", str(row, "readYn"),
				"OwnYn", str(row, "ownYn"), "MyReviewStarPoint", str(row, "star"), "BookStarPoint", average(comments),
				"BookCommentCount", comments.size(), "BookReviewsCount", rows("reviews", "bookKey", key).size(),
				"UsersCountILikeIt", rows("favourites", "bookKey", key).size()));
	}

	// library membership: "libMembers" {libCode, libUserId, libUserPw, libUserNo, name, ebookId, ebookPw, multiChild, status,
	// stopDate}; a member who logs in at a library joins it (the user's "libraries"), with "family" members per library.

	private JsonObject libMember(String libCode, String key, String value) {
		for (JsonObject m : rows("libMembers", "libCode", libCode)) {
			// A null or empty value never matches, so an empty number finds no member.
			if (value != null && !value.isEmpty() && value.equals(str(m, key))) {
				return m;
			}
		}
		return null;
	}

	private JsonObject membership(JsonObject user, String libCode) {
		// The account's entry for that library in its "libraries" array, which holds the library
		// login, e-book login, number and family; null for no account or no entry.
		if (user != null && user.has("libraries")) {
			for (JsonElement e : user.getAsJsonArray("libraries")) {
				if (libCode.equals(str(e.getAsJsonObject(), "libCode"))) {
					return e.getAsJsonObject();
				}
			}
		}
		return null;
	}

	/** Library login (04_03_01), its change (04_03_02/04) and the e-book login (14_01_01), checked against the library's members. */
	private JsonObject libraryLogin(JsonObject user, String service, Map<String, String> p) {
		String libCode = p.getOrDefault("libCode", "");
		JsonObject lib = find("libraries", "code", libCode);
		if (user == null || lib == null) {
			return fail("회원정보가 없습니다.");
		}
		// The e-book login checks ebookId and ebookPw, the other services libUserId and libUserPw.
		boolean ebook = service.equals("MB_14_01_01_SERVICE");
		String id = ebook ? p.get("ebookId") : p.get("libUserId");
		JsonObject member = libMember(libCode, ebook ? "ebookId" : "libUserId", id);
		if (member == null || !str(member, ebook ? "ebookPw" : "libUserPw").equals(ebook ? p.get("ebookPw") : p.get("libUserPw"))) {
			return fail("도서관 아이디 또는 비밀번호가 일치하지 않습니다.");
		}
		// Where the library has IsSmsAuthUseYn "Y", a library login also needs the pending SMS
		// number; the e-book login skips that check.
		if ("Y".equals(str(lib, "IsSmsAuthUseYn")) && !ebook
				&& (str(user, "smsAuthNum").isEmpty() || !str(user, "smsAuthNum").equals(p.get("authNum")))) {
			return fail("인증번호가 일치하지 않습니다.");
		}
		JsonObject joined = membership(user, libCode);
		// A first login at a library adds it to the account's list.
		if (joined == null) {
			joined = obj("libCode", libCode);
			if (!user.has("libraries")) {
				user.add("libraries", new JsonArray());
			}
			user.getAsJsonArray("libraries").add(joined);
		}
		if (ebook) {
			joined.addProperty("ebookId", id);
			joined.addProperty("ebookPw", str(member, "ebookPw"));
		} else {
			joined.addProperty("libId", id);
			joined.addProperty("libPw", str(member, "libUserPw"));
			joined.addProperty("userNo", str(member, "libUserNo"));
		}
		// The SMS number is removed after any successful login, so it works once.
		user.remove("smsAuthNum");
		save();
		// the e-book library takes the library account unless the member has one of its own
		return ok(obj("LibraryUserNo", str(member, "libUserNo"),
				"EbookId", str(member, "ebookId").isEmpty() ? str(member, "libUserId") : str(member, "ebookId"),
				"EbookPw", str(member, "ebookPw").isEmpty() ? str(member, "libUserPw") : str(member, "ebookPw")));
	}

	private JsonObject sendSmsAuth(JsonObject user, Map<String, String> p) {
		if (user == null) {
			return fail("회원정보가 없습니다.");
		}
		// Same six-digit scheme as the mail number; the phone number is decrypted by
		// encryptFromPhoneNum.
		String authNum = String.format("%06d", random.nextInt(1000000));
		user.addProperty("smsAuthNum", authNum);
		// the text message the gateway would send, to the phone number the app sends
		table("sms").add(obj("to", decrypt(p.get("phoneNumber"), p.get("encryptFromPhoneNum")), "authNum", authNum, "date", now()));
		save();
		return ok(null);
	}

	/** A member's card: name, number, barcode and QR images (Base64 PNG of the number), loans and reservations. */
	private JsonObject cardOf(JsonObject member) {
		String libCode = str(member, "libCode"), userNo = str(member, "libUserNo");
		// the loans and reservations of the app member who holds this library number
		String holder = null;
		// Scans every account; when several hold this number the last wins, and with none holder
		// stays null, which matches no loan or reservation rows.
		for (JsonObject u : rows("users", null, null)) {
			JsonObject joined = membership(u, libCode);
			if (joined != null && str(joined, "userNo").equals(userNo)) {
				holder = str(u, "id");
			}
		}
		int loans = 0, reservations = 0;
		// Counts only open loans at this library, and every reservation there.
		for (JsonObject loan : rows("loans", "userId", holder)) {
			loans += str(loan, "libCode").equals(libCode) && str(loan, "returned").isEmpty() ? 1 : 0;
		}
		for (JsonObject r : rows("reservations", "userId", holder)) {
			reservations += str(r, "libCode").equals(libCode) ? 1 : 0;
		}
		// Status falls back to the normal-status text, and the multi-child label shows only for
		// multiChild "Y".
		return obj("LibraryUserName", str(member, "name"), "LibraryUserNo", userNo, "IsLibUserNoShowYn", "Y",
				"MemberBarCodeCard", codeImage(userNo, com.google.zxing.BarcodeFormat.CODE_128, 300, 80),
				"MemberQrCodeCard", codeImage(userNo, com.google.zxing.BarcodeFormat.QR_CODE, 160, 160),
				"UserLoanCount", String.valueOf(loans), "UserBookAppendLoanCount", "0", "UserReservCount", String.valueOf(reservations),
				"UserStatus", str(member, "status").isEmpty() ? "정상" : str(member, "status"), "LoanStopDate", str(member, "stopDate"),
				"ChildrenFamily", "Y".equals(str(member, "multiChild")) ? "다자녀" : "");
	}

	private static String codeImage(String text, com.google.zxing.BarcodeFormat format, int width, int height) {
		// Renders the ZXing bit matrix pixel by pixel, black for set bits and white otherwise,
		// into a PNG returned as Base64. An encoding failure, such as an empty number, gives "" so
		// the card still goes out.
		try {
			com.google.zxing.common.BitMatrix matrix = new com.google.zxing.MultiFormatWriter().encode(text, format, width, height);
			java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(matrix.getWidth(), matrix.getHeight(),
					java.awt.image.BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < matrix.getWidth(); x++) {
				for (int y = 0; y < matrix.getHeight(); y++) {
					image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			javax.imageio.ImageIO.write(image, "png", png);
			return Base64.getEncoder().encodeToString(png.toByteArray());
		} catch (com.google.zxing.WriterException | IOException | IllegalArgumentException e) {
			return "";
		}
	}

	/** The card of the member's library number (04_04_01, 04_04_03 for partner libraries), of a temporary number (04_04_02). */
	private JsonObject libraryCard(JsonObject user, String service, Map<String, String> p) {
		String libCode = p.getOrDefault("libCode", "");
		// Only the temporary-number service sends libUserNo encrypted.
		String userNo = service.equals("MB_04_04_02_SERVICE") ? decrypt(p.get("libUserNo"), p.get("encryptYn")) : p.get("libUserNo");
		// The account must have joined the library before any card is shown.
		JsonObject joined = membership(user, libCode);
		if (joined == null) {
			return fail("도서관 회원 정보가 없습니다.");
		}
		JsonObject member = libMember(libCode, "libUserNo", userNo);
		if (member == null) {
			return fail("회원증 정보가 없습니다.");
		}
		// A multi-child card request needs a member marked multiChild "Y".
		if ("Y".equals(p.get("multiChild")) && !"Y".equals(str(member, "multiChild"))) {
			return fail("다자녀회원이 아닙니다.");
		}
		return ok(cardOf(member));
	}

	private JsonObject familyCards(JsonObject user, String libCode) {
		JsonObject joined = membership(user, libCode);
		if (joined == null) {
			return fail("도서관 회원 정보가 없습니다.");
		}
		JsonArray list = new JsonArray();
		List<String> numbers = new ArrayList<>();
		// The account's own number comes first, then the family numbers in the order added;
		// numbers no longer among the library's members are skipped.
		numbers.add(str(joined, "userNo"));
		if (joined.has("family")) {
			for (JsonElement e : joined.getAsJsonArray("family")) {
				numbers.add(e.getAsString());
			}
		}
		for (String userNo : numbers) {
			JsonObject member = libMember(libCode, "libUserNo", userNo);
			if (member != null) {
				JsonObject card = cardOf(member);
				card.addProperty("IsDefaultUserYn", userNo.equals(str(joined, "userNo")) ? "Y" : "N");
				list.add(card);
			}
		}
		return ok(obj("FamilyMemberCardTotalList", list));
	}

	private JsonObject addFamily(JsonObject user, Map<String, String> p) {
		String libCode = p.getOrDefault("libCode", "");
		JsonObject joined = membership(user, libCode);
		// A family member is proven by that person's library id and password; their loan number is
		// stored, and the same number twice fails.
		JsonObject member = libMember(libCode, "libUserId", p.get("libUserId"));
		if (joined == null) {
			return fail("도서관 회원 정보가 없습니다.");
		}
		if (member == null || !str(member, "libUserPw").equals(p.get("libUserPw"))) {
			return fail("도서관 아이디 또는 비밀번호가 일치하지 않습니다.");
		}
		if (!joined.has("family")) {
			joined.add("family", new JsonArray());
		}
		for (JsonElement e : joined.getAsJsonArray("family")) {
			if (e.getAsString().equals(str(member, "libUserNo"))) {
				return fail("이미 등록된 가족회원입니다.");
			}
		}
		joined.getAsJsonArray("family").add(str(member, "libUserNo"));
		save();
		return ok(null);
	}

	private JsonObject removeFamily(JsonObject user, Map<String, String> p) {
		JsonObject joined = membership(user, p.getOrDefault("libCode", ""));
		// Removes the first family entry equal to libUserNo; a missing library entry or number
		// fails.
		if (joined != null && joined.has("family")) {
			JsonArray family = joined.getAsJsonArray("family");
			for (int i = 0; i < family.size(); i++) {
				if (family.get(i).getAsString().equals(p.get("libUserNo"))) {
					family.remove(i);
					save();
					return ok(null);
				}
			}
		}
		return fail("가족회원 정보가 없습니다.");
	}

	/** Desk certification: the member's number at a desk whose barcode the library knows ("desks" {libCode, barcode}). */
	private JsonObject smartCertify(JsonObject user, Map<String, String> p) {
		// choiceLibCode wins over libCode.
		String libCode = p.getOrDefault("choiceLibCode", p.getOrDefault("libCode", ""));
		boolean desk = false;
		for (JsonObject d : rows("desks", "libCode", libCode)) {
			// desk turns true when any desk of the library has the sent barcode.
			desk |= str(d, "barcode").equals(p.get("deskTopBarcode"));
		}
		// Membership and the member number are checked before the desk, so an unknown member fails
		// first.
		if (membership(user, libCode) == null || libMember(libCode, "libUserNo", p.get("userBarcode")) == null) {
			return fail("회원 정보가 없습니다.");
		}
		if (!desk) {
			return fail("등록되지 않은 데스크입니다.");
		}
		table("certifications").add(obj("userId", str(user, "id"), "libCode", libCode, "libUserNo", p.get("userBarcode"),
				"desk", p.get("deskTopBarcode"), "date", now()));
		save();
		return ok(null);
	}

	// adding a library: libraries have name, address, latitude, longitude and flags; the list hands out the add link
	// (MB_01_01_02, a service the app never names itself)

	private JsonObject libraryRow(JsonObject lib, Map<String, String> p) {
		// LibraryDistance is always empty; each listed flag reads "N" when the library lacks it.
		JsonObject row = obj("LibraryName", str(lib, "name"), "LibraryCode", str(lib, "code"), "CertifyKindId", str(lib, "certifyKindId"),
				"DisplayType", str(lib, "displayType"), "LibraryDistance", "",
				"LibraryAddUrl", base() + "/gateway/request?serviceName=MB_01_01_02_SERVICE&libCode=" + str(lib, "code") + userQuery(p));
		for (String flag : new String[] {"IsSearchYn", "IsUnitedYn", "IsSeatServiceYn", "IsEbookServiceYn", "IsJoinYn",
				"IsEbookCertifyYn", "IsWifiCertifyYn", "IsTempCardUseYn", "IsSmsAuthUseYn"}) {
			row.addProperty(flag, str(lib, flag).isEmpty() ? "N" : str(lib, flag));
		}
		return row;
	}

	/** Libraries whose name (01_02_01, searchKeyword) or address (01_02_03, address) holds the words. */
	private JsonObject findLibraries(String field, Map<String, String> p) {
		// A case-sensitive substring match; an empty search finds nothing.
		String words = p.getOrDefault(field.equals("name") ? "searchKeyword" : "address", "").trim();
		JsonArray list = new JsonArray();
		for (JsonObject lib : rows("libraries", null, null)) {
			if (!words.isEmpty() && str(lib, field).contains(words)) {
				list.add(libraryRow(lib, p));
			}
		}
		return ok(obj("TotalCount", list.size(), "LibrarySearchList", list));
	}

	private JsonObject libraryPlaces() {
		JsonArray list = new JsonArray();
		for (JsonObject lib : rows("libraries", null, null)) {
			// Only libraries with a latitude are placed.
			if (!str(lib, "latitude").isEmpty()) {
				list.add(obj("LibraryCode", str(lib, "code"), "LibraryName", str(lib, "name"), "LibraryLatitude", str(lib, "latitude"),
						"LibraryLongitude", str(lib, "longitude"), "IsSearchYn", str(lib, "IsSearchYn"), "IsJoinYn", str(lib, "IsJoinYn"),
						"IsSeatServiceYn", str(lib, "IsSeatServiceYn"), "IsEbookServiceYn", str(lib, "IsEbookServiceYn")));
			}
		}
		return ok(obj("LibraryInfoList", list));
	}

	/** The member adds a library to the list: its place, display type and menus. */
	private JsonObject joinLibrary(JsonObject user, String libCode) {
		JsonObject lib = find("libraries", "code", libCode);
		if (user == null || lib == null) {
			return fail("도서관 정보가 없습니다.");
		}
		// A library already in the list fails; otherwise it is added and saved before the answer
		// is built.
		if (membership(user, libCode) != null) {
			return fail("이미 등록된 도서관입니다.");
		}
		if (!user.has("libraries")) {
			user.add("libraries", new JsonArray());
		}
		user.getAsJsonArray("libraries").add(obj("libCode", libCode));
		save();
		JsonArray menus = new JsonArray();
		if (lib.has("menus")) {
			// Menus are numbered from 1 in stored order.
			int seq = 1;
			for (JsonElement m : lib.getAsJsonArray("menus")) {
				JsonObject menu = m.getAsJsonObject();
				menus.add(obj("LibraryMenuSeq", seq++, "LibraryMenuId", str(menu, "id"), "LibraryMenuIconId", str(menu, "iconId"),
						"PageLinkPath", str(menu, "path"), "DataLinkageInfo", str(menu, "linkage")));
			}
		}
		return ok(obj("LibraryLatitude", str(lib, "latitude"), "LibraryLongitude", str(lib, "longitude"),
				"DisplayType", str(lib, "displayType"), "LibraryMenuInfoList", menus));
	}

	/** The member's library search words, newest first (pageCount of them). */
	private JsonObject searchWords(String userId, Map<String, String> p) {
		List<JsonObject> list = new ArrayList<>();
		List<JsonObject> words = rows("searchWords", "userId", userId);
		// Walks backwards so the newest word comes first; page then applies pageCount and
		// currentCount.
		for (int i = words.size() - 1; i >= 0; i--) {
			list.add(obj("SearchWord", str(words.get(i), "word"), "LibraryCode", str(words.get(i), "libCode"),
					"InputDate", str(words.get(i), "date")));
		}
		return ok(obj("LibraryUserSearchWordList", page(list, p)));
	}

	/** Removes one search word, or all of them (deleteAllKeyword "Y"). */
	private JsonObject deleteSearchWords(String userId, Map<String, String> p) {
		boolean all = "Y".equalsIgnoreCase(p.get("deleteAllKeyword"));
		int before = table("searchWords").size();
		for (JsonObject w : rows("searchWords", "userId", userId)) {
			if (all || str(w, "word").equals(p.get("searchKeyword"))) {
				table("searchWords").remove(w);
			}
		}
		save();
		// Success is judged by the table shrinking, so a request that matches nothing fails; the
		// file is written either way.
		return before == table("searchWords").size() ? fail("삭제할 검색어가 없습니다.") : ok(null);
	}

	/** The library's latest notice showing today ("libNotices" {libCode, title, contents, imageUrl, start, end}, yyyy-MM-dd), if any. */
	private JsonObject libraryNotices(String libCode) {
		String today = now().substring(0, 10);
		JsonObject latest = new JsonObject();
		for (JsonObject n : rows("libNotices", "libCode", libCode)) {
			// start and end are compared as yyyy-MM-dd text: a notice shows from start through
			// end, an empty end leaves it open and an empty start counts as started. When several
			// show, the last in table order wins; with none, Contents is an empty object.
			if (str(n, "start").compareTo(today) <= 0 && (str(n, "end").isEmpty() || str(n, "end").compareTo(today) >= 0)) {
				latest = obj("NoticeTitle", str(n, "title"), "NoticeContents", str(n, "contents"), "NoticeImageURL", str(n, "imageUrl"),
						"NoticeStartDate", str(n, "start"), "NoticeEndDate", str(n, "end"), "NoticeViewSort", "1");
			}
		}
		return ok(latest);
	}

	// web book search over all known books (domestic, or "foreign" Y for 06_01_03) and wish-book requests ("wishBooks"
	// {key, userId, libCode, isbn, title, author, publisher, year, price, reason, status, date})

	private JsonObject webSearch(boolean foreign, Map<String, String> p) {
		String keyword = p.getOrDefault("searchKeyword", "").trim().toLowerCase();
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject book : rows("books", null, null)) {
			// The foreign flag must equal the service's, so domestic and foreign books never mix.
			// An empty keyword finds nothing; otherwise title, author, publisher and ISBN are
			// searched lowercased.
			if ("Y".equals(str(book, "foreign")) != foreign || keyword.isEmpty()
					|| !(str(book, "title") + " " + str(book, "author") + " " + str(book, "publisher") + " " + str(book, "isbn")).toLowerCase().contains(keyword)) {
				continue;
			}
			found.add(obj("BookTitle", str(book, "title"), "BookAuthor", str(book, "author"), "BookPublisher", str(book, "publisher"),
					"BookPublisherYear", str(book, "year"), "BookThumbnailURL", str(book, "thumbnail"), "BookISBN", str(book, "isbn"),
					"BookPrice", str(book, "price"), "WebSearchDetailServiceURL",
					base() + "/gateway/request?serviceName=MB_06_01_02_SERVICE&bookIsbn=" + str(book, "isbn")));
		}
		// sortType 2 by title, 3 by publication year (newest first); else as kept
		String sort = p.getOrDefault("sortType", "1");
		if (sort.equals("2")) {
			found.sort((a, b) -> str(a, "BookTitle").compareTo(str(b, "BookTitle")));
		} else if (sort.equals("3")) {
			found.sort((a, b) -> str(b, "BookPublisherYear").compareTo(str(a, "BookPublisherYear")));
		}
		return ok(obj("TotalCount", found.size(), "WebSearchList", page(found, p)));
	}

	private JsonObject webBookDetail(String isbn) {
		// Counts and the star rating use the ISBN as the book key.
		JsonObject book = find("books", "isbn", isbn);
		if (book == null) {
			return fail("도서 정보가 없습니다.");
		}
		List<JsonObject> comments = rows("comments", "bookKey", isbn);
		return ok(obj("BookTitle", str(book, "title"), "BookAuthor", str(book, "author"), "BookPublisher", str(book, "publisher"),
				"BookPublisherYear", str(book, "year"), "BookThumbnailURL", str(book, "thumbnail"), "BookISBN", isbn,
				"BookPrice", str(book, "price"), "BookCommentCount", String.valueOf(comments.size()),
				"BookReviewsCount", String.valueOf(rows("reviews", "bookKey", isbn).size()),
				"UsersCountILikeIt", String.valueOf(rows("favourites", "bookKey", isbn).size()), "BookStarPoint", average(comments),
				"AladinOnlineStoreURL", str(book, "storeUrl"), "SavePositionInfo", "웹검색자료"));
	}

	/** The member's libraries that take wish-book requests (IsWishBookYn, with their guide message). */
	private JsonObject wishLibraries(JsonObject user) {
		if (user == null) {
			return fail("회원정보가 없습니다.");
		}
		JsonArray list = new JsonArray();
		// Only joined libraries with IsWishBookYn "Y"; DisplayYn tells whether a guide message
		// exists.
		for (JsonElement e : user.has("libraries") ? user.getAsJsonArray("libraries") : new JsonArray()) {
			JsonObject lib = find("libraries", "code", str(e.getAsJsonObject(), "libCode"));
			if (lib != null && "Y".equals(str(lib, "IsWishBookYn"))) {
				list.add(obj("LibraryCode", str(lib, "code"), "LibraryName", str(lib, "name"), "DisplayYn",
						str(lib, "wishGuide").isEmpty() ? "N" : "Y", "LibraryGuideMessage", str(lib, "wishGuide")));
			}
		}
		return ok(obj("LibraryInfoList", list));
	}

	private JsonObject requestWishBook(JsonObject user, Map<String, String> p) {
		String libCode = p.getOrDefault("libCode", "");
		// Only an account that joined the library may ask.
		if (user == null || membership(user, libCode) == null) {
			return fail("도서관 회원만 신청할 수 있습니다.");
		}
		for (JsonObject w : rows("wishBooks", "userId", str(user, "id"))) {
			// A cancelled request of the same book does not block a new one.
			if (str(w, "libCode").equals(libCode) && str(w, "isbn").equals(p.get("bookIsbn")) && !"취소".equals(str(w, "status"))) {
				return fail("이미 신청한 도서입니다.");
			}
		}
		// A book the library already holds is refused.
		for (JsonObject h : rows("holdings", "libCode", libCode)) {
			if (str(h, "isbn").equals(p.get("bookIsbn"))) {
				return fail("도서관에 있는 도서입니다.");
			}
		}
		// Keys come from the nextWishKey counter; every request starts in the pending status, the
		// only one cancelWishBook accepts.
		table("wishBooks").add(obj("key", nextId("nextWishKey"), "userId", str(user, "id"), "libCode", libCode,
				"isbn", p.getOrDefault("bookIsbn", ""), "title", p.getOrDefault("bookTitle", ""), "author", p.getOrDefault("bookAuthor", ""),
				"publisher", p.getOrDefault("bookPublisher", ""), "year", p.getOrDefault("bookPubYear", ""), "price", p.getOrDefault("bookPrice", ""),
				"reason", p.getOrDefault("requestReason", ""), "sms", p.getOrDefault("smsReceiveYn", ""),
				"firstLoan", p.getOrDefault("firstLoanUseYn", ""), "status", "신청중", "date", now().substring(0, 10)));
		save();
		return ok(null);
	}

	private JsonObject wishBooks(String userId, Map<String, String> p) {
		String libCode = p.getOrDefault("libCode", "");
		JsonObject user = find("users", "id", userId);
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject w : rows("wishBooks", "userId", userId)) {
			// An empty libCode lists the requests at every library.
			if (!libCode.isEmpty() && !str(w, "libCode").equals(libCode)) {
				continue;
			}
			// add(0, ...) puts the newest first; only pending requests get a cancel link.
			list.add(0, obj("ApplicantKey", str(w, "key"), "ApplicantName", str(user, "nickName"), "ApplicantDate", str(w, "date"),
					"BookTitle", str(w, "title"), "BookAuthor", str(w, "author"), "BookPublisher", str(w, "publisher"),
					"BookPublisherYear", str(w, "year"), "BookISBN", str(w, "isbn"), "BookPrice", str(w, "price"),
					"FurnishStatus", str(w, "status"), "CancelReason", str(w, "cancelReason"), "FurnishBookCancelURL", !"신청중".equals(str(w, "status")) ? ""
							: base() + "/gateway/request?serviceName=MB_08_01_04_SERVICE&libCode=" + str(w, "libCode") + "&applicantKey=" + str(w, "key"),
					"LibraryName", str(find("libraries", "code", str(w, "libCode")), "name")));
		}
		return ok(obj("TotalCount", list.size(), "UserFurnishStateList", page(list, p)));
	}

	private JsonObject cancelWishBook(Map<String, String> p) {
		// The request is found by key and must be at the sent library; it is marked cancelled
		// rather than removed, which lets requestWishBook accept the same book again.
		JsonObject w = find("wishBooks", "key", p.get("applicantKey"));
		if (w == null || !str(w, "libCode").equals(p.get("libCode"))) {
			return fail("신청 내역이 없습니다.");
		}
		if (!"신청중".equals(str(w, "status"))) {
			return fail("처리 중인 신청은 취소할 수 없습니다.");
		}
		w.addProperty("status", "취소");
		w.addProperty("cancelReason", "신청자 취소");
		save();
		return ok(null);
	}

	// inter-library and mutual loans ("illRequests") and unmanned pick-up at lockers ("lockers" {libCode, key, name};
	// "unmannedRequests")

	/** The libraries of the holding library's ILL group, where the book can be picked up. */
	private JsonObject illLibraries(String libCode) {
		String group = str(find("libraries", "code", libCode), "illGroup");
		JsonArray list = new JsonArray();
		// A library without illGroup passes null to rows, which then matches nothing, so the list
		// is empty; otherwise every library of the group, the holding library included.
		for (JsonObject lib : rows("libraries", "illGroup", group.isEmpty() ? null : group)) {
			list.add(obj("LibraryCode", str(lib, "code"), "LibraryName", str(lib, "name"), "IllTransGroupNo", group));
		}
		return ok(obj("LibraryList", list));
	}

	private JsonObject requestIll(JsonObject user, String kind, Map<String, String> p) {
		// from is the holding library and to the pick-up library, which must share from's ILL
		// group.
		String from = p.getOrDefault("requestLibcode", ""), to = p.getOrDefault("provideLibcode", "");
		JsonObject h = holding(from, p.get("regNo"));
		if (user == null || h == null) {
			return fail("신청할 수 없는 자료입니다.");
		}
		if (to.isEmpty() || !str(find("libraries", "code", to), "illGroup").equals(str(find("libraries", "code", from), "illGroup"))) {
			return fail("수령 도서관을 선택하세요.");
		}
		// The same copy from the same library can be asked for once per member, whatever the kind.
		for (JsonObject r : rows("illRequests", "userId", str(user, "id"))) {
			if (str(r, "regNo").equals(str(h, "regNo")) && str(r, "from").equals(from)) {
				return fail("이미 신청한 자료입니다.");
			}
		}
		// The appendix flag is read from bookAppendixLoanYn for ILL and appendixLillYn for mutual
		// loans, "N" when absent.
		table("illRequests").add(obj("userId", str(user, "id"), "kind", kind, "from", from, "to", to, "regNo", str(h, "regNo"),
				"bookKey", p.getOrDefault("bookKey", ""), "speciesKey", p.getOrDefault("speciesKey", ""), "appendix", p.getOrDefault(kind.equals("ILL") ? "bookAppendixLoanYn" : "appendixLillYn", "N"),
				"date", now()));
		save();
		return answer(true, "신청 되었습니다.", null);
	}

	private JsonObject unmannedPlaces(JsonObject user, String libCode) {
		if (user == null) {
			return fail("회원정보가 없습니다.");
		}
		JsonArray list = new JsonArray();
		// Lists the library's lockers with the phone number stored on the account.
		for (JsonObject locker : rows("lockers", "libCode", libCode)) {
			list.add(obj("UnmandResrvDeviceKey", str(locker, "key"), "UnmandResrvDeviceName", str(locker, "name")));
		}
		return ok(obj("UserHandPhoneNum", str(user, "phone"), "UnmandResrvRequestName", "무인예약 신청", "IsUserGuideDisplayYn", "N",
				"ResrvTakePlaceList", list));
	}

	private JsonObject requestUnmanned(JsonObject user, Map<String, String> p) {
		String libCode = p.getOrDefault("libCode", "");
		boolean locker = false;
		// takePlace must be the key of one of the library's lockers.
		for (JsonObject l : rows("lockers", "libCode", libCode)) {
			locker |= str(l, "key").equals(p.get("takePlace"));
		}
		if (user == null || !locker) {
			return fail("수령처를 선택하세요.");
		}
		table("unmannedRequests").add(obj("userId", str(user, "id"), "libCode", libCode, "locker", p.get("takePlace"),
				"bookKey", p.getOrDefault("bookKey", ""), "phone", decrypt(p.get("phoneNumber"), p.get("encryptFromPhoneNum")), "date", now()));
		save();
		return answer(true, "무인예약 신청 되었습니다.", null);
	}

	/** The library and the libraries united with it (libraries' "united"). */
	private JsonObject unitedLibraries(String libCode) {
		JsonArray list = new JsonArray();
		for (JsonObject lib : rows("libraries", null, null)) {
			// The library itself plus any library whose united field names it; SmartLibUse
			// defaults to "N".
			if (str(lib, "code").equals(libCode) || str(lib, "united").equals(libCode)) {
				list.add(obj("LibraryCode", str(lib, "code"), "LibraryName", str(lib, "name"),
						"SmartLibUse", str(lib, "IsSmartLibYn").isEmpty() ? "N" : str(lib, "IsSmartLibYn")));
			}
		}
		return ok(obj("LibraryInfoList", list));
	}

	/** Puts off the return of the member's loans (loanKey: their registration numbers, comma separated). */
	private JsonObject delayReturn(String userId, Map<String, String> p) {
		String libCode = p.getOrDefault("libCode", "");
		// Zero days, from an unset or unreadable returnDelayDays, refuses every loan.
		int days = toInt(str(find("libraries", "code", libCode), "returnDelayDays"), 0);
		List<JsonObject> loans = new ArrayList<>();
		// Every listed loan is checked before any changes, so one refusal leaves them all as they
		// were: each must be open, this member's, not yet put off and unreserved.
		for (String regNo : p.getOrDefault("loanKey", "").split(",")) {
			JsonObject loan = openLoan(libCode, regNo.trim());
			if (days == 0 || loan == null || !str(loan, "userId").equals(userId) || !str(loan, "delayed").isEmpty()
					|| !reservationsOf(libCode, regNo.trim()).isEmpty()) {
				return fail("반납 연기를 할 수 없는 도서가 있습니다.");
			}
			loans.add(loan);
		}
		for (JsonObject loan : loans) {
			try {
				SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
				// Adds the delay to the planned date in 24-hour days, e.g. a loan due on day D
				// with returnDelayDays 7 becomes due on D+7.
				loan.addProperty("returnDate", ymd.format(new Date(ymd.parse(str(loan, "returnDate")).getTime() + days * 24L * 60 * 60 * 1000)));
			} catch (java.text.ParseException e) {
				return fail("반납예정일을 알 수 없습니다.");
			}
			// The mark keeps a loan from being put off a second time.
			loan.addProperty("delayed", "Y");
		}
		save();
		return ok(null);
	}

	/** A copy read from its NFC tag, with whether the member (libUserNo) may borrow it here. */
	private JsonObject nfcBookDetail(Map<String, String> p) {
		String libCode = p.getOrDefault("libCode", "");
		JsonObject h = holding(libCode, p.get("regNo"));
		JsonObject member = libMember(libCode, "libUserNo", p.get("libUserNo"));
		if (h == null) {
			return fail("소장 자료가 없습니다.");
		}
		// The first reason that applies wins: unknown borrower, copy on loan, then loan stop; an
		// empty cause means the loan is allowed.
		String cause = member == null ? "대출자 정보가 없습니다." : openLoan(libCode, str(h, "regNo")) != null ? "대출중인 자료입니다."
				: !str(member, "stopDate").isEmpty() ? "대출정지 중입니다." : "";
		JsonObject row = holdingRow(h, p);
		row.remove("LibrarySearchDetailURL");
		List<JsonObject> comments = rows("comments", "bookKey", str(h, "isbn"));
		row.addProperty("BookKey", str(h, "bookKey"));
		row.addProperty("BookRegNo", str(h, "regNo"));
		row.addProperty("LibraryUserKey", member == null ? "" : str(member, "libUserNo"));
		row.addProperty("LibraryLoanUseYn", cause.isEmpty() ? "Y" : "N");
		row.addProperty("LoanImpossibleCause", cause);
		row.addProperty("BookCommentCount", String.valueOf(comments.size()));
		row.addProperty("BookReviewsCount", String.valueOf(rows("reviews", "bookKey", str(h, "isbn")).size()));
		row.addProperty("UsersCountILikeIt", String.valueOf(rows("favourites", "bookKey", str(h, "isbn")).size()));
		row.addProperty("BookStarPoint", average(comments));
		row.addProperty("SavePositionInfo", "도서관자료");
		return ok(row);
	}

	/** Lends the copy (bookKey) to the app member who holds the library number (userKey), for the library's "loanDays" (14). */
	private JsonObject nfcLoan(Map<String, String> p) {
		String libCode = p.getOrDefault("libCode", "");
		JsonObject copy = null;
		// Keeps the last copy with this bookKey at the library.
		for (JsonObject h : rows("holdings", "bookKey", p.get("bookKey"))) {
			copy = str(h, "libCode").equals(libCode) ? h : copy;
		}
		String holder = null;
		// The borrower is the account whose entry for this library has userNo equal to userKey; an
		// empty userNo never matches and the last match wins.
		for (JsonObject u : rows("users", null, null)) {
			JsonObject joined = membership(u, libCode);
			if (joined != null && !str(joined, "userNo").isEmpty() && str(joined, "userNo").equals(p.get("userKey"))) {
				holder = str(u, "id");
			}
		}
		if (copy == null || holder == null) {
			return fail("대출할 수 없습니다.");
		}
		if (openLoan(libCode, str(copy, "regNo")) != null) {
			return fail("대출중인 자료입니다.");
		}
		SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
		// The loan lasts loanDays, 14 when unset, in 24-hour days from now.
		int days = toInt(str(find("libraries", "code", libCode), "loanDays"), 14);
		table("loans").add(obj("userId", holder, "libCode", libCode, "isbn", str(copy, "isbn"), "regNo", str(copy, "regNo"),
				"loanDate", ymd.format(new Date()), "returnDate", ymd.format(new Date(System.currentTimeMillis() + days * 24L * 60 * 60 * 1000))));
		save();
		return answer(true, "대출 되었습니다.", null);
	}

	/**
	 * The library system's member query the app sends ("select user_id, password from ... where user_no='..'"), read from the
	 * library's members: one COLUMNn per selected column. Other queries are refused.
	 */
	private JsonObject libraryQuery(String libCode, String query) {
		// Case-insensitive and dot-all; the whole text must be one select from a single table
		// where user_no = '...', with '' standing for a quote inside. Example: "select user_id,
		// password from m where user_no='A1'" gives one row, COLUMN0 the member's libUserId and
		// COLUMN1 their libUserPw.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)\\s*select\\s+(.+?)\\s+from\\s+\\S+\\s+where\\s+user_no\\s*=\\s*'((?:[^']|'')*)'\\s*")
				.matcher(query);
		if (!m.matches()) {
			return fail("지원하지 않는 질의입니다.");
		}
		Map<String, String> columns = new LinkedHashMap<>();
		// Only these four column names map to member fields; any other selected column fails the
		// whole query.
		columns.put("user_id", "libUserId");
		columns.put("password", "libUserPw");
		columns.put("user_no", "libUserNo");
		columns.put("name", "name");
		JsonArray rows = new JsonArray();
		JsonObject member = libMember(libCode, "libUserNo", m.group(2).replace("''", "'"));
		// No member with that number gives success with an empty list.
		if (member != null) {
			JsonObject row = new JsonObject();
			String[] selected = m.group(1).split(",");
			for (int i = 0; i < selected.length; i++) {
				String field = columns.get(selected[i].trim().toLowerCase());
				if (field == null) {
					return fail("알 수 없는 항목입니다: " + selected[i].trim());
				}
				row.addProperty("COLUMN" + i, str(member, field));
			}
			rows.add(row);
		}
		return ok(obj("SelectResultList", rows));
	}

	/** The member leaves one of the libraries of the list. */
	private JsonObject removeLibrary(JsonObject user, String libCode) {
		if (user == null) {
			return fail("회원정보가 없습니다.");
		}
		JsonArray joined = user.has("libraries") ? user.getAsJsonArray("libraries") : new JsonArray();
		// Removes the first entry for libCode; success answers with empty contents.
		for (int i = 0; i < joined.size(); i++) {
			if (libCode.equals(str(joined.get(i).getAsJsonObject(), "libCode"))) {
				joined.remove(i);
				save();
				return ok(new JsonObject());
			}
		}
		return fail("등록되지 않은 도서관입니다.");
	}

	private JsonObject userLibraries(JsonObject user) {
		if (user == null) {
			return fail("회원정보가 없습니다.");
		}
		JsonArray list = new JsonArray();
		JsonArray joined = user.has("libraries") ? user.getAsJsonArray("libraries") : new JsonArray();
		for (JsonElement e : joined) {
			JsonObject member = e.getAsJsonObject();
			JsonObject lib = find("libraries", "code", str(member, "libCode"));
			// Entries whose library is no longer in data are skipped.
			if (lib == null) {
				continue;
			}
			// IsUserCertifyYn is "Y" once a library login stored libId; IsBaseLiraryYn reads the
			// entry's base flag, "N" when absent.
			JsonObject row = obj("LibraryName", str(lib, "name"), "LibraryCode", str(lib, "code"),
					"LibraryUserId", str(member, "libId"), "LibraryUserPw", str(member, "libPw"),
					"CertifyKindId", str(lib, "certifyKindId"), "IsUserCertifyYn", member.has("libId") ? "Y" : "N",
					"IsBaseLiraryYn", str(member, "base").isEmpty() ? "N" : str(member, "base"),
					"EbookId", str(member, "ebookId"), "EbookPw", str(member, "ebookPw"),
					"LibraryLatitude", str(lib, "latitude"), "LibraryLongitude", str(lib, "longitude"),
					"LibraryUserNo", str(member, "userNo"), "DisplayType", str(lib, "displayType"));
			for (String flag : new String[] {"IsSearchYn", "IsUnitedYn", "IsSeatServiceYn", "IsEbookServiceYn", "IsJoinYn",
					"IsEbookCertifyYn", "IsWifiCertifyYn", "IsTempCardUseYn", "IsSmsAuthUseYn", "IsKyoboEbookUseYn", "IsSmartLibYn",
					"AssocMemberUseYn"}) {
				row.addProperty(flag, str(lib, flag).isEmpty() ? "N" : str(lib, flag));
			}
			JsonArray menus = new JsonArray();
			if (lib.has("menus")) {
				int seq = 1;
				for (JsonElement m : lib.getAsJsonArray("menus")) {
					JsonObject menu = m.getAsJsonObject();
					menus.add(obj("LibraryMenuSeq", seq++, "LibraryMenuId", str(menu, "id"), "LibraryMenuIconId", str(menu, "iconId"),
							"PageLinkPath", str(menu, "path"), "DataLinkageInfo", str(menu, "linkage")));
				}
			}
			row.add("LibraryMenuInfoList", menus);
			list.add(row);
		}
		return ok(obj("UserLibraryInfoList", list));
	}

	// new books: each book has newFrom/newTo (yyyyMMdd), the period in which it is new

	private JsonObject newBookPeriods() {
		Map<String, List<JsonObject>> periods = new LinkedHashMap<>();
		// Groups books by "newFrom~newTo" in first-seen order; each period is shown by its first
		// book, with the count of books in it.
		for (JsonObject book : rows("books", null, null)) {
			if (!str(book, "newFrom").isEmpty()) {
				periods.computeIfAbsent(str(book, "newFrom") + "~" + str(book, "newTo"), k -> new ArrayList<>()).add(book);
			}
		}
		JsonArray list = new JsonArray();
		for (List<JsonObject> books : periods.values()) {
			JsonObject first = books.get(0);
			list.add(obj("BookTitle", str(first, "title"), "BookAuthor", str(first, "author"), "StartPeriodDate", str(first, "newFrom"),
					"EndPeriodDate", str(first, "newTo"), "BookThumbnailURL", str(first, "thumbnail"), "TotalCount", books.size()));
		}
		return ok(obj("TotalCount", list.size(), "NewBookPreviewList", list));
	}

	private JsonObject newBookList(Map<String, String> p, String listName, String keyword) {
		List<JsonObject> found = new ArrayList<>();
		String option = p.getOrDefault("searchOption", "");
		for (JsonObject book : rows("books", null, null)) {
			if (str(book, "newFrom").isEmpty()) {
				continue;
			}
			// Without a keyword (the simple list) a book's period must equal startDate and endDate
			// exactly; with one, every new book is searched.
			if (keyword == null) {
				if (!str(book, "newFrom").equals(p.get("startDate")) || !str(book, "newTo").equals(p.get("endDate"))) {
					continue;
				}
			} else {
				// the app's option menu: 0 all, 1 title, 2 author, 3 publisher, 4 ISBN
				String field = option.equals("2") ? str(book, "author")
						: option.equals("3") ? str(book, "publisher")
						: option.equals("1") ? str(book, "title")
						: option.equals("4") ? str(book, "isbn")
						: str(book, "title") + " " + str(book, "author") + " " + str(book, "publisher") + " " + str(book, "isbn");
				// The keyword is matched lowercased against the field the option picks.
				if (!field.toLowerCase().contains(keyword.toLowerCase())) {
					continue;
				}
			}
			found.add(obj("BookTitle", str(book, "title"), "BookAuthor", str(book, "author"), "BookPublisher", str(book, "publisher"),
					"BookPublisherYear", str(book, "year"), "BookThumbnailURL", str(book, "thumbnail"), "BookISBN", str(book, "isbn"),
					"RegDate", str(book, "newFrom")));
		}
		return ok(obj("TotalCount", found.size(), listName, page(found, p)));
	}

	private JsonObject bookDetail(String isbn) {
		JsonObject book = find("books", "isbn", isbn);
		if (book == null) {
			return fail("도서 정보가 없습니다.");
		}
		// Counts and the star rating use the ISBN as the book key.
		List<JsonObject> comments = rows("comments", "bookKey", isbn);
		List<JsonObject> reviews = rows("reviews", "bookKey", isbn);
		return ok(obj("BookThumbnailURL", str(book, "thumbnail"), "BookISBN", isbn, "BookContents", str(book, "contents"),
				"BookAbstracts", str(book, "abstracts"), "BookAuthorIntro", str(book, "authorIntro"), "BookTitle", str(book, "title"),
				"BookPublisherYear", str(book, "year"), "BookPublisher", str(book, "publisher"), "BookAuthor", str(book, "author"),
				"RegDate", str(book, "newFrom"), "BookReviewsCount", reviews.size(), "BookCommentCount", comments.size(),
				"UsersCountILikeIt", rows("favourites", "bookKey", isbn).size(), "AladinOnlineStoreURL", str(book, "storeUrl"),
				"SavePositionInfo", str(book, "position"), "BookStarPoint", average(comments)));
	}

	private static String average(List<JsonObject> rated) {
		// Mean of the stars, an empty star counting as 0, rounded to the nearest half. Example: 4,
		// 5 and 3.5 give 12.5 / 3 ≈ 4.17, times 2 is 8.33, rounded 8, so "4.0". An empty list
		// gives "0"; a non-numeric star throws, which handle answers with a 500.
		if (rated.isEmpty()) {
			return "0";
		}
		double sum = 0;
		for (JsonObject o : rated) {
			sum += Double.parseDouble(str(o, "star").isEmpty() ? "0" : str(o, "star"));
		}
		return String.valueOf(Math.round(sum / rated.size() * 2) / 2.0);
	}

	private JsonObject writeComment(JsonObject user, String bookKey, Map<String, String> p) {
		if (user == null) {
			return fail("로그인이 필요합니다.");
		}
		// The star defaults to "0"; comCode is kept for commentBooks.
		table("comments").add(obj("userId", str(user, "id"), "bookKey", bookKey, "body", p.getOrDefault("comment", ""),
				"star", p.getOrDefault("starPoint", "0"), "date", now(), "comCode", p.getOrDefault("comCode", "")));
		save();
		return ok(null);
	}

	private JsonObject comments(String bookKey, Map<String, String> p) {
		List<JsonObject> list = new ArrayList<>();
		List<JsonObject> rows = rows("comments", "bookKey", bookKey);
		// Walks backwards so the newest comment comes first.
		for (int i = rows.size() - 1; i >= 0; i--) {
			JsonObject c = rows.get(i);
			JsonObject writer = find("users", "id", str(c, "userId"));
			list.add(obj("CommentBody", str(c, "body"), "UserId", str(c, "userId"), "StarPoint", str(c, "star"),
					"CommentWriter", writer == null ? "" : str(writer, "nickName"), "UserWriteDate", str(c, "date"),
					"UserProfileImageURL", writer == null ? "" : str(writer, "profileImageUrl")));
		}
		return ok(obj("TotalCount", list.size(), "UserCommentList", page(list, p)));
	}

	private JsonObject deleteComment(String userId, String writeDate) {
		// The writer's comment with exactly this time text.
		for (JsonObject c : rows("comments", "userId", userId)) {
			if (str(c, "date").equals(writeDate)) {
				table("comments").remove(c);
				save();
				return ok(null);
			}
		}
		return fail("삭제할 한줄평이 없습니다.");
	}

	private JsonObject commentBooks(Map<String, String> p) {
		Map<String, List<JsonObject>> byBook = new LinkedHashMap<>();
		for (JsonObject c : rows("comments", null, null)) {
			// Groups every comment by bookKey in first-seen order; a group's comCode comes from
			// its first comment and LastDate from its last added.
			byBook.computeIfAbsent(str(c, "bookKey"), k -> new ArrayList<>()).add(c);
		}
		List<JsonObject> list = new ArrayList<>();
		for (Map.Entry<String, List<JsonObject>> e : byBook.entrySet()) {
			JsonObject book = find("books", "isbn", e.getKey());
			list.add(obj("BookThumbnailURL", str(book, "thumbnail"), "BookPublisherYear", str(book, "year"),
					"BookPublisher", str(book, "publisher"), "TotalCommentCount", e.getValue().size(), "BookISBN", e.getKey(),
					"BookTitle", str(book, "title"), "AddFromWhereLocation", str(book, "location"), "BookAuthor", str(book, "author"),
					"EbookComCode", str(e.getValue().get(0), "comCode"), "EbookComKey", e.getKey(), "StarPoint", average(e.getValue()),
					"LastDate", str(e.getValue().get(e.getValue().size() - 1), "date")));
		}
		// searchType: the newest first unless "star" (best rated) or "comment" (most comments)
		String sort = p.getOrDefault("searchType", "");
		// "star" compares StarPoint as text, "comment" compares comment counts as numbers, and
		// anything else compares the yyyy-MM-dd HH:mm:ss LastDate text, newest first.
		list.sort((a, b) -> sort.contains("star") ? str(b, "StarPoint").compareTo(str(a, "StarPoint"))
				: sort.contains("comment") ? Integer.compare(toInt(str(b, "TotalCommentCount"), 0), toInt(str(a, "TotalCommentCount"), 0))
				: str(b, "LastDate").compareTo(str(a, "LastDate")));
		return ok(obj("TotalCount", list.size(), "UserCommentBookList", page(list, p)));
	}

	private JsonObject favourite(String userId, String bookKey) {
		// One like per member and book; the answer carries the new count.
		for (JsonObject f : rows("favourites", "bookKey", bookKey)) {
			if (str(f, "userId").equals(userId)) {
				return fail("이미 좋아요를 누른 책입니다.");
			}
		}
		table("favourites").add(obj("userId", userId, "bookKey", bookKey));
		save();
		return ok(obj("UsersCountILikeIt", rows("favourites", "bookKey", bookKey).size()));
	}

	private JsonObject reviews(String bookKey, Map<String, String> p) {
		List<JsonObject> list = new ArrayList<>();
		// Reviews in table order, with the writer's profile when the account still exists.
		for (JsonObject r : rows("reviews", "bookKey", bookKey)) {
			JsonObject writer = find("users", "id", str(r, "userId"));
			list.add(obj("UserId", str(r, "userId"), "Log", str(r, "log"), "UserName", writer == null ? "" : str(writer, "nickName"),
					"UserSex", writer == null ? "" : str(writer, "sex"), "UserProfileImageURL", writer == null ? "" : str(writer, "profileImageUrl"),
					"ActId", str(r, "actId"), "UserNickName", writer == null ? "" : str(writer, "nickName"), "LogDate", str(r, "date"),
					"BookStarPoint", str(r, "star")));
		}
		return ok(obj("TotalCount", list.size(), "UserBookReviewList", page(list, p)));
	}

	private JsonObject writeReview(JsonObject user, String bookKey, Map<String, String> p) {
		if (user == null) {
			return fail("로그인이 필요합니다.");
		}
		// Review ids come from the nextActId counter, numbered from 1.
		int next = toInt(str(data, "nextActId"), 1);
		data.addProperty("nextActId", String.valueOf(next + 1));
		// the app sends the rating as "starPoing"
		String star = p.containsKey("starPoing") ? p.get("starPoing") : p.getOrDefault("starPoint", "0");
		table("reviews").add(obj("actId", next, "userId", str(user, "id"), "bookKey", bookKey, "log", p.getOrDefault("log", ""),
				"showYn", p.getOrDefault("showYn", "Y"), "star", star, "date", now()));
		save();
		return ok(null);
	}

	private JsonObject deleteReview(String userId, String actId) {
		JsonObject review = find("reviews", "actId", actId);
		// Only the writer can delete a review.
		if (review == null || !str(review, "userId").equals(userId)) {
			return fail("삭제할 리뷰가 없습니다.");
		}
		table("reviews").remove(review);
		save();
		return ok(null);
	}

	// beacons: {"libCode", "major", "minor"} at a library's gate; presence: {"userId", "libCode", "state"};
	// seats: {"userId", "libCode", "roomNo", "roomName", "seatNo", "seatName", "start", "end"}

	private JsonObject beaconStamp(String userId, Map<String, String> p) {
		for (JsonObject beacon : rows("beacons", null, null)) {
			// The first beacon matching firstMajor and firstMinor names the library; each stamp
			// flips presence between IN and OUT, and a first visit starts at OUT, so its first
			// stamp enters.
			if (str(beacon, "major").equals(p.get("firstMajor")) && str(beacon, "minor").equals(p.get("firstMinor"))) {
				JsonObject presence = presence(userId, str(beacon, "libCode"));
				return move(userId, str(beacon, "libCode"), "IN".equals(str(presence, "state")) ? "OUT" : "IN");
			}
		}
		return fail("등록되지 않은 비콘입니다.");
	}

	private JsonObject presence(String userId, String libCode) {
		for (JsonObject o : rows("presence", "userId", userId)) {
			if (str(o, "libCode").equals(libCode)) {
				return o;
			}
		}
		// A new pair gets an OUT row; the caller's save writes it.
		JsonObject o = obj("userId", userId, "libCode", libCode, "state", "OUT");
		table("presence").add(o);
		return o;
	}

	private JsonObject userSeat(String userId, String libCode) {
		for (JsonObject seat : rows("seats", "userId", userId)) {
			// A null libCode takes the member's first seat anywhere.
			if (libCode == null || str(seat, "libCode").equals(libCode)) {
				return seat;
			}
		}
		return null;
	}

	private JsonObject move(String userId, String libCode, String state) {
		if (find("users", "id", userId) == null) {
			return fail("회원정보가 없습니다.");
		}
		// Presence changes even for a member with no seat; with a seat the answer adds its details
		// and out and extend links.
		presence(userId, libCode).addProperty("state", state);
		save();
		JsonObject contents = obj("MoveInOut", state);
		JsonObject seat = userSeat(userId, libCode);
		if (seat != null) {
			// The seat links carry libCode, roomNo and seatNo, and the service name is added per
			// link.
			String request = base() + "/gateway/request?libCode=" + libCode + "&roomNo=" + str(seat, "roomNo") + "&seatNo=" + str(seat, "seatNo");
			contents = obj("MoveInOut", state, "RoomNo", str(seat, "roomNo"), "RoomName", str(seat, "roomName"),
					"SeatNo", str(seat, "seatNo"), "SeatName", str(seat, "seatName"), "AllotStartTime", str(seat, "start"),
					"AllotEndTime", str(seat, "end"), "SeatOutServiceUrl", request + "&serviceName=MB_25_01_11_SERVICE",
					"SeatExtendServiceUrl", request + "&serviceName=MB_25_01_10_SERVICE");
		}
		return ok(contents);
	}

	private JsonObject seat(String userId, Map<String, String> p, String action) {
		JsonObject seat = userSeat(userId, p.get("libCode"));
		// The seat number must match the member's seat at that library.
		if (seat == null || !str(seat, "seatNo").equals(p.get("seatNo"))) {
			return fail("배정된 좌석이 없습니다.");
		}
		if (action.equals("out")) {
			table("seats").remove(seat);
		} else {
			// an extension adds the length of the allotment again (HH:mm times)
			seat.addProperty("end", extend(str(seat, "start"), str(seat, "end")));
		}
		save();
		return ok(null);
	}

	private static String extend(String start, String end) {
		// Adds the allotment length again: start 09:00 and end 11:00 give 13:00. A time past
		// midnight wraps, e.g. 20:00 to 23:00 gives 02:00, and an unreadable time keeps end as it
		// was.
		try {
			SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
			long s = hm.parse(start).getTime();
			long e = hm.parse(end).getTime();
			return hm.format(new Date(e + (e - s)));
		} catch (java.text.ParseException ex) {
			return end;
		}
	}

	private JsonObject callNoHistory(String userId, Map<String, String> p) {
		List<JsonObject> list = new ArrayList<>();
		List<JsonObject> rows = rows("callNoPushes", "userId", userId);
		for (int i = rows.size() - 1; i >= 0; i--) {
			// Copies, so the added delete link never reaches data.
			JsonObject row = rows.get(i).deepCopy();
			// An absent or empty libCode lists every library.
			if (p.get("libCode") != null && !p.get("libCode").isEmpty() && !str(row, "libCode").equals(p.get("libCode"))) {
				continue;
			}
			// The push time goes into the link with its space as %20, so parse decodes it back to
			// the exact text deleteCallNoPush compares.
			row.addProperty("CallNoHistoryDeleteServiceUrl", base() + "/gateway/request?serviceName=MB_25_04_03_SERVICE&libCode=" + str(row, "libCode")
					+ "&bookKey=" + str(row, "bookKey") + "&pushDate=" + str(row, "CallNoSendPushDate").replace(" ", "%20") + userQuery(p));
			list.add(row);
		}
		return ok(obj("TotalCount", list.size(), "CallNoPushHistoryList", page(list, p)));
	}

	/** Deletes the member's push of a book's call number at a library, sent at pushDate (a history row's delete link). */
	private JsonObject deleteCallNoPush(String userId, Map<String, String> p) {
		for (JsonObject row : rows("callNoPushes", "userId", userId)) {
			// Library, book and push time must all match the member's row; only the first match is
			// removed.
			if (str(row, "libCode").equals(p.get("libCode")) && str(row, "bookKey").equals(p.get("bookKey"))
					&& str(row, "CallNoSendPushDate").equals(p.get("pushDate"))) {
				table("callNoPushes").remove(row);
				save();
				return ok(null);
			}
		}
		return fail("삭제할 청구기호 내역이 없습니다.");
	}

	// ---------------------------------------------------------------- e-book platform
	// "ebooks" {id, libCode, title, author, publisher, category, comcode, fileType, thumbnail, isbn, pubDate, summary,
	// shelf ("best", "new", "recommend")}; "ebookCategories" {id, title, parent}; libraries with IsEbookServiceYn "Y" are
	// the platform's e-book libraries. Answers {"result":{"result_code","result_message"}, ...} with links back here.

	private String ebookBase() {
		return base() + "/ebook/";
	}

	private static JsonObject ebookAnswer(boolean ok, String message) {
		// The e-book platform's envelope: lower-case result, no Contents wrapper.
		JsonObject root = new JsonObject();
		root.add("result", obj("result_code", ok ? "Y" : "N", "result_message", message));
		return root;
	}

	private JsonObject ebook(String what, Map<String, String> p) {
		// Every e-book path takes the library from lib_code, "" when absent.
		String libCode = p.getOrDefault("lib_code", "");
		switch (what) {
			case "platform":
				return ebookPlatform(p.getOrDefault("user_id", ""));
			case "main": {
				JsonObject root = ebookAnswer(true, "");
				// Each shelf lists the library's e-books whose shelf text contains its word, so
				// one book can sit on several, e.g. shelf "best,new".
				for (String[] shelf : new String[][] {{"best_data", "best"}, {"new_data", "new"}, {"recommend", "recommend"}}) {
					JsonArray list = new JsonArray();
					for (JsonObject e : rows("ebooks", "libCode", libCode)) {
						if (str(e, "shelf").contains(shelf[1])) {
							list.add(ebookEntry(e));
						}
					}
					root.add(shelf[0], list);
				}
				return root;
			}
			case "category": {
				// the top categories link to their sub categories, which link to their books
				String parent = p.getOrDefault("parent", "");
				JsonArray list = new JsonArray();
				for (JsonObject c : rows("ebookCategories", null, null)) {
					if (!str(c, "parent").equals(parent)) {
						continue;
					}
					JsonObject row = obj("id", str(c, "id"), "title", str(c, "title"), "summary", str(c, "summary"), "platform_type", "ECO");
					// An empty parent lists the top categories with links to their children; any
					// other parent lists its children with links to their book lists, page 1.
					if (parent.isEmpty()) {
						row.addProperty("sub_cat_link", ebookBase() + "category?lib_code=" + libCode + "&parent=" + str(c, "id"));
					} else {
						row.addProperty("book_list_link", ebookBase() + "list?lib_code=" + libCode + "&category=" + str(c, "id") + "&page=1");
					}
					list.add(row);
				}
				JsonObject root = ebookAnswer(true, "");
				root.add("entry_data", list);
				return root;
			}
			case "list":
			case "search": {
				// a category's books, or those whose title, author or publisher holds the keyword (of one library or all)
				String keyword = p.getOrDefault("keyword", "").toLowerCase();
				List<JsonObject> found = new ArrayList<>();
				for (JsonObject e : rows("ebooks", null, null)) {
					// An empty lib_code searches every library; search rows also name the book's
					// library.
					if (!libCode.isEmpty() && !str(e, "libCode").equals(libCode)
							|| what.equals("list") && !str(e, "category").equals(p.get("category"))
							|| what.equals("search") && !(str(e, "title") + " " + str(e, "author") + " " + str(e, "publisher")).toLowerCase().contains(keyword)) {
						continue;
					}
					JsonObject row = ebookEntry(e);
					if (what.equals("search")) {
						JsonObject lib = find("libraries", "code", str(e, "libCode"));
						JsonArray info = new JsonArray();
						info.add(obj("lib_code", str(e, "libCode"), "lib_name", str(lib, "name"), "book_info_link", str(row, "book_info_link")));
						row.add("lib_info", info);
					}
					found.add(row);
				}
				// Ten per page, and a page below 1 or unreadable becomes 1. With 25 matches, page
				// 2 holds matches 10 to 19 and gets next_page with page=3; page 3 holds 20 to 24
				// and has none.
				int pageNo = Math.max(1, toInt(p.get("page"), 1));
				int size = 10;
				JsonArray list = new JsonArray();
				for (int i = (pageNo - 1) * size; i < found.size() && i < pageNo * size; i++) {
					list.add(found.get(i));
				}
				JsonObject root = ebookAnswer(true, "");
				root.add("entry_data", list);
				if (found.size() > pageNo * size) {
					// The next link repeats every received parameter, encoded, with page raised by
					// one.
					Map<String, String> next = new LinkedHashMap<>(p);
					next.put("page", String.valueOf(pageNo + 1));
					StringBuilder link = new StringBuilder(ebookBase()).append(what).append('?');
					for (Map.Entry<String, String> e : next.entrySet()) {
						link.append(e.getKey()).append('=').append(encode(e.getValue())).append('&');
					}
					root.addProperty("next_page", link.substring(0, link.length() - 1));
				}
				return root;
			}
			case "lend":
				return ebookLend(libCode, p);
			case "mylibrary":
				return ebookShelf(p.getOrDefault("user_id", ""));
			case "return": {
				// A loan is returned by lent_key alone.
				JsonObject loan = find("ebookLoans", "lentKey", p.get("lent_key"));
				if (loan == null) {
					return ebookAnswer(false, "대출 내역이 없습니다.");
				}
				table("ebookLoans").remove(loan);
				save();
				return ebookAnswer(true, "반납 되었습니다.");
			}
			case "detail": {
				JsonObject e = null;
				// Keeps the last e-book with this id at the library.
				for (JsonObject o : rows("ebooks", "id", p.get("id"))) {
					if (str(o, "libCode").equals(libCode)) {
						e = o;
					}
				}
				if (e == null) {
					return ebookAnswer(false, "전자책 정보가 없습니다.");
				}
				JsonObject row = ebookEntry(e);
				JsonObject lib = find("libraries", "code", libCode);
				row.addProperty("ISBN", str(e, "isbn"));
				row.addProperty("pub_date", str(e, "pubDate"));
				row.addProperty("summary", str(e, "summary"));
				row.addProperty("author_info", str(e, "authorInfo"));
				row.addProperty("book_index", str(e, "bookIndex"));
				row.addProperty("ebook_lib_name", str(lib, "name"));
				// a loan of the library's loan days, for the member's e-book id at the library
				String lend = ebookBase() + "lend?lib_code=" + libCode + "&id=" + encode(str(e, "id")) + "&user_id=##user_id##";
				row.addProperty("lent_link", lend);
				JsonArray times = new JsonArray();
				// A single fixed loan option: the library's e-book loan days.
				times.add(obj("lent_link", lend, "lent_type", "D", "disp_data", ebookLoanDays(lib) + "일 대출", "input_option", "fixed"));
				row.add("lent_time_info", times);
				JsonObject root = ebookAnswer(true, "");
				JsonArray entries = new JsonArray();
				entries.add(row);
				root.add("entry_data", entries);
				return root;
			}
			default:
				return ebookAnswer(false, "지원하지 않는 요청입니다: " + what);
		}
	}

	private static int ebookLoanDays(JsonObject lib) {
		// 7 days when the library sets no ebookLoanDays.
		return toInt(str(lib, "ebookLoanDays"), 7);
	}

	/** Lends an e-book to the app member whose e-book id at the library is user_id ("ebookLoans"; "copies" of a book, 1 unless set). */
	private JsonObject ebookLend(String libCode, Map<String, String> p) {
		String ebookUser = p.getOrDefault("user_id", "");
		JsonObject member = null;
		// The borrower is the account whose entry for this library stores user_id as its e-book
		// id; an empty user_id matches nobody.
		for (JsonObject u : rows("users", null, null)) {
			JsonObject joined = membership(u, libCode);
			if (!ebookUser.isEmpty() && joined != null && ebookUser.equals(str(joined, "ebookId"))) {
				member = u;
			}
		}
		JsonObject book = null;
		for (JsonObject o : rows("ebooks", "id", p.get("id"))) {
			book = str(o, "libCode").equals(libCode) ? o : book;
		}
		if (member == null) {
			return ebookAnswer(false, "전자도서관 로그인이 필요합니다.");
		}
		if (book == null) {
			return ebookAnswer(false, "전자책 정보가 없습니다.");
		}
		// out counts this book's loans at the library; copies, 1 when unset, caps them, and a
		// member holds at most one loan of a book.
		int out = 0;
		for (JsonObject loan : rows("ebookLoans", "id", str(book, "id"))) {
			if (str(loan, "libCode").equals(libCode)) {
				if (str(loan, "userId").equals(str(member, "id"))) {
					return ebookAnswer(false, "이미 대출한 전자책입니다.");
				}
				out++;
			}
		}
		if (out >= toInt(str(book, "copies"), 1)) {
			return ebookAnswer(false, "대출 가능한 권수가 없습니다.");
		}
		// The expiry keeps its time of day: now plus the loan days in 24-hour days.
		long day = 24L * 60 * 60 * 1000;
		SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		table("ebookLoans").add(obj("lentKey", nextId("nextLentKey"), "userId", str(member, "id"), "libCode", libCode, "id", str(book, "id"),
				"date", now(), "expires", ymd.format(new Date(System.currentTimeMillis() + ebookLoanDays(find("libraries", "code", libCode)) * day))));
		save();
		return ebookAnswer(true, "대출 되었습니다.");
	}

	/** The app member's e-books on loan, with their return and download links. */
	private JsonObject ebookShelf(String userId) {
		JsonArray list = new JsonArray();
		// Here user_id is the app account id, the one ebookLend stored; loans whose e-book is gone
		// are skipped.
		for (JsonObject loan : rows("ebookLoans", "userId", userId)) {
			JsonObject e = null;
			for (JsonObject o : rows("ebooks", "id", str(loan, "id"))) {
				e = str(o, "libCode").equals(str(loan, "libCode")) ? o : e;
			}
			if (e == null) {
				continue;
			}
			JsonObject row = ebookEntry(e);
			String libName = str(find("libraries", "code", str(loan, "libCode")), "name");
			row.addProperty("ISBN", str(e, "isbn"));
			row.addProperty("lib_name", libName);
			row.addProperty("ebook_lib_name", libName);
			row.addProperty("lent_key", str(loan, "lentKey"));
			row.addProperty("lending_date", str(loan, "date"));
			row.addProperty("lending_expired_date", str(loan, "expires"));
			row.addProperty("return_link", ebookBase() + "return?lent_key=" + str(loan, "lentKey"));
			row.addProperty("download_link", base() + "/files/ebooks/" + encode(str(e, "id")) + "." + str(row, "file_type").toLowerCase());
			list.add(row);
		}
		JsonObject root = ebookAnswer(true, "");
		root.add("entry_data", list);
		return root;
	}

	private static String encode(String text) {
		try {
			// Form encoding: a space becomes '+', which decode turns back into a space.
			return java.net.URLEncoder.encode(text, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private JsonObject ebookEntry(JsonObject e) {
		// Counts and flags are fixed: one volume, none lent or reserved, lending allowed; the file
		// type is EPUB when unset.
		return obj("id", str(e, "id"), "lib_code", str(e, "libCode"), "title", str(e, "title"), "author", str(e, "author"),
				"publisher", str(e, "publisher"), "thumbnail", str(e, "thumbnail"), "comcode", str(e, "comcode"),
				"file_type", str(e, "fileType").isEmpty() ? "EPUB" : str(e, "fileType"), "platform_type", "ECO", "volume_cnt", "1",
				"lent_cnt", "0", "reserve_cnt", "0", "lending_flag", "Y", "reserve_flag", "N",
				"book_info_link", ebookBase() + "detail?lib_code=" + str(e, "libCode") + "&id=" + encode(str(e, "id")));
	}

	/** The e-book libraries, each marked attached when the member has joined it. */
	private JsonObject ebookPlatform(String userId) {
		JsonObject user = find("users", "id", userId);
		JsonArray list = new JsonArray();
		// Lists every library with IsEbookServiceYn "Y"; attached means the account has the
		// library in its list.
		for (JsonObject lib : rows("libraries", "IsEbookServiceYn", "Y")) {
			String code = str(lib, "code");
			boolean attached = false;
			if (user != null && user.has("libraries")) {
				for (JsonElement m : user.getAsJsonArray("libraries")) {
					attached |= code.equals(str(m.getAsJsonObject(), "libCode"));
				}
			}
			list.add(obj("lib_code", code, "lib_name", str(lib, "name"), "platform_type", "ECO", "attached", attached ? "Y" : "N",
					"main_data_link", ebookBase() + "main?lib_code=" + code, "category_link", ebookBase() + "category?lib_code=" + code,
					"search_link", ebookBase() + "search?lib_code=" + code + "&keyword=##keyword##&page=1"));
		}
		JsonObject root = ebookAnswer(true, "");
		// Both search links are the same, across all libraries, with ##keyword## left in the text.
		root.add("total_search_link", obj("Authentication_N", ebookBase() + "search?keyword=##keyword##&page=1",
				"Authentication_Y", ebookBase() + "search?keyword=##keyword##&page=1"));
		root.add("platform_list", list);
		root.addProperty("mylibrary_total_link", ebookBase() + "mylibrary?user_id=" + encode(userId));
		return root;
	}

	// ---------------------------------------------------------------- notice and pages

	private synchronized String notice() {
		// Without a notice in data only ENABLED is "N" and the other tags are empty.
		JsonObject n = data.has("notice") ? data.getAsJsonObject("notice") : obj("enabled", "N");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<NOTICE>");
		// Tags go out in this fixed order, each value escaped.
		for (String[] tag : new String[][] {{"ENABLED", "enabled"}, {"TITLE", "title"}, {"CONTENT", "content"}, {"TYPE", "type"},
				{"ID", "id"}, {"ANDROIDVERSION", "androidVersion"}, {"ANDROIDURL", "androidUrl"}, {"DONTSHOWAGAIN", "dontShowAgain"},
				{"RUNAPP", "runApp"}}) {
			xml.append('<').append(tag[0]).append('>').append(escape(str(n, tag[1]))).append("</").append(tag[0]).append('>');
		}
		return xml.append("</NOTICE>\n").toString();
	}

	private synchronized String page(String path, Map<String, String> params) {
		// The page name is the last path segment without ".html", e.g. /web/guide.html gives
		// "guide"; its text comes from data.pages, or is the name itself when absent, and the sent
		// userId is shown escaped.
		JsonObject pages = data.has("pages") ? data.getAsJsonObject("pages") : new JsonObject();
		String name = path.substring(path.lastIndexOf('/') + 1).replace(".html", "");
		String body = pages.has(name) ? str(pages, name) : name;
		return "<html><head><meta charset=\"UTF-8\"><title>" + escape(name) + "</title></head><body><h1>" + escape(name)
				+ "</h1><p>" + escape(body) + "</p><p>" + escape(params.getOrDefault("userId", "")) + "</p></body></html>";
	}

	private static String escape(String text) {
		// & is replaced first so the entities added after it are not escaped again; quotes are
		// left as they are.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
