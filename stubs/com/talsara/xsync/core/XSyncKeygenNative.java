// Stand-in for the XSync SDK's native key generator, the library "xsync-keygen" (not here), behind
// KeyGenerator.generateKey(seed, bitCount). The native side derives the key that opens a package's
// metadata and licence block from the device key, and holds the SDK's own "api expired" check.
// Without that library no key is made: every request answers EXPIRED, which KeyGenerator reports
// as "xsync api expired.". A test alone may load a key source of its own (load), standing behind
// that check; nothing in the program loads one.
package com.talsara.xsync.core;

public final class XSyncKeygenNative {
	public interface KeySource {
		byte[] deriveKey(byte[] seed, int bitCount);
	}

	static final int SUCCESS = 0;
	static final int INVALID_KEY_SIZE = 1;
	static final int EXPIRED = 2;

	private static volatile KeySource loaded;

	private XSyncKeygenNative() {
	}

	public static void load(KeySource source) {
		loaded = source;
	}

	static int generateKey(KeyGenerator generator, byte[] seed, int bitCount) {
		KeySource source = loaded;
		if (source == null)
			return EXPIRED;
		byte[] key = source.deriveKey(seed, bitCount);
		if (key == null || key.length * 8 != bitCount)
			return INVALID_KEY_SIZE;
		generator.setKey(key);
		return SUCCESS;
	}
}
