/*
 * Defines the certificate alternatives of a CMS CertificateChoices value on top of ChoiceType: an
 * X.509 certificate, an untyped extended certificate, and a v1 attribute certificate. The
 * constructors build the three alternatives and register them once. ChoiceType.decode then tries
 * them in registration order, certificate first, and decodes the first one whose tag matches or
 * whose length is zero.
 */
package dorlato.cms;

import dorlato.asn1.Asn1Any;
import dorlato.asn1.ChoiceType;
import dorlato.x509.Certificate3;

/**
 * CMS CertificateChoices Class
 * CertificateChoices ::= CHOICE {
 * certificate Certificate,
 * extendedCertificate [0] IMPLICIT ExtendedCertificate,
 * -- Obsolete
 * v1AttrCert [1] IMPLICIT AttributeCertificate,
 * -- Obsolete
 * v2AttrCert [2] IMPLICIT AttributeCertificateV2 }
 * (Only certificate, extendedCertificate and v1AttrCert are defined here)
 */

public class CertificateChoice extends ChoiceType {
    private Certificate3 certificate;
    private Asn1Any extendedCertificate;
    private AttributeCertificate v1AttrCert;

    public CertificateChoice() {
        super("certChoices");
        certificate = new Certificate3("certificate");
        extendedCertificate = new Asn1Any("extendedCertificate");
        v1AttrCert = new AttributeCertificate("v1AttrCert");
        defineComponents();
    }

    public CertificateChoice(String name) {
        super(name);
        certificate = new Certificate3("certificate");
        extendedCertificate = new Asn1Any("extendedCertificate");
        v1AttrCert = new AttributeCertificate("v1AttrCert");
        defineComponents();
    }

    /**
     * ChoiceType.addComponent appends without checking for duplicates, and there is no clear step
     * here. This must therefore run only once per instance, or each alternative would be listed
     * twice.
     */
    protected void defineComponents() {
        super.addComponent(certificate);
        super.addComponent(extendedCertificate);
        // constructed, context-specific [0]
        extendedCertificate.setForm(1);
        // (byte) -128 is 0x80, the top two bits 10 that BER uses for the context-specific class.
        extendedCertificate.setTagClass((byte) -128);
        extendedCertificate.setTagNumber(0);

        super.addComponent(v1AttrCert);
        // constructed, context-specific [1]
        v1AttrCert.setForm(1);
        v1AttrCert.setTagClass((byte) -128);
        v1AttrCert.setTagNumber(1);
    }
}
