/*
 * Names a signer either by issuer and serial number or by a subject key identifier tagged [0]. It
 * is a ChoiceType with those two alternatives registered in that order. defineComponents runs
 * once, from the constructor; because ChoiceType.addComponent only appends, a second call would
 * list each alternative twice.
 */
package dorlato.cms;

import dorlato.asn1.ChoiceType;
import dorlato.x509.NameComponent;

/**
 * CMS SignerIdentifier Class
 * SignerIdentifier ::= CHOICE {
 * issuerAndSerialNumber IssuerAndSerialNumber,
 * subjectKeyIdentifier [0] SubjectKeyIdentifier }
 * dependencies: IssuerAndSerialNumber, NameComponent, ChoiceType
 *
 */

public class SignerIdentifier extends ChoiceType {
    private IssuerAndSerialNumber issuerAndSerialNumber;
    private NameComponent subjectKeyIdentifier;

    public SignerIdentifier(String name) {
        super(name);
        issuerAndSerialNumber = new IssuerAndSerialNumber("issuerAndSerialNumber");
        subjectKeyIdentifier = new NameComponent("subjectKeyIdentifier");
        defineComponents();
    }

    protected void defineComponents() {
        super.addComponent(issuerAndSerialNumber);
        super.addComponent(subjectKeyIdentifier);
        // constructed, context-specific [0]
        subjectKeyIdentifier.setForm(1);
        subjectKeyIdentifier.setTagClass((byte) -128);
        subjectKeyIdentifier.setTagNumber(0);
    }
}
