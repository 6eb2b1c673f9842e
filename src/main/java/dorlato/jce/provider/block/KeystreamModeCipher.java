package dorlato.jce.provider.block;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

/**
 * Base of the modes that turn the block cipher into a key stream (CTR, OFB, CFB): the cipher is
 * always used in the encrypt direction and any length is processed at once.
 */
abstract class KeystreamModeCipher extends ModeCipher {

  byte[] iv;
  boolean encrypting;

  KeystreamModeCipher(BaseCipher baseCipher) {
    super(baseCipher);
  }

  /** Returns the output byte for input byte b. */
  abstract byte next(byte b);

  /** Sets the mode's registers up from the IV. */
  abstract void start();

  @Override
  final int getOutputSize(int inputLength) {
    return inputLength;
  }

  @Override
  final int processBytes(byte[] input, int in, int inLength, byte[] output, int out) {
    for (int i = 0; i < inLength; i++) {
      output[out + i] = next(input[in + i]);
    }
    return inLength;
  }

  @Override
  final void initCipher(boolean encrypting, Key key, AlgorithmParameterSpec spec, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    this.encrypting = encrypting;
    this.iv = ivOf(spec);
    baseCipher.init(key, true);
    start();
  }

  @Override
  final byte[] getIV() {
    return iv.clone();
  }

  @Override
  final boolean isBufferedMode() {
    return false;
  }

  @Override
  final AlgorithmParameterSpec getParameters() {
    return new IvParameterSpec(iv);
  }
}
