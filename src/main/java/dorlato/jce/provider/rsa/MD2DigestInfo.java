/*
 * Hands DigestInfoAlgorithm the name MD2 and, through getDigestInfoPrefix, the fixed prefix table
 * below. Every call returns the same static array, not a copy.
 */
package dorlato.jce.provider.rsa;

public class MD2DigestInfo extends DigestInfoAlgorithm {

  public MD2DigestInfo() {
    super("MD2");
  }

  private static final byte[] digestInfoPrefix = new byte[] {
      (byte) 0x30, (byte) 0x20, (byte) 0x30, (byte) 0x0C, (byte) 0x06,
      (byte) 0x08, (byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0x86,
      (byte) 0xf7, (byte) 0x0D, (byte) 0x02, (byte) 0x02, (byte) 0x05,
      (byte) 0x00, (byte) 0x04, (byte) 0x10 // 18 bytes
  };

  @Override
  protected byte[] getDigestInfoPrefix() {
    return digestInfoPrefix;
  }

}
