/*
 * A CHOICE between a cPSuri NamedValue and a UserNotice. It has no setters and no getEncoded
 * override, so its alternatives stay the objects built at construction.
 */
package dorlato.x509;

import dorlato.asn1.ChoiceType;

public class PolicyInformation extends ChoiceType {
    private NamedValue cPSuri = new NamedValue("cPSuri");
    private UserNotice userNotice = new UserNotice("userNotice");


    public PolicyInformation(final String p_name) {
        super(p_name);
        initDefaults();
    }

    protected void initDefaults() {
        super.addComponent(cPSuri);
        super.addComponent(userNotice);
    }
}
