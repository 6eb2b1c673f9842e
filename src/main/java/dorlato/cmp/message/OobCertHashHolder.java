/*
 * SEQUENCE of an untagged AlgorithmIdentifier and an OctetStringType named virtualID tagged
 * context-specific 0. Setters replace either field; getEncoded rebuilds the list, so the tag is
 * reapplied to whatever virtualID holds.
 */
package dorlato.cmp.message;

public class OobCertHashHolder extends dorlato.asn1.Sequence {
  private dorlato.x509.AlgorithmIdentifier hashAlg;
  private dorlato.asn1.OctetStringType virtualID;

  public OobCertHashHolder(String name) {
    super(name);
    hashAlg = new dorlato.x509.AlgorithmIdentifier("hashAlg");
    virtualID = new dorlato.asn1.OctetStringType("virtualID");
    addComponents();
  }

  public void setVirtualID(dorlato.asn1.OctetStringType virtualID) {
    this.virtualID = virtualID;
  }

  public void setHashAlg(dorlato.x509.AlgorithmIdentifier hashAlg) {
    this.hashAlg = hashAlg;
  }

  public dorlato.x509.AlgorithmIdentifier getHashAlg() {
    return hashAlg;
  }

  public dorlato.asn1.OctetStringType getVirtualID() {
    return virtualID;
  }

  protected void addComponents() {
    super.addComponent(hashAlg);
    super.addComponent(virtualID);
    // Form 2 here, where most tagged fields in these classes use form 1.
    virtualID.setForm(2);
    virtualID.setTagClass((byte) -128);
    virtualID.setTagNumber(0);
  }

  @Override
  public byte[] getEncoded() {
    super.clearComponents();
    addComponents();
    return super.getEncoded();
  }


}
