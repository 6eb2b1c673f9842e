/*
 * Builds an error-message body as a Sequence of status info, an integer code and a text sequence,
 * rebuilding its component list before each encoding so that objects installed by the setters are
 * the ones encoded.
 */
package dorlato.cmp.message;

import dorlato.asn1.IntegerType;
import dorlato.asn1.Sequence;

/**
 * ErrorMsgContent ::= SEQUENCE {
 * pKIStatusInfo          PKIStatusInfo,
 * errorCode              INTEGER           OPTIONAL,
 * -- implementation-specific error codes
 * errorDetails           PKIFreeText       OPTIONAL
 * -- implementation-specific error details
 * }
 */
public class ErrorMsgContent extends Sequence {
    private PkiStatusInfo pkiStatusInfo = new PkiStatusInfo("pKIStatusInfo");
    private IntegerType errorCode = new IntegerType("errorCode");
    private Utf8StringSequence errorDetails = new Utf8StringSequence("errorDetails");

    public ErrorMsgContent(String id) {
        super(id);
        registerFields();
    }

    public void setErrorDetails(Utf8StringSequence seq) {
        errorDetails = seq;
    }

    public void setPkiStatusInfo(PkiStatusInfo info) {
        pkiStatusInfo = info;
    }

    public void setErrorCode(IntegerType errorCode) {
        this.errorCode = errorCode;
    }

    public IntegerType getErrorCode() {
        return errorCode;
    }

    public PkiStatusInfo getPkiStatusInfo() {
        return pkiStatusInfo;
    }

    /**
     * Only the two fields the ASN.1 above marks OPTIONAL get setIndefinite(true); the flag is
     * reapplied on every encode, so replacements passed to setErrorCode or setErrorDetails receive
     * it too, while pkiStatusInfo never does.
     */
    protected void registerFields() {
        super.addComponent(pkiStatusInfo);
        super.addComponent(errorCode);
        errorCode.setIndefinite(true);
        super.addComponent(errorDetails);
        errorDetails.setIndefinite(true);
    }

    public Utf8StringSequence getErrorDetails() {
        return errorDetails;
    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        registerFields();
        return super.getEncoded();
    }
}
