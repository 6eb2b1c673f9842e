package dorlato.jce.provider.block;

/**
 * CFB mode with a segment of segmentSize bytes (1 for CFB8, the block size for CFB128): each
 * segment of key stream is the encryption of the register, which then shifts in the cipher text.
 */
final class CfbModeCipher extends KeystreamModeCipher {

  private final int segmentSize;
  private byte[] register;
  private final byte[] stream;
  private final byte[] feedback;
  private int pos;

  CfbModeCipher(BaseCipher baseCipher, int segmentSize) {
    super(baseCipher);
    this.segmentSize = segmentSize;
    this.stream = new byte[blockSize];
    this.feedback = new byte[segmentSize];
  }

  @Override
  void start() {
    register = iv.clone();
    pos = 0;
  }

  @Override
  byte next(byte b) {
    if (pos == 0) {
      baseCipher.crypt(register, 0, stream, 0);
    }
    byte o = (byte) (b ^ stream[pos]);
    feedback[pos] = encrypting ? o : b;
    if (++pos == segmentSize) {
      System.arraycopy(register, segmentSize, register, 0, blockSize - segmentSize);
      System.arraycopy(feedback, 0, register, blockSize - segmentSize, segmentSize);
      pos = 0;
    }
    return o;
  }
}
