/*
 * Signs and verifies with PKCS #1 v1.5 RSA. Message bytes go into a running digest, and sign or
 * verify finishes it, puts the subclass's DigestInfo prefix before the hash, pads the result to a
 * k-byte block of type 1, and then exponentiates or compares that block. initSign or initVerify
 * must come first: they load the key values into the shared fields and reset the digest, so any
 * bytes fed before them are dropped. Signing takes the CRT path of RsaCoreEngine when the key
 * supplies the primes and coefficient, and plain exponentiation otherwise.
 */
package dorlato.jce.provider.rsa;

import dorlato.util.ByteArrays;
import dorlato.xcrypto.CryptoDigest;
import dorlato.xcrypto.SignatureEngine;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * PKCS #1 v1.5 RSA signatures: the digest of the message behind its DigestInfo prefix, padded with
 * block type 1 and raised to the private exponent. Subclasses give the digest name and prefix.
 */
public abstract class DigestInfoAlgorithm extends SignatureEngine {

  private final CryptoDigest digest;
  private BigInteger modulus, publicExponent, privateExponent, primeP, primeQ, crtCoefficient;
  /**
   * Modulus length in bytes; for example, a 1024-bit modulus gives (1024 + 7) / 8 = 128, and a
   * 1025-bit one gives 129.
   */
  private int k;

  protected DigestInfoAlgorithm(String digestName) {
    this.digest = CryptoDigest.create(digestName);
  }

  protected abstract byte[] getDigestInfoPrefix();

  @Override
  protected void updateByte(byte b) throws SignatureException {
    digest.updateByte(b);
  }

  @Override
  protected void updateBytes(byte[] b, int off, int len) throws SignatureException {
    digest.update(b, off, len);
  }

  @Override
  protected void setParameter(String param, Object value) throws InvalidParameterException {
    throw new InvalidParameterException("This algorithm does not accept parameters.");
  }

  @Override
  protected void setAlgorithmParams(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException("This algorithm does not accept parameters.");
  }

  @Override
  protected void initSign(PrivateKey privateKey) throws InvalidKeyException {
    // Cleared first so that values from an earlier key don't linger when the new key is a plain
    // RSAPrivateKey without CRT values.
    primeP = primeQ = crtCoefficient = publicExponent = null;
    if (privateKey instanceof BtRsaPrivateKey) {
      BtRsaPrivateKey pk = (BtRsaPrivateKey) privateKey;
      modulus = pk.getModulus();
      privateExponent = pk.privateExponent();
      publicExponent = pk.getPublicExponent();
      primeP = pk.primeP();
      primeQ = pk.primeQ();
      crtCoefficient = pk.crtCoefficient();
    } else if (privateKey instanceof RSAPrivateCrtKey) {
      RSAPrivateCrtKey pk = (RSAPrivateCrtKey) privateKey;
      modulus = pk.getModulus();
      privateExponent = pk.getPrivateExponent();
      publicExponent = pk.getPublicExponent();
      primeP = pk.getPrimeP();
      primeQ = pk.getPrimeQ();
      crtCoefficient = pk.getCrtCoefficient();
    } else if (privateKey instanceof RSAPrivateKey) {
      RSAPrivateKey pk = (RSAPrivateKey) privateKey;
      modulus = pk.getModulus();
      privateExponent = pk.getPrivateExponent();
    } else {
      throw new InvalidKeyException("Not an RSA private key");
    }
    k = (modulus.bitLength() + 7) / 8;
    digest.reset();
  }

  @Override
  protected void initSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
    initSign(privateKey);
  }

  @Override
  protected void initVerify(PublicKey publicKey) throws InvalidKeyException {
    if (!(publicKey instanceof RSAPublicKey)) {
      throw new InvalidKeyException("Not an RSA public key");
    }
    modulus = ((RSAPublicKey) publicKey).getModulus();
    publicExponent = ((RSAPublicKey) publicKey).getPublicExponent();
    privateExponent = null;
    k = (modulus.bitLength() + 7) / 8;
    digest.reset();
  }

  /**
   * With MD5 and k = 128, the prefix of 18 bytes plus the hash of 16 gives 34 bytes, leaving 128 -
   * 3 - 34 = 91 bytes of 0xFF padding; data over k - 11 bytes makes pad throw
   * IllegalArgumentException.
   */
  private byte[] encodedDigest() {
    byte[] t = ByteArrays.concat(getDigestInfoPrefix(), digest.digest());
    return Pkcs1Padding.pad(k, t, (byte) 1, false);
  }

  @Override
  protected byte[] sign() throws SignatureException {
    // The block starts 00 01, so as an unsigned number it is below the modulus and passes the
    // range check in applyPrivateKey.
    BigInteger m = new BigInteger(1, encodedDigest());
    return ByteArrays.toFixedLengthBytes(RsaCoreEngine.applyPrivateKey(m, modulus, publicExponent,
        privateExponent, primeP, primeQ, crtCoefficient), k);
  }

  @Override
  protected boolean verify(byte[] sigBytes) throws SignatureException {
    // The digest is finished here, before the signature is checked at all.
    byte[] expected = encodedDigest();
    BigInteger s = new BigInteger(1, sigBytes);
    // Out-of-range input returns false here instead of reaching the IllegalArgumentException in
    // applyPublicKey.
    if (sigBytes.length > k || s.compareTo(modulus) >= 0) {
      return false;
    }
    byte[] em = ByteArrays.toFixedLengthBytes(RsaCoreEngine.applyPublicKey(s, modulus, publicExponent), k);
    return ByteArrays.areEqual(expected, em);
  }
}
