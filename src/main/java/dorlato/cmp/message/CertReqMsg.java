/*
 * Builds a three-part sequence of a certificate request message, a KeyUsage value named pop and a
 * list of attribute type-and-value entries. Both constructors set up the same parts, and the
 * no-argument one uses the name CertReqMsg. getEncoded rebuilds the component list from the
 * current fields before encoding, so objects passed to the setters are picked up at that point.
 */
package dorlato.cmp.message;

import dorlato.asn1.Sequence;
import dorlato.asn1.SequenceOf;
import dorlato.x509.AttributeTypeAndValue3;

public class CertReqMsg extends Sequence {
    private CertReqMessage certReq;
    private KeyUsage pop;
    private SequenceOf regInfo;

    public CertReqMsg() {
        super("CertReqMsg");
        certReq = new CertReqMessage("certReq");
        pop = new KeyUsage("pop");
        regInfo = new SequenceOf("regInfo", new AttributeTypeAndValue3("atv"));
        initFields();
    }

    public CertReqMsg(String name) {
        super(name);
        certReq = new CertReqMessage("certReq");
        pop = new KeyUsage("pop");
        regInfo = new SequenceOf("regInfo", new AttributeTypeAndValue3("atv"));
        initFields();
    }

    public void setCertReq(CertReqMessage certReq) {
        this.certReq = certReq;
    }

    public void setPop(KeyUsage pop) {
        this.pop = pop;
    }

    public void setRegInfo(SequenceOf regInfo) {
        this.regInfo = regInfo;
    }

    public SequenceOf getRegInfo() {
        return regInfo;
    }

    public CertReqMessage getCertReq() {
        return certReq;
    }

    /**
     * certReq goes in untagged and is not marked indefinite; only pop and regInfo get the
     * indefinite setting.
     */
    protected void initFields() {
        super.addComponent(certReq);
        super.addComponent(pop);
        pop.setIndefinite(true);
        super.addComponent(regInfo);
        regInfo.setIndefinite(true);
    }

    public KeyUsage getPop() {
        return pop;
    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        initFields();
        return super.getEncoded();
    }
}
