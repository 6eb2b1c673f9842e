package dorlato.jce.provider.keygen;

/**
 * ARIA key generator (128, 192, 256 bits).
 */
public class AriaKeyGenerator extends RawKeyGenerator {

  public AriaKeyGenerator() {
    super("ARIA", 128, 128, 192, 256);
  }
}
