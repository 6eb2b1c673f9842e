package dorlato.jce.provider.block;

import org.bouncycastle.crypto.engines.ARIAEngine;

/**
 * ARIA (RFC 5794; 16-, 24- or 32-byte keys) over BouncyCastle's ARIA engine.
 */
public final class AriaCipher extends BcBlockCipher {

  public AriaCipher() {
    super("ARIA", 16, new ARIAEngine());
  }
}
