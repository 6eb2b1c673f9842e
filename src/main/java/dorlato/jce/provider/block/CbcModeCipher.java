/*
 * Runs CBC over a BaseCipher by collecting input in a one-block buffer and transforming each block
 * as soon as it is full; any leftover bytes wait in buffer for the next processBytes call.
 * initCipher must run first, because it sets the direction, the IV and the chain block that every
 * block both reads and replaces.
 */
package dorlato.jce.provider.block;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

/**
 * CBC mode: whole blocks, each chained with the previous cipher block (the IV first).
 */
final class CbcModeCipher extends ModeCipher {

  private final byte[] buffer;
  private byte[] iv;
  private byte[] chain;
  private final byte[] tmp;
  private boolean encrypting;

  CbcModeCipher(BaseCipher baseCipher) {
    super(baseCipher);
    buffer = new byte[blockSize];
    tmp = new byte[blockSize];
  }

  @Override
  int getOutputSize(int inputLength) {
    // Only whole blocks come out: with a block size of 8, 5 bytes buffered and 20 new bytes give
    // (5 + 20) / 8 * 8 = 24.
    return (bufferedCount + inputLength) / blockSize * blockSize;
  }

  @Override
  int processBytes(byte[] input, int in, int inLength, byte[] output, int out) {
    int processed = 0;
    for (;;) {
      int bytesToCopy = blockSize - bufferedCount;
      if (inLength < bytesToCopy) {
        System.arraycopy(input, in, buffer, bufferedCount, inLength);
        bufferedCount += inLength;
        return processed;
      }
      System.arraycopy(input, in, buffer, bufferedCount, bytesToCopy);
      if (encrypting) {
        for (int i = 0; i < blockSize; i++) {
          buffer[i] ^= chain[i];
        }
        baseCipher.crypt(buffer, 0, output, out);
        // The cipher block just written becomes the chain for the next block.
        System.arraycopy(output, out, chain, 0, blockSize);
      } else {
        baseCipher.crypt(buffer, 0, tmp, 0);
        for (int i = 0; i < blockSize; i++) {
          output[out + i] = (byte) (tmp[i] ^ chain[i]);
        }
        // buffer still holds this block's cipher text, which chains into the next block; it is
        // copied only after the XOR above has used the old chain.
        System.arraycopy(buffer, 0, chain, 0, blockSize);
      }
      inLength -= bytesToCopy;
      in += bytesToCopy;
      out += blockSize;
      processed += blockSize;
      bufferedCount = 0;
    }
  }

  @Override
  void initCipher(boolean encrypting, Key key, AlgorithmParameterSpec spec, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    this.encrypting = encrypting;
    this.iv = ivOf(spec);
    // chain is a separate copy, so chaining leaves iv, which getIV reports, untouched.
    this.chain = iv.clone();
    baseCipher.init(key, encrypting);
  }

  @Override
  byte[] getIV() {
    return iv.clone();
  }

  @Override
  boolean isBufferedMode() {
    return true;
  }

  @Override
  AlgorithmParameterSpec getParameters() {
    return new IvParameterSpec(iv);
  }
}
