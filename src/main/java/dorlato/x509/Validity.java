/*
 * Holds a validity period as two UtcTimeType fields: notBefore tagged [0] and notAfter tagged [1],
 * both context-specific with form 1 and marked indefinite. getEncoded re-registers the current
 * objects before every encoding, so nothing is cached.
 */
package dorlato.x509;

import dorlato.asn1.Sequence;
import dorlato.asn1.UtcTimeType;

public class Validity extends Sequence {
    private UtcTimeType notBefore = new UtcTimeType("notBefore");
    private UtcTimeType notAfter = new UtcTimeType("notAfter");

    public Validity(String p_name) {
        super(p_name);
        initDefaults();
    }

    public void setNotBefore(UtcTimeType notBefore) {
        this.notBefore = notBefore;
    }

    public void setNotAfter(UtcTimeType notAfter) {
        this.notAfter = notAfter;
    }

    /**
     * Tagging is applied to whatever objects the fields hold, so times passed to the setters are
     * re-tagged when they are encoded.
     */
    protected void initDefaults() {
        super.addComponent(notBefore);
        notBefore.setIndefinite(true);
        notBefore.setForm(1);
        notBefore.setTagClass((byte) -128);
        notBefore.setTagNumber(0);
        super.addComponent(notAfter);
        notAfter.setIndefinite(true);
        notAfter.setForm(1);
        notAfter.setTagClass((byte) -128);
        notAfter.setTagNumber(1);
    }

    /**
     * Re-registering here is what makes setNotBefore and setNotAfter change the encoded output.
     */
    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        initDefaults();
        return super.getEncoded();
    }

    public UtcTimeType getNotBefore() {
        return notBefore;
    }

    public UtcTimeType getNotAfter() {
        return notAfter;
    }
}
