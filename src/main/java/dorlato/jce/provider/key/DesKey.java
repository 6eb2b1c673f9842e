/*
 * Holds a secret key as an algorithm name and its own copy of the raw key bytes.
 */
package dorlato.jce.provider.key;

import javax.crypto.SecretKey;

/**
 * A DES key: algorithm name and raw bytes (8, or 7 without parity).
 */
public class DesKey implements SecretKey {

  private static final long serialVersionUID = 1L;
  private final String algorithm;
  private final byte[] keyBytes;

  public DesKey(String algorithm, byte[] keyBytes) {
    this.algorithm = algorithm;
    // Copied so later writes to the caller's array leave the key as it was.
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
