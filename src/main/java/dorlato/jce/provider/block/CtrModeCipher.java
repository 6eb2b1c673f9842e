package dorlato.jce.provider.block;

/**
 * CTR mode: the key stream is the encryption of a counter block that starts at the IV and is
 * incremented as one big-endian number.
 */
final class CtrModeCipher extends KeystreamModeCipher {

  private byte[] counter;
  private byte[] stream;
  private int pos;

  CtrModeCipher(BaseCipher baseCipher) {
    super(baseCipher);
  }

  @Override
  void start() {
    counter = iv.clone();
    stream = new byte[blockSize];
    pos = blockSize;
  }

  @Override
  byte next(byte b) {
    if (pos == blockSize) {
      baseCipher.crypt(counter, 0, stream, 0);
      for (int i = blockSize - 1; i >= 0; i--) {
        if (++counter[i] != 0) {
          break;
        }
      }
      pos = 0;
    }
    return (byte) (b ^ stream[pos++]);
  }
}
