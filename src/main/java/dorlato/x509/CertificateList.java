/*
 * Models a certificate revocation list as an ASN.1 sequence of the to-be-signed list, the
 * signature algorithm and the signature value, registered in that order by both constructors. The
 * setters replace member objects and raise tbsModified. That flag makes every later getEncoded
 * re-register the components, so the replaced objects are the ones encoded. Decoding uses the
 * inherited Sequence.decode, since decode is not overridden here.
 */
package dorlato.x509;

import java.io.FileInputStream;

import dorlato.asn1.BitString;
import dorlato.asn1.Sequence;

public class CertificateList extends Sequence
{
    private TbsCertList tbsCertList;
    private AlgorithmIdentifier signatureAlgorithm;
    private BitString signatureValue;
    /**
     * Set by the setters and never cleared. While it is false, getEncoded uses the
     * component list built in the constructor.
     */
    boolean tbsModified;

    /**
     * Uses the name CertList and otherwise matches the named constructor.
     */
    public CertificateList() {
        super("CertList");
        tbsCertList = new TbsCertList("tbsCertList");
        signatureAlgorithm = new AlgorithmIdentifier("signatureAlgorithm");
        signatureValue = new BitString("signatureValue");
        this.buildFields();
    }

    public CertificateList(final String name) {
        super(name);
        tbsCertList = new TbsCertList("tbsCertList");
        signatureAlgorithm = new AlgorithmIdentifier("signatureAlgorithm");
        signatureValue = new BitString("signatureValue");
        this.buildFields();
    }

    /**
     * Decodes the file named by the first argument and prints it. Any exception is reported on the
     * error stream.
     */
    public static void main(final String[] args) {
        try {
            final FileInputStream fis = new FileInputStream(args[0]);
            final byte[] publicKeyEncoded = new byte[fis.available()];
            fis.read(publicKeyEncoded);
            fis.close();
            final Sequence publicKeyInfo = new CertificateList("CertificateList");
            publicKeyInfo.decode(publicKeyEncoded);
            System.out.println(publicKeyInfo.toString());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The flag is what makes getEncoded switch to the new object; the assignment alone would leave
     * the constructor's member registered.
     */
    public void setTbsCertList(final TbsCertList tbsCertList) {
        this.tbsModified = true;
        this.tbsCertList = tbsCertList;
    }

    public void setSignatureValue(final BitString signatureValue) {
        this.tbsModified = true;
        this.signatureValue = signatureValue;
    }

    public void setSignatureAlgorithm(final AlgorithmIdentifier signatureAlgorithm) {
        this.tbsModified = true;
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public BitString getSignatureValue() {
        return signatureValue;
    }

    public TbsCertList getTbsCertList() {
        return tbsCertList;
    }

    public AlgorithmIdentifier getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    protected void buildFields() {
        super.addComponent(tbsCertList);
        super.addComponent(signatureAlgorithm);
        super.addComponent(signatureValue);
    }

    @Override
    public byte[] getEncoded() {
        // When no setter has run, the component list from the constructor is encoded as is. Once
        // any setter has run, the list is rebuilt on every call.
        if (this.tbsModified) {
            super.clearComponents();
            this.buildFields();
        }
        return super.getEncoded();
    }
}
