/*
 * SEQUENCE of three SequenceOf fields: status with PkiStatusInfo elements, then revCerts and crls
 * tagged context-specific 0 and 1. The no-argument constructor names the sequence revRepContent.
 * Tags live in addComponents, which getEncoded reruns, so lists passed to setRevCerts or setCrls
 * are tagged at encode time.
 */
package dorlato.cmp.message;

public class RevRepContent extends dorlato.asn1.Sequence {
  private dorlato.asn1.SequenceOf status;
  private dorlato.asn1.SequenceOf revCerts;
  private dorlato.asn1.SequenceOf crls;

  public RevRepContent() {
    // Delegating keeps both constructors building the same default fields.
    this("revRepContent");
  }

  public RevRepContent(String name) {
    super(name);
    // status holds PkiStatusInfo elements; revCerts and crls are created without an element
    // template, so their elements decode as ANY.
    this.status = new dorlato.asn1.SequenceOf("status", new PkiStatusInfo("status"));
    this.revCerts = new dorlato.asn1.SequenceOf("revCerts");
    this.crls = new dorlato.asn1.SequenceOf("crls");
    addComponents();
  }

  public void setRevCerts(dorlato.asn1.SequenceOf revCerts) {
    this.revCerts = revCerts;
  }

  public void setCrls(dorlato.asn1.SequenceOf crls) {
    this.crls = crls;
  }

  public void setStatus(dorlato.asn1.SequenceOf status) {
    this.status = status;
  }

  public dorlato.asn1.SequenceOf getStatus() {
    return status;
  }

  public dorlato.asn1.SequenceOf getCrls() {
    return crls;
  }

  protected void addComponents() {
    // status stays untagged; only the two later lists carry context tags.
    super.addComponent(status);
    super.addComponent(revCerts);
    revCerts.setIndefinite(true);
    // Both tagged lists use form 1 with context-specific tags 0 and 1.
    revCerts.setForm(1);
    revCerts.setTagClass((byte) -128);
    revCerts.setTagNumber(0);
    super.addComponent(crls);
    crls.setIndefinite(true);
    crls.setForm(1);
    crls.setTagClass((byte) -128);
    crls.setTagNumber(1);
  }

  public dorlato.asn1.SequenceOf getRevCerts() {
    return revCerts;
  }

  @Override
  public byte[] getEncoded() {
    super.clearComponents();
    addComponents();
    return super.getEncoded();
  }

}
