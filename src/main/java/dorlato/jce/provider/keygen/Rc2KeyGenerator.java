package dorlato.jce.provider.keygen;

/**
 * RC2 key generator (40, 64, 128 bits).
 */
public class Rc2KeyGenerator extends RawKeyGenerator {

  public Rc2KeyGenerator() {
    super("RC2", 128, 40, 64, 128);
  }
}
