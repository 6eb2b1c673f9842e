/*
 * Builds the sequence that AttCertIssuer offers as its tagged alternative: a name list followed by
 * an IssuerSerial and an ObjectDigestInfo tagged 0 and 1. getEncoded re-registers and retags the
 * current parts, so setter replacements are encoded.
 */
package dorlato.attrcert;

import dorlato.asn1.Sequence;
import dorlato.x509.GeneralNames;

public class V2Form extends Sequence {
    private GeneralNames issuerName = new GeneralNames("issuerName");
    private IssuerSerial baseCertificateID = new IssuerSerial(
            "baseCertificateID");

    private ObjectDigestInfo objectDigestInfo = new ObjectDigestInfo(
            "objectDigestInfo");

    public V2Form(String id) {
        super(id);
        addFields();
    }

    public void setBaseCertificateID(IssuerSerial baseCertificateID) {
        this.baseCertificateID = baseCertificateID;
    }

    public void setObjectDigestInfo(ObjectDigestInfo objectDigestInfo) {
        this.objectDigestInfo = objectDigestInfo;
    }

    public void setIssuerName(GeneralNames issuerName) {
        this.issuerName = issuerName;
    }

    public IssuerSerial getBaseCertificateID() {
        return baseCertificateID;
    }

    /**
     * All three parts get the indefinite flag, but only the last two get tag settings, numbered
     * from 0, while the name list gets none. Settings go onto the object each field holds now, so
     * a null passed to a setter makes this method throw.
     */
    protected void addFields() {
        super.addComponent(issuerName);
        issuerName.setIndefinite(true);
        super.addComponent(baseCertificateID);
        baseCertificateID.setIndefinite(true);
        baseCertificateID.setForm(1);
        baseCertificateID.setTagClass((byte) -128);
        baseCertificateID.setTagNumber(0);
        super.addComponent(objectDigestInfo);
        objectDigestInfo.setIndefinite(true);
        objectDigestInfo.setForm(1);
        objectDigestInfo.setTagClass((byte) -128);
        objectDigestInfo.setTagNumber(1);
    }

    public GeneralNames getIssuerName() {
        return issuerName;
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
