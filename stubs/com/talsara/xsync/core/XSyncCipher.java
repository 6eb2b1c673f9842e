// Stand-in for the XSync SDK's native stream cipher (its .so is not here), in Java: RC4 keystream
// generation over the state table that XSyncCipherState builds (which it advances in place, so
// callers reset it), discarding `offset` keystream bytes and then XOR-ing the first `len` bytes of
// `data`. Encryption and decryption are the same operation; every running mode is served alike.
package com.talsara.xsync.core;

public final class XSyncCipher {
	private XSyncCipher() {
	}

	public static void cipher(byte[] state, int len, int offset, byte[] data, int mode) {
		int i = 0, j = 0;
		int n = Math.min(len, data.length);
		for (int k = 0; k < offset + n; k++) {
			i = (i + 1) & 0xFF;
			j = (j + (state[i] & 0xFF)) & 0xFF;
			byte t = state[i];
			state[i] = state[j];
			state[j] = t;
			if (k >= offset)
				data[k - offset] ^= state[((state[i] & 0xFF) + (state[j] & 0xFF)) & 0xFF];
		}
	}
}
