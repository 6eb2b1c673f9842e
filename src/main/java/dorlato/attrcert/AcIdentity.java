/*
 * Models a three-part sequence of an issuer name, an integer serial and a list, each held as a
 * child node registered with the parent Sequence. Setters swap the child objects. getEncoded then
 * re-registers the current children before delegating, so the encoding reflects the latest
 * setters.
 */
package dorlato.attrcert;

import dorlato.asn1.IntegerType;
import dorlato.asn1.Sequence;
import dorlato.asn1.SequenceOf;
import dorlato.x509.GeneralName;

public class AcIdentity extends Sequence {
    private GeneralName acIssuer = new GeneralName("acIssuer");
    private IntegerType acSerial = new IntegerType("acSerial");

    /**
     * Created without an element template, unlike list subclasses such as ObjectIdList that pass
     * one to SequenceOf.
     */
    private SequenceOf attrs = new SequenceOf("attrs");

    public AcIdentity(String id) {
        super(id);
        addFields();

    }

    public void setAcIssuer(GeneralName acIssuer) {
        this.acIssuer = acIssuer;
    }

    public void setAttrs(SequenceOf attrs) {
        this.attrs = attrs;
    }

    public void setAcSerial(IntegerType acSerial) {
        this.acSerial = acSerial;
    }

    public GeneralName getAcIssuer() {
        return acIssuer;
    }

    public SequenceOf getAttrs() {
        return attrs;
    }

    protected void addFields() {
        super.addComponent(acIssuer);
        super.addComponent(acSerial);
        super.addComponent(attrs);
    }

    public IntegerType getAcSerial() {
        return acSerial;
    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        addFields();
        return super.getEncoded();
    }
}
