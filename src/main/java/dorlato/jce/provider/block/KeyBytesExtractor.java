package dorlato.jce.provider.block;

import dorlato.jce.provider.key.WrappedKey;

/**
 * Reads the raw bytes out of a WrappedKey.
 */
public class KeyBytesExtractor {

  private final WrappedKey key;

  public KeyBytesExtractor(WrappedKey key) {
    this.key = key;
  }

  public byte[] getKeyBytes() {
    return key.getEncoded();
  }
}
