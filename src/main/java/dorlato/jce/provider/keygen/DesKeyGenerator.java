/*
 * Generates DES keys through RawKeyGenerator, overriding its adjust hook to give the key bytes odd
 * parity.
 */
package dorlato.jce.provider.keygen;

/**
 * DES key generator (64 bits).
 */
public class DesKeyGenerator extends RawKeyGenerator {

  public DesKeyGenerator() {
    super("DES", 64, 64);
  }

  @Override
  void adjust(byte[] key) {
    setOddParity(key);
  }
}
