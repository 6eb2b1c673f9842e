/*
 * Checked exception X509CertInfo throws when certificate decoding or encoding fails.
 */
package dorlato.security.cert;

public class CertDecodeException extends Exception {
  private static final long serialVersionUID = 6480517732706132628L;

  public CertDecodeException() {}

  public CertDecodeException(String s) {
    super(s);
  }
}
