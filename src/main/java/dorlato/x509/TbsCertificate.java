/*
 * Models the to-be-signed part of a certificate as an ASN.1 sequence of ten members in schema
 * order. version, the two unique identifiers and extensions are context-tagged [0] to [3]. The
 * subject public key info and the extensions are held as Asn1Any members. Encoded bytes are
 * cached. getEncoded returns the cache when set; otherwise it clears and re-registers the current
 * fields, encodes and stores the result. The setters only replace fields, so they affect the
 * output only while no cache is held.
 */
package dorlato.x509;

import dorlato.asn1.Asn1Any;
import dorlato.asn1.Sequence;

public class TbsCertificate extends Sequence
{   
    /*
     * TBSCertificate ::= SEQUENCE {  
     *      version               [0]  EXPLICIT Version DEFAULT v1,  
     *      serialNumber          CertificateSerialNumber,  
     *      signature             AlgorithmIdentifier,  
     *      issuer                Name,  
     *      validity              Validity,  
     *      subject               Name,  
     *      subjectPublicKeyInfo  SubjectPublicKeyInfo,  
     *      issuerUniqueID        [1]  IMPLICIT UniqueIdentifier OPTIONAL,  
     *                                -- If present, version MUST be v2 or v3  
     *      subjectUniqueID       [2]  IMPLICIT UniqueIdentifier OPTIONAL,  
     *                                -- If present, version MUST be v2 or v3 
     *      extensions            [3]  EXPLICIT Extensions OPTIONAL  
     *                                -- If present, version MUST be v3  
     *  }  
     */
    
    private Version version;
    private SerialNumber serialNumber;
    private AlgorithmIdentifier signature;
    private X500Name issuer;
    private Validity2 validity;
    private X500Name subject;
    /**
     * Held as Asn1Any, so this member carries whatever value decoding gives it rather than a
     * SubjectPublicKeyInfo structure.
     */
    private Asn1Any subjectPublicKeyInfo;
    private UniqueIdentifier issuerUniqueId;
    private UniqueIdentifier subjectUniqueId;
    /**
     * Certificate3.getExtensionValue reads this member's value as a Vector of Extension entries.
     */
    private Asn1Any extensions;
    /**
     * The cache shared by getEncoded and setEncoded; every buildFields call resets it to null.
     */
    private byte[] encoded;

    /**
     * Uses the name tBSCertificate and otherwise matches the named constructor.
     */
    public TbsCertificate() {
        super("tBSCertificate");
        version = new Version("version");
        serialNumber = new SerialNumber("serialNumber");
        signature = new AlgorithmIdentifier("signature");
        issuer = new X500Name("issuer");
        validity = new Validity2("validity");
        subject = new X500Name("subject");
        subjectPublicKeyInfo = new Asn1Any("subjectPublicKeyInfo");
        issuerUniqueId = new UniqueIdentifier("issuerUniqueID");
        subjectUniqueId = new UniqueIdentifier("subjectUniqueID");
        extensions = new Asn1Any("extensions");
        buildFields();
    }

    public TbsCertificate(final String name) {
        super(name);
        version = new Version("version");
        serialNumber = new SerialNumber("serialNumber");
        signature = new AlgorithmIdentifier("signature");
        issuer = new X500Name("issuer");
        validity = new Validity2("validity");
        subject = new X500Name("subject");
        subjectPublicKeyInfo = new Asn1Any("subjectPublicKeyInfo");
        issuerUniqueId = new UniqueIdentifier("issuerUniqueID");
        subjectUniqueId = new UniqueIdentifier("subjectUniqueID");
        extensions = new Asn1Any("extensions");
        buildFields();
    }

    public void setValidity(final Validity2 validity) {
        this.validity = validity;
    }

    public void setVersion(final Version version) {
        this.version = version;
    }

    public void setSubjectUniqueId(final UniqueIdentifier subjectUniqueId) {
        this.subjectUniqueId = subjectUniqueId;
    }

    public void setIssuerUniqueId(final UniqueIdentifier issuerUniqueId) {
        this.issuerUniqueId = issuerUniqueId;
    }

    public void setSerialNumber(final SerialNumber serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setSubject(final X500Name subject) {
        this.subject = subject;
    }

    public void setIssuer(final X500Name issuer) {
        this.issuer = issuer;
    }

    public void setExtensions(final Asn1Any extensions) {
        this.extensions = extensions;
    }

    /**
     * Presets the bytes getEncoded returns. Passing null forces the next getEncoded to re-encode
     * from the current fields, which setters alone do not do once a cache exists.
     */
    public void setEncoded(final byte[] encoded) {
        this.encoded = encoded;
    }

    public void setSubjectPublicKeyInfo(final Asn1Any subjectPublicKeyInfo) {
        this.subjectPublicKeyInfo = subjectPublicKeyInfo;
    }

    public void setSignature(final AlgorithmIdentifier signature) {
        this.signature = signature;
    }

    public Asn1Any getExtensions() {
        return extensions;
    }

    public Version getVersion() {
        return version;
    }

    public Validity2 getValidity() {
        return validity;
    }

    public UniqueIdentifier getSubjectUniqueId() {
        return subjectUniqueId;
    }

    public X500Name getSubject() {
        return subject;
    }

    public X500Name getIssuer() {
        return issuer;
    }

    public UniqueIdentifier getIssuerUniqueId() {
        return issuerUniqueId;
    }

    protected void buildFields() {
        super.addComponent(version);
        // (byte)-128 is 0x80, the context-specific class, so version becomes [0]. It is DEFAULT,
        // so it may be absent and gets the indefinite flag like the OPTIONAL members.
        version.setIndefinite(true);
        version.setForm(2);
        version.setTagClass((byte)(-128));
        version.setTagNumber(0);
        // serialNumber through subjectPublicKeyInfo are mandatory and untagged, so they are
        // registered without tag or indefinite settings.
        super.addComponent(serialNumber);
        super.addComponent(signature);
        super.addComponent(issuer);
        super.addComponent(validity);
        super.addComponent(subject);
        super.addComponent(subjectPublicKeyInfo);
        // issuerUniqueId is OPTIONAL [1] IMPLICIT in the schema. It gets the indefinite flag and
        // form 1, the form these files pair with IMPLICIT tags.
        super.addComponent(issuerUniqueId);
        issuerUniqueId.setIndefinite(true);
        issuerUniqueId.setForm(1);
        issuerUniqueId.setTagClass((byte)(-128));
        issuerUniqueId.setTagNumber(1);
        // subjectUniqueId gets the same settings as issuerUniqueId, with tag [2].
        super.addComponent(subjectUniqueId);
        subjectUniqueId.setIndefinite(true);
        subjectUniqueId.setForm(1);
        subjectUniqueId.setTagClass((byte)(-128));
        subjectUniqueId.setTagNumber(2);
        // extensions is OPTIONAL [3] EXPLICIT, so it gets the indefinite flag and form 2, the same
        // form as the EXPLICIT version tag above.
        super.addComponent(extensions);
        extensions.setIndefinite(true);
        extensions.setForm(2);
        extensions.setTagClass((byte)(-128));
        extensions.setTagNumber(3);
        // Dropping the cache here means a rebuild always leads to a fresh encoding.
        encoded = null;
    }

    public SerialNumber getSerialNumber() {
        return serialNumber;
    }

    public Asn1Any getSubjectPublicKeyInfo() {
        return subjectPublicKeyInfo;
    }

    public AlgorithmIdentifier getSignature() {
        return signature;
    }

    /**
     * Once a cache exists, field changes are ignored until setEncoded(null) clears it.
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
