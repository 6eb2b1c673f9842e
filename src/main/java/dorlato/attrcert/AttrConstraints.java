/*
 * Builds a sequence of a path length integer, two object-identifier lists and a boolean. The two
 * lists get the indefinite flag, the same form and class values, and tag numbers 0 and 1. The
 * integer gets only the indefinite flag, and the boolean gets no settings. As in the sibling
 * classes, getEncoded rebuilds the component list, so setter replacements and their tag settings
 * take effect.
 */
package dorlato.attrcert;

import dorlato.asn1.BooleanType;
import dorlato.asn1.IntegerType;
import dorlato.asn1.Sequence;

public class AttrConstraints extends Sequence {
    private IntegerType pathLenConstraint = new IntegerType(
            "pathLenConstraint");

    private ObjectIdList permittedAttrs = new ObjectIdList("permittedAttrs");
    private ObjectIdList excludedAttrs = new ObjectIdList("excludedAttrs");

    private BooleanType permitUnSpecified = new BooleanType("permitUnSpecified");

    public AttrConstraints(String id) {
        super(id);
        addFields();
    }

    public void setPermittedAttrs(ObjectIdList permittedAttrs) {
        this.permittedAttrs = permittedAttrs;
    }

    public void setExcludedAttrs(ObjectIdList excludedAttrs) {
        this.excludedAttrs = excludedAttrs;
    }

    public void setPermitUnSpecified(BooleanType permitUnSpecified) {
        this.permitUnSpecified = permitUnSpecified;
    }

    public void setPathLenConstraint(IntegerType pathLenConstraint) {
        this.pathLenConstraint = pathLenConstraint;
    }

    public BooleanType getPermitUnSpecified() {
        return permitUnSpecified;
    }

    public ObjectIdList getExcludedAttrs() {
        return excludedAttrs;
    }

    public ObjectIdList getPermittedAttrs() {
        return permittedAttrs;
    }

    public IntegerType getPathLenConstraint() {
        return pathLenConstraint;
    }

    /**
     * Settings go onto whatever object each field holds at call time, so a list passed to a setter
     * is retagged on the next getEncoded. A null list makes this method throw at its setIndefinite
     * call.
     */
    protected void addFields() {
        super.addComponent(pathLenConstraint);
        pathLenConstraint.setIndefinite(true);
        super.addComponent(permittedAttrs);
        permittedAttrs.setIndefinite(true);
        permittedAttrs.setForm(1);
        permittedAttrs.setTagClass((byte) -128);
        permittedAttrs.setTagNumber(0);
        super.addComponent(excludedAttrs);
        excludedAttrs.setIndefinite(true);
        excludedAttrs.setForm(1);
        excludedAttrs.setTagClass((byte) -128);
        excludedAttrs.setTagNumber(1);
        super.addComponent(permitUnSpecified);
    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        addFields();
        return super.getEncoded();
    }
}
