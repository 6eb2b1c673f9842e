/*
 * X.509 Certificate3 under a given field name, adding no behavior of its own.
 */
package dorlato.cmp.message;

public class CertificateHolder extends dorlato.x509.Certificate3 {
  public CertificateHolder(String name) {
    super(name);
  }
}
