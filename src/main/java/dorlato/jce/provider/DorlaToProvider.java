/*
 * Registers three services under the name DorlaToJCE: a SHA1withRSA signature, a HAS-160 digest
 * and a DES-EDE/CBC/PKCS5Padding cipher. Each is a nested SPI class that forwards its calls to a
 * module object made by its factory (Signer.create, CryptoDigest.create, CryptoCipher.create). The
 * JCA creates a new SPI instance for each getInstance, so each instance has its own module object,
 * and the nested classes share no state.
 */
package dorlato.jce.provider;

import dorlato.xcrypto.CryptoCipher;
import dorlato.xcrypto.CryptoDigest;
import dorlato.xcrypto.Signer;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SecureRandom;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * The module's JCE provider "DorlaToJCE": java.security lookups of the algorithms the code asks
 * for by name reach the module's own engines through its front ends (Signer, CryptoDigest,
 * CryptoCipher), so the module's state checks apply to them as well.
 */
public final class DorlaToProvider extends Provider {

  public static final String NAME = "DorlaToJCE";

  public DorlaToProvider() {
    super(NAME, "1.0", "DorlaTo crypto module: SHA1withRSA (PKCS #1 v1.5), HAS-160, DES-EDE/CBC");
    // Entries use the JCA form Type.Algorithm with the SPI class name as value; the Alg.Alias
    // entries make lookups by the alias resolve to the named service.
    put("Signature.SHA1withRSA", Sha1WithRsa.class.getName());
    put("Alg.Alias.Signature.SHA-1/RSA/PKCS#1", "SHA1withRSA");
    put("MessageDigest.HAS-160", Has160Digest.class.getName());
    put("Alg.Alias.MessageDigest.HAS160", "HAS-160");
    // The cipher is registered under the whole transformation, so Cipher.getInstance finds it only
    // by this exact string; engineSetMode and engineSetPadding likewise accept only CBC and
    // PKCS5Padding.
    put("Cipher.DES-EDE/CBC/PKCS5Padding", DesEdeCbcPkcs5.class.getName());
  }

  /** SHA1withRSA over the module's Signer. */
  public static final class Sha1WithRsa extends SignatureSpi {

    /**
     * Created with the SPI instance, so each Signature object has one Signer; init, update, sign
     * and verify reach it in the caller's order.
     */
    private final Signer signer = Signer.create("SHA1withRSA");

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
      signer.initVerify(publicKey);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
      signer.initSign(privateKey);
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
      signer.updateByte(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
      signer.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
      return signer.sign();
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
      return signer.verify(sigBytes);
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
      // Parameters by name are refused for both setting and getting.
      throw new InvalidParameterException("This algorithm does not accept parameters.");
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) throws InvalidParameterException {
      throw new InvalidParameterException("This algorithm does not accept parameters.");
    }
  }

  /** HAS-160 over the module's CryptoDigest. */
  public static final class Has160Digest extends MessageDigestSpi implements Cloneable {

    /**
     * Not final, because clone has to replace it with a copy.
     */
    private CryptoDigest digest = CryptoDigest.create("HAS-160");

    @Override
    protected int engineGetDigestLength() {
      return digest.getDigestLength();
    }

    @Override
    protected void engineUpdate(byte input) {
      digest.update(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
      digest.update(input, offset, len);
    }

    @Override
    protected byte[] engineDigest() {
      return digest.digest();
    }

    @Override
    protected void engineReset() {
      digest.reset();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
      Has160Digest copy = (Has160Digest) super.clone();
      // super.clone copies only the reference, so the digest is cloned as well; otherwise the
      // original and the copy would share one running hash state.
      copy.digest = (CryptoDigest) digest.clone();
      return copy;
    }
  }

  /** DES-EDE/CBC/PKCS5Padding over the module's CryptoCipher. */
  public static final class DesEdeCbcPkcs5 extends CipherSpi {

    private static final String TRANSFORMATION = "DES-EDE/CBC/PKCS5Padding";

    private final CryptoCipher cipher = CryptoCipher.create(TRANSFORMATION);
    /**
     * The IV of the last successful init, null before one.
     */
    private byte[] iv;

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
      if (!mode.equalsIgnoreCase("CBC")) {
        throw new NoSuchAlgorithmException("only CBC: " + mode);
      }
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
      if (!padding.equalsIgnoreCase("PKCS5Padding")) {
        throw new NoSuchPaddingException("only PKCS5Padding: " + padding);
      }
    }

    @Override
    protected int engineGetBlockSize() {
      return cipher.getBlockSize();
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
      return cipher.getOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
      // Handed out as a copy, so a caller cannot change the stored IV.
      return iv == null ? null : iv.clone();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
      // No AlgorithmParameters object is built; the IV is available through engineGetIV.
      return null;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      // Init without parameters is refused in every mode, so even encryption needs a
      // caller-supplied IV; none is drawn from random.
      throw new InvalidKeyException("CBC needs an IV");
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
      // This also refuses a null spec, since instanceof is false for null.
      if (!(params instanceof IvParameterSpec)) {
        throw new InvalidAlgorithmParameterException("CBC needs an IvParameterSpec");
      }
      cipher.init(opmode, key, params);
      // Stored only after cipher.init returns, so a failed init keeps the previous IV.
      iv = ((IvParameterSpec) params).getIV();
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
      try {
        // A null AlgorithmParameters becomes a null spec, which the IvParameterSpec check above
        // then refuses.
        engineInit(opmode, key, params == null ? null : params.getParameterSpec(IvParameterSpec.class), random);
      } catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException(e.toString());
      }
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
      return cipher.update(input, inputOffset, inputLen);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException {
      return copyOut(engineUpdate(input, inputOffset, inputLen), output, outputOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException {
      // The JCA finalizes with no data by passing null with offset and length 0; an empty array
      // stands in, so only what the cipher already buffered is finalized.
      return cipher.doFinal(input == null ? new byte[0] : input, inputOffset, inputLen);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
      return copyOut(engineDoFinal(input, inputOffset, inputLen), output, outputOffset);
    }

    private static int copyOut(byte[] result, byte[] output, int outputOffset) throws ShortBufferException {
      // A null result counts as no output.
      if (result == null) {
        return 0;
      }
      // Room is checked before copying: a 24-byte result at offset 10 of a 32-byte buffer has only
      // 22 bytes free, so ShortBufferException is thrown.
      if (output.length - outputOffset < result.length) {
        throw new ShortBufferException("needs " + result.length + " bytes");
      }
      System.arraycopy(result, 0, output, outputOffset, result.length);
      return result.length;
    }
  }
}
