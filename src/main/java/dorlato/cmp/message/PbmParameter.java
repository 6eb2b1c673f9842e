/*
 * SEQUENCE of four untagged fields: an OCTET STRING salt, an owf AlgorithmIdentifier, an INTEGER
 * iteration count and a mac AlgorithmIdentifier. The constructor fills each with an empty named
 * element. Setters replace fields only; getEncoded clears and re-registers them, so the latest
 * values are encoded.
 */
package dorlato.cmp.message;

public class PbmParameter extends dorlato.asn1.Sequence {
  private dorlato.asn1.OctetStringType salt;
  private dorlato.x509.AlgorithmIdentifier owf;
  private dorlato.asn1.IntegerType iterationCount;
  private dorlato.x509.AlgorithmIdentifier mac;

  public PbmParameter(String name) {
    super(name);
    salt = new dorlato.asn1.OctetStringType("salt");
    owf = new dorlato.x509.AlgorithmIdentifier("owf");
    iterationCount = new dorlato.asn1.IntegerType("iterationCount");
    mac = new dorlato.x509.AlgorithmIdentifier("mac");
    addComponents();
  }

  public void setSalt(dorlato.asn1.OctetStringType salt) {
    this.salt = salt;
  }

  public void setMac(dorlato.x509.AlgorithmIdentifier mac) {
    this.mac = mac;
  }

  public void setOwf(dorlato.x509.AlgorithmIdentifier owf) {
    this.owf = owf;
  }

  public void setIterationCount(dorlato.asn1.IntegerType iterationCount) {
    this.iterationCount = iterationCount;
  }

  public dorlato.x509.AlgorithmIdentifier getMac() {
    return mac;
  }

  public dorlato.x509.AlgorithmIdentifier getOwf() {
    return owf;
  }

  public dorlato.asn1.OctetStringType getSalt() {
    return salt;
  }

  public dorlato.asn1.IntegerType getIterationCount() {
    return iterationCount;
  }

  /**
   * The field order here is the order of the encoded sequence, so moving these calls changes the
   * output.
   */
  protected void addComponents() {
    super.addComponent(salt);
    super.addComponent(owf);
    super.addComponent(iterationCount);
    super.addComponent(mac);
  }

  @Override
  public byte[] getEncoded() {
    // Clearing first prevents duplicates, since the constructor already registered the defaults.
    super.clearComponents();
    addComponents();
    return super.getEncoded();
  }
}
