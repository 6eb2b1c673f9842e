/*
 * Pairs a not-before and a not-after GeneralizedTime in a sequence, registered in that order.
 * Setters replace either time, and getEncoded clears and re-registers both before delegating, so a
 * replaced time is the one encoded.
 */
package dorlato.attrcert;

import dorlato.asn1.GeneralizedTime;
import dorlato.asn1.Sequence;

public class AttCertValidity extends Sequence {
    private GeneralizedTime notBeforeTime = new GeneralizedTime("notBeforeTime");
    private GeneralizedTime notAfterTime = new GeneralizedTime("notAfterTime");

    public AttCertValidity(String id) {
        super(id);
        addFields();
    }

    public void setNotAfterTime(GeneralizedTime notAfterTime) {
        this.notAfterTime = notAfterTime;
    }

    public void setNotBeforeTime(GeneralizedTime notBeforeTime) {
        this.notBeforeTime = notBeforeTime;
    }

    public GeneralizedTime getNotAfterTime() {
        return notAfterTime;
    }

    protected void addFields() {
        super.addComponent(notBeforeTime);
        super.addComponent(notAfterTime);
    }

    public GeneralizedTime getNotBeforeTime() {
        return notBeforeTime;
    }

    @Override
    public byte[] getEncoded() {
        // Without this clear, the following addFields call would hand both times to addComponent
        // again on top of the registration made in the constructor.
        super.clearComponents();
        addFields();
        return super.getEncoded();
    }
}
