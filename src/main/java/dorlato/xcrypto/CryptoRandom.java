package dorlato.xcrypto;

import dorlato.jce.provider.prng.AriaRandom;
import dorlato.jce.provider.prng.HasSeedRandom;
import dorlato.jce.provider.prng.SeedRandom;
import dorlato.jce.provider.prng.Sha1SeedRandom;

import java.security.SecureRandom;

/**
 * Random front end over a SeedRandomBase chosen from the algorithm name: "DSA-RNG-SHA1",
 * "DSA-RNG-SEED", "DSA-RNG-ARIA" and "KCDSA-RNG-HAS160".
 */
public class CryptoRandom extends SecureRandom {


  private static final long serialVersionUID = 1L;
  private SeedRandomBase engine;
  private final String algorithm;


  private CryptoRandom(String algorithm, SeedRandomBase engine) {
    super(null, null);
    this.algorithm = algorithm;
    this.engine = engine;
  }


  public static CryptoRandom create(String algorithm) {
    ModuleStatus.getInstance().ensureInitialized();
    if (algorithm == null) {
      throw new IllegalArgumentException("algorithm is null");
    }
    if (ModuleStatus.getInstance().getState() == ModuleStatus.STATE_ON_ERROR) {
      throw new CryptoModeException("access denied on ON_ERROR, " + ModuleStatus.getInstance().getStatusText());
    }


    SeedRandomBase eng;
    if (algorithm.equalsIgnoreCase("DSA-RNG-SHA1")) {
      eng = new Sha1SeedRandom();
    } else if (algorithm.equalsIgnoreCase("DSA-RNG-SEED")) {
      eng = new SeedRandom();
    } else if (algorithm.equalsIgnoreCase("DSA-RNG-ARIA")) {
      eng = new AriaRandom();
    } else if (algorithm.equalsIgnoreCase("KCDSA-RNG-HAS160")) {
      eng = new HasSeedRandom();
    } else {
      throw new IllegalArgumentException("algorithm is invalid: " + algorithm);
    }
    return new CryptoRandom(algorithm.toUpperCase(), eng);
  }


  @Override
  public String getAlgorithm() {
    return algorithm;
  }


  /** Test mode makes the output depend only on key and seed (no continuous check). */
  public void setTestMode(boolean testMode) {
    engine.setRepeatable(testMode);
  }


  /** Sets the generator's key (state). */
  public void setKey(byte[] key) {
    engine.setState(key);
  }


  @Override
  public void setSeed(byte[] seed) {
    if (engine != null) {
      engine.setSeed(seed);
    }
  }


  @Override
  public void setSeed(long seed) {
    // Random's constructor calls this before the engine exists; the seed of this generator is
    // only set through setSeed(byte[]).
  }


  @Override
  public void nextBytes(byte[] bytes) {
    engine.nextBytes(bytes);
  }


  @Override
  public byte[] generateSeed(int numBytes) {
    return engine.generateSeed(numBytes);
  }


}
