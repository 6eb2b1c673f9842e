/*
 * Runs single-block RSA with PKCS #1 padding. initKey chooses public or private mode from the
 * Cipher opmode and loads the key numbers. allocateBuffer then sizes a block buffer to the
 * modulus, and doFinal pads or unpads around one modular exponentiation by RsaCoreEngine. update
 * and updateInto just run doFinal, so no data is carried from one call to the next. blockSize and
 * buffer are set at init and reused by every later call.
 */
package dorlato.jce.provider.rsa;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import dorlato.util.ArrayFiller;
import dorlato.util.BigIntegers;
import dorlato.xcrypto.CipherEngine;

/**
 * An implementation of RSA (PKCS #1): encryption with the public key and
 * decryption with the private key.
 */

public class RsaCipher extends CipherEngine {
  private static final int MODE_NONE = 0;
  private static final int MODE_PUBLIC_ALT = 1;
  private static final int MODE_PUBLIC = 1;
  private static final int MODE_PRIVATE = 2;
  /**
   * Stays MODE_NONE until initKey; doFinal checks it to choose the padding step and which key to
   * apply.
   */
  private int mode = MODE_NONE;

  private BigInteger modulus;
  private BigInteger publicExponent;
  private BigInteger primeP;
  private BigInteger primeQ;
  private BigInteger crtCoefficient;
  private BigInteger privateExponent;
  /**
   * Byte length of the unsigned modulus, e.g. 128 for a 1024-bit modulus; reported as block,
   * output and key size.
   */
  private int blockSize;
  private static final BigInteger ZERO = BigInteger.valueOf(0);
  /**
   * Scratch block that holds each doFinal input, right-aligned; reused across calls.
   */
  private byte[] buffer;

  private void allocateBuffer() {
    buffer = new byte[blockSize = BigIntegers.toUnsignedBytes(modulus).
        length];
  }

  @Override
  protected int getBlockSize() {
    return blockSize;
  }

  @Override
  protected int getOutputSize(int inputLen) {
    // One block out per call, whatever inputLen is.
    return blockSize;
  }

