package dorlato.x509;

import dorlato.asn1.Sequence;

/**
 * A base GeneralName followed by minimum [0] and maximum [1], both in the context-specific class.
 */
public class GeneralSubtree extends Sequence {
//    GeneralSubtree ::= SEQUENCE {
//        base GeneralName,
//        minimum[0]BaseDistance DEFAULT 0,
//        maximum[1]BaseDistance OPTIONAL }

    private GeneralName base = new GeneralName("base");
    private CertificateSerialNumber minimum = new CertificateSerialNumber("minimum");
    private CertificateSerialNumber maximum = new CertificateSerialNumber("maximum");

    public GeneralSubtree(String p_name) {
        super(p_name);
        initDefaults();
    }

    public void setMaximum(CertificateSerialNumber maximum) {
        this.maximum = maximum;
    }

    public void setBase(GeneralName base) {
        this.base = base;
    }

    public void setMinimum(CertificateSerialNumber minimum) {
        this.minimum = minimum;
    }

    public CertificateSerialNumber getMaximum() {
        return maximum;
    }

    protected void initDefaults() {
        super.addComponent(base);
        super.addComponent(minimum);
        // DEFAULT 0: like maximum, left out of the encoding when it has no value.
        minimum.setIndefinite(true);
        minimum.setForm(1);
        minimum.setTagClass((byte) -128);
        minimum.setTagNumber(0);
        super.addComponent(maximum);
        maximum.setIndefinite(true);
        maximum.setForm(1);
        maximum.setTagClass((byte) -128);
        maximum.setTagNumber(1);
    }

    /**
     * Re-registering here is what makes setBase, setMinimum and setMaximum change the encoded output.
     */
    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        initDefaults();
        return super.getEncoded();
    }

    public CertificateSerialNumber getMinimum() {
        return minimum;
    }

    public GeneralName getBase() {
        return base;
    }
}
