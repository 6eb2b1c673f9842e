/*
 * SEQUENCE of two ValidityTime fields, notBefore and notAfter, tagged context-specific 0 and 1.
 * Tagging happens in addComponents, so getEncoded reapplies it to whatever the setters installed.
 * encodeContents turns empty contents into null.
 */
package dorlato.cmp.message;

public class Validity extends dorlato.asn1.Sequence {

  private ValidityTime notBefore;
  private ValidityTime notAfter;

  public Validity(String name) {
    super(name);
    notBefore = new ValidityTime("notBefore");
    notAfter = new ValidityTime("notAfter");
    addComponents();
  }


  public void setNotAfter(ValidityTime notVal) {
    this.notAfter = notVal;
  }

  public void setNotBefore(ValidityTime notVal) {
    this.notBefore = notVal;
  }

  public ValidityTime getNotBefore() {
    return notBefore;
  }

  protected void addComponents() {
    // notBefore is registered first, then notAfter, matching their tag numbers 0 and 1.
    super.addComponent(notBefore);
    notBefore.setIndefinite(true);
    notBefore.setForm(1);
    notBefore.setTagClass((byte) -128);
    notBefore.setTagNumber(0);

    super.addComponent(notAfter);
    notAfter.setIndefinite(true);
    notAfter.setForm(1);
    notAfter.setTagClass((byte) -128);
    notAfter.setTagNumber(1);
  }

  public ValidityTime getNotAfter() {
    return notAfter;
  }

  @Override
  protected byte[] encodeContents() {
    // With neither time set, the optional validity is left out of the encoding.
    byte[] contents = super.encodeContents();
    return contents.length == 0 ? null : contents;
  }

  @Override
  public byte[] getEncoded() {
    // Rebuilding here ensures setter replacements are encoded and tagged.
    super.clearComponents();
    addComponents();
    return super.getEncoded();
  }
}
