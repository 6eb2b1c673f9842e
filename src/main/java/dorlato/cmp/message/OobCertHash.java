/*
 * SEQUENCE of an AlgorithmIdentifier, a CertId and a BIT STRING hash value. The first two get
 * context-specific tags 0 and 1; hashVal stays untagged. Tagging happens in addComponents, which
 * getEncoded reruns, so an object handed to setHashAlg or setCertId gets the tags at encode time.
 */
package dorlato.cmp.message;

public class OobCertHash extends dorlato.asn1.Sequence {
  private dorlato.x509.AlgorithmIdentifier hashAlg;
  private CertId certId;
  private dorlato.asn1.BitString hashVal;

  public OobCertHash(String name) {
    super(name);
    hashAlg = new dorlato.x509.AlgorithmIdentifier("hashAlg");
    certId = new CertId("certId");
    hashVal = new dorlato.asn1.BitString("hashVal");
    addComponents();
  }

  public void setCertId(CertId certId) {
    this.certId = certId;
  }

  public void setHashVal(dorlato.asn1.BitString hashVal) {
    this.hashVal = hashVal;
  }

  public void setHashAlg(dorlato.x509.AlgorithmIdentifier hashAlg) {
    this.hashAlg = hashAlg;
  }

  public dorlato.x509.AlgorithmIdentifier getHashAlg() {
    return hashAlg;
  }

  public dorlato.asn1.BitString getHashVal() {
    return hashVal;
  }

  protected void addComponents() {
    // Each tagged field has its tags set after registration; both act on the same object, so the
    // encoded entry still carries them.
    super.addComponent(hashAlg);
    hashAlg.setIndefinite(true);
    hashAlg.setForm(1);
    hashAlg.setTagClass((byte) -128);
    hashAlg.setTagNumber(0);

    super.addComponent(certId);
    certId.setIndefinite(true);
    certId.setForm(1);
    certId.setTagClass((byte) -128);
    certId.setTagNumber(1);
    // hashVal gets no tag, so it keeps the BIT STRING's own tag.
    super.addComponent(hashVal);
  }

  public CertId getCertId() {
    return certId;
  }

  @Override
  public byte[] getEncoded() {
    super.clearComponents();
    addComponents();
    return super.getEncoded();
  }
}
