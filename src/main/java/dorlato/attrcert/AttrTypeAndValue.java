/*
 * Pairs an object identifier with an Asn1Any value, tagged 0 and 1. The component list is rebuilt
 * on each getEncoded, so replacements made through the setters are encoded with these tags.
 */
package dorlato.attrcert;

import dorlato.asn1.Asn1Any;
import dorlato.asn1.Asn1ObjectIdentifier;
import dorlato.asn1.Sequence;

public class AttrTypeAndValue extends Sequence {
    private Asn1ObjectIdentifier type = new Asn1ObjectIdentifier("type");
    private Asn1Any value = new Asn1Any("value");

    public AttrTypeAndValue(String id) {
        super(id);
        addFields();
    }

    public void setType(Asn1ObjectIdentifier type) {
        this.type = type;
    }

    public void setValue(Asn1Any value) {
        this.value = value;
    }

    /**
     * Returns the live value object, so changes made to it show up in the next encoding; this is
     * the only getter for value.
     */
    public Asn1Any getValue4() {
        return value;
    }

    protected void addFields() {
        super.addComponent(type);
        type.setForm(1);
        type.setTagClass((byte) -128);
        type.setTagNumber(0);
        super.addComponent(value);
        value.setForm(1);
        value.setTagClass((byte) -128);
        value.setTagNumber(1);
    }

    public Asn1ObjectIdentifier getType() {
        return type;
    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        addFields();
        return super.getEncoded();
    }
}
