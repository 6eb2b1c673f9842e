/*
 * Pairs an attribute type with an attribute value in a two-element sequence, type first. The
 * no-argument constructor names it AttributeValueAssertion. getEncoded rebuilds the components
 * from the current fields, so values set through the setters after construction are the ones
 * encoded.
 */
package dorlato.x509;

public class AttributeTypeAndValue extends dorlato.asn1.Sequence {
	private AttributeType attributeType = new AttributeType("attributeType");
	private AttributeValue attributeValue = new AttributeValue("attributeValue");

	public AttributeTypeAndValue() {
		this("AttributeValueAssertion");
	}
	public AttributeTypeAndValue(String name) {
		super(name);
		initFields();
	}
	public void setAttributeValue(AttributeValue value) {
		this.attributeValue = value;
	}
	public void setAttributeType(AttributeType type) {
		this.attributeType = type;
	}

	public AttributeType getAttributeType() {
		return attributeType;
	}
	public AttributeValue getAttributeValue() {
		return attributeValue;
	}
	protected void initFields() {
		super.addComponent(attributeType);
		super.addComponent(attributeValue);
	}

	@Override
	public byte[] getEncoded() {
		// Clearing before initFields drops the constructor's list, which still points at the
		// original type and value objects.
		super.clearComponents();
		initFields();
		return super.getEncoded();
	}
}
