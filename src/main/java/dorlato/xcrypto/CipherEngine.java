/*
 * Declares what a cipher engine supplies: block size and output sizing, initialisation from a key
 * alone, from a parameter spec or from AlgorithmParameters, mode and padding selection, streaming
 * update and final calls, and key wrapping and unwrapping.
 */
package dorlato.xcrypto;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Engine of a cipher. CryptoCipher picks one per algorithm and drives it through these methods;
 * opmode is Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE.
 */
public abstract class CipherEngine {


  protected abstract int getBlockSize();


  protected abstract int getOutputSize(int inputLen);


  protected abstract void initKey(int opmode, Key key, SecureRandom random)
      throws InvalidKeyException;


  protected abstract void initWithSpec(int opmode, Key key, AlgorithmParameterSpec params,
                                       SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException;


  protected abstract void init(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException;


  protected abstract void setMode(String mode) throws NoSuchAlgorithmException;


  protected abstract void setPadding(String padding) throws NoSuchPaddingException;


  protected abstract byte[] update(byte[] input, int offset, int len);


  /**
   * The Into variants write into the caller's array from outputOffset and return an int, where the
   * other forms return a new array; ShortBufferException is declared only on these two.
   */
  protected abstract int updateInto(byte[] input, int offset, int len, byte[] output, int outputOffset)
      throws ShortBufferException;


  /**
   * Only the final calls declare IllegalBlockSizeException and BadPaddingException, so
   * block-length and padding errors can only be raised at the end of a message, not from update.
   */
  protected abstract byte[] doFinal(byte[] input, int offset, int len)
      throws IllegalBlockSizeException, BadPaddingException;


  protected abstract int doFinalInto(byte[] input, int offset, int len, byte[] output, int outputOffset)
      throws ShortBufferException, IllegalBlockSizeException, BadPaddingException;


  protected abstract byte[] wrap(Key key)
      throws IllegalBlockSizeException, InvalidKeyException;


  /**
   * unwrap is given the algorithm name and key type it needs to rebuild a Key from wrapped bytes;
   * wrap is its counterpart.
   */
  protected abstract Key unwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
      throws InvalidKeyException, NoSuchAlgorithmException;


}
