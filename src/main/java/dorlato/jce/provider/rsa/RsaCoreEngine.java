package dorlato.jce.provider.rsa;

import java.math.BigInteger;

/**
 * The RSA primitives (PKCS #1 RSAEP/RSADP): modular exponentiation with the public exponent, and
 * with the private key, by the Chinese remainder theorem when p, q and the CRT coefficient
 * (q^-1 mod p) are known.
 */
public final class RsaCoreEngine {

  private RsaCoreEngine() {
  }

  public static BigInteger applyPublicKey(BigInteger m, BigInteger modulus, BigInteger publicExponent) {
    if (m.signum() < 0 || m.compareTo(modulus) >= 0) {
      throw new IllegalArgumentException("input out of range");
    }
    return m.modPow(publicExponent, modulus);
  }

  public static BigInteger applyPrivateKey(BigInteger c, BigInteger modulus, BigInteger publicExponent,
                                           BigInteger privateExponent, BigInteger primeP,
                                           BigInteger primeQ, BigInteger crtCoefficient) {
    if (c.signum() < 0 || c.compareTo(modulus) >= 0) {
      throw new IllegalArgumentException("input out of range");
    }
    if (primeP == null || primeQ == null || crtCoefficient == null) {
      return c.modPow(privateExponent, modulus);
    }
    BigInteger dp = privateExponent.mod(primeP.subtract(BigInteger.ONE));
    BigInteger dq = privateExponent.mod(primeQ.subtract(BigInteger.ONE));
    BigInteger m1 = c.mod(primeP).modPow(dp, primeP);
    BigInteger m2 = c.mod(primeQ).modPow(dq, primeQ);
    BigInteger h = crtCoefficient.multiply(m1.subtract(m2)).mod(primeP);
    return m2.add(primeQ.multiply(h));
  }
}
