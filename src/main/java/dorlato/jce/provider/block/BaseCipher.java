/*
 * A block-cipher CipherEngine for subclasses that key it through init and transform one block
 * through crypt. The mode name set by setMode decides which ModeCipher start builds over this
 * object, and setPadding turns PKCS#5/#7 padding on or off. Every init stores the direction, key,
 * spec and random and calls start, which builds a fresh mode cipher and clears the held bytes.
 * doFinal calls start again afterwards, whether it succeeds or throws, so the next message begins
 * with the same key and spec. When encrypting, padding is added in doFinal; when decrypting,
 * update always holds back the last block so doFinal can check and strip it.
 */
package dorlato.jce.provider.block;

import dorlato.xcrypto.CipherEngine;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import dorlato.jce.provider.key.WrappedKey;

/**
 * A block cipher engine (one block at a time through init and crypt) driven as a CipherEngine:
 * the mode (ECB, CBC, CTR, OFB, CFB8, CFB128) is a ModeCipher over this cipher, and PKCS5
 * padding is added and removed here. The default is ECB without padding.
 */
public abstract class BaseCipher extends CipherEngine {

  /**
   * May be null when the one-argument constructor is used.
   */
  final String name;
  final int blockSize;
  /**
   * Always upper case after setMode; newMode compares against these exact names.
   */
  private String modeName = "ECB";
  private boolean padding = false;
  /**
   * Null until the first init; update and doFinal refuse to run before that.
   */
  private ModeCipher mode;
  private boolean encrypting;
  /**
   * The key, spec and random are kept so start can rebuild the mode after each doFinal.
   */
  private Key key;
  private AlgorithmParameterSpec spec;
  private SecureRandom random;
  /** Decrypting with padding: the bytes held back until the last block is known. */
  private byte[] held = new byte[0];

  protected BaseCipher(String name, int blockSize) {
    this.name = name;
    this.blockSize = blockSize;
  }

  protected BaseCipher(int blockSize) {
    this(null, blockSize);
  }

  /** Keys the cipher for one direction. */
  abstract void init(Key key, boolean encrypting) throws InvalidKeyException;

  /** Transforms one block from src at offset into dst at dstOff. */
  abstract void crypt(byte[] src, int offset, byte[] dst, int dstOff);

  protected abstract int keyBits(Key key) throws InvalidKeyException;

  @Override
  protected int getBlockSize() {
    return blockSize;
  }

  @Override
  protected int getOutputSize(int inputLen) {
    // Counts bytes waiting both here and inside the mode; the mode adds nothing before the first
    // init.
    int buffered = held.length + (mode == null ? 0 : mode.bufferedCount);
    if (padding && encrypting) {
      // Rounds down to whole blocks, then adds one block of padding: with 16-byte blocks, 4
      // buffered plus 20 in gives 24/16*16 + 16 = 32, and exactly 32 in gives 48.
      return (buffered + inputLen) / blockSize * blockSize + blockSize;
    }
    // When decrypting or without padding, the bound is all buffered bytes plus the input;
    // stripping padding only makes the real result shorter.
    return buffered + inputLen;
  }

  @Override
  protected void setMode(String modeName) throws NoSuchAlgorithmException {
    String m = modeName.toUpperCase();
    // A bare CFB means full-block feedback: CFB128 for 16-byte blocks, CFB64 for 8-byte ones.
    if (m.equals("CFB")) {
      m = "CFB" + (blockSize * 8);
    }
    // Of the CFB widths, only CFB8 and full-block CFB pass; a width such as CFB32 throws.
    if (!(m.equals("ECB") || m.equals("CBC") || m.equals("CTR") || m.equals("OFB")
        || m.equals("CFB8") || m.equals("CFB" + (blockSize * 8)))) {
      throw new NoSuchAlgorithmException("unsupported mode: " + modeName);
    }
    // The new mode takes effect at the next init, because start is what builds the mode cipher.
    this.modeName = m;
  }

  @Override
  protected void setPadding(String paddingName) throws NoSuchPaddingException {
    if (paddingName.equalsIgnoreCase("NoPadding")) {
      padding = false;
    } else if (paddingName.equalsIgnoreCase("PKCS5Padding") || paddingName.equalsIgnoreCase("PKCS7Padding")) {
      // PKCS7Padding is accepted as the same scheme as PKCS5Padding.
      padding = true;
    } else {
      throw new NoSuchPaddingException("unsupported padding: " + paddingName);
    }
  }

