/*
 * Groups a status, a UTF-8 string sequence and a fail-info value into a Sequence, rebuilding the
 * list of components before each encoding.
 */
package dorlato.cmp.message;

import dorlato.asn1.Sequence;

public class PkiStatusInfo extends Sequence {
    private NameField2 status = new NameField2("status");

    private Utf8StringSequence statusString = new Utf8StringSequence("statusString");

    private AlgorithmHolder failInfo = new AlgorithmHolder("failInfo");

    /**
     * The no-argument form uses the id "pKIStatusInfo", the same id ErrorMsgContent gives its
     * default status info.
     */
    public PkiStatusInfo() {
        super("pKIStatusInfo");
        registerFields();
    }

    public PkiStatusInfo(String id) {
        super(id);
        registerFields();
    }

    public void setFailInfo(AlgorithmHolder i) {
        failInfo = i;
    }

    public void setStatus(NameField2 status) {
        this.status = status;
    }

    public void setStatusString(Utf8StringSequence statusString) {
        this.statusString = statusString;
    }

    public AlgorithmHolder getFailInfo() {
        return failInfo;
    }

    public Utf8StringSequence getStatusString() {
        return statusString;
    }

    public NameField2 getStatus() {
        return status;
    }

    /**
     * statusString and failInfo are flagged indefinite on every registration, so replacements
     * passed to their setters are flagged too; status is left unflagged.
     */
    protected void registerFields() {
        super.addComponent(status);

        super.addComponent(statusString);
        statusString.setIndefinite(true);
        super.addComponent(failInfo);
        failInfo.setIndefinite(true);
    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        registerFields();
        return super.getEncoded();
    }
}
