/*
 * Models a certificate as a three-member ASN.1 sequence: the to-be-signed part, the signature
 * algorithm and the signature bit string, registered in that order. Encoded bytes are cached in
 * rawData. decode stores its input there, and getEncoded returns it when present; otherwise
 * getEncoded rebuilds the component list from the current fields, encodes and caches the result.
 * setKeepRaw(true) makes decode keep only the bytes without parsing them. decode2 parses through
 * the superclass directly, so it neither honours keepRaw nor sets rawData.
 */
package dorlato.x509;

import java.io.FileInputStream;
import java.util.Vector;

import dorlato.asn1.BitString;
import dorlato.asn1.OctetStringType;
import dorlato.asn1.Sequence;
import dorlato.util.ByteUtil;

/*
 * Certificate ::= SEQUENCE {  
 *      tbsCertificate       TBSCertificate,  
 *      signatureAlgorithm   AlgorithmIdentifier,  
 *      signature            BIT STRING  }
 *      
 */
public class Certificate3 extends Sequence
{
    private TBSCertificate tbsCertificate = new TBSCertificate("tbsCertificate");
    private AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier("signatureAlgorithm");
    private BitString signature = new BitString("signature");
    private byte[] rawData;
    private boolean keepRaw;

    public Certificate3()
    {
        super("certificate");
        buildFields();
    }

    public Certificate3(final String name)
    {
        super(name);
        buildFields();
    }

    /**
     * Decodes the file named by the first argument and prints it. Any exception, including a
     * missing argument, is printed to standard error and ends the process with a non-zero status.
     */
    public static void main(final String[] args) {
        try {
            final FileInputStream fis = new FileInputStream(args[0]);
            final byte[] publicKeyEncoded = new byte[fis.available()];
            fis.read(publicKeyEncoded);
            fis.close();
            final Certificate3 publicKeyInfo = new Certificate3("Certificate");
            publicKeyInfo.decode2(publicKeyEncoded);
            System.out.println(publicKeyInfo.toString());
            // The to-be-signed part is encoded and cached on this call through its own getEncoded,
            // then formatted by ByteUtil.
            System.out.println(ByteUtil.format(publicKeyInfo.getTbsCertificate().getEncoded()));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
    }

    @Override
    public void decode(final byte[] buffer) {
        // With keepRaw set, the members stay as constructed and only the bytes are kept. In either
        // case rawData is replaced, so a later getEncoded returns exactly this buffer, and setters
        // called afterwards do not change it.
        if (!keepRaw) {
            super.decode(buffer);
        }
        rawData = buffer;
    }

    public void setTbsCertificate(final TBSCertificate tbsCertificate) {
        this.tbsCertificate = tbsCertificate;
    }

    public void setSignature(final BitString signature) {
        this.signature = signature;
    }

    /**
     * Takes effect only for calls to decode made after it; decode2 does not read this flag.
     */
    public void setKeepRaw(final boolean keepRaw) {
        this.keepRaw = keepRaw;
    }

    /**
     * Reads the extensions value as a Vector of Extension entries. It returns the extension value
     * bytes of the first entry whose object identifier string equals oid. It returns null when
     * tbsCertificate is null or when no entry matches.
     */
    public byte[] getExtensionValue(final String oid) {
        if (tbsCertificate == null) {
            return null;
        }
        final Vector ext = (Vector)tbsCertificate.getExtensions().getValue();
        for (int i = 0; i < ext.size(); ++i) {
            final Extension extension = (Extension)ext.elementAt(i);
            final String id = (String)extension.getObjectId().getValue();
            if (oid.equals(id)) {
                final byte[] eval = (byte[])extension.getExtensionValue().getValue();
                return eval;
            }
        }
        return null;
    }

    public void decode2(final byte[] encoded) {
        super.decode(encoded);
    }

    public void setSignatureAlgorithm(final AlgorithmIdentifier signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public byte[] getSubjectKeyIdentifier() {
        final byte[] subkid = this.getExtensionValue("2.5.29.14");
        if (subkid == null) {
            return null;
        }
        // The extension value is itself an OCTET STRING. NameComponent is an OctetStringType, so
        // decoding into it unwraps the inner key identifier bytes.
        final OctetStringType osWrapper = new NameComponent("subkid");
        osWrapper.decode(subkid);
        return (byte[])osWrapper.getValue();
    }

    public byte[] getAuthorityKeyIdentifier() {
        final byte[] authkid = this.getExtensionValue("2.5.29.35");
        if (authkid == null) {
            return null;
        }
        // Decodes the extension value as an AuthorityKeyIdentifier and returns only its
        // keyIdentifier member's bytes.
        final AuthorityKeyIdentifier akiWrapper = new AuthorityKeyIdentifier("authkid");
        akiWrapper.decode(authkid);
        return (byte[])akiWrapper.getKeyIdentifier().getValue();
    }

    public BitString getSignature() {
        return signature;
    }

    public AlgorithmIdentifier getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public TBSCertificate getTbsCertificate() {
        return tbsCertificate;
    }

    protected void buildFields() {
        super.addComponent(tbsCertificate);
        super.addComponent(signatureAlgorithm);
        super.addComponent(signature);
        // Because every rebuild clears rawData, the constructor leaves the cache empty, and
        // getEncoded stores a fresh encoding right after it rebuilds.
        rawData = null;
    }

    /**
     * A cached encoding, from decode or an earlier call, wins over the current fields. Only
     * without one are the components re-registered, so objects passed to setters are picked up,
     * encoded and cached.
     */
    @Override
    public byte[] getEncoded() {
        if (rawData != null) {
            return rawData;
        }
        super.clearComponents();
        this.buildFields();
        return rawData = super.getEncoded();
    }
}