  private ModeCipher newMode() {
    if (modeName.equals("ECB")) {
      return new BufferedModeCipher(this);
    } else if (modeName.equals("CBC")) {
      return new CbcModeCipher(this);
    } else if (modeName.equals("CTR")) {
      return new CtrModeCipher(this);
    } else if (modeName.equals("OFB")) {
      return new OfbModeCipher(this);
    } else if (modeName.equals("CFB8")) {
      return new CfbModeCipher(this, 1);
    }
    // Reached only for the full-block CFB name that setMode let through.
    return new CfbModeCipher(this, blockSize);
  }

  private void start() throws InvalidKeyException, InvalidAlgorithmParameterException {
    // A new mode object for each message, so no chaining state carries over from earlier data.
    mode = newMode();
    mode.initCipher(encrypting, key, spec, random);
    // Drops any block held back from an earlier decryption.
    held = new byte[0];
  }

  @Override
  protected void initKey(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    try {
      // When the mode refuses a missing spec, the error comes back as InvalidKeyException, the
      // only checked exception this overload may throw.
      initWithSpec(opmode, key, null, random);
    } catch (InvalidAlgorithmParameterException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  @Override
  protected void initWithSpec(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    // WRAP_MODE counts as encrypting; DECRYPT_MODE and UNWRAP_MODE count as decrypting.
    this.encrypting = (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE);
    this.key = key;
    this.spec = spec;
    this.random = random;
    start();
  }

  @Override
  protected void init(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    AlgorithmParameterSpec s = null;
    if (params != null) {
      try {
        // Only an IV is read from the parameters; parameters that cannot give one are refused.
        s = params.getParameterSpec(IvParameterSpec.class);
      } catch (Exception e) {
        throw new InvalidAlgorithmParameterException("IV parameters required: " + e);
      }
    }
    initWithSpec(opmode, key, s, random);
  }

  private byte[] process(byte[] input, int offset, int len) {
    byte[] out = new byte[mode.getOutputSize(len) + (mode.isBufferedMode() ? 0 : 0)];
    int n = mode.processBytes(input, offset, len, out, 0);
    // Copies only when the mode wrote fewer bytes than it reserved.
    return n == out.length ? out : Arrays.copyOf(out, n);
  }

  @Override
  protected byte[] update(byte[] input, int offset, int len) {
    if (mode == null) {
      throw new IllegalStateException("cipher not initialized");
    }
    // When decrypting with padding, the final block must not leave before doFinal sees it, so the
    // input is joined to the held bytes and split again.
    if (padding && !encrypting) {
      byte[] data = new byte[held.length + len];
      System.arraycopy(held, 0, data, 0, held.length);
      System.arraycopy(input, offset, data, held.length, len);
      if (data.length == 0) {
        return data;
      }
      // Holds back the last whole block or the partial tail: with 16-byte blocks, 32 bytes pass 16
      // and hold 16, and 20 bytes pass 16 and hold 4.
      int keep = (data.length % blockSize == 0) ? blockSize : data.length % blockSize;
      int pass = data.length - keep;
      held = Arrays.copyOfRange(data, pass, data.length);
      return process(data, 0, pass);
    }
    return process(input, offset, len);
  }

  @Override
  protected int updateInto(byte[] input, int offset, int len, byte[] output, int outputOffset)
      throws ShortBufferException {
    // Uses the same split as update: 16 held plus 16 in gives (32 − 1) / 16 * 16 = 16 bytes out.
    int need = (padding && !encrypting) ? (held.length + len - 1) / blockSize * blockSize
        : (mode == null ? 0 : mode.getOutputSize(len));
    if (output.length - outputOffset < need) {
      throw new ShortBufferException("output buffer too short");
    }
    byte[] out = update(input, offset, len);
    System.arraycopy(out, 0, output, outputOffset, out.length);
    return out.length;
  }

  @Override
  protected byte[] doFinal(byte[] input, int offset, int len)
      throws IllegalBlockSizeException, BadPaddingException {
    if (mode == null) {
      throw new IllegalStateException("cipher not initialized");
    }
    byte[] out;
    try {
      if (padding && encrypting) {
        // Padding is computed on the bytes the mode buffered plus this input: with 16-byte blocks,
        // 0 buffered and 20 in gives padLen 12 and 32 bytes processed; exactly 16 in gives a whole
        // extra block of 16.
        int total = mode.bufferedCount + len;
        int padLen = blockSize - total % blockSize;
        // Bytes past len in the copy, whether zeros added by copyOfRange or more of input, are
        // overwritten with padLen by the fill.
        byte[] data = Arrays.copyOfRange(input, offset, offset + len + padLen);
        Arrays.fill(data, len, data.length, (byte) padLen);
        out = process(data, 0, data.length);
      } else if (padding) {
        byte[] data = new byte[held.length + len];
        System.arraycopy(held, 0, data, 0, held.length);
        System.arraycopy(input, offset, data, held.length, len);
        // The held and new bytes must form at least one whole block, since the last block carries
        // the padding.
        if (data.length == 0 || data.length % blockSize != 0) {
          throw new IllegalBlockSizeException("input length not a multiple of " + blockSize);
        }
        byte[] plain = process(data, 0, data.length);
        // The last plain byte is the pad length; it must be 1 to blockSize, and each of the last
        // padLen bytes must equal it.
        int padLen = plain[plain.length - 1] & 0xff;
        if (padLen < 1 || padLen > blockSize) {
          throw new BadPaddingException("invalid pad length: " + padLen);
        }
        for (int i = plain.length - padLen; i < plain.length; i++) {
          if ((plain[i] & 0xff) != padLen) {
            throw new BadPaddingException("invalid padding");
          }
        }
        out = Arrays.copyOf(plain, plain.length - padLen);
      } else {
        out = process(input, offset, len);
        // Without padding, a partial block still held by the mode is an error rather than being
        // dropped.
        if (mode.bufferedCount != 0) {
          throw new IllegalBlockSizeException("input length not a multiple of " + blockSize);
        }
      }
    } finally {
      try {
        // Runs on success and on every exception, so a failed message leaves no chaining state or
        // held bytes behind.
        start();
      } catch (Exception e) {
        throw new IllegalStateException("cipher reset failed: " + e);
      }
    }
    return out;
  }

  @Override
  protected int doFinalInto(byte[] input, int offset, int len, byte[] output, int outputOffset)
      throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    // Checked against getOutputSize before doFinal; for decryption with padding that bound is
    // larger than the stripped result.
    if (output.length - outputOffset < getOutputSize(len)) {
      throw new ShortBufferException("output buffer too short");
    }
    byte[] out = doFinal(input, offset, len);
    System.arraycopy(out, 0, output, outputOffset, out.length);
    return out.length;
  }

  @Override
  protected byte[] wrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    byte[] encoded = (key instanceof WrappedKey) ? new KeyBytesExtractor((WrappedKey) key).getKeyBytes()
        : key.getEncoded();
    if (encoded == null) {
      throw new InvalidKeyException("key has no encoding");
    }
    try {
      // A wrap is a one-shot doFinal in the current mode and padding, after which the cipher
      // resets.
      return doFinal(encoded, 0, encoded.length);
    } catch (BadPaddingException e) {
      throw new InvalidKeyException("wrap failed: " + e);
    }
  }

