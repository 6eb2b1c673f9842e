/*
 * Models the to-be-signed part of a certificate as a ten-field sequence whose tagging follows the
 * layout in the field comment. Decoding keeps the input bytes in encoded, so re-encoding a decoded
 * value returns exactly those bytes. Otherwise, getEncoded rebuilds the component list from the
 * current field objects and caches the result. Setters only swap field objects and leave the cache
 * untouched, so calling setEncoded(null) drops the cache before re-encoding after changes.
 */
package dorlato.x509;

import dorlato.asn1.Sequence;

public class TBSCertificate extends Sequence {
    //TBSCertificate ::= SEQUENCE {
    //        version              [ 0 ]  Version DEFAULT v1,
    //        serialNumber                SerialNumber,
    //        signature                   AlgorithmIdentifier,
    //        issuer                      Name,
    //        validity                    Validity,
    //        subject                     Name,
    //        subjectPublicKeyInfo        SubjectPublicKeyInfo,
    //        issuerUniqueID    [ 1 ]     IMPLICIT UniqueIdentifier OPTIONAL,
    //                                    --If present, version shall be v2 or v3
    //
    //        subjectUniqueID   [ 2 ]     IMPLICIT UniqueIdentifier OPTIONAL,
    //                                    --If present, version shall be v2 or v3
    //
    //        extensions        [ 3 ]     Extensions OPTIONAL
    //                                    --If present, version shall be v3                --}
    private Version version = new Version("version");
    private SerialNumber serialNumber = new SerialNumber("serialNumber");
    private AlgorithmIdentifier signature = new AlgorithmIdentifier("signature");
    private X500Name issuer = new X500Name("issuer");
    private Validity2 validity = new Validity2("validity");
    private X500Name subject = new X500Name("subject");
    private SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo("subjectPublicKeyInfo");

    private UniqueIdentifier issuerUniqueID = new UniqueIdentifier("issuerUniqueID");
    private UniqueIdentifier subjectUniqueID = new UniqueIdentifier("subjectUniqueID");
    private Extensions extensions = new Extensions("extensions");
    /**
     * Cached encoding: either the decoded input or the last built encoding. initDefaults resets it
     * to null.
     */
    private byte[] encoded;

    public TBSCertificate() {
        super("tBSCertificate");
        initDefaults();
    }

    public TBSCertificate(String p_sName) {
        super(p_sName);
        initDefaults();
    }

    /**
     * encoded is assigned only after super.decode returns, so a decode that throws leaves the
     * previous cache in place. The caller's array reference is stored directly, so later changes
     * the caller makes to that array show up in getEncoded.
     */
    @Override
    public void decode(byte[] p_abEncoded) {
        super.decode(p_abEncoded);
        encoded = p_abEncoded;
    }

    public void setValidity(Validity2 p_validity) {
        validity = p_validity;
    }


    public void setSubjectUniqueID(UniqueIdentifier p_subjectUniqueID) {
        subjectUniqueID = p_subjectUniqueID;
    }

    public void setExtensions(Extensions p_extensions) {
        extensions = p_extensions;
    }

    public void setVersion(Version p_version) {
        version = p_version;
    }

    public void setSubjectPublicKeyInfo(SubjectPublicKeyInfo p_subjectPublicKeyInfo) {
        subjectPublicKeyInfo = p_subjectPublicKeyInfo;
    }

    public void setIssuerUniqueID(UniqueIdentifier p_issuerUniqueID) {
        issuerUniqueID = p_issuerUniqueID;
    }

    public void setSubject(X500Name p_subject) {
        subject = p_subject;
    }

    public void setSerialNumber(SerialNumber p_serialNumber) {
        serialNumber = p_serialNumber;
    }

    public void setIssuer(X500Name p_x500Name) {
        issuer = p_x500Name;
    }

    /**
     * Replaces the cache directly. A non-null array is returned by getEncoded unchanged, and null
     * makes the next call rebuild.
     */
    public void setEncoded(byte[] p_encoded) {
        encoded = p_encoded;
    }

    public void setSignature(AlgorithmIdentifier p_signature) {
        signature = p_signature;
    }
    /* 
     * Special access functions for operations 
     */

    public Extensions getExtensions() {
        return extensions;
    }

    public Version getVersion() {
        return version;
    }

    public Validity2 getValidity() {
        return validity;
    }

    public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
        return subjectPublicKeyInfo;
    }

    public UniqueIdentifier getSubjectUniqueID() {
        return subjectUniqueID;
    }

    public X500Name getSubject() {
        return subject;
    }

    public X500Name getIssuer() {
        return issuer;
    }

    public UniqueIdentifier getIssuerUniqueID() {
        return issuerUniqueID;
    }

    /**
     * Registration order is the encoding order: version, serialNumber, signature, issuer,
     * validity, subject, subjectPublicKeyInfo, then the three optional fields.
     */
    protected void initDefaults() {
        super.addComponent(version);
        // version gets context-specific tag [0] with form 2, matching the [0] in the layout above.
        version.setForm(2);
        version.setTagClass((byte) -128);
        version.setTagNumber(0);
        super.addComponent(serialNumber);
        super.addComponent(signature);
        super.addComponent(issuer);
        super.addComponent(validity);
        super.addComponent(subject);
        super.addComponent(subjectPublicKeyInfo);
        // Both unique IDs use form 1 with tags [1] and [2] and are marked indefinite, as
        // extensions is.
        super.addComponent(issuerUniqueID);
        issuerUniqueID.setIndefinite(true);
        issuerUniqueID.setForm(1);
        issuerUniqueID.setTagClass((byte) -128);
        issuerUniqueID.setTagNumber(1);
        super.addComponent(subjectUniqueID);
        subjectUniqueID.setIndefinite(true);
        subjectUniqueID.setForm(1);
        subjectUniqueID.setTagClass((byte) -128);
        subjectUniqueID.setTagNumber(2);
        super.addComponent(extensions);
        extensions.setIndefinite(true);
        // extensions uses form 2 with tag [3], like version.
        extensions.setForm(2);
        extensions.setTagClass((byte) -128);
        extensions.setTagNumber(3);
        // Cleanup decoder enhancements
        encoded = null;
    }

    public SerialNumber getSerialNumber() {
        return serialNumber;
    }

    public AlgorithmIdentifier getSignature() {
        return signature;
    }

    @Override
    public byte[] getEncoded() {
        // Enhancements for decoder
        if (encoded != null)
            return encoded;

        // Re-registering makes the encoding use the objects the setters last stored, and it
        // re-applies their tags.
        super.clearComponents();
        initDefaults();
        encoded = super.getEncoded();
        return encoded;
    }
}
