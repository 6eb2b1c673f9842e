/*
 * A SET OF with a Certificate3 template. decode forces a SEQUENCE outer tag, and addCertificate
 * gives each certificate a context-specific tag.
 */
package dorlato.x509;

import dorlato.asn1.SetOfType;

public class CertificateSequence extends SetOfType {
    public CertificateSequence(String p_name) {
        super(p_name, new Certificate3("certs"));
    }

    /**
     * Forces the outer tag to SEQUENCE (0x30) before decoding.
     */
    @Override
    public void decode(byte[] p_encoded) {
        // The caller's array is rewritten in place, and an empty array throws
        // ArrayIndexOutOfBoundsException.
        if (p_encoded[0] != 48) {
            p_encoded[0] = 48;
        }
        super.decode(p_encoded);
    }

    public void addCertificate(Certificate3 p_cert, final int p_tagNumber) {
        p_cert.setForm(2);
        p_cert.setTagClass((byte) -128);
        p_cert.setTagNumber(p_tagNumber);
        super.addComponent(p_cert);

    }

}
