/*
 * Models a choice between a plain name list and a V2Form, where only the V2Form gets tag settings;
 * with no setters or getEncoded override, components are registered once, in the constructor.
 */
package dorlato.attrcert;

import dorlato.asn1.ChoiceType;
import dorlato.x509.GeneralNames;

public class AttCertIssuer extends ChoiceType {
    private GeneralNames v1Form = new GeneralNames("v1Form");
    private V2Form v2Form = new V2Form("v2Form");

    public AttCertIssuer(String id) {
        super(id);
        addFields();
    }

    protected void addFields() {
        super.addComponent(v1Form);
        super.addComponent(v2Form);
        v2Form.setForm(1);
        v2Form.setTagClass((byte) -128);
        v2Form.setTagNumber(0);
    }
}
