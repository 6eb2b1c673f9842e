/*
 * Builds a sequence of a policy identifier, a ClassList bit string and a set of security
 * categories, tagged 0, 1 and 2 in that order. getEncoded rebuilds the components each time, so
 * replacements set through the setters are encoded and retagged.
 */
package dorlato.attrcert;

import dorlato.asn1.Asn1ObjectIdentifier;
import dorlato.asn1.Sequence;
import dorlato.asn1.SetOfType;

public class Clearance extends Sequence {
    private Asn1ObjectIdentifier policyId = new Asn1ObjectIdentifier("policyId");
    private ClassList classList = new ClassList("classList");

    private SetOfType securityCategories = new SetOfType("securityCategories");

    public Clearance(String id) {
        super(id);
        addFields();
    }

    public void setClassList(ClassList classList) {
        this.classList = classList;
    }

    public void setPolicyId(Asn1ObjectIdentifier policyId) {
        this.policyId = policyId;
    }

    public void setSecurityCategories(SetOfType securityCategories) {
        this.securityCategories = securityCategories;
    }

    public SetOfType getSecurityCategories() {
        return securityCategories;
    }

    public Asn1ObjectIdentifier getPolicyId() {
        return policyId;
    }

    public ClassList getClassList() {
        return classList;
    }

    protected void addFields() {
        super.addComponent(policyId);
        policyId.setForm(1);
        policyId.setTagClass((byte) -128);
        policyId.setTagNumber(0);
        super.addComponent(classList);
        classList.setForm(1);
        classList.setTagClass((byte) -128);
        classList.setTagNumber(1);
        // The category set is the only part that also gets the indefinite flag. Like the other
        // tagged parts, it receives its settings after registration, on the same object, and a
        // null set makes addFields throw here.
        super.addComponent(securityCategories);
        securityCategories.setIndefinite(true);
        securityCategories.setForm(1);
        securityCategories.setTagClass((byte) -128);
        securityCategories.setTagNumber(2);
    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        addFields();
        return super.getEncoded();
    }
}
