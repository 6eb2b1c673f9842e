package app.crypto;

/**
 * SEED (RFC 4269) in the round-key form SeedCipherUtil calls. The cipher is the project's
 * dorlato SeedEngine: makeRoundKeys keeps the 16-byte user key in the first four words of the
 * caller's key array, and each block call keys that engine from them.
 */
public class SeedEngine {

    private static final int KEY_SIZE = 16;

    public void makeRoundKeys(int[] subKey, byte[] key) {
        for (int i = 0; i < KEY_SIZE / 4; i++) {
            subKey[i] = ((key[i * 4] & 0xff) << 24) | ((key[i * 4 + 1] & 0xff) << 16)
                    | ((key[i * 4 + 2] & 0xff) << 8) | (key[i * 4 + 3] & 0xff);
        }
    }

    public void encryptBlock(byte[] in, int[] subKey, byte[] out) {
        engine(subKey).encryptBlock(in, 0, out, 0);
    }

    public void decryptBlock(byte[] in, int[] subKey, byte[] out) {
        engine(subKey).decryptBlock(in, 0, out, 0);
    }

    private static dorlato.jce.provider.block.SeedEngine engine(int[] subKey) {
        byte[] key = new byte[KEY_SIZE];
        for (int i = 0; i < KEY_SIZE; i++) {
            key[i] = (byte) (subKey[i / 4] >>> (24 - 8 * (i % 4)));
        }
        return new dorlato.jce.provider.block.SeedEngine(key, null);
    }
}
