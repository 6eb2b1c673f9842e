/*
 * Couples an object identifier with a value of any type, encoding the identifier first and
 * rebuilding the components on each encode.
 */
package dorlato.cmp.message;

import dorlato.asn1.Asn1Any;
import dorlato.asn1.Asn1ObjectIdentifier;
import dorlato.asn1.Sequence;

public class InfoTypeAndValue extends Sequence {
    private Asn1ObjectIdentifier infoType = new Asn1ObjectIdentifier("infoType");
    private Asn1Any infoValue = new Asn1Any("infoValue");

    /**
     * The no-argument form uses "InfoTypeAndValue" as the component id.
     */
    public InfoTypeAndValue() {
        super("InfoTypeAndValue");
        registerFields();
    }

    public InfoTypeAndValue(String id) {
        super(id);
        registerFields();
    }

    public void setInfoType(Asn1ObjectIdentifier oid) {
        infoType = oid;
    }

    public void setInfoValue(Asn1Any value) {
        infoValue = value;
    }

    public Asn1ObjectIdentifier getInfoType() {
        return infoType;
    }

    /**
     * infoValue is flagged indefinite at every registration, so an Asn1Any given to setInfoValue
     * is flagged as well; infoType is not.
     */
    protected void registerFields() {
        super.addComponent(infoType);

        super.addComponent(infoValue);
        infoValue.setIndefinite(true);
    }

    public Asn1Any getInfoValue() {
        return infoValue;
    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        registerFields();
        return super.getEncoded();
    }
}
