package dorlato.jce.provider.block;

import java.security.SecureRandom;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SEED (RFC 4269, 16-byte key) block transforms over BouncyCastle's SEED engine.
 */
public final class SeedEngine {

  private final SEEDEngine encryptor = new SEEDEngine();
  private final SEEDEngine decryptor = new SEEDEngine();

  /**
   * @param key    the 16-byte user key
   * @param random not used: SEED keying needs no randomness
   */
  public SeedEngine(byte[] key, SecureRandom random) {
    encryptor.init(true, new KeyParameter(key));
    decryptor.init(false, new KeyParameter(key));
  }

  public void encryptBlock(byte[] src, int offset, byte[] dst, int dstOff) {
    encryptor.processBlock(src, offset, dst, dstOff);
  }

  public void decryptBlock(byte[] src, int offset, byte[] dst, int dstOff) {
    decryptor.processBlock(src, offset, dst, dstOff);
  }
}
