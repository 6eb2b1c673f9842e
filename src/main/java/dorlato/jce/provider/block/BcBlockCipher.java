/*
 * Adapts a BouncyCastle block cipher engine to BaseCipher. init keys the engine in the requested
 * direction with the bytes from engineKey, and crypt then hands each block straight to the engine,
 * so init must come before crypt.
 */
package dorlato.jce.provider.block;

import java.security.InvalidKeyException;
import java.security.Key;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * A BaseCipher handing each block on to a BouncyCastle block cipher engine.
 */
abstract class BcBlockCipher extends BaseCipher {

  private final BlockCipher engine;

  BcBlockCipher(String name, int blockSize, BlockCipher engine) {
    super(name, blockSize);
    this.engine = engine;
  }

  /** The key bytes the engine is keyed with. */
  byte[] engineKey(Key key) throws InvalidKeyException {
    // Subclasses override this to reshape or check the key bytes; the default passes the raw key
    // on unchanged.
    return rawKey(key);
  }

  @Override
  void init(Key key, boolean encrypting) throws InvalidKeyException {
    try {
      engine.init(encrypting, new KeyParameter(engineKey(key)));
    } catch (IllegalArgumentException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  @Override
  void crypt(byte[] src, int offset, byte[] dst, int dstOff) {
    engine.processBlock(src, offset, dst, dstOff);
  }

  @Override
  protected int keyBits(Key key) throws InvalidKeyException {
    return rawKey(key).length * 8;
  }
}
