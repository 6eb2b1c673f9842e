/*
 * Plugs MD5 and a fixed DigestInfo prefix into DigestInfoAlgorithm, which hashes, prefixes, pads
 * and exponentiates for signing and verifying.
 */
package dorlato.jce.provider.rsa;

/**
 * MD5withRSA (PKCS #1 v1.5).
 */
public class Md5RsaSignature extends DigestInfoAlgorithm {

  private static final byte[] md5DigestInfoPrefix = {
      0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d,
      0x02, 0x05, 0x05, 0x00, 0x04, 0x10};

  public Md5RsaSignature() {
    super("MD5");
  }

  @Override
  protected byte[] getDigestInfoPrefix() {
    return md5DigestInfoPrefix;
  }
}
