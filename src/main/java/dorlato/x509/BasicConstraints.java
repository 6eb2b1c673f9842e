package dorlato.x509;

import dorlato.asn1.BooleanType;
import dorlato.asn1.IntegerType;
import dorlato.asn1.Sequence;

/**
 * A sequence of cA and pathLenConstraint, both marked indefinite. Nothing is cached here: every
 * getEncoded rebuilds the component list, so fields replaced through setters are the ones encoded.
 */
public class BasicConstraints extends Sequence {
    /**
     * <code>BOOLEAN</code> specifying if cetificate a CA certificate or Not
     */
    private BooleanType cA = new BooleanType("cA");
    private IntegerType pathLenConstraint = new IntegerType("pathLenConstraint");

    protected void initDefaults() {
        super.addComponent(cA);
        cA.setIndefinite(true);
        super.addComponent(pathLenConstraint);
        pathLenConstraint.setIndefinite(true);
    }

    /**
     * Creates a new BasicConstraints object with the given name.
     */
    public BasicConstraints(final String p_name) {
        super(p_name);
        initDefaults();
    }

    /** Set the <code>cA</code> field of this basic constraints field. */
    public void setCA(final BooleanType p_cA) {
        cA = p_cA;
    }

    /**
     * Set the <code>pathLenConstraint</code> field of this basic constraints field.
     */
    public void setPathLenConstraint(final IntegerType p_pathLen) {
        pathLenConstraint = p_pathLen;
    }

    public IntegerType getPathLenConstraint() {
        return pathLenConstraint;
    }

    public BooleanType getCA() {
        return cA;
    }

    @Override
    public byte[] getEncoded() {
        // Clear before re-registering so the two components are not appended again on each call.
        super.clearComponents();
        initDefaults();
        return super.getEncoded();
    }
}
