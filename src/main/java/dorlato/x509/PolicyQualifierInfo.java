/*
 * Pairs a qualifier identifier, held as an OctetStringHolder, with an Asn1Any qualifier in a
 * two-element sequence. The no-argument constructor names it pqi. getEncoded clears and refills
 * the components from the current fields, so objects passed to the setters replace the defaults in
 * the output.
 */
package dorlato.x509;

import dorlato.asn1.Asn1Any;

public class PolicyQualifierInfo extends dorlato.asn1.Sequence {
	private OctetStringHolder policyQualifierId =
		new OctetStringHolder("policyQualifierId");
	/**
	 * The qualifier stays an Asn1Any, so its contents are not bound to one type.
	 */
	private Asn1Any qualifier = new Asn1Any("qualifier");

	public PolicyQualifierInfo() {
		super("pqi");
		initFields();
	}
	public PolicyQualifierInfo(String name) {
		super(name);
		initFields();
	}
	public void setPolicyQualifierId(OctetStringHolder policyQualifierId) {
		this.policyQualifierId = policyQualifierId;
	}
	public void setQualifier(Asn1Any qualifier) {
		this.qualifier = qualifier;
	}
	protected void initFields() {
		super.addComponent(policyQualifierId);
		super.addComponent(qualifier);
	}
	public OctetStringHolder getPolicyQualifierId() {
		return policyQualifierId;
	}
	public Asn1Any getQualifier() {
		return qualifier;
	}
	@Override
	public byte[] getEncoded() {
		super.clearComponents();
		initFields();
		return super.getEncoded();
	}
}
