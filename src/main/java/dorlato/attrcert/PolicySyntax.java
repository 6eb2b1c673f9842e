/*
 * Pairs a name list, tagged 0 and given the indefinite flag, with a plain SequenceOf of values.
 * getEncoded re-registers both, so setter replacements are encoded and retagged.
 */
package dorlato.attrcert;

import dorlato.asn1.Sequence;
import dorlato.asn1.SequenceOf;
import dorlato.x509.GeneralNames;

public class PolicySyntax extends Sequence {
    private GeneralNames policyAuthority = new GeneralNames("policyAuthority");

    /**
     * Created without an element template, unlike ObjectIdList and Targets, which pass one to
     * SequenceOf.
     */
    private SequenceOf values = new SequenceOf("values");

    public PolicySyntax(String id) {
        super(id);
        addFields();
    }

    public void setPolicyAuthority(GeneralNames policyAuthority) {
        this.policyAuthority = policyAuthority;
    }

    public void setValues(SequenceOf values) {
        this.values = values;
    }

    public GeneralNames getPolicyAuthority() {
        return policyAuthority;
    }

    public SequenceOf getValues() {
        return values;
    }

    protected void addFields() {
        super.addComponent(policyAuthority);
        // Settings are applied after registration to the same object; a null authority from
        // setPolicyAuthority makes this line throw.
        policyAuthority.setIndefinite(true);
        policyAuthority.setForm(1);
        policyAuthority.setTagClass((byte) -128);
        policyAuthority.setTagNumber(0);
        super.addComponent(values);
    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        addFields();
        return super.getEncoded();
    }
}
