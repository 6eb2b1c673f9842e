/*
 * Two-field SEQUENCE holding an ANY issuer followed by an INTEGER serial number. Both constructors
 * create empty fields and register them; the no-argument form names the sequence certId. The
 * setters only swap field references, so getEncoded rebuilds the component list from the current
 * fields before encoding.
 */
package dorlato.cmp.message;

/**
 * Identifies a certificate by its issuer and serial number.
 */

public class CertId extends dorlato.asn1.Sequence {
  private dorlato.asn1.Asn1Any issuer;
  private dorlato.asn1.IntegerType serialNumber;

  public CertId() {
    super("certId");
    issuer = new dorlato.asn1.Asn1Any("issuer");
    serialNumber = new dorlato.asn1.IntegerType("serialNumber");
    addComponents();
  }

  public CertId(String name) {
    super(name);
    issuer = new dorlato.asn1.Asn1Any("issuer");
    serialNumber = new dorlato.asn1.IntegerType("serialNumber");
    addComponents();
  }

  public void setIssuer(dorlato.asn1.Asn1Any issuer) {
    this.issuer = issuer;
  }

  public void setSerialNumber(dorlato.asn1.IntegerType serialNumber) {
    this.serialNumber = serialNumber;
  }

  protected void addComponents() {
    super.addComponent(issuer);
    super.addComponent(serialNumber);
  }

  public dorlato.asn1.Asn1Any getIssuer() {
    return issuer;
  }

  public dorlato.asn1.IntegerType getSerialNumber() {
    return serialNumber;
  }

  @Override
  public byte[] getEncoded() {
    // Without this reset, objects passed to the setters would be left out and the constructor's
    // defaults encoded instead.
    super.clearComponents();
    addComponents();
    return super.getEncoded();
  }

}
