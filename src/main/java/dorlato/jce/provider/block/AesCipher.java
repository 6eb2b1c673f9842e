package dorlato.jce.provider.block;

import org.bouncycastle.crypto.engines.AESEngine;

/**
 * AES (16-, 24- or 32-byte keys) over BouncyCastle's AES engine.
 */
public final class AesCipher extends BcBlockCipher {

  public AesCipher() {
    super("AES", 16, AESEngine.newInstance());
  }
}
