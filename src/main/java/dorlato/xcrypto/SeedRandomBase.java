package dorlato.xcrypto;

/**
 * Engine of a pseudo random generator. CryptoRandom picks one per algorithm and drives it through
 * these methods.
 */
public abstract class SeedRandomBase {


  /** In repeatable (test) mode the generator skips the continuous check of raw blocks. */
  protected abstract void setRepeatable(boolean repeatable);


  /** Sets the seed (XSEED) added to the state for each block. */
  protected abstract void setSeed(byte[] seed);


  protected abstract byte[] generateSeed(int numBytes);


  /** Sets the state (XKEY). */
  protected abstract void setState(byte[] state);


  protected abstract void nextBytes(byte[] bytes);


}
