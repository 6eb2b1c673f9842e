/*
 * Supplies the SHA-256 case: the constructor passes the digest name, and getDigestInfoPrefix
 * returns the fixed prefix table below, the same shared array on every call.
 */
package dorlato.jce.provider.rsa;

public class Sha256DigestInfo extends DigestInfoAlgorithm {

  public Sha256DigestInfo() {
    super("SHA-256");
  }

  private static final byte[] digestInfoPrefix = new byte[] {
      (byte) 0x30, (byte) 0x31, (byte) 0x30, (byte) 0x0d, (byte) 0x06,
      (byte) 0x09, (byte) 0x60, (byte) 0x86, (byte) 0x48, (byte) 0x01,
      (byte) 0x65, (byte) 0x03, (byte) 0x04, (byte) 0x02, (byte) 0x01,
      (byte) 0x05, (byte) 0x00,
      /**
       * < OCTET STRING(32 byte) >
       */
      (byte) 0x04, (byte) 0x20 // 19 bytes
  };

  @Override
  protected byte[] getDigestInfoPrefix() {
    return digestInfoPrefix;
  }

}
