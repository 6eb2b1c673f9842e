/*
 * Holds a sequence of four integers, p, q, g and j, followed by a ValidationParams structure, with
 * j and validationParams marked indefinite. Setters swap the field objects. getEncoded
 * re-registers the current objects before each encoding, so no encoding is cached.
 */
package dorlato.x509;

import dorlato.asn1.IntegerType;
import dorlato.asn1.Sequence;

public class DssParameters extends Sequence {
    private IntegerType p;
    private IntegerType q;
    private IntegerType g;
    private IntegerType j;
    private ValidationParams validationParams;

    public DssParameters(String p_name) {
        super(p_name);
        // These are created before initDefaults runs, because initDefaults registers whatever
        // objects the fields hold at that moment.
        p = new IntegerType("p");
        q = new IntegerType("q");
        g = new IntegerType("g");
        j = new IntegerType("j");
        validationParams = new ValidationParams("validationParams");
        initDefaults();
    }

    public void setValidationParams(ValidationParams validationParams) {
        this.validationParams = validationParams;
    }

    public void setJ(IntegerType j) {
        this.j = j;
    }

    public void setG(IntegerType g) {
        this.g = g;
    }

    public void setP(IntegerType p) {
        this.p = p;
    }

    public void setQ(IntegerType q) {
        this.q = q;
    }

    public IntegerType getP() {
        return p;
    }

    public IntegerType getQ() {
        return q;
    }

    public IntegerType getG() {
        return g;
    }

    public IntegerType getJ() {
        return j;
    }

    public ValidationParams getValidationParams() {
        return validationParams;
    }

    /**
     * Registration order (p, q, g, j, validationParams) is the encoding order. The indefinite
     * flags are set again on each call, so objects passed to setJ and setValidationParams receive
     * them too.
     */
    protected void initDefaults() {
        super.addComponent(p);
        super.addComponent(q);
        super.addComponent(g);
        super.addComponent(j);
        j.setIndefinite(true);
        super.addComponent(validationParams);
        validationParams.setIndefinite(true);
    }

    /**
     * Re-registering here is what makes the setters change the encoded output.
     */
    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        initDefaults();
        return super.getEncoded();
    }
}
