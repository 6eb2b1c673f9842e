/*
 * SEQUENCE of an AnyValue policy identifier followed by a SequenceOf policy qualifiers whose
 * element template is a PolicyQualifierInfo. The no-argument constructor names the sequence pi.
 * Setters replace either field; getEncoded rebuilds the component list so the current fields are
 * encoded.
 */
package dorlato.x509;

public class PolicyInformation2 extends dorlato.asn1.Sequence {

  private AnyValue policyIdentifier;

  //some optional fields

  private dorlato.asn1.SequenceOf policyQualifiers;

  public PolicyInformation2() {
    super("pi");
    policyIdentifier = new AnyValue("policyIdentifier");
    // The element template is a PolicyQualifierInfo named pqi.
    policyQualifiers = new dorlato.asn1.SequenceOf("policyQualifiers", new PolicyQualifierInfo("pqi"));
    addComponents();
  }

  public PolicyInformation2(String name) {
    super(name);
    policyIdentifier = new AnyValue("policyIdentifier");
    policyQualifiers = new dorlato.asn1.SequenceOf("policyQualifiers", new PolicyQualifierInfo("pqi"));
    addComponents();
  }

  public void setPolicyIdentifier(AnyValue id) {
    this.policyIdentifier = id;
  }

  public void setPolicyQualifiers(dorlato.asn1.SequenceOf qualifiers) {
    this.policyQualifiers = qualifiers;
  }

  public AnyValue getPolicyIdentifier() {
    return policyIdentifier;
  }

  protected void addComponents() {
    super.addComponent(policyIdentifier);
    super.addComponent(policyQualifiers);
    policyQualifiers.setIndefinite(true);
  }

  public dorlato.asn1.SequenceOf getPolicyQualifiers() {
    return policyQualifiers;
  }


  @Override
  public byte[] getEncoded() {
    // Clearing first keeps a replaced identifier or qualifier list from sitting beside the
    // constructor's defaults.
    super.clearComponents();
    addComponents();
    return super.getEncoded();
  }
}
