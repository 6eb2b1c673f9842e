/*
 * Computes HMAC with one CryptoDigest: init feeds the inner-padded key into it, update adds the
 * message, and doFinal finishes the inner hash, hashes it under the outer pad and feeds the inner
 * pad again. init must precede update and doFinal.
 */
package dorlato.xcrypto;

import java.security.InvalidKeyException;
import java.security.Key;

/**
 * HMAC (RFC 2104) front end over CryptoDigest: "HmacMD5", "HmacSHA1", "HmacSHA256", "HmacHAS160"
 * and the other CryptoDigest names after "Hmac".
 */
public class CryptoMac {


  private static final int BLOCK_SIZE = 64;
  private final String algorithm;
  private final CryptoDigest digest;
  private byte[] outerPad;
  /**
   * Set only by init; update and doFinal throw IllegalStateException until then.
   */
  private boolean initialized = false;


  private CryptoMac(String algorithm, CryptoDigest digest) {
    this.algorithm = algorithm;
    this.digest = digest;
  }


  public static CryptoMac create(String algorithm) {
    if (algorithm == null || !algorithm.toUpperCase().startsWith("HMAC")) {
      throw new IllegalArgumentException("algorithm is invalid: " + algorithm);
    }
    return new CryptoMac(algorithm, CryptoDigest.create(algorithm.substring(4)));
  }


  public String getAlgorithm() {
    return algorithm;
  }


  public void init(Key key) throws InvalidKeyException {
    if (key == null || key.getEncoded() == null) {
      throw new InvalidKeyException("key missing");
    }
    byte[] k = key.getEncoded();
    // A key longer than 64 bytes is replaced by its digest, e.g. a 100-byte key becomes 32 bytes
    // under SHA-256; the loop below zero-pads shorter keys.
    if (k.length > BLOCK_SIZE) {
      k = digest.digest(k);
    }
    byte[] ipad = new byte[BLOCK_SIZE];
    outerPad = new byte[BLOCK_SIZE];
    for (int i = 0; i < BLOCK_SIZE; i++) {
      byte b = i < k.length ? k[i] : 0;
      ipad[i] = (byte) (b ^ 0x36);
      outerPad[i] = (byte) (b ^ 0x5c);
    }
    // reset drops any partial message, so a second init starts the inner hash over with the new
    // key.
    digest.reset();
    digest.update(ipad);
    this.ipad = ipad;
    initialized = true;
  }


  private byte[] ipad;


  public void update(byte[] input) {
    update(input, 0, input.length);
  }


  public void update(byte[] input, int offset, int len) {
    if (!initialized) {
      throw new IllegalStateException("MAC not initialized");
    }
    digest.update(input, offset, len);
  }


  /** Returns the MAC and readies the object for a new message under the same key. */
  public byte[] doFinal() {
    if (!initialized) {
      throw new IllegalStateException("MAC not initialized");
    }
    byte[] inner = digest.digest();
    // digest() has just reset the engine, so this yields H(outerPad || inner); feeding ipad
    // afterwards leaves the engine as init left it.
    digest.update(outerPad);
    byte[] mac = digest.digest(inner);
    digest.update(ipad);
    return mac;
  }


  public byte[] doFinal(byte[] input) {
    update(input);
    return doFinal();
  }


}
