/*
 * A choice between a Certificate3 and an EncKeyWithId, registered once in the constructor and told
 * apart by context-specific tags.
 */
package dorlato.cmp.message;

import dorlato.asn1.ChoiceType;
import dorlato.x509.Certificate3;

public class EncryptedCertificate extends ChoiceType {
    private Certificate3 certificate = new Certificate3("certificate");
    private EncKeyWithId encryptedCert = new EncKeyWithId("encryptedCert");

    public EncryptedCertificate(String id) {
        super(id);
        registerFields();
    }

    /**
     * Registration order fixes the tags: certificate is [0] and encryptedCert is [1], both with
     * form 1.
     */
    protected void registerFields() {
        super.addComponent(certificate);
        certificate.setForm(1);
        certificate.setTagClass((byte) 0x80);
        certificate.setTagNumber(0);

        super.addComponent(encryptedCert);
        encryptedCert.setForm(1);
        encryptedCert.setTagClass((byte) 0x80);
        encryptedCert.setTagNumber(1);
    }
}