  @Override
  protected int doFinalInto(byte[] inBytes, int inOff, int inLen,
                             byte[] outBytes, int outputOff) throws
      ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    // The cipher result is computed before the copy. Any copy failure, such as a short or null
    // outBytes, becomes ShortBufferException.
    byte[] tmp = doFinal(inBytes, inOff, inLen);
    try {
      System.arraycopy(tmp, 0, outBytes, outputOff, tmp.length);
    }
    catch (Exception ex) {
      throw new ShortBufferException("output buffer overflow");
    }
    return tmp.length;
  }

  @Override
  protected Key unwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
                       int wrappedKeyType) throws
      InvalidKeyException, NoSuchAlgorithmException {
    return null;
  }

  @Override
  protected void init(int opmode, Key k, AlgorithmParameters p, SecureRandom random) throws
      InvalidKeyException, InvalidAlgorithmParameterException {
    // The AlgorithmParameters argument is not read; initWithSpec likewise ignores its spec.
    initKey(opmode, k, random);
  }

  @Override
  protected void initKey(int opmode, Key key, SecureRandom random) throws
      InvalidKeyException {
    // Only ENCRYPT_MODE uses the public key. Any other opmode loads a private key, and a wrong key
    // class fails the cast and becomes InvalidKeyException.
    if (opmode == Cipher.ENCRYPT_MODE) {
      try {
        mode = MODE_PUBLIC;
        RSAPublicKey pk = (RSAPublicKey) key;
        modulus = pk.getModulus();
        publicExponent = pk.getPublicExponent();
      }
      catch (Exception e) {
        throw new InvalidKeyException("unsupported key format");
      }
    }
    else {
      try {
        mode = MODE_PRIVATE;
        if (key instanceof BtRsaPrivateKey) {
          BtRsaPrivateKey pk = (BtRsaPrivateKey) key;
          modulus = pk.getModulus();
          publicExponent = pk.getPublicExponent();

          privateExponent = pk.privateExponent();
          primeP = pk.primeP();
          primeQ = pk.primeQ();
          crtCoefficient = pk.crtCoefficient();

        }
        else if (key instanceof RSAPrivateCrtKey) {
          RSAPrivateCrtKey pk = (RSAPrivateCrtKey) key;
          modulus = pk.getModulus();
          privateExponent = pk.getPrivateExponent();
          publicExponent = pk.getPublicExponent();
          primeP = pk.getPrimeP();
          primeQ = pk.getPrimeQ();
          crtCoefficient = pk.getCrtCoefficient();
        }
        else {
          RSAPrivateKey pk = (RSAPrivateKey) key;
          modulus = pk.getModulus();
          privateExponent = pk.getPrivateExponent();
          crtCoefficient = null;
          primeP = null;
          primeQ = null;
        }
      }
      catch (Exception e) {
        throw new InvalidKeyException("unsupported key format");
      }
    }
    // Runs after either branch, so blockSize and buffer always match the newest modulus.
    allocateBuffer();
  }

  @Override
  protected void initWithSpec(int opmode, Key k, AlgorithmParameterSpec specs,
                              SecureRandom random) throws
      InvalidKeyException, InvalidAlgorithmParameterException {

    initKey(opmode, k, random);
  }

  /**
   * Accepts any mode name without effect.
   */
  @Override
  protected void setMode(String mode) throws NoSuchAlgorithmException {
  }

  @Override
  protected byte[] wrap(Key key) throws IllegalBlockSizeException,
      InvalidKeyException {
    return null;
  }

  @Override
  protected byte[] update(byte[] data, int start, int len) {
    // Each update is a complete single-block operation; checked failures come back wrapped in
    // IllegalArgumentException.
    try {
      return doFinal(data, start, len);
    }
    catch (Exception ex) {
      throw new IllegalArgumentException("update failed : " + ex);
    }
  }

  @Override
  protected int updateInto(byte[] inBytes, int inOff, int inLen, byte[] outBytes,
                           int outputOff) throws ShortBufferException {
    try {
      return doFinalInto(inBytes, inOff, inLen, outBytes, outputOff);
    }
    catch (Exception ex) {
      throw new IllegalArgumentException("update failed : " + ex);
    }
  }

  @Override
  protected void setPadding(String padding) throws NoSuchPaddingException {
    // Only PKCS1Padding, in any letter case, is accepted.
    if (!padding.equalsIgnoreCase("PKCS1Padding")) {
      throw new NoSuchPaddingException("unsupported padding: " + padding);
    }
  }

  /**
   * Pads and encrypts with the public key, or decrypts and strips the padding
   * with the private key.
   *
   * @param inBytes byte[]
   * @param inOff int
   * @param inLen int
   * @throws IllegalBlockSizeException
   * @throws BadPaddingException
   * @return byte[]
   */
  @Override
  protected byte[] doFinal(byte[] inBytes, int inOff, int inLen) throws
      IllegalBlockSizeException, BadPaddingException {
    if (inLen < 0) {
      throw new IllegalArgumentException("inLen < 0");
    }
    int len = blockSize;
    byte[] ptx = new byte[inLen];
    System.arraycopy(inBytes, inOff, ptx, 0, inLen);

    // Public mode pads the plaintext to the block size with the byte 2 passed to Pkcs1Padding.
    // Private mode keeps the raw ciphertext and unpads after decryption.
    ptx = (mode == MODE_PUBLIC) ? Pkcs1Padding.pad(getBlockSize(), ptx, (byte) 2, true) :
        ptx;

    // Unpadded input longer than the modulus bytes is rejected before it is copied.
    if (ptx.length > len) {
      throw new IllegalBlockSizeException("input longer than modulus");
    }
    ArrayFiller.fill(buffer);
    // Right-aligns the input: a 100-byte ciphertext in a 128-byte block lands at offset 28.
    System.arraycopy(ptx, 0, buffer, buffer.length - ptx.length, ptx.length);

    BigInteger result = new BigInteger(1, buffer);

    // a modulus read as negative is taken as unsigned
    if(modulus.compareTo(ZERO) <= 0) {

        byte[] tmp = modulus.toByteArray();
        modulus = new BigInteger(1, tmp);

    }

    BigInteger tmpResult = mode == MODE_PUBLIC ?
                           RsaCoreEngine.applyPublicKey(result, modulus,
                                           publicExponent) : null;

    byte[] resultBytes = null;

    // Exactly one of the two key operations supplies tmpResult, chosen by mode.
    tmpResult = mode == MODE_PRIVATE
        ? RsaCoreEngine.applyPrivateKey(result, modulus, publicExponent,
                          privateExponent, primeP, primeQ, crtCoefficient)
        : tmpResult;

    resultBytes = BigIntegers.toUnsignedBytes(
        tmpResult);
    // private exponent: strip out the PKCS #1 padding
    byte[] finalResultBytes = ( (resultBytes.length < len)
                               ?
                               new byte[len]
                               : resultBytes);
    // A result with leading zeros comes out short and is left-padded to the block size. For
    // example, 126 bytes in a 128-byte block are copied at offset 2. A full-length result is used
    // as is, with offset 0.
    System.arraycopy(resultBytes, 0, finalResultBytes, len - resultBytes.length,
                     resultBytes.length);
    resultBytes = (mode == MODE_PRIVATE)
        ? Pkcs1Padding.unpad(getBlockSize(),
                             finalResultBytes, false)
        : finalResultBytes;

    return resultBytes;
  }

  protected byte[] getIv() {
    return null;
  }

  /**
   * Returns blockSize from the last init; the key argument is not read.
   */
  protected int getKeySize(Key key) {
    return blockSize;
  }

  protected AlgorithmParameters getParameters() {
    return null;
  }

}
