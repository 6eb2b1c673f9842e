package dorlato.cmp.message;

import dorlato.asn1.GeneralizedTime;
import dorlato.asn1.Sequence;
import dorlato.x509.Extensions;
import dorlato.x509.KeyUsage;

/**
 *    RevDetails ::= SEQUENCE {
 *                       certDetails         CertTemplate,
 *                       -- allows requester to specify as much as they can about
 *                       -- the cert. for which revocation is requested
 *                       -- (e.g., for cases in which serialNumber is not available)
 *                       revocationReason    ReasonFlags        OPTIONAL,
 *                       -- the reason that revocation is requested
 *                       badSinceDate        GeneralizedTime    OPTIONAL,
 *                       -- indicates best knowledge of sender
 *                       crlEntryDetails     Extensions         OPTIONAL
 *                       -- requested crlEntryExtensions
 *
 */
public class RevDetails extends Sequence {
    private CertTemplate2 certDetails = new CertTemplate2("certDetails");
    private KeyUsage revocationReason = new KeyUsage("revocationReason");
    private GeneralizedTime badSinceDate = new GeneralizedTime("badSinceDate");
    private Extensions crlEntryDetails = new Extensions("crlEntryDetails");

    /**
     * The default id is "revDetails"; the other constructor lets a parent name the component.
     */
    public RevDetails() {
        super("revDetails");
        registerFields();
    }

    public RevDetails(String id) {
        super(id);
        registerFields();
    }

    public void setBadSinceDate(GeneralizedTime date) {
        badSinceDate = date;
    }

    public void setCertDetails(CertTemplate2 t) {
        certDetails = t;
    }

    public void setRevocationReason(KeyUsage keyUsage) {
        revocationReason = keyUsage;
    }

    public void setCrlEntryDetails(Extensions moreDetails) {
        crlEntryDetails = moreDetails;
    }

    public Extensions getCrlEntryDetails() {
        return crlEntryDetails;
    }

    public KeyUsage getRevocationReason() {
        return revocationReason;
    }

    public CertTemplate2 getCertDetails() {
        return certDetails;
    }

    public GeneralizedTime getBadSinceDate() {
        return badSinceDate;
    }

    /**
     * Only certDetails is mandatory per the ASN.1 above. The three OPTIONAL fields are the ones
     * flagged setIndefinite(true), in the declared order.
     */
    protected void registerFields() {
        super.addComponent(certDetails);

        super.addComponent(revocationReason);
        revocationReason.setIndefinite(true);

        super.addComponent(badSinceDate);
        badSinceDate.setIndefinite(true);

        super.addComponent(crlEntryDetails);
        crlEntryDetails.setIndefinite(true);
    }

    /**
     * Re-registration picks up objects passed to the setters. Without it, the encoding would still
     * use the field objects created at construction.
     */
    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        registerFields();
        return super.getEncoded();
    }
}
