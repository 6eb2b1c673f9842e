/*
 * Models an other-name entry as an ASN.1 sequence of an object identifier followed by a value of
 * any type. The value carries a context-specific [0] tag. The setters swap the field objects, and
 * getEncoded clears and re-registers on every call, so swapped objects and their tag settings are
 * the ones encoded.
 */
package dorlato.x509;

import dorlato.asn1.Asn1Any;
import dorlato.asn1.Asn1ObjectIdentifier;
import dorlato.asn1.Sequence;

/*  
 *      OtherName ::= SEQUENCE {  
 *          type-id    OBJECT IDENTIFIER,  
 *          value      [0] EXPLICIT ANY DEFINED BY type-id }
 * 
 */
public class OtherName2 extends Sequence
{
    private Asn1ObjectIdentifier typeId;
    private Asn1Any value;

    public OtherName2(final String name) {
        super(name);
        typeId = new Asn1ObjectIdentifier("typeId");
        value = new Asn1Any("value");
        this.buildFields();
    }

    public void setTypeId(final Asn1ObjectIdentifier typeId) {
        this.typeId = typeId;
    }

    public void setValue(final Asn1Any value) {
        this.value = value;
    }

    public Asn1Any getValue2() {
        return value;
    }

    protected void buildFields() {
        super.addComponent(typeId);
        super.addComponent(value);
        // value becomes [0] with form 2, the form these files pair with EXPLICIT tags, as the
        // schema requires. typeId stays untagged.
        value.setForm(2);
        value.setTagClass((byte)(-128));
        value.setTagNumber(0);
    }

    public Asn1ObjectIdentifier getTypeId() {
        return typeId;
    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        this.buildFields();
        return super.getEncoded();
    }
}
