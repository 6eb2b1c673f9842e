/*
 * Models an attribute type and value pair as a two-member ASN.1 sequence, with the type first. The
 * constructor creates default members and registers them, and the setters only swap the field
 * objects. The no-argument constructor uses the name AttributeTypeAndValue.
 */
package dorlato.x509;

import dorlato.asn1.Sequence;

/*  
 *      AttributeTypeAndValue ::= SEQUENCE {  
 *          type     AttributeType,  
 *          value    AttributeValue}
 * 
 */
public class AttributeTypeAndValue3 extends Sequence
{
    private AttributeType attributeType;
    private AttributeValue attributeValue;

    public AttributeTypeAndValue3() {
        this("AttributeTypeAndValue");
    }

    public AttributeTypeAndValue3(final String name) {
        super(name);
        attributeType = new AttributeType("attributeType");
        attributeValue = new AttributeValue("attributeValue");
        buildFields();
    }

    public void setAttributeValue(final AttributeValue attributeValue) {
        this.attributeValue = attributeValue;
    }

    public void setAttributeType(final AttributeType attributeType) {
        this.attributeType = attributeType;
    }

    public AttributeType getAttributeType() {
        return attributeType;
    }

    public AttributeValue getAttributeValue() {
        return attributeValue;
    }

    protected void buildFields() {
        super.addComponent(attributeType);
        super.addComponent(attributeValue);
    }

    /**
     * Clearing and re-registering from the fields on every call is what lets objects passed to the
     * setters reach the encoded output.
     */
    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        buildFields();
        return super.getEncoded();
    }
}
