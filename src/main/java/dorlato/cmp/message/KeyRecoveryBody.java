/*
 * Builds a four-part sequence of a status info, a new signing certificate, and two lists named
 * caCerts and keyPairHist. The status goes in untagged; the other three are marked indefinite and
 * given context tag numbers 0, 1 and 2 in that order. getEncoded clears and re-adds the parts from
 * the fields on each call, so objects installed through the setters are encoded with the same
 * tags.
 */
package dorlato.cmp.message;

import dorlato.asn1.Sequence;
import dorlato.asn1.SequenceOf;
import dorlato.x509.Certificate3;

public class KeyRecoveryBody extends Sequence {

    private PkiStatusInfo status;
    private Certificate3 newSigCert;
    private SequenceOf caCerts;
    private SequenceOf keyPairHist;

    public KeyRecoveryBody(String name) {
        super(name);
        status = new PkiStatusInfo("status");
        newSigCert = new Certificate3("newSigCert");
        // Both lists are created from a name alone, with no element prototype passed, unlike the
        // lists in CertSeqField.
        caCerts = new SequenceOf("caCerts");
        keyPairHist = new SequenceOf("keyPairHist");
        initFields();
    }

    public void setNewSigCert(Certificate3 newsigcert) {
        newSigCert = newsigcert;
    }

    public void setStatus(PkiStatusInfo status) {
        this.status = status;
    }

    public void setKeyPairHist(SequenceOf keyPairHist) {
        this.keyPairHist = keyPairHist;
    }

    public void setCaCerts(SequenceOf caCerts) {
        this.caCerts = caCerts;
    }

    public Certificate3 getNewSigCert() {
        return newSigCert;
    }

    public SequenceOf getKeyPairHist() {
        return keyPairHist;
    }

    public SequenceOf getCaCerts() {
        return caCerts;
    }

    public PkiStatusInfo getStatus() {
        return status;
    }

    protected void initFields() {
        super.addComponent(status);
        super.addComponent(newSigCert);
        newSigCert.setIndefinite(true);
        newSigCert.setForm(1);
        newSigCert.setTagClass((byte) -128);
        newSigCert.setTagNumber(0);
        super.addComponent(caCerts);
        caCerts.setIndefinite(true);
        caCerts.setForm(1);
        caCerts.setTagClass((byte) -128);
        caCerts.setTagNumber(1);
        super.addComponent(keyPairHist);
        keyPairHist.setIndefinite(true);
        keyPairHist.setForm(1);
        keyPairHist.setTagClass((byte) -128);
        keyPairHist.setTagNumber(2);
    }

    /**
     * Rebuilds the parts before every encode, so a replaced field gets its tag at this point.
     */
    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        initFields();
        return super.getEncoded();
    }
}