  @Override
  protected Key unwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
      throws InvalidKeyException, NoSuchAlgorithmException {
    byte[] encoded;
    try {
      // Any decryption failure, bad padding included, is reported as InvalidKeyException.
      encoded = doFinal(wrappedKey, 0, wrappedKey.length);
    } catch (Exception e) {
      throw new InvalidKeyException("unwrap failed: " + e);
    }
    try {
      if (wrappedKeyType == Cipher.SECRET_KEY) {
        return new SecretKeySpec(encoded, wrappedKeyAlgorithm);
      } else if (wrappedKeyType == Cipher.PRIVATE_KEY) {
        // NoSuchAlgorithmException from KeyFactory for an unknown algorithm name is passed through
        // to the caller.
        return KeyFactory.getInstance(wrappedKeyAlgorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded));
      } else if (wrappedKeyType == Cipher.PUBLIC_KEY) {
        return KeyFactory.getInstance(wrappedKeyAlgorithm).generatePublic(new X509EncodedKeySpec(encoded));
      }
    } catch (InvalidKeySpecException e) {
      throw new InvalidKeyException("unwrap failed: " + e);
    }
    // Reached for any key type other than SECRET_KEY, PRIVATE_KEY or PUBLIC_KEY.
    throw new InvalidKeyException("invalid key type: " + wrappedKeyType);
  }

  /** The raw bytes of a key given to init, refusing keys that have none. */
  static byte[] rawKey(Key key) throws InvalidKeyException {
    if (key == null) {
      throw new InvalidKeyException("Key missing");
    }
    byte[] raw = (key instanceof WrappedKey) ? new KeyBytesExtractor((WrappedKey) key).getKeyBytes()
        : key.getEncoded();
    // getEncoded returns null for a key that does not support encoding, so such keys are refused
    // here.
    if (raw == null) {
      throw new InvalidKeyException("RAW bytes missing");
    }
    return raw;
  }
}
