package dorlato.util;

import java.math.BigInteger;

/**
 * BigInteger helpers.
 */
public class BigIntegers {

	/** The magnitude of v without the sign byte that toByteArray may add. */
	public static byte[] toUnsignedBytes(BigInteger v) {
		byte[] raw = v.toByteArray();
		if (raw.length > 1 && raw[0] == 0) {
			return ByteArrays.copyFrom(raw, 1);
		}
		return raw;
	}
}
