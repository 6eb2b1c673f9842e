/*
 * Models policy constraints as an ASN.1 sequence of two optional members, tagged context-specific
 * [0] and [1]. The constructor creates SequenceElement members and registers them. The setters
 * swap the field objects, and the getEncoded override brings those objects into the encoding.
 * Every registration reapplies the tag settings, so a replacement object is tagged by its position
 * here.
 */
package dorlato.x509;

import dorlato.asn1.Sequence;

/*
 * PolicyConstraints ::= SEQUENCE {  
 *      requireExplicitPolicy           [0] SkipCerts OPTIONAL,  
 *      inhibitPolicyMapping            [1] SkipCerts OPTIONAL }
 * 
 */
public class PolicyConstraints extends Sequence
{
    private SequenceElement requireExplicitPolicy;
    private SequenceElement inhibitPolicyMapping;

    public PolicyConstraints(final String name) {
        super(name);
        requireExplicitPolicy = new SequenceElement("requireExplicitPolicy");
        inhibitPolicyMapping = new SequenceElement("inhibitPolicyMapping");
        this.buildFields();
    }

    public void setRequireExplicitPolicy(final SequenceElement requireExplicitPolicy) {
        this.requireExplicitPolicy = requireExplicitPolicy;
    }

    public void setInhibitPolicyMapping(final SequenceElement inhibitPolicyMapping) {
        this.inhibitPolicyMapping = inhibitPolicyMapping;
    }

    public SequenceElement getRequireExplicitPolicy() {
        return requireExplicitPolicy;
    }

    public SequenceElement getInhibitPolicyMapping() {
        return inhibitPolicyMapping;
    }

    protected void buildFields() {
        // (byte)-128 is the context-specific class. requireExplicitPolicy takes [0] and
        // inhibitPolicyMapping takes [1], both with form 1. Both are OPTIONAL in the schema, so
        // both get the indefinite flag, as OPTIONAL members do throughout these files.
        super.addComponent(requireExplicitPolicy);
        requireExplicitPolicy.setIndefinite(true);
        requireExplicitPolicy.setForm(1);
        requireExplicitPolicy.setTagClass((byte)(-128));
        requireExplicitPolicy.setTagNumber(0);
        super.addComponent(inhibitPolicyMapping);
        inhibitPolicyMapping.setIndefinite(true);
        inhibitPolicyMapping.setForm(1);
        inhibitPolicyMapping.setTagClass((byte)(-128));
        inhibitPolicyMapping.setTagNumber(1);
    }

    /**
     * Re-registering here is what makes the setters change the encoded output.
     */
    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        buildFields();
        return super.getEncoded();
    }
}
