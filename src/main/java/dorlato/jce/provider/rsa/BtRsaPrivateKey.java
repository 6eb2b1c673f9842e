/*
 * Holds an RSA private key either as a bare modulus and private exponent or, when decoded from
 * PKCS #1 RSAPrivateKey bytes, with every CRT value as well. DigestInfoAlgorithm reads the values
 * through privateExponent, primeP, primeQ, crtCoefficient and getPublicExponent, and takes the CRT
 * path only when the primes and coefficient are all set. getEncoded writes the stored values back
 * into the same PKCS #1 structure that the byte constructor reads.
 */
package dorlato.jce.provider.rsa;

import dorlato.asn1.IntegerType;
import dorlato.x509.RsaPrivateKey;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 * RSA private key: modulus and private exponent, with the public exponent, primes and CRT
 * coefficient when the key came from a PKCS #1 RSAPrivateKey encoding.
 */
public final class BtRsaPrivateKey implements RSAPrivateKey {

  private static final long serialVersionUID = 1002L;

  private final BigInteger modulus;
  private final BigInteger privateExponent;
  /**
   * Null for a key built from the modulus and private exponent only; the same holds for the five
   * fields below.
   */
  private BigInteger publicExponent;
  private BigInteger primeP;
  private BigInteger primeQ;
  /**
   * The two CRT exponents have no getters; they are kept only so getEncoded can write them back.
   */
  private BigInteger primeExponentP;
  private BigInteger primeExponentQ;
  private BigInteger crtCoefficient;

  public BtRsaPrivateKey(BigInteger modulus, BigInteger privateExponent) {
    this.modulus = modulus;
    this.privateExponent = privateExponent;
  }

  /** Decodes a PKCS #1 RSAPrivateKey. */
  public BtRsaPrivateKey(byte[] encoded) {
    // Every INTEGER except the version is copied out; the version is not kept.
    RsaPrivateKey pkcs1 = new RsaPrivateKey("rprvk");
    pkcs1.decode(encoded);
    this.modulus = (BigInteger) pkcs1.getModulus().getValue();
    this.publicExponent = (BigInteger) pkcs1.getPublicExponent().getValue();
    this.privateExponent = (BigInteger) pkcs1.getPrivateExponent().getValue();
    this.primeP = (BigInteger) pkcs1.getPrime1().getValue();
    this.primeQ = (BigInteger) pkcs1.getPrime2().getValue();
    this.primeExponentP = (BigInteger) pkcs1.getExponent1().getValue();
    this.primeExponentQ = (BigInteger) pkcs1.getExponent2().getValue();
    this.crtCoefficient = (BigInteger) pkcs1.getCoefficient().getValue();
  }

  @Override
  public BigInteger getModulus() {
    return modulus;
  }

  @Override
  public BigInteger getPrivateExponent() {
    return privateExponent;
  }

  public BigInteger getPublicExponent() {
    return publicExponent;
  }

  public BigInteger privateExponent() {
    return privateExponent;
  }

  public BigInteger primeP() {
    return primeP;
  }

  public BigInteger primeQ() {
    return primeQ;
  }

  public BigInteger crtCoefficient() {
    return crtCoefficient;
  }

  @Override
  public String getAlgorithm() {
    return "RSA";
  }

  /** The PKCS #1 RSAPrivateKey encoding, or null for a key without its CRT values. */
  @Override
  public byte[] getEncoded() {
    // Only the CRT coefficient is checked, so a key built with two arguments always gives null
    // here.
    if (crtCoefficient == null) {
      return null;
    }
    RsaPrivateKey pkcs1 = new RsaPrivateKey("rprvk");
    // Version zero, whatever version the decoded input carried.
    pkcs1.getVersion().setValue(BigInteger.ZERO);
    pkcs1.getModulus().setValue(modulus);
    pkcs1.getPublicExponent().setValue(publicExponent);
    pkcs1.getPrivateExponent().setValue(privateExponent);
    pkcs1.getPrime1().setValue(primeP);
    pkcs1.getPrime2().setValue(primeQ);
    pkcs1.getExponent1().setValue(primeExponentP);
    pkcs1.getExponent2().setValue(primeExponentQ);
    pkcs1.getCoefficient().setValue(crtCoefficient);
    return pkcs1.getEncoded();
  }

  @Override
  public String getFormat() {
    return "PKCS#1";
  }
}
