package dorlato.jce.provider.keygen;

/**
 * DESede key generator (three DES keys, 192 bits).
 */
public class DesEdeKeyGenerator extends RawKeyGenerator {

  public DesEdeKeyGenerator() {
    super("DESede", 192, 192);
  }

  @Override
  void adjust(byte[] key) {
    setOddParity(key);
  }
}
