/*
 * Immutable RSA public key for the JCA RSAPublicKey interface, holding a modulus and public
 * exponent. Both values are either given directly or decoded from bytes by the RsaPublicKey codec.
 * getEncoded runs the same codec in reverse, so its output fits the byte constructor.
 */
package dorlato.jce.provider.rsa;

import dorlato.x509.RsaPublicKey;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

public final class BtRsaPublicKey implements RSAPublicKey {

  private static final long serialVersionUID = 1001L;

  private final BigInteger modulus;
  private final BigInteger publicExponent;

  public BtRsaPublicKey(BigInteger modulus, BigInteger publicExponent) {
    this.modulus = modulus;
    this.publicExponent = publicExponent;
  }

  /**
   * Decodes with a fresh codec and copies the two integers out; the input array itself is not
   * kept.
   */
  public BtRsaPublicKey(byte[] encoded) {
    RsaPublicKey der = new RsaPublicKey("rpubk");
    der.decode(encoded);

    this.modulus = (BigInteger) der.getModulus().getValue();
    this.publicExponent = (BigInteger) der.getPublicExponent().getValue();
  }

  @Override
  public BigInteger getModulus() {
    return modulus;
  }

  @Override
  public BigInteger getPublicExponent() {
    return publicExponent;
  }

  @Override
  public String getAlgorithm() {
    return "RSA";
  }

  @Override
  public byte[] getEncoded() {
    // Any encoding failure becomes an unchecked RuntimeException, and the original cause is not
    // attached.
    try {
      RsaPublicKey der = new RsaPublicKey("rpubk");
      der.getModulus().setValue(modulus);
      der.getPublicExponent().setValue(publicExponent);
      return der.getEncoded();
    } catch (Exception ex) {
      throw new RuntimeException("PANIC");
    }
  }

  @Override
  public String getFormat() {
    return "Dorlato";
  }
}
