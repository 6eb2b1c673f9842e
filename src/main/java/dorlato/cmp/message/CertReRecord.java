/*
 * SEQUENCE of three Certificate3 fields: oldWithNew, then newWithOld, then newWithNew, all
 * untagged. The constructor fills each field with an empty certificate named after it and
 * registers all three. Setters replace a field without touching the registered list; that list is
 * brought back in step only when getEncoded runs.
 */
package dorlato.cmp.message;

public class CertReRecord extends dorlato.asn1.Sequence {
  private dorlato.x509.Certificate3 oldWithNew;
  private dorlato.x509.Certificate3 newWithOld;
  private dorlato.x509.Certificate3 newWithNew;

  public CertReRecord(String name) {
    super(name);
    oldWithNew = new dorlato.x509.Certificate3("oldWithNew");
    newWithOld = new dorlato.x509.Certificate3("newWithOld");
    newWithNew = new dorlato.x509.Certificate3("newWithNew");
    addComponents();
  }

  public void setOldWithNew(dorlato.x509.Certificate3 oldWithNew) {
    this.oldWithNew = oldWithNew;
  }

  public void setNewWithNew(dorlato.x509.Certificate3 newWithNew) {
    this.newWithNew = newWithNew;
  }

  public void setNewWithOld(dorlato.x509.Certificate3 newWithOld) {
    this.newWithOld = newWithOld;
  }

  public dorlato.x509.Certificate3 getNewWithNew() {
    return newWithNew;
  }

  public dorlato.x509.Certificate3 getOldWithNew() {
    return oldWithNew;
  }

  protected void addComponents() {
    super.addComponent(oldWithNew);
    super.addComponent(newWithOld);
    super.addComponent(newWithNew);
  }

  public dorlato.x509.Certificate3 getNewWithOld() {
    return newWithOld;
  }

  @Override
  public byte[] getEncoded() {
    // Clearing first keeps each certificate from appearing twice and makes the output follow the
    // latest setter calls.
    super.clearComponents();
    addComponents();
    return super.getEncoded();
  }
}
