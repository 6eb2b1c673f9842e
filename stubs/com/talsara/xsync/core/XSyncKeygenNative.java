// Stand-in for the XSync SDK's native key generator, the library "xsync-keygen" (not here), behind
// KeyGenerator.generateKey(seed, bitCount). The native side derives the key that opens a package's
// metadata and licence block from the device key, and holds the SDK's own "api expired" check.
// Without that library no key is made: every request answers EXPIRED, which KeyGenerator reports
// as "xsync api expired.".
package com.talsara.xsync.core;

public final class XSyncKeygenNative {
	static final int SUCCESS = 0;
	static final int INVALID_KEY_SIZE = 1;
	static final int EXPIRED = 2;

	private XSyncKeygenNative() {
	}

	static int generateKey(KeyGenerator generator, byte[] seed, int bitCount) {
		return EXPIRED;
	}
}
