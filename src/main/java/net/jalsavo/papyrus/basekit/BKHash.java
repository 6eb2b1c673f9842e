/*
 * Wraps an incremental MD5 digest: feed data through updateBytes or updateString, then call digest
 * to get the hash.
 */
package net.jalsavo.papyrus.basekit;

import java.security.MessageDigest;

public class BKHash {

	public enum BKHashAlgorithm {
		MD5
	}

	private BKHashAlgorithm mAlgorithm;
	private MessageDigest mDigest;

	public BKHash(BKHashAlgorithm algorithm) {
		mAlgorithm = algorithm;
		mDigest = initMessageDigest(algorithm);
	}

	/**
	 * Returns null for an unsupported algorithm, which leaves mDigest null.
	 */
	private MessageDigest initMessageDigest(BKHashAlgorithm algorithm) {
		try {
			if (algorithm == BKHashAlgorithm.MD5) {
				return MessageDigest.getInstance("MD5");
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	public byte[] digest() {
		// MessageDigest.digest also resets the state, so data fed afterwards is hashed from
		// scratch.
		return mDigest.digest();
	}

	public void updateBytes(byte[] bytes) {
		mDigest.update(bytes);
	}

	public void updateString(String string) {
		// getBytes uses the platform default charset, so the bytes hashed depend on it.
		mDigest.update(string.getBytes());
	}

}
