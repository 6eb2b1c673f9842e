// Stand-in for the IDS DRM licence server ("<drmHost>:8080/license/service.jsp"): a loopback HTTP server that speaks
// the IDS message protocol with the project's own DrmRequestMessage/DrmResponseMessage. It does the handshake for real
// (handshake-init hands out its certificate and a nonce; handshake-kex unwraps the client's SEED key with its RSA key
// and checks the nonce), decrypts every later request with the session's key, and refuses each licence operation
// (user login, licence list, download URI/info, activation): this licence server grants nothing. Its certificate and
// PKCS#8 RSA key are files the caller names. Any other path is the e-book platform's licence REST call
// (FirstLicense.do on url_service_host_*), which it refuses too. Listens on 127.0.0.1 only.
package ids.licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dorlato.drm.message.DrmRequestMessage;
import dorlato.drm.message.DrmResponseMessage;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IdsLicenseServer {
	public static final String PATH = "/license/service.jsp";
	/** Result code of a refused licence operation (the client takes anything but "000"/"001" as failure). */
	public static final String REFUSED = "403";

	private static final String COOKIE = "IDSSESSION";

	private static class Session {
		String nonce;
		byte[] key;
	}

	private final HttpServer server;
	private final String certificate;
	private final PrivateKey privateKey;
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	/** Operations received, in order, as "operation" or "operation:userId" once a body was decrypted. */
	private final List<String> received = new ArrayList<>();

	public IdsLicenseServer(int port, File certFile, File pkcs8KeyFile) throws Exception {
		certificate = Base64.getEncoder().encodeToString(Files.readAllBytes(certFile.toPath()));
		privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(pkcs8KeyFile.toPath())));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, this::handle);
		server.createContext("/", this::refuseFirstLicense);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized List<String> getReceived() {
		return new ArrayList<>(received);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		String setCookie = null;
		try {
			DrmRequestMessage request = new DrmRequestMessage(exchange.getRequestBody().readAllBytes());
			String operation = request.getOperation();
			Session session = sessions.get(cookie(exchange));
			List<String[]> params = new ArrayList<>();
			DrmResponseMessage response;

			if ("handshake-init".equals(operation)) {
				String id = hex(randomBytes(16));
				session = new Session();
				session.nonce = hex(randomBytes(16));
				sessions.put(id, session);
				setCookie = COOKIE + "=" + id + "; Path=/license";
				params.add(new String[] {"ids.km.cert", certificate});
				params.add(new String[] {"ids.secure.nonce", session.nonce});
				response = new DrmResponseMessage(request.getId(), operation, "000", "OK", params);
				record(operation);
			} else if ("handshake-kex".equals(operation) && session != null) {
				byte[] key = request.decryptKey(privateKey);
				record(operation);
				if (!session.nonce.equals(request.getParameterValue("ids.secure.nonce"))) {
					response = new DrmResponseMessage(request.getId(), operation, REFUSED, "nonce mismatch");
				} else {
					session.key = key;
					params.add(new String[] {"ids.hnd.finished", hex(MessageDigest.getInstance("SHA-1").digest((session.nonce + hex(key)).getBytes("UTF-8")))});
					response = new DrmResponseMessage(request.getId(), operation, "000", "OK", params);
					response.encrypt(key);
				}
			} else if (session != null && session.key != null) {
				if (request.isEncrypted()) {
					request.decryptBody(session.key);
				}
				String user = request.getParameterValue("ids.user.id");
				record(operation + ":" + (user != null ? user : request.getUserId()));
				response = new DrmResponseMessage(request.getId(), operation, REFUSED, "licence refused: " + operation);
			} else {
				record(operation);
				response = new DrmResponseMessage(request.getId(), operation, REFUSED, "no secure session");
			}
			answer = response.toBytes();
		} catch (Exception e) {
			answer = new DrmResponseMessage(null, "error", "500", String.valueOf(e)).toBytes();
		}

		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		if (setCookie != null) {
			exchange.getResponseHeaders().set("Set-Cookie", setCookie);
		}
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/** The e-book platform's licence REST call (".../Homepage/FirstLicense.do", url_service_host_*): no licence, no file. */
	private void refuseFirstLicense(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		record(exchange.getRequestURI().getPath());
		byte[] answer = "{\"result\":\"refused\",\"contents\":null}".getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(403, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private synchronized void record(String entry) {
		received.add(entry);
	}

	private static String cookie(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Cookie");
		if (header == null) {
			return "";
		}
		for (String part : header.split(";")) {
			String[] pair = part.trim().split("=", 2);
			if (pair.length == 2 && pair[0].equals(COOKIE)) {
				return pair[1];
			}
		}
		return "";
	}

	private byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}
}
