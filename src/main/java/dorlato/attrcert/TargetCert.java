/*
 * Identifies a target certificate through an IssuerSerial, a GeneralName and an ObjectDigestInfo,
 * in a sequence that Target2 tags as its third alternative. getEncoded clears and re-adds the
 * current parts, so setter replacements are encoded.
 */
package dorlato.attrcert;

import dorlato.asn1.Sequence;
import dorlato.x509.GeneralName;

public class TargetCert extends Sequence {
    private IssuerSerial targetCertificate = new IssuerSerial(
            "targetCertificate");

    private GeneralName targetName = new GeneralName("targetName");

    private ObjectDigestInfo certDigestInfo = new ObjectDigestInfo(
            "certDigestInfo");

    public TargetCert(String id) {
        super(id);
        addFields();
    }

    public void setTargetCertificate(IssuerSerial targetCertificate) {
        this.targetCertificate = targetCertificate;
    }

    public void setCertDigestInfo(ObjectDigestInfo certDigestInfo) {
        this.certDigestInfo = certDigestInfo;
    }

    public void setTargetName(GeneralName targetName) {
        this.targetName = targetName;
    }

    /**
     * The first part is left without flags, and the other two get the indefinite flag. None are
     * tagged here; the two nested sequences apply their own settings in their own addFields.
     */
    protected void addFields() {
        super.addComponent(targetCertificate);
        super.addComponent(targetName);
        targetName.setIndefinite(true);
        super.addComponent(certDigestInfo);
        certDigestInfo.setIndefinite(true);
    }

    public ObjectDigestInfo getCertDigestInfo() {
        return certDigestInfo;
    }

    public GeneralName getTargetName() {
        return targetName;
    }

    public IssuerSerial getTargetCertificate() {
        return targetCertificate;
    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        addFields();
        return super.getEncoded();
    }
}
