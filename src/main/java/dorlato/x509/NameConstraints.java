package dorlato.x509;

import dorlato.asn1.Sequence;

/**
 * permittedSubtrees is tagged [0] and excludedSubtrees [1], both in the context-specific class and
 * both marked indefinite. The component list is built in the constructor and again on each encoding.
 */
public class NameConstraints extends Sequence {
    private GeneralSubtrees permittedSubtrees = new GeneralSubtrees("permittedSubtrees");
    private GeneralSubtrees excludedSubtrees = new GeneralSubtrees("excludedSubtrees");

    /**
     * Runs from the constructor, and from getEncoded so that objects given to the setters are encoded.
     */
    protected void initDefaults() {
        super.addComponent(permittedSubtrees);
        permittedSubtrees.setIndefinite(true);
        permittedSubtrees.setForm(1);
        permittedSubtrees.setTagClass((byte) -128);
        permittedSubtrees.setTagNumber(0);
        super.addComponent(excludedSubtrees);
        excludedSubtrees.setIndefinite(true);
        excludedSubtrees.setForm(1);
        excludedSubtrees.setTagClass((byte) -128);
        excludedSubtrees.setTagNumber(1);
    }

    public NameConstraints(String p_name) {
        super(p_name);
        initDefaults();

    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        initDefaults();
        return super.getEncoded();
    }

    public void setPermittedSubtrees(GeneralSubtrees permittedSubtrees) {
        this.permittedSubtrees = permittedSubtrees;
    }

    public void setExcludedSubtrees(GeneralSubtrees excludedSubtrees) {
        this.excludedSubtrees = excludedSubtrees;
    }

    public GeneralSubtrees getExcludedSubtrees() {
        return excludedSubtrees;
    }

    public GeneralSubtrees getPermittedSubtrees() {
        return permittedSubtrees;
    }


}
