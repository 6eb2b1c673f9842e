/*
 * Turns a block cipher into a byte stream with no chaining between blocks. Incoming bytes fill a
 * one-block buffer, and each full block goes through the base cipher on its own. Leftover bytes
 * stay buffered for the next call. The inherited bufferedCount links getOutputSize and
 * processBytes, and there is no IV or parameter set to return.
 */
package dorlato.jce.provider.block;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

final class BufferedModeCipher extends ModeCipher {
  
  /**
   * Holds a partial block between calls; only its first bufferedCount bytes are meaningful.
   */
  private final byte[] buffer; // buffer (block size)

  BufferedModeCipher(BaseCipher baseCipher)
  {
    super(baseCipher);
    buffer = new byte[blockSize];
  }
   
  @Override
  final int getOutputSize(int inputLength)
  {
    // Counts whole blocks only: block size 8, 3 buffered and 10 new bytes give 13/8*8 = 8 output
    // bytes.
    return (bufferedCount+inputLength)/blockSize * blockSize; 
  }

  @Override
  int processBytes(byte[] input, int in, int inLength, byte[] output, int out)
  {
    int processed = 0;
    for (;;)
    {
      // With block size 8, 3 buffered and 10 input bytes, the first pass takes 5 and emits a
      // block, and the second pass keeps the other 5 and returns 8.
      int bytesToCopy = blockSize - bufferedCount;
      if (inLength < bytesToCopy)
      {
        System.arraycopy(input, in, buffer, bufferedCount, inLength);
        bufferedCount += inLength;
        return processed;
      }
      System.arraycopy(input, in, buffer, bufferedCount, bytesToCopy);
      baseCipher.crypt(buffer, 0, output, out);
      inLength -= bytesToCopy;
      in += bytesToCopy;
      out += blockSize;
      processed += blockSize;
      bufferedCount = 0;
    }  
  }
  
  @Override
  final void initCipher(boolean encrypting, Key key,
    AlgorithmParameterSpec spec, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException
  {
      // The spec and random are ignored; only the key and direction reach the base cipher.
      baseCipher.init(key, encrypting);
  }
  
  @Override
  final byte[] getIV()
  {
    return null;
  }
  @Override
  final boolean isBufferedMode()
  {
    return true;
  }
  @Override
  final AlgorithmParameterSpec getParameters()
  {
    return null;
  }  
}
