/*
 * Models the to-be-signed part of a revocation list as an ASN.1 sequence of seven members in
 * schema order. The optional members carry the indefinite flag, and crlExtensions carries a
 * context-specific [0] tag. Encoded bytes are cached: getEncoded returns the cache when set, and
 * otherwise clears, re-registers the current fields, encodes and stores the result. This class has
 * no setEncoded, so after the first getEncoded the setters no longer change the output.
 */
package dorlato.x509;

import dorlato.asn1.IntegerType;
import dorlato.asn1.Sequence;
import dorlato.asn1.UtcTimeType;

/*
 * TBSCertList  ::=  SEQUENCE  {  
 *      version                 Version OPTIONAL,   
 *                                   -- if present, must be v2  
 *      signature               AlgorithmIdentifier,  
 *      issuer                  Name,  
 *      thisUpdate              Time,  
 *      nextUpdate              Time OPTIONAL,  
 *      revokedCertificates     SEQUENCE OF SEQUENCE  {   
 *           userCertificate         CertificateSerialNumber,   
 *           revocationDate          Time,   
 *           crlEntryExtensions      Extensions OPTIONAL   
 *                                         -- if present, must be v2 
 *      }  OPTIONAL,  
 *      crlExtensions     [0]  EXPLICIT Extensions OPTIONAL  
 *                         -- if present, must be v2  
 *   }
 *      
 */
public class TbsCertList extends Sequence
{
    private IntegerType version;
    private AlgorithmIdentifier signature;
    private X500Name issuer;
    private UtcTimeType thisUpdate;
    private UtcTimeType nextUpdate;
    private RevokedCertificates revokedCertificates;
    private Extensions crlExtensions;
    private byte[] encoded;
    
    public void setRevokedCertificates(final RevokedCertificates revokedCertificates) {
        this.revokedCertificates = revokedCertificates;
    }

    public void setNextUpdate(final UtcTimeType nextUpdate) {
        this.nextUpdate = nextUpdate;
    }

    public void setCrlExtensions(final Extensions crlExtensions) {
        this.crlExtensions = crlExtensions;
    }

    public void setThisUpdate(final UtcTimeType thisUpdate) {
        this.thisUpdate = thisUpdate;
    }

    public void setIssuer(final X500Name issuer) {
        this.issuer = issuer;
    }

    public void setSignature(final AlgorithmIdentifier signature) {
        this.signature = signature;
    }

    public void setVersion(final IntegerType version) {
        this.version = version;
    }

    public X500Name getIssuer() {
        return issuer;
    }

    public Extensions getCrlExtensions() {
        return crlExtensions;
    }

    public UtcTimeType getNextUpdate() {
        return nextUpdate;
    }

    public RevokedCertificates getRevokedCertificates() {
        return revokedCertificates;
    }

    public UtcTimeType getThisUpdate() {
        return thisUpdate;
    }

    public AlgorithmIdentifier getSignature() {
        return signature;
    }

    /**
     * Creates a default object for each member and registers them all. The first getEncoded then
     * rebuilds the list from the same objects unless setters have replaced them.
     */
    public TbsCertList(final String name) {
        super(name);
        version = new IntegerType("version");
        signature = new AlgorithmIdentifier("signature");
        issuer = new X500Name("issuer");
        thisUpdate = new UtcTimeType("thisUpdate");
        nextUpdate = new UtcTimeType("nextUpdate");
        revokedCertificates = new RevokedCertificates("revokedCertificates");
        crlExtensions = new Extensions("crlExtensions");
        this.buildFields();
    }

    protected void buildFields() {
        // version is OPTIONAL and has no tag in the schema, so it gets only the indefinite flag.
        super.addComponent(version);
        version.setIndefinite(true);
        super.addComponent(signature);
        super.addComponent(issuer);
        super.addComponent(thisUpdate);
        // nextUpdate and revokedCertificates are OPTIONAL and untagged, so each gets only the
        // indefinite flag.
        super.addComponent(nextUpdate);
        nextUpdate.setIndefinite(true);
        super.addComponent(revokedCertificates);
        revokedCertificates.setIndefinite(true);
        // crlExtensions is OPTIONAL and, with (byte)-128 as the context-specific class, becomes
        // [0]. It uses form 2, the form these files pair with EXPLICIT tags, matching the schema.
        super.addComponent(crlExtensions);
        crlExtensions.setIndefinite(true);
        crlExtensions.setForm(2);
        crlExtensions.setTagClass((byte)(-128));
        crlExtensions.setTagNumber(0);
        encoded = null;
    }

    public IntegerType getVersion() {
        return version;
    }

    /**
     * A non-null cache is returned unchanged, even if fields were replaced after it was stored.
     * Only the first call, or a call with the cache still null, rebuilds the components and
     * encodes.
     */
    @Override
    public byte[] getEncoded() {
        if (encoded != null) {
            return encoded;
        }
        super.clearComponents();
        this.buildFields();
        return encoded = super.getEncoded();
    }
}
