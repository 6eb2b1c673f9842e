/*
 * SEQUENCE of two untagged AlgorithmIdentifiers, owf then mac. The constructor registers empty
 * defaults, setters replace fields, and encoding rebuilds the list.
 */
package dorlato.cmp.message;

public class OwfMacPair extends dorlato.asn1.Sequence {
  private dorlato.x509.AlgorithmIdentifier owf;
  private dorlato.x509.AlgorithmIdentifier mac;

  public OwfMacPair(String name) {
    super(name);
    owf = new dorlato.x509.AlgorithmIdentifier("owf");
    mac = new dorlato.x509.AlgorithmIdentifier("mac");
    addComponents();
  }

  public void setMac(dorlato.x509.AlgorithmIdentifier mac) {
    this.mac = mac;
  }

  public void setOwf(dorlato.x509.AlgorithmIdentifier owf) {
    this.owf = owf;
  }

  public dorlato.x509.AlgorithmIdentifier getMac() {
    return mac;
  }

  protected void addComponents() {
    super.addComponent(owf);
    super.addComponent(mac);
  }

  public dorlato.x509.AlgorithmIdentifier getOwf() {
    return owf;
  }

  @Override
  public byte[] getEncoded() {
    // Without this rebuild, a replaced owf or mac would be dropped and the old default encoded.
    super.clearComponents();
    addComponents();
    return super.getEncoded();
  }
}
