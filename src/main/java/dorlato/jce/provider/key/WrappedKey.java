package dorlato.jce.provider.key;

import javax.crypto.SecretKey;

/**
 * A secret key (SEED, ARIA, ...) given back by unwrapping: its algorithm name and raw bytes.
 */
public class WrappedKey implements SecretKey {

  private static final long serialVersionUID = 1L;
  private final String algorithm;
  private final byte[] keyBytes;

  public WrappedKey(String algorithm, byte[] keyBytes) {
    this.algorithm = algorithm;
    this.keyBytes = keyBytes.clone();
  }

  @Override
  public String getAlgorithm() {
    return algorithm;
  }

  @Override
  public String getFormat() {
    return "RAW";
  }

  @Override
  public byte[] getEncoded() {
    return keyBytes.clone();
  }
}
