/*
 * Encodes a sequence of two lists: caPubs, which holds Certificate3 entries and has context tag
 * number 1, and response, which holds CertResponse entries and is left untagged. The no-argument
 * constructor names the sequence crm. getEncoded clears and re-adds both lists from the fields on
 * each call, so lists installed through the setters are encoded with the same tagging.
 */
package dorlato.cmp.message;

import dorlato.asn1.Sequence;
import dorlato.asn1.SequenceOf;
import dorlato.x509.Certificate3;

public class CertSeqField extends Sequence {

    private SequenceOf caPubs;
    private SequenceOf response;

    public CertSeqField() {
        super("crm");
        caPubs = new SequenceOf("caPubs", new Certificate3("caCert"));
        response = new SequenceOf("response", new CertResponse("cr"));
        initFields();
    }

    public CertSeqField(String name) {
        super(name);
        caPubs = new SequenceOf("caPubs", new Certificate3("caCert"));
        response = new SequenceOf("response", new CertResponse("cr"));
        initFields();
    }

    public void setCaPubs(SequenceOf caPubs) {
        this.caPubs = caPubs;
    }

    public void setResponse(SequenceOf response) {
        this.response = response;
    }

    public SequenceOf getCaPubs() {
        return caPubs;
    }

    public SequenceOf getResponse() {
        return response;
    }

    /**
     * Tag 1 and the indefinite setting go to whatever object caPubs holds when this runs.
     */
    protected void initFields() {
        super.addComponent(caPubs);
        caPubs.setIndefinite(true);
        caPubs.setForm(1);
        caPubs.setTagClass((byte) -128);
        caPubs.setTagNumber(1);
        super.addComponent(response);
    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        initFields();
        return super.getEncoded();
    }
}
