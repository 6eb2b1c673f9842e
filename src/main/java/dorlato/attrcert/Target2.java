/*
 * Models a choice among a target name, a target group and a TargetCert, tagged 0, 1 and 2. With no
 * setters, getters or getEncoded override, the three objects registered in the constructor are the
 * ones this class keeps.
 */
package dorlato.attrcert;

import dorlato.asn1.ChoiceType;
import dorlato.x509.GeneralName;

public class Target2 extends ChoiceType {
    private GeneralName targetName = new GeneralName("targetName");
    private GeneralName targetGroup = new GeneralName("targetGroup");
    private TargetCert targetCert = new TargetCert("targetCert");

    public Target2(String id) {
        super(id);
        addFields();
    }

    protected void addFields() {
        super.addComponent(targetName);
        targetName.setForm(1);
        targetName.setTagClass((byte) -128);
        targetName.setTagNumber(0);
        super.addComponent(targetGroup);
        targetGroup.setForm(1);
        targetGroup.setTagClass((byte) -128);
        targetGroup.setTagNumber(1);
        super.addComponent(targetCert);
        targetCert.setForm(1);
        targetCert.setTagClass((byte) -128);
        targetCert.setTagNumber(2);
    }
}
