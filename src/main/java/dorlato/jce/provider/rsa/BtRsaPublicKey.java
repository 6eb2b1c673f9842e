package dorlato.jce.provider.rsa;

import dorlato.asn1.der.DerSequence;
import dorlato.asn1.IntegerType;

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

  public BtRsaPublicKey(byte[] encoded) {
    DerSequence der = new DerSequence("rpubk");
    der.decode(encoded);

    this.modulus = (BigInteger) der.getFirstComponent().getValue();
    this.publicExponent = (BigInteger) der.getSecondComponent().getValue();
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
    try {
      DerSequence der = new DerSequence("rpubk");
      der.setFirstComponent(new IntegerType("n", modulus));
      der.setSecondComponent(new IntegerType("e", publicExponent));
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
