package dorlato.jce.provider;

import dorlato.xcrypto.CryptoDigest;
import dorlato.xcrypto.Signer;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigestSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * The module's JCE provider "DorlaToJCE": java.security lookups of the algorithms the code asks
 * for by name reach the module's own engines through its front ends (Signer, CryptoDigest), so the
 * module's state checks apply to them as well.
 */
public final class DorlaToProvider extends Provider {

  public static final String NAME = "DorlaToJCE";

  public DorlaToProvider() {
    super(NAME, "1.0", "DorlaTo crypto module: SHA1withRSA (PKCS #1 v1.5), HAS-160");
    put("Signature.SHA1withRSA", Sha1WithRsa.class.getName());
    put("Alg.Alias.Signature.SHA-1/RSA/PKCS#1", "SHA1withRSA");
    put("MessageDigest.HAS-160", Has160Digest.class.getName());
    put("Alg.Alias.MessageDigest.HAS160", "HAS-160");
  }

  /** SHA1withRSA over the module's Signer. */
  public static final class Sha1WithRsa extends SignatureSpi {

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
      copy.digest = (CryptoDigest) digest.clone();
      return copy;
    }
  }
}
