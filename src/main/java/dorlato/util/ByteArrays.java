package dorlato.util;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Byte array helpers: joining, cutting, searching and fixed-length big-endian integers.
 */
public class ByteArrays {

	public static byte[] concat(byte[] a, byte[] b) {
		if (a == null) a = new byte[0];
		if (b == null) b = new byte[0];
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** Bytes from index from (inclusive) to index to (exclusive). */
	public static byte[] copyOfRange(byte[] a, int from, int to) {
		return Arrays.copyOfRange(a, from, to);
	}

	public static byte[] copyRange(byte[] a, int from, int to) {
		return Arrays.copyOfRange(a, from, to);
	}

	/** Bytes from index off to the end. */
	public static byte[] copyFrom(byte[] a, int off) {
		return Arrays.copyOfRange(a, off, a.length);
	}

	public static byte[] subArrayFrom(byte[] a, int off) {
		return copyFrom(a, off);
	}

	public static byte[] subArray(byte[] a, int off) {
		return copyFrom(a, off);
	}

	/** len bytes from index off. */
	public static byte[] subArray(byte[] a, int off, int len) {
		return Arrays.copyOfRange(a, off, off + len);
	}

	/** Drops the first n bytes. */
	public static byte[] dropLeading(byte[] a, int n) {
		return copyFrom(a, n);
	}

	public static byte[] dropPrefix(byte[] a, int n) {
		return copyFrom(a, n);
	}

	/** Index of the first occurrence of pattern in a, or -1. */
	public static int indexOf(byte[] a, byte[] pattern) {
		outer:
		for (int i = 0; i + pattern.length <= a.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (a[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	public static boolean areEqual(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	public static boolean equals(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	/** Unsigned big-endian bytes of v, left-padded with zeros (or cut) to k bytes. */
	public static byte[] toFixedLengthBytes(BigInteger v, int k) {
		byte[] raw = v.toByteArray();
		byte[] r = new byte[k];
		if (raw.length >= k) {
			System.arraycopy(raw, raw.length - k, r, 0, k);
		} else {
			System.arraycopy(raw, 0, r, k - raw.length, raw.length);
		}
		return r;
	}

	public static byte[] toFixedLength(BigInteger v, int k) {
		return toFixedLengthBytes(v, k);
	}

	public static byte[] toByteArray(BigInteger v, int k) {
		return toFixedLengthBytes(v, k);
	}
}
