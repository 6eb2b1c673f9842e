/*
 * Converts between bytes and hex text and formats bytes as a hex dump. toHex and decode do the
 * work, encode, toHexString, toBytes and fromHex only forward to them, and null input gives null
 * in both directions.
 */
package dorlato.util;

/**
 * Hex encoding and decoding. Encoding gives upper-case digits; decoding accepts either case and
 * skips white space.
 */
public class HexCodec {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static String toHex(byte[] bytes) {
		if (bytes == null) return null;
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The shift keeps the byte's sign, so the mask is needed: byte 0xA7 (-89) >> 4 is -6,
			// and -6 & 0x0f is 10, giving 'A'.
			out[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0f];
			out[2 * i + 1] = DIGITS[bytes[i] & 0x0f];
		}
		return new String(out);
	}

	public static String encode(byte[] bytes) {
		return toHex(bytes);
	}

	public static String toHexString(byte[] bytes) {
		return toHex(bytes);
	}

	public static byte[] decode(String hex) {
		if (hex == null) return null;
		StringBuilder sb = new StringBuilder(hex.length());
		for (int i = 0; i < hex.length(); i++) {
			char c = hex.charAt(i);
			if (!Character.isWhitespace(c)) sb.append(c);
		}
		// White space is dropped before the length check, so "0a 1B" becomes "0a1B" and decodes to
		// 0x0A, 0x1B.
		if (sb.length() % 2 != 0) throw new IllegalArgumentException("odd hex length: " + sb.length());
		byte[] out = new byte[sb.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(sb.charAt(2 * i), 16);
			int lo = Character.digit(sb.charAt(2 * i + 1), 16);
			// Character.digit gives -1 for a non-hex character; the reported position counts in
			// the text without white space.
			if (hi < 0 || lo < 0) throw new IllegalArgumentException("invalid hex digit at " + (2 * i));
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	public static byte[] toBytes(String hex) {
		return decode(hex);
	}

	public static byte[] fromHex(String hex) {
		return decode(hex);
	}

	/** Lines of 16 bytes: offset, hex bytes, printable characters. */
	public static String toHexDump(byte[] bytes) {
		if (bytes == null) return "null";
		StringBuilder sb = new StringBuilder();
		for (int off = 0; off < bytes.length; off += 16) {
			sb.append(String.format("%08X  ", off));
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < 16; i++) {
				if (off + i < bytes.length) {
					int b = bytes[off + i] & 0xff;
					sb.append(DIGITS[b >> 4]).append(DIGITS[b & 0x0f]).append(' ');
					text.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
				} else {
					// Three spaces per missing byte keep the character column aligned on a short
					// last line.
					sb.append("   ");
				}
			}
			sb.append(' ').append(text).append('\n');
		}
		return sb.toString();
	}
}
