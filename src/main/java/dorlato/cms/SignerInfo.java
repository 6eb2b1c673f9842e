/*
 * Models one CMS signer as a seven-member sequence: version, signer identifier, digest algorithm,
 * signed attributes under [0], signature algorithm, signature octets and unsigned attributes under
 * [1]. sid is typed IssuerAndSerialNumber, so a subject key identifier cannot be stored. Both
 * constructors build the same defaults and differ only in the sequence name; the no-argument one
 * uses si. getEncoded re-registers the current fields and reapplies the tagging of the two
 * attribute members, so setters may install replacements at any time before encoding.
 */
package dorlato.cms;

import dorlato.asn1.Asn1Any;
import dorlato.asn1.IntegerType;
import dorlato.asn1.OctetStringType;
import dorlato.asn1.Sequence;
import dorlato.x509.AlgorithmIdentifier;

/**
 * CMS Signer Info Class
 * SignerInfo ::= SEQUENCE {
 * version Version,
 * sid SignerIdentifier,
 * digestAlgorithm DigestAlgorithmIdentifier,
 * signedAttrs [0] IMPLICIT SignedAttributes OPTIONAL,
 * signatureAlgorithm SignatureAlgorithmIdentifier,
 * signature SignatureValue,
 * unsignedAttrs [1] IMPLICIT UnsignedAttributes OPTIONAL
 * }
 * SignerIdentifier ::= CHOICE {
 * issuerAndSerialNumber IssuerAndSerialNumber,
 * subjectKeyIdentifier [0] SubjectKeyIdentifier }
 *
 * (But, use only IssuerAndSerialNumber in this project)
 * dependencies: IssuerAndSerialNumber, SignedAttributes,
 *               AlgorithmIdentifier, Asn1Any, IntegerType, OctetStringType
 */
public class SignerInfo extends Sequence {
    private IntegerType version;
    private IssuerAndSerialNumber sid;
    private AlgorithmIdentifier digestAlgorithm;
    /**
     * SignedAttributes caches the bytes it decodes and returns them from getEncoded, after
     * rewriting their first byte to 49 (0x31, the universal SET tag). The cached bytes therefore
     * start with the SET tag, while defineComponents sets tag [0] on the object.
     */
    private SignedAttributes signedAttrs;
    private AlgorithmIdentifier signatureAlgorithm;
    private OctetStringType signature;
    /**
     * Unsigned attributes are not parsed into a structure; they are kept as an Asn1Any tagged [1]
     * by defineComponents.
     */
    private Asn1Any unsignedAttrs;

    public SignerInfo() {
        super("si");
        version = new IntegerType("version");
        sid = new IssuerAndSerialNumber("sid");
        digestAlgorithm = new AlgorithmIdentifier("digestAlgorithm");
        signedAttrs = new SignedAttributes("signedAttrs");
        signatureAlgorithm = new AlgorithmIdentifier("signatureAlgorithm");
        signature = new OctetStringType("signature");
        unsignedAttrs = new Asn1Any("unsignedAttrs");
        defineComponents();
    }

    public SignerInfo(String name) {
        super(name);
        version = new IntegerType("version");
        sid = new IssuerAndSerialNumber("sid");
        digestAlgorithm = new AlgorithmIdentifier("digestAlgorithm");
        signedAttrs = new SignedAttributes("signedAttrs");
        signatureAlgorithm = new AlgorithmIdentifier("signatureAlgorithm");
        signature = new OctetStringType("signature");
        unsignedAttrs = new Asn1Any("unsignedAttrs");
        defineComponents();

    }

    public void setSignedAttrs(SignedAttributes signedAttrs) {
        this.signedAttrs = signedAttrs;
    }

    public void setSid(IssuerAndSerialNumber sid) {
        this.sid = sid;
    }

    public void setUnsignedAttrs(Asn1Any unsignedAttrs) {
        this.unsignedAttrs = unsignedAttrs;
    }

    public void setSignature(OctetStringType signature) {
        this.signature = signature;
    }

    public void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public void setSignatureAlgorithm(AlgorithmIdentifier signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public void setVersion(IntegerType version) {
        this.version = version;
    }

    public Asn1Any getUnsignedAttrs() {
        return unsignedAttrs;
    }

    public AlgorithmIdentifier getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public SignedAttributes getSignedAttrs() {
        return signedAttrs;
    }

    public AlgorithmIdentifier getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public OctetStringType getSignature() {
        return signature;
    }


    /**
     * Registration order follows the SignerInfo schema in the class comment. The two attribute
     * members, which that schema marks OPTIONAL, are the ones given the indefinite flag.
     */
    protected void defineComponents() {
        super.addComponent(version);
        super.addComponent(sid);
        super.addComponent(digestAlgorithm);

        super.addComponent(signedAttrs);
        // optional, constructed, context-specific [0]
        signedAttrs.setIndefinite(true);
        signedAttrs.setForm(1);
        signedAttrs.setTagClass((byte) -128);
        signedAttrs.setTagNumber(0);

        super.addComponent(signatureAlgorithm);
        super.addComponent(signature);

        super.addComponent(unsignedAttrs);
        // optional, constructed, context-specific [1]
        unsignedAttrs.setIndefinite(true);
        unsignedAttrs.setForm(1);
        unsignedAttrs.setTagClass((byte) -128);
        unsignedAttrs.setTagNumber(1);
    }


    public IntegerType getVersion() {
        return version;
    }

    public IssuerAndSerialNumber getSid() {
        return sid;
    }

    /**
     * Clears the member list and re-registers it, so setter replacements are encoded and receive
     * the [0] and [1] tagging.
     */
    public byte[] getEncoded() {
        super.clearComponents();
        defineComponents();
        return super.getEncoded();
    }
}
