package dorlato.jce.provider.rsa;

import dorlato.xcrypto.CryptoRandom;

import javax.crypto.BadPaddingException;

/**
 * PKCS #1 v1.5 encryption blocks: 00 || BT || PS || 00 || D in k bytes, with PS of 0xFF bytes
 * (block type 1) or of random non-zero bytes (block type 2), at least 8 bytes long.
 */
public final class Pkcs1Padding {

  private Pkcs1Padding() {
  }

  /**
   * @param k          the modulus length in bytes
   * @param data       the data, at most k - 11 bytes
   * @param blockType  1 or 2
   * @param randomFill true to fill PS with random non-zero bytes, false for 0xFF bytes
   */
  public static byte[] pad(int k, byte[] data, byte blockType, boolean randomFill) {
    if (data.length > k - 11) {
      throw new IllegalArgumentException("data too long for RSA block: " + data.length);
    }
    byte[] em = new byte[k];
    em[1] = blockType;
    int psLen = k - 3 - data.length;
    if (randomFill) {
      CryptoRandom random = CryptoRandom.create("DSA-RNG-SHA1");
      byte[] one = new byte[1];
      for (int i = 0; i < psLen; i++) {
        do {
          random.nextBytes(one);
        } while (one[0] == 0);
        em[2 + i] = one[0];
      }
    } else {
      for (int i = 0; i < psLen; i++) {
        em[2 + i] = (byte) 0xFF;
      }
    }
    System.arraycopy(data, 0, em, k - data.length, data.length);
    return em;
  }

  /**
   * @param k         the modulus length in bytes
   * @param em        the k-byte block
   * @param signature true for block type 1, false for block type 2
   */
  public static byte[] unpad(int k, byte[] em, boolean signature) throws BadPaddingException {
    if (em.length != k || em[0] != 0 || em[1] != (signature ? 1 : 2)) {
      throw new BadPaddingException("invalid PKCS#1 block");
    }
    int i = 2;
    while (i < k && em[i] != 0) {
      if (signature && em[i] != (byte) 0xFF) {
        throw new BadPaddingException("invalid PKCS#1 block");
      }
      i++;
    }
    if (i == k || i < 10) {
      throw new BadPaddingException("invalid PKCS#1 block");
    }
    byte[] data = new byte[k - i - 1];
    System.arraycopy(em, i + 1, data, 0, data.length);
    return data;
  }
}
