/*
 * Encodes an attribute as a type followed by a SET OF values whose element template is an Asn1Any.
 * Setters swap either object. getEncoded clears and re-registers both before each encoding, so no
 * result is cached.
 */
package dorlato.x509;

import dorlato.asn1.Asn1Any;
import dorlato.asn1.SetOfType;
import dorlato.asn1.Sequence;

public class AttributeTypeAndValue2 extends Sequence {
    //AttributeTypeAndValue ::= SEQUENCE {
    //                             type    AttributeType,
    //                               values  SET OF AttributeValue
    //                                        -- at least one value is required -- }

    private AttributeType type = new AttributeType("type");
    /**
     * The Asn1Any passed here serves only as the element template for the set.
     */
    private SetOfType values = new SetOfType("values", new Asn1Any("av"));

    public AttributeTypeAndValue2() {
        super("att");
        initDefaults();
    }

    public AttributeTypeAndValue2(String p_name) {
        super(p_name);
        initDefaults();
    }

    public void setType(AttributeType type) {
        this.type = type;
    }

    public void setValues(SetOfType values) {
        this.values = values;
    }

    public SetOfType getValues() {
        return values;
    }

    protected void initDefaults() {
        super.addComponent(type);
        super.addComponent(values);
    }

    public AttributeType getType() {
        return type;
    }

    @Override
    public byte[] getEncoded() {
        // Clearing and re-registering makes the objects given to setType and setValues the ones
        // that get encoded.
        super.clearComponents();
        initDefaults();
        return super.getEncoded();
    }

}
