/*
 * Outer SEQUENCE of a header, a body, a protection value and an extraCerts SEQUENCE OF. protection
 * and extraCerts are tagged context-specific 0 and 1 during addComponents, which getEncoded
 * reruns, so replacements get tagged when encoding. The body is tagged only by setBody, with a
 * caller-chosen number. The default body built by the constructor therefore gets no tag from this
 * class.
 */
package dorlato.cmp.message;

public class PkiMessage extends dorlato.asn1.Sequence {
  private PkiHeader header;
  private PkiMessageBody body;
  private RandomNumber protection;
  private dorlato.asn1.SequenceOf extraCerts;

  public PkiMessage(String name) {
    super(name);
    header = new PkiHeader("header");
    body = new PkiMessageBody("body");
    protection = new RandomNumber("protection");
    extraCerts = new dorlato.asn1.SequenceOf("extraCerts");
    addComponents();
  }

  public void setProtection(RandomNumber protection) {
    this.protection = protection;
  }

  public void setHeader(PkiHeader header) {
    this.header = header;
  }

  /**
   * bodyIdentifier becomes the body's context-specific tag number; for example setBody(b, 3) gives
   * tag [3] in form 2.
   */
  public void setBody(PkiMessageBody body, int bodyIdentifier) {
    this.body = body;
    body.setForm(2);
    this.body.setTagClass((byte) -128);
    this.body.setTagNumber(bodyIdentifier);
  }

  public void setExtraCerts(dorlato.asn1.SequenceOf someCerts) {
    this.extraCerts = someCerts;

  }

  public dorlato.asn1.SequenceOf getExtraCerts() {
    return extraCerts;
  }


  public PkiMessageBody getBody() {
    return body;
  }

  public PkiHeader getHeader() {
    return header;
  }

  public RandomNumber getProtection() {
    return protection;
  }

  protected void addComponents() {
    // Header and body are registered untagged here; the body keeps whatever tag setBody gave it.
    super.addComponent(header);
    super.addComponent(body);
    super.addComponent(protection);
    protection.setIndefinite(true);
    protection.setForm(2);
    protection.setTagClass((byte) -128);
    protection.setTagNumber(0);
    super.addComponent(extraCerts);
    extraCerts.setIndefinite(true);
    extraCerts.setForm(2);
    extraCerts.setTagClass((byte) -128);
    extraCerts.setTagNumber(1);
  }

  @Override
  public byte[] getEncoded() {
    super.clearComponents();
    addComponents();
    return super.getEncoded();
  }
}
