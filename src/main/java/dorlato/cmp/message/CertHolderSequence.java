/*
 * Object identifier element, created with or without a field name, adding no behavior of its own.
 */
package dorlato.cmp.message;

public class CertHolderSequence extends dorlato.asn1.Asn1ObjectIdentifier {
  public CertHolderSequence() {
    super();
  }

  public CertHolderSequence(String name) {
    super(name);
  }
}
