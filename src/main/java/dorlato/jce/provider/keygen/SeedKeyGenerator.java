package dorlato.jce.provider.keygen;

/**
 * SEED key generator (128 bits).
 */
public class SeedKeyGenerator extends RawKeyGenerator {

  public SeedKeyGenerator() {
    super("SEED", 128, 128);
  }
}
