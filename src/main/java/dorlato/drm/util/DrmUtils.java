/*
 * Passes string arguments straight to ContainerCrypto methods under local names, and packs or
 * unpacks a framed header. The frame built by packWithHeader is the four bytes "IDS-", a four-byte
 * big-endian length, then the Base642 encoding of three concatenated parts. readHeader reads that
 * frame back, decodes it and splits the text into three parts at each "<?xml " marker. A wrapper's
 * result is whatever the ContainerCrypto method it calls returns.
 */
package dorlato.drm.util;

import dorlato.drm.container.ContainerCrypto;
import dorlato.util.ByteArrays;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class DrmUtils {

	public static String decryptText(String s, String s1) {
		return ContainerCrypto.decryptIdexSkey(s, s1);
	}

	public static String encryptText(String s, String s1) {
		return ContainerCrypto.decryptPasswd(s, s1);
	}

	public static byte[] encryptToBytes(String s, String s1, String s2,
			String s3) {
		return ContainerCrypto.pbeDecryptBytes(s, s1, s2, s3);
	}

	public static String decodeText(String s, String s1) {
		return ContainerCrypto.encryptFtkSkey(s, s1);
	}

	public static String hashText(String s, String s1) {
		return ContainerCrypto.encryptIdexSkey(s, s1);
	}

	public static String unwrapText(String s, String s1) {
		return ContainerCrypto.encryptKsPasswd(s, s1);
	}

	public static String signText(String s, String s1) {
		return ContainerCrypto.encryptPasswd(s, s1);
	}

	/**
	 * Returns a four-slot array: the Integer size of the whole frame including its eight header
	 * bytes, then the three parts as UTF-8 bytes. The stream is left just past the body.
	 */
	public static Object[] readHeader(InputStream in) throws IOException {
		byte buf[] = new byte[4];
		int k = in.read(buf);

		// A short read or any tag other than "IDS-" throws IOException before the length is read.
		if (k < 4 || !(new String(buf, "UTF-8")).equals("IDS-"))
			throw new IOException("invalid header-tag(" + k + ") : " + new String(buf, "UTF-8"));

		buf = new byte[4];
		k = in.read(buf);
		if (k < 4)
			throw new IOException("invalid header-body-len(" + k + ")");

		// big-endian body length
		int l = ((buf[0] & 0xff) << 24) | ((buf[1] & 0xff) << 16) | ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
		// A length with the top bit set reads as negative and is refused here, before any buffer
		// is sized from it.
		if (l < 0)
			throw new IOException("invalid header-body-len(" + l + ")");

		// grow the body buffer only as data actually arrives
		int chunk = Math.min(l, 8192);
		// With a length of 0 the buffers are empty and the loop below does not run.
		ByteArrayOutputStream body = new ByteArrayOutputStream(chunk);
		buf = new byte[chunk];
		int i;

		for (i = 0; i < l; i += k) {
			// Each read asks for at most the bytes still owed, so the loop never consumes past the
			// body; k then feeds the loop increment.
			k = in.read(buf, 0, Math.min(buf.length, l - i));
			if (k < 0)
				throw new EOFException("invalid eof reached(" + i + ") in header");
			body.write(buf, 0, k);
		}
		buf = body.toByteArray();

		Object result[] = new Object[4];
		// The body becomes a String in the platform default charset before decoding, while the
		// decoded bytes are read as UTF-8.
		byte decoded[] = dorlato.util.Base642.decode(new String(buf));
		String s = new String(decoded, "UTF-8");
		// the decoded body holds three XML documents in a row
		i = s.indexOf("<?xml ");
		// Each search starts six characters past the previous marker, which is the marker's
		// length. Text before the first marker is dropped, and with fewer than three markers an
		// index is -1 and substring throws StringIndexOutOfBoundsException.
		int j = s.indexOf("<?xml ", i + 6);
		int i1 = s.indexOf("<?xml ", j + 6);
		String part1 = s.substring(i, j);
		String part2 = s.substring(j, i1);
		String part3 = s.substring(i1);

		// Adding the eight header bytes gives the frame's full size: a length field of 0,0,1,44
		// means a 300-byte body and a result of 308.
		l += 8;
		result[0] = new Integer(l);
		result[1] = part1.getBytes("UTF-8");
		result[2] = part2.getBytes("UTF-8");
		result[3] = part3.getBytes("UTF-8");

		return result;
	}

	public static String formatNumber(int i, boolean flag) {
		return ContainerCrypto.randomString(i, flag);
	}

	public static String verifyText(String s, String s1) {
		return ContainerCrypto.hmacPasswd(s, s1);
	}

	public static String extractText(String s, String s1) {
		return ContainerCrypto.hmacSysinfo(s, s1);
	}

	public static byte[] packWithHeader(byte part1[], byte part2[], byte part3[]) throws IOException {
		// The parts are joined in order, and the encoded text becomes bytes in the platform
		// default charset. readHeader gets the same three parts back when each part starts with
		// "<?xml " and holds no other such marker.
		byte encoded[] = dorlato.util.Base642.encode(ByteArrays.concat(ByteArrays.concat(part1, part2), part3)).getBytes();
		byte packed[] = new byte[encoded.length + 8];

		System.arraycopy("IDS-".getBytes(), 0, packed, 0, 4);
		// The length is written big-endian into bytes 4 to 7, the same layout readHeader
		// reassembles.
		packed[4] = (byte) ((encoded.length >>> 24) & 0xFF);
		packed[5] = (byte) ((encoded.length >>> 16) & 0xFF);
		packed[6] = (byte) ((encoded.length >>> 8) & 0xFF);
		packed[7] = (byte) ((encoded.length) & 0xFF);
		System.arraycopy(encoded, 0, packed, 8, encoded.length);

		return packed;
	}

}
