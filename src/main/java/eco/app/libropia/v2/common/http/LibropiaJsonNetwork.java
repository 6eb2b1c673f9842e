package eco.app.libropia.v2.common.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.variable.GlobalVariable;

/**
 * Sends one request to the gateway and returns the reply text (UTF-8 JSON). isNetworkSuccess tells
 * whether the last request got an HTTP 200 reply; on any failure the reply is null.
 */
public class LibropiaJsonNetwork {

	private boolean networkSuccess = false;

	/**
	 * GET of the full request URL.
	 */
	public String getJsonData(String url) {
		return request(url, null);
	}

	/**
	 * POST of the profile form: serviceName, the Base64 profile image ("" removes it), userId,
	 * encryptFromId and deviceType.
	 */
	public String getPostJsonData(String url, String serviceName, String image, String userId, String encryptFromId, String deviceType) {
		StringBuilder form = new StringBuilder();
		appendField(form, "serviceName", serviceName);
		appendField(form, "userProfileImage", image);
		appendField(form, "userId", userId);
		appendField(form, "encryptFromId", encryptFromId);
		appendField(form, "deviceType", deviceType);
		return request(url, form.toString());
	}

	public boolean isNetworkSuccess() {
		return networkSuccess;
	}

	private static void appendField(StringBuilder form, String name, String value) {
		if (form.length() > 0) {
			form.append('&');
		}
		try {
			form.append(name).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Callers put some values into the URL without encoding them (names, seat names): spaces and
	 * non-ASCII characters are sent percent-encoded as UTF-8, the rest as written.
	 */
	static String toAscii(String url) {
		StringBuilder out = new StringBuilder(url.length());
		for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if (c <= 0x20 || c >= 0x7f) {
				out.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
			} else {
				out.append((char) c);
			}
		}
		return out.toString();
	}

	private String request(String url, String postBody) {
		networkSuccess = false;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(toAscii(url)).openConnection();
			conn.setConnectTimeout(GlobalVariable.TIMEOUT_CONNECTION);
			conn.setReadTimeout(GlobalVariable.TIMEOUT_SOCKET);
			if (postBody != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(postBody.getBytes(StandardCharsets.UTF_8));
				}
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					body.write(buffer, 0, n);
				}
			}
			networkSuccess = true;
			return new String(body.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException | IllegalArgumentException e) {
			LibropiaLog.show(e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
