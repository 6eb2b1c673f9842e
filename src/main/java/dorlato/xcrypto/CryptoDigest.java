/*
 * Hashes data through one engine object kept for the digest's lifetime: create checks the module
 * state and picks the engine by name, and the update and digest methods forward to it.
 * update(byte) and updateByte, digest() and doFinal, and hash and digest(byte[]) are pairs with
 * the same effect.
 */
package dorlato.xcrypto;

import dorlato.jce.provider.digest.BcDigestEngine;
import dorlato.jce.provider.has160.Has160;
import dorlato.jce.provider.ripemd160.Ripemd160;

/**
 * Message digest front end over a MessageDigestEngine chosen from the algorithm name: MD2, MD5,
 * SHA-1, SHA-256, SHA-384, SHA-512, HAS-160 and RIPEMD-160 (with or without the dash).
 */
public class CryptoDigest implements Cloneable {


  private MessageDigestEngine engine;
  private final String algorithm;


  private CryptoDigest(String algorithm, MessageDigestEngine engine) {
    this.algorithm = algorithm;
    this.engine = engine;
  }


  public static CryptoDigest create(String algorithm) {
    ModuleStatus.getInstance().ensureInitialized();
    if (algorithm == null) {
      throw new IllegalArgumentException("algorithm is null");
    }
    // After ensureInitialized, a module in STATE_ON_ERROR refuses to create any digest.
    if (ModuleStatus.getInstance().getState() == ModuleStatus.STATE_ON_ERROR) {
      throw new CryptoModeException("access denied on ON_ERROR, " + ModuleStatus.getInstance().getStatusText());
    }


    // Upper-casing and removing dashes lets "has-160" and "Ripemd160" both match; every other name
    // goes to BcDigestEngine unchanged, as the caller wrote it.
    String n = algorithm.toUpperCase().replace("-", "");
    MessageDigestEngine eng;
    if (n.equals("HAS160")) {
      eng = new Has160();
    } else if (n.equals("RIPEMD160")) {
      eng = new Ripemd160();
    } else {
      eng = BcDigestEngine.forName(algorithm);
    }
    // Only forName can give null here; it is reported as an invalid algorithm name.
    if (eng == null) {
      throw new IllegalArgumentException("algorithm is invalid: " + algorithm);
    }
    return new CryptoDigest(algorithm, eng);
  }


  public String getAlgorithm() {
    return algorithm;
  }


  public int getDigestLength() {
    return engine.getDigestLength();
  }


  public void reset() {
    engine.reset();
  }


  public void updateByte(byte b) {
    engine.updateByte(b);
  }


  public void update(byte b) {
    engine.updateByte(b);
  }


  public void update(byte[] input) {
    engine.updateBytes(input, 0, input.length);
  }


  public void update(byte[] input, int offset, int len) {
    engine.updateBytes(input, offset, len);
  }


  /** Completes the hash and resets the digest. */
  public byte[] digest() {
    return engine.digest();
  }


  public byte[] digest(byte[] input) {
    update(input);
    return digest();
  }


  public byte[] doFinal() {
    return digest();
  }


  /** One-shot hash of input after anything already updated. */
  public byte[] hash(byte[] input) {
    return digest(input);
  }


  @Override
  public Object clone() throws CloneNotSupportedException {
    // The copy holds the object returned by engine.clone(), so later updates on one CryptoDigest
    // go to a different engine object than the other's.
    return new CryptoDigest(algorithm, (MessageDigestEngine) engine.clone());
  }


}
