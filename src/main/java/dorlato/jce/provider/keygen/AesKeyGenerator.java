package dorlato.jce.provider.keygen;

/**
 * AES key generator (128, 192, 256 bits).
 */
public class AesKeyGenerator extends RawKeyGenerator {

  public AesKeyGenerator() {
    super("AES", 128, 128, 192, 256);
  }
}
