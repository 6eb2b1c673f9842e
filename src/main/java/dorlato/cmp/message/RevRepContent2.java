/*
 * Builds a revocation reply entry as a Sequence of status, certificate id, two UTC times and CRL
 * extensions, registered in that order and rebuilt from the current fields before each encoding.
 */
package dorlato.cmp.message;

import dorlato.asn1.Sequence;
import dorlato.asn1.UtcTimeType;
import dorlato.x509.Extensions;

public class RevRepContent2 extends Sequence {
    private NameField2 status = new NameField2("status");
    private CertId certId = new CertId("certId");
    private UtcTimeType willBeRevokedAt = new UtcTimeType("willBeRevokedAt");
    private UtcTimeType badSinceDate = new UtcTimeType("badSinceDate");
    private Extensions crlDetails = new Extensions("crlDetails");

    public RevRepContent2(final String id) {
        super(id);
        registerFields();
    }

    public void setStatus(NameField2 s) {
        status = s;
    }

    public void setCertId(CertId id) {
        certId = id;
    }

    public void setCrlDetails(Extensions details) {
        crlDetails = details;
    }

    public void setBadSinceDate(final UtcTimeType utcTime) {
        badSinceDate = utcTime;
    }

    public void setWillBeRevokedAt(final UtcTimeType willBeRevokedAt) {
        this.willBeRevokedAt = willBeRevokedAt;
    }

    public Extensions getCrlDetails() {
        return crlDetails;
    }

    public CertId getCertId() {
        return certId;
    }

    public NameField2 getStatus() {
        return status;
    }

    public UtcTimeType getBadSinceDate() {
        return badSinceDate;
    }

    /**
     * Of the five components only crlDetails gets setIndefinite(true); since this reruns on each
     * encode, Extensions passed to setCrlDetails are flagged as well, while willBeRevokedAt and
     * badSinceDate are registered without any flag.
     */
    protected void registerFields() {
        super.addComponent(status);
        super.addComponent(certId);
        super.addComponent(willBeRevokedAt);
        super.addComponent(badSinceDate);
        super.addComponent(crlDetails);
        crlDetails.setIndefinite(true);
    }

    public UtcTimeType getWillBeRevokedAt() {
        return willBeRevokedAt;
    }

    /**
     * Setters just swap references, so without the clear and re-register the constructor's
     * defaults would be encoded.
     */
    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        registerFields();
        return super.getEncoded();
    }
}
