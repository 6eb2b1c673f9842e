/*
 * Represents a certificate as a three-part sequence: a TBS part, a signature algorithm and a
 * signature. getExtensionValue scans the TBS extensions for an OID and returns the raw value
 * bytes, and the subject and authority key identifier getters decode those bytes into their own
 * types. The encoding is cached in encoded. Setters and initDefaults reset it, and getEncoded
 * rebuilds the component list from the current fields only while the cache is empty. main decodes
 * the file named on the command line and prints the result.
 */
package dorlato.x509;

import dorlato.asn1.Asn1Any;
import dorlato.asn1.OctetStringType;
import dorlato.asn1.Sequence;
import java.io.FileInputStream;
import java.util.Vector;

public class Certificate2 extends Sequence {

    private TbsCertificate tbsCertificate = new TbsCertificate("tbsCertificateFX");
    private Asn1Any signatureAlgorithm = new Asn1Any("signatureAlgorithm");

    private Asn1Any signature = new Asn1Any("signature");
    /**
     * Cached encoding. The setters clear it, so the next getEncoded call encodes the new fields.
     */
    private byte[] encoded;

    public Certificate2() {
        super("certificate");
        initDefaults();
    }

    public Certificate2(final String p_name) {
        super(p_name);
        initDefaults();
    }

    /**
     * Decodes the file named by the first argument and prints the result. Any exception is
     * reported on standard error and the program exits with a non-zero status.
     */
    public static void main(final String args[])
    {
    	try {
            FileInputStream fis = new FileInputStream(args[0]);
    		byte certArray[]	= new byte[fis.available()];
            fis.read(certArray);
            fis.close();
            Sequence certificate = new Certificate2("CertificateFX");
            certificate.decode(certArray);
            System.out.println(certificate.toString());
        }
		catch (Exception e)
		{
			e.printStackTrace();
			System.exit(1);

		}
    }
   public void setTbsCertificate(TbsCertificate p_tbsCert) {
        tbsCertificate = p_tbsCert;
        encoded = null;
    }

    /**
     * Returns the value of the first extension whose OID string equals p_oid, or null when none
     * matches. p_oid must be non-null, since equals is called on it.
     */
    public byte[] getExtensionValue(String p_oid) {
        // If constructed
        if (tbsCertificate != null) {
            // Extensions of the TBS certificate
            final Vector attributeSet = (Vector) tbsCertificate.getExtensions().getValue();
            // The extensions value is cast to a Vector, and each element is cast to Extension.
            for (int i = 0; i < attributeSet.size(); ++i) {
                final Extension attribute = (Extension) attributeSet.elementAt(i);
                if (p_oid.equals((String) attribute.getObjectId().getValue())) {
                    return (byte[]) attribute.getExtensionValue().getValue();
                }
            }
            return null;
        } else {
            return null;

        }
    }

    public void setSignature(Asn1Any signature) {
        this.signature = signature;
        encoded = null;
    }

    public void setSignatureAlgorithm(Asn1Any signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
        encoded = null;
    }
    
    public Asn1Any getSignatureAlgorithm()
    {
    	return signatureAlgorithm;
    }

    public byte[] getSubjectKeyIdentifier() {
        byte[] identValue = this.getExtensionValue("2.5.29.14");
        if (identValue == null)
            return null;
        final OctetStringType subkidOctets = new NameComponent("subkid");
        subkidOctets.decode(identValue);
        final byte[] theSubjectKeyIdentifier = (byte[])subkidOctets.getValue();
        return theSubjectKeyIdentifier;

    }

    public Asn1Any getSignature() {
        return signature;
    }

    public byte[] getAuthorityKeyIdentifier() {
        byte[] identValue = this.getExtensionValue("2.5.29.35");
        if (identValue == null)
            return null;
        AuthorityKeyIdentifier authKid = new AuthorityKeyIdentifier("authkid");
        authKid.decode(identValue);
        byte[] theKeyIdentifier = (byte[])authKid.getKeyIdentifier().getValue();
          return theKeyIdentifier;

    }

    public TbsCertificate getTbsCertificate() {
        return tbsCertificate;
    }

    /**
     * Fixes the encoding order as tbsCertificate, signatureAlgorithm, signature. Resetting encoded
     * means a fresh registration is always encoded again.
     */
    protected void initDefaults() {
        super.addComponent(tbsCertificate);
        super.addComponent(signatureAlgorithm);
        super.addComponent(signature);
        // Cleanup decoder enhancements
        encoded	= null;
    }

    @Override
    public byte[] getEncoded() {
        // Enhancements for decoder
        if (encoded != null)
            return encoded;

        // Initialize for decoding
        super.clearComponents();
        initDefaults();
        encoded	= super.getEncoded();
        return encoded;

    }
}
