/*
 * Generates RSA key pairs with public exponent 65537 and stores the last pair for getPublicKey and
 * getPrivateKey, which return null before any pair has been generated. initialize sets the size
 * and the random source; without it the size stays 1024.
 */
package dorlato.jce.provider.rsa;

import dorlato.xcrypto.KeyPairGeneratorEngine;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

/**
 * RSA key pairs (public exponent 65537) of the given modulus size: two random primes of half the
 * size each from the random source.
 */
public class RsaKeyPairGenerator extends KeyPairGeneratorEngine {

  private static final BigInteger E = BigInteger.valueOf(65537);
  private int keySize = 1024;
  private SecureRandom random;
  private KeyPair keyPair;

  @Override
  protected void initialize(int keysize, SecureRandom random) {
    if (keysize < 512) {
      throw new IllegalArgumentException("keysize: invalid size (" + keysize + ")");
    }
    this.keySize = keysize;
    this.random = random;
  }

  @Override
  protected KeyPair generateKeyPair() {
    BigInteger p, q, n, phi;
    do {
      p = BigInteger.probablePrime(keySize / 2, random);
      // q takes the remaining bits, so a size of 1025 gives p 512 bits and q 513 bits.
      q = BigInteger.probablePrime(keySize - keySize / 2, random);
      n = p.multiply(q);
      phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
    } while (p.equals(q) || n.bitLength() != keySize || !phi.gcd(E).equals(BigInteger.ONE));
    // Ordered so that p > q, matching the CRT coefficient q^-1 mod p passed below.
    if (p.compareTo(q) < 0) {
      BigInteger t = p;
      p = q;
      q = t;
    }
    BigInteger d = E.modInverse(phi);
    try {
      java.security.KeyFactory kf = java.security.KeyFactory.getInstance("RSA");
      PublicKey pub = kf.generatePublic(new java.security.spec.RSAPublicKeySpec(n, E));
      PrivateKey prv = kf.generatePrivate(new java.security.spec.RSAPrivateCrtKeySpec(n, E, d, p, q,
          d.mod(p.subtract(BigInteger.ONE)), d.mod(q.subtract(BigInteger.ONE)), q.modInverse(p)));
      keyPair = new KeyPair(pub, prv);
    } catch (Exception e) {
      // Any factory failure is wrapped with only the exception's text.
      throw new IllegalStateException("RSA key generation failed: " + e);
    }
    return keyPair;
  }

  @Override
  protected PublicKey getPublicKey() {
    return keyPair == null ? null : keyPair.getPublic();
  }

  @Override
  protected PrivateKey getPrivateKey() {
    return keyPair == null ? null : keyPair.getPrivate();
  }
}
