/*
 * SEQUENCE OF whose element template is a CertificateList, built under a given name.
 */
package dorlato.cmp.message;

public class CertificateListSequence extends dorlato.asn1.SequenceOf {
  public CertificateListSequence(String name) {
    super(name, new dorlato.x509.CertificateList("CertificateList"));
  }

}
