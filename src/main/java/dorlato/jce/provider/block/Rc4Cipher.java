/*
 * Presents RC4 as a BaseCipher with one-byte blocks, so each crypt call uses exactly one byte of
 * key stream. An engine error on a bad key surfaces as InvalidKeyException.
 */
package dorlato.jce.provider.block;

import java.security.InvalidKeyException;
import java.security.Key;

import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * RC4 stream cipher over BouncyCastle's RC4 engine, run as a cipher of one-byte blocks.
 */
public final class Rc4Cipher extends BaseCipher {

  private final RC4Engine engine = new RC4Engine();

  public Rc4Cipher() {
    super("RC4", 1);
  }

  @Override
  void init(Key key, boolean encrypting) throws InvalidKeyException {
    try {
      engine.init(encrypting, new KeyParameter(rawKey(key)));
    } catch (IllegalArgumentException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  @Override
  void crypt(byte[] src, int offset, byte[] dst, int dstOff) {
    engine.processBytes(src, offset, 1, dst, dstOff);
  }

  @Override
  protected int keyBits(Key key) throws InvalidKeyException {
    // The key size in bits is the raw key length times eight, so 16 bytes give 128.
    return rawKey(key).length * 8;
  }
}
