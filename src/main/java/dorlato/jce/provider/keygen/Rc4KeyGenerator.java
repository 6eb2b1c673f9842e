package dorlato.jce.provider.keygen;

/**
 * RC4 key generator (40, 64, 128 bits).
 */
public class Rc4KeyGenerator extends RawKeyGenerator {

  public Rc4KeyGenerator() {
    super("RC4", 128, 40, 64, 128);
  }
}
