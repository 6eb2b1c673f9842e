package kr.valsalin.utils.drm.yes24;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP 응답의 상태 줄과 헤더를 읽는다. 본문은 읽지 않고 스트림에 남긴다.
 * 결과: "resp.header" (상태 줄), "content.length" (Integer, 헤더가 있을 때), "session.id" (Set-Cookie 의 첫 값, 있을 때).
 */
public class HttpResponseParser {

	public static Map<String, Object> parse(InputStream input) throws IOException {
		Map<String, Object> msg = new HashMap<String, Object>();

		String statusLine = readLine(input);
		if (statusLine == null) {
			throw new EOFException("no http response");
		}
		msg.put("resp.header", statusLine);

		String line;
		while ((line = readLine(input)) != null && line.length() > 0) {
			int idx = line.indexOf(':');
			if (idx <= 0) {
				continue;
			}
			String name = line.substring(0, idx).trim();
			String value = line.substring(idx + 1).trim();

			if (name.equalsIgnoreCase("Content-Length")) {
				msg.put("content.length", Integer.valueOf(value));
			} else if (name.equalsIgnoreCase("Set-Cookie")) {
				int end = value.indexOf(';');
				msg.put("session.id", end < 0 ? value : value.substring(0, end));
			}
		}
		return msg;
	}

	/**
	 * CRLF (또는 LF) 로 끝나는 한 줄을 읽는다. 본문을 건드리지 않도록 한 바이트씩 읽는다.
	 */
	private static String readLine(InputStream input) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = input.read()) != -1) {
			if (c == '\n') {
				break;
			}
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		if (c == -1 && sb.length() == 0) {
			return null;
		}
		return new String(sb.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}
}
