/*
 * Encodes the certificate and CRL sets as a two-member ASN.1 sequence. Both members are SetOfType
 * values carrying context-specific tags [0] and [1]. The certificate set is built with a
 * CertificateChoice as its element template, while the CRL set gets no template. getEncoded
 * re-registers the current fields and reapplies their tags and indefinite flag, so sets installed
 * by the setters are encoded with the same tagging.
 */
package dorlato.cms;

import dorlato.asn1.SetOfType;
import dorlato.asn1.Sequence;

/**
 * CMS Certificates and Certificate Revocation List Class
 * CertificatesAndCrls ::= SEQUENCE {
 * certChoices [0] CertificateChoices,
 * crls [1] RevocationInfoChoices OPTIONAL
 * }
 * dependencies: SetOfType, CertificateChoice
 *
 */

public class CertificatesAndCrls extends Sequence {
    private SetOfType certChoices;
    private SetOfType crls;

    public CertificatesAndCrls(String name) {
        super(name);
        certChoices = new SetOfType("certChoices", new CertificateChoice("certChoice"));
        crls = new SetOfType("crls");
        defineComponents();
    }

    public void setCrls(SetOfType crls) {
        this.crls = crls;
    }

    public void setCertChoices(SetOfType certChoices) {
        this.certChoices = certChoices;
    }

    public SetOfType getCertChoices() {
        return certChoices;
    }

    protected void defineComponents() {
        super.addComponent(certChoices);
        // optional, constructed, context-specific [0]
        certChoices.setIndefinite(true);
        certChoices.setForm(1);
        // -128 as a byte is 0x80, the context-specific class bits.
        certChoices.setTagClass((byte) -128);
        certChoices.setTagNumber(0);

        super.addComponent(crls);
        // optional, constructed, context-specific [1]
        crls.setIndefinite(true);
        crls.setForm(1);
        crls.setTagClass((byte) -128);
        crls.setTagNumber(1);
    }

    public SetOfType getCrls() {
        return crls;
    }

    public byte[] getEncoded() {
        super.clearComponents();
        defineComponents();
        return super.getEncoded();
    }
}
