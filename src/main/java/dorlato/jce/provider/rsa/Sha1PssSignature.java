package dorlato.jce.provider.rsa;

/**
 * RSA-PSS signature algorithm with SHA-1.
 */

public class Sha1PssSignature
    extends PssSignatureSpi {

  public Sha1PssSignature() {
    super("SHA-1");
  }

}
