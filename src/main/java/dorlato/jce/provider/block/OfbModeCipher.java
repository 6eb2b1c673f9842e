package dorlato.jce.provider.block;

/**
 * OFB mode: the key stream is the IV encrypted again and again.
 */
final class OfbModeCipher extends KeystreamModeCipher {

  private byte[] register;
  private int pos;

  OfbModeCipher(BaseCipher baseCipher) {
    super(baseCipher);
  }

  @Override
  void start() {
    register = iv.clone();
    pos = blockSize;
  }

  @Override
  byte next(byte b) {
    if (pos == blockSize) {
      baseCipher.crypt(register, 0, register, 0);
      pos = 0;
    }
    return (byte) (b ^ register[pos++]);
  }
}
