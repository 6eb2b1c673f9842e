/*
 * Creates RSA or KCDSA key pairs: create checks the module state and binds one engine, initialize
 * passes the key size and a random source to it, and generateKeyPair returns the engine's result.
 */
package dorlato.xcrypto;

import dorlato.jce.provider.kcdsa.KCDSAKeyPairGenerator;
import dorlato.jce.provider.rsa.RsaKeyPairGenerator;

import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * Key pair generator front end ("RSA", "KCDSA") over a KeyPairGeneratorEngine. Keys come from the
 * DSA-RNG-SHA1 generator unless a random source is given.
 */
public class CryptoKeyPairGenerator {


  /**
   * Final, so one generator object serves a single algorithm for its whole life.
   */
  private final KeyPairGeneratorEngine engine;
  private final String algorithm;


  private CryptoKeyPairGenerator(String algorithm, KeyPairGeneratorEngine engine) {
    this.algorithm = algorithm;
    this.engine = engine;
  }


  public static CryptoKeyPairGenerator create(String algorithm) {
    ModuleStatus.getInstance().ensureInitialized();
    if (algorithm == null) {
      throw new IllegalArgumentException("algorithm is null");
    }
    if (ModuleStatus.getInstance().getState() == ModuleStatus.STATE_ON_ERROR) {
      throw new CryptoModeException("access denied on ON_ERROR, " + ModuleStatus.getInstance().getStatusText());
    }
    // The name is matched without regard to case but stored in its canonical form, so
    // create("rsa").getAlgorithm() returns "RSA".
    if (algorithm.equalsIgnoreCase("RSA")) {
      return new CryptoKeyPairGenerator("RSA", new RsaKeyPairGenerator());
    } else if (algorithm.equalsIgnoreCase("KCDSA")) {
      return new CryptoKeyPairGenerator("KCDSA", new KCDSAKeyPairGenerator());
    }
    throw new IllegalArgumentException("algorithm is invalid: " + algorithm);
  }


  public String getAlgorithm() {
    return algorithm;
  }


  public void initialize(int keysize) {
    // Each call builds a new DSA-RNG-SHA1 CryptoRandom, whose own create also goes through the
    // module state check.
    initialize(keysize, CryptoRandom.create("DSA-RNG-SHA1"));
  }


  public void initialize(int keysize, SecureRandom random) {
    engine.initialize(keysize, random);
  }


  public KeyPair generateKeyPair() {
    return engine.generateKeyPair();
  }


}
