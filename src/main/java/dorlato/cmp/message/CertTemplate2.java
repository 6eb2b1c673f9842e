/*
 * Describes a certificate template as a sequence of ten parts: version, serial number, signing
 * algorithm, issuer, validity, subject, public key, two unique identifiers and extensions. The
 * constructor creates a default object for each part. initFields adds the parts in that order,
 * marks each one indefinite and gives it a context tag number equal to its position. The setters
 * only swap the field; getEncoded clears the component list and reruns initFields, so a
 * replacement takes its slot's tag at encode time.
 */
package dorlato.cmp.message;

import dorlato.asn1.Asn1Any;
import dorlato.asn1.IntegerType;
import dorlato.asn1.Sequence;
import dorlato.x509.AlgorithmIdentifier;
import dorlato.x509.Extensions;
import dorlato.x509.SubjectPublicKeyInfo;
import dorlato.x509.UniqueIdentifier;
import dorlato.x509.Version;

public class CertTemplate2 extends Sequence {

    private Version version;
    private IntegerType serialNumber;
    private AlgorithmIdentifier signingAlg;
    /**
     * Issuer and subject are held as Asn1Any rather than as a typed name, and each is encoded
     * under its slot's tag, 3 or 5.
     */
    private Asn1Any issuer;
    private Validity validity;
    private Asn1Any subject;
    private SubjectPublicKeyInfo publicKey;
    private UniqueIdentifier issuerUid;
    private UniqueIdentifier subjectUid;
    private Extensions extensions;

    public CertTemplate2(String name) {
        super(name);
        version = new Version("version");
        serialNumber = new IntegerType("serialNumber");
        signingAlg = new AlgorithmIdentifier("signingAlg");
        issuer = new Asn1Any("issuer");
        validity = new Validity("validity");
        subject = new Asn1Any("subject");
        publicKey = new SubjectPublicKeyInfo("publicKey");
        // The encoded names issuerUID and subjectUID differ in case from the field names.
        issuerUid = new UniqueIdentifier("issuerUID");
        subjectUid = new UniqueIdentifier("subjectUID");
        extensions = new Extensions("extensions");
        initFields();
    }

    /**
     * Like every setter here, this replaces only the field; the component list is not updated
     * until getEncoded rebuilds it.
     */
    public void setValidity(Validity validity) {
        this.validity = validity;
    }

    public void setPublicKey(SubjectPublicKeyInfo publicKey) {
        this.publicKey = publicKey;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public void setSubjectUid(UniqueIdentifier subjectUid) {
        this.subjectUid = subjectUid;
    }

    public void setIssuerUid(UniqueIdentifier issuerUid) {
        this.issuerUid = issuerUid;
    }

    public void setExtensions(Extensions extensions) {
        this.extensions = extensions;
    }

    public void setIssuer(Asn1Any issuer) {
        this.issuer = issuer;
    }

    public void setSubject(Asn1Any subject) {
        this.subject = subject;
    }

    public void setSigningAlg(AlgorithmIdentifier signingAlg) {
        this.signingAlg = signingAlg;
    }

    public void setSerialNumber(IntegerType serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Extensions getExtensions() {
        return extensions;
    }

    public Validity getValidity() {
        return validity;
    }

    public Asn1Any getSubject() {
        return subject;
    }

    public Version getVersion() {
        return version;
    }

    public UniqueIdentifier getSubjectUid() {
        return subjectUid;
    }

    public UniqueIdentifier getIssuerUid() {
        return issuerUid;
    }

    public AlgorithmIdentifier getSigningAlg() {
        return signingAlg;
    }

    /**
     * The order of the addComponent calls sets the order of the parts, and each part is tagged
     * right after it is added.
     */
    protected void initFields() {
        // Tag numbers here run 0 to 9. Each must stay unique within this sequence.
        super.addComponent(version);
        version.setIndefinite(true);
        version.setForm(1);
        version.setTagClass((byte) -128);
        version.setTagNumber(0);
        super.addComponent(serialNumber);
        serialNumber.setIndefinite(true);
        serialNumber.setForm(1);
        serialNumber.setTagClass((byte) -128);
        serialNumber.setTagNumber(1);
        super.addComponent(signingAlg);
        signingAlg.setIndefinite(true);
        signingAlg.setForm(1);
        signingAlg.setTagClass((byte) -128);
        signingAlg.setTagNumber(2);
        super.addComponent(issuer);
        issuer.setIndefinite(true);
        issuer.setForm(1);
        issuer.setTagClass((byte) -128);
        issuer.setTagNumber(3);
        super.addComponent(validity);
        validity.setIndefinite(true);
        validity.setForm(1);
        validity.setTagClass((byte) -128);
        validity.setTagNumber(4);
        super.addComponent(subject);
        subject.setIndefinite(true);
        subject.setForm(1);
        subject.setTagClass((byte) -128);
        subject.setTagNumber(5);
        super.addComponent(publicKey);
        publicKey.setIndefinite(true);
        publicKey.setForm(1);
        publicKey.setTagClass((byte) -128);
        publicKey.setTagNumber(6);
        super.addComponent(issuerUid);
        issuerUid.setIndefinite(true);
        issuerUid.setForm(1);
        issuerUid.setTagClass((byte) -128);
        issuerUid.setTagNumber(7);
        super.addComponent(subjectUid);
        subjectUid.setIndefinite(true);
        subjectUid.setForm(1);
        subjectUid.setTagClass((byte) -128);
        subjectUid.setTagNumber(8);
        super.addComponent(extensions);
        extensions.setIndefinite(true);
        extensions.setForm(1);
        extensions.setTagClass((byte) -128);
        extensions.setTagNumber(9);
    }

    public Asn1Any getIssuer() {
        return issuer;
    }

    public IntegerType getSerialNumber() {
        return serialNumber;
    }

    public SubjectPublicKeyInfo getPublicKey() {
        return publicKey;
    }

    /**
     * Worked case: after setSerialNumber(n) with an untagged IntegerType n, this call adds n in
     * second place and sets its tag number to 1 before encoding.
     */
    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        initFields();
        return super.getEncoded();
    }
}
