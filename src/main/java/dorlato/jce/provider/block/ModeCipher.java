package dorlato.jce.provider.block;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * A mode of operation over a BaseCipher. processBytes transforms what it can and buffers the rest
 * (bufferedCount bytes); one ModeCipher serves one init.
 */
abstract class ModeCipher {

  final BaseCipher baseCipher;
  final int blockSize;
  int bufferedCount = 0;

  ModeCipher(BaseCipher baseCipher) {
    this.baseCipher = baseCipher;
    this.blockSize = baseCipher.blockSize;
  }

  /** Bytes that processBytes gives for inputLength more input. */
  abstract int getOutputSize(int inputLength);

  abstract int processBytes(byte[] input, int in, int inLength, byte[] output, int out);

  abstract void initCipher(boolean encrypting, Key key, AlgorithmParameterSpec spec, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException;

  abstract byte[] getIV();

  abstract boolean isBufferedMode();

  abstract AlgorithmParameterSpec getParameters();

  /** The IV of spec, which must be one block long. */
  byte[] ivOf(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
    byte[] iv = null;
    if (spec instanceof IvParameterSpec) {
      iv = ((IvParameterSpec) spec).getIV();
    } else if (spec instanceof RC2ParameterSpec) {
      iv = ((RC2ParameterSpec) spec).getIV();
    }
    if (iv == null) {
      throw new InvalidAlgorithmParameterException("IV required");
    }
    if (iv.length != blockSize) {
      throw new InvalidAlgorithmParameterException("IV must be " + blockSize + " bytes long");
    }
    return iv.clone();
  }
}
