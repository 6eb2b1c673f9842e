package dorlato.jce.provider.block;

import org.bouncycastle.crypto.engines.RC2Engine;

/**
 * RC2 (effective key bits = key length) over BouncyCastle's RC2 engine.
 */
public final class Rc2Cipher extends BcBlockCipher {

  public Rc2Cipher() {
    super("RC2", 8, new RC2Engine());
  }
}
