/*
 * Holds a request id, a certificate template and controls as a three-part sequence, and keeps the
 * raw bytes it was decoded from so that getEncoded can hand them back unchanged. initFields
 * registers the parts and clears the cached bytes. getEncoded fills that cache on first use, so
 * while the cache is set, later setter calls do not change the output.
 */
package dorlato.cmp.message;

import dorlato.asn1.IntegerType;
import dorlato.asn1.Sequence;

public class CertReqMessage extends Sequence {
    /**
     * The cached encoding is set by decode or by the first getEncoded call, and is null right
     * after initFields.
     */
    private byte encoded[];
    private IntegerType certReqId;
    private CertTemplate2 certTemplate;
    private Controls controls;

    public CertReqMessage(String name) {
        super(name);
        certReqId = new IntegerType("certReqId");
        certTemplate = new CertTemplate2("certTemplate");
        controls = new Controls("controls");
        initFields();
    }

    @Override
    public void decode(byte data[]) {
        super.decode(data);
        encoded = data;
    }

    public void setControls(Controls controls) {
        this.controls = controls;
    }

    public void setCertTemplate(CertTemplate2 certTemplate) {
        this.certTemplate = certTemplate;
    }

    public void setCertReqId(IntegerType integertype) {
        certReqId = integertype;
    }

    public CertTemplate2 getCertTemplate() {
        return certTemplate;
    }

    public IntegerType getCertReqId() {
        return certReqId;
    }

    public Controls getControls() {
        return controls;
    }

    protected void initFields() {
        super.addComponent(certReqId);
        super.addComponent(certTemplate);
        super.addComponent(controls);
        controls.setIndefinite(true);
        encoded = null;
    }

    // Reuses the decoded or previously encoded bytes as they are
    @Override
    public byte[] getEncoded() {
        if (encoded != null) {
            return encoded;
        } else {
            super.clearComponents();
            initFields();
            // Stores the freshly built encoding so that the next call takes the cached branch at
            // the top.
            encoded = super.getEncoded();
            return super.getEncoded();
        }
    }
}
