/*
 * Builds a sequence of an IssuerSerial, a name list and an ObjectDigestInfo, each given the
 * indefinite flag and tag numbers 0, 1 and 2. Setters replace parts, and getEncoded re-registers
 * and retags the current ones before delegating to Sequence.
 */
package dorlato.attrcert;

import dorlato.asn1.Sequence;
import dorlato.x509.GeneralNames;

public class Holder extends Sequence {
    private IssuerSerial baseCertificateID = new IssuerSerial(
            "baseCertificateID");

    private GeneralNames entityName = new GeneralNames("entityName");

    private ObjectDigestInfo objectDigestInfo = new ObjectDigestInfo(
            "objectDigestInfo");

    public Holder(String id) {
        super(id);
        addFields();
    }

    public void setBaseCertificateID(IssuerSerial baseCertificateID) {
        this.baseCertificateID = baseCertificateID;
    }

    public void setObjectDigestInfo(ObjectDigestInfo objectDigestInfo) {
        this.objectDigestInfo = objectDigestInfo;
    }

    public void setEntityName(GeneralNames entityName) {
        this.entityName = entityName;
    }

    public IssuerSerial getBaseCertificateID() {
        return baseCertificateID;
    }

    public GeneralNames getEntityName() {
        return entityName;
    }

    /**
     * The code keeps tag numbers distinct and in registration order, so inserting or moving a part
     * means renumbering the ones after it. Each part's settings are applied after addComponent,
     * which works because the registered child and the field are the same object.
     */
    protected void addFields() {
        super.addComponent(baseCertificateID);
        baseCertificateID.setIndefinite(true);
        baseCertificateID.setForm(1);
        baseCertificateID.setTagClass((byte) -128);
        baseCertificateID.setTagNumber(0);
        super.addComponent(entityName);
        entityName.setIndefinite(true);
        entityName.setForm(1);
        entityName.setTagClass((byte) -128);
        entityName.setTagNumber(1);
        super.addComponent(objectDigestInfo);
        objectDigestInfo.setIndefinite(true);
        objectDigestInfo.setForm(1);
        objectDigestInfo.setTagClass((byte) -128);
        objectDigestInfo.setTagNumber(2);
    }

    public ObjectDigestInfo getObjectDigestInfo() {
        return objectDigestInfo;
    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        addFields();
        return super.getEncoded();
    }
}
