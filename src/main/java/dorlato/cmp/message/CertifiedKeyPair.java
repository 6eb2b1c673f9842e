/*
 * A Sequence with one component, an EncryptedCertificate choice, whose tagging the caller sets
 * through setCertOrEncCert.
 */
package dorlato.cmp.message;

import dorlato.asn1.Sequence;

public class CertifiedKeyPair extends Sequence {
    private EncryptedCertificate certOrEncCert = new EncryptedCertificate("certOrEncCert");

    public CertifiedKeyPair() {
        super("certifiedKeyPair");
        registerFields();
    }

    public CertifiedKeyPair(String id) {
        super(id);
        registerFields();
    }

    /**
     * Mutates the passed choice itself into a context-specific (0x80) tag with form 2 and the
     * given number, so tagNumber 1 gives [1]; the default choice made in the field initializer is
     * never tagged this way.
     */
    public void setCertOrEncCert(EncryptedCertificate crt, int tagNumber) {
        certOrEncCert = crt;
        crt.setForm(2);
        certOrEncCert.setTagClass((byte) 0x80);
        certOrEncCert.setTagNumber(tagNumber);
    }

    public EncryptedCertificate getCertOrEncCert() {
        return certOrEncCert;
    }

    protected void registerFields() {
        super.addComponent(certOrEncCert);
    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        registerFields();
        return super.getEncoded();
    }
}
