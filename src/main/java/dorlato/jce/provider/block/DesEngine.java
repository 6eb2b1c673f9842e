package dorlato.jce.provider.block;

import java.security.InvalidKeyException;
import java.security.Key;

import org.bouncycastle.crypto.engines.DESEngine;

/**
 * Single DES over BouncyCastle's DES engine. Takes 8-byte keys, or 7-byte keys (56 bits without
 * parity) which are spread over 8 bytes with the parity bit set.
 */
public final class DesEngine extends BcBlockCipher {

  public DesEngine() {
    super("DES", 8, new DESEngine());
  }

  @Override
  byte[] engineKey(Key key) throws InvalidKeyException {
    byte[] raw = rawKey(key);
    if (raw.length == 7) {
      byte[] k = new byte[8];
      long bits = 0;
      for (int i = 0; i < 7; i++) {
        bits = (bits << 8) | (raw[i] & 0xff);
      }
      for (int i = 0; i < 8; i++) {
        int b = (int) ((bits >>> (49 - 7 * i)) & 0x7f) << 1;
        k[i] = (byte) (b | ((Integer.bitCount(b) & 1) == 0 ? 1 : 0));
      }
      return k;
    }
    if (raw.length != 8) {
      throw new InvalidKeyException("DES key must be 8 (or 7) bytes long");
    }
    return raw;
  }
}
