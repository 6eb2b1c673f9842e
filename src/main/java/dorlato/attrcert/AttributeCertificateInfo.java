/*
 * Assembles a nine-part sequence from other classes in this package, such as Holder, AttCertIssuer
 * and AttCertValidity, plus x509 types. Each part is a named child created at construction and
 * replaceable through a setter. getEncoded discards the registered list and runs addFields again,
 * so the current children are handed to Sequence in fixed order before encoding. Nested children
 * such as Holder apply their own tag settings in their own addFields.
 */
package dorlato.attrcert;

import dorlato.asn1.IntegerType;
import dorlato.asn1.Sequence;
import dorlato.asn1.SequenceOf;
import dorlato.x509.AlgorithmIdentifier;
import dorlato.x509.Extensions;
import dorlato.x509.SerialNumber;
import dorlato.x509.UniqueIdentifier;

public class AttributeCertificateInfo extends Sequence {
    private IntegerType version = new IntegerType("version");
    private Holder holder = new Holder("holder");
    private AttCertIssuer issuer = new AttCertIssuer("issuer");
    private AlgorithmIdentifier signature = new AlgorithmIdentifier("signature");

    private SerialNumber serialNumber = new SerialNumber("serialNumber");

    private AttCertValidity attrCertValidityPeriod = new AttCertValidity(
            "attrCertValidityPeriod");
    private SequenceOf attributes = new SequenceOf("attributes");

    private UniqueIdentifier issuerUniqueID = new UniqueIdentifier(
            "issuerUniqueID");

    private Extensions extensions = new Extensions("extensions");

    public AttributeCertificateInfo(String id) {
        super(id);
        addFields();
    }

    /**
     * Replacing the holder drops the default one, including anything already put into it through
     * getHolder.
     */
    public void setHolder(Holder holder) {
        this.holder = holder;
    }

    public void setIssuer(AttCertIssuer issuer) {
        this.issuer = issuer;
    }

    public void setAttrCertValidityPeriod(
            AttCertValidity attrCertValidityPeriod) {
        this.attrCertValidityPeriod = attrCertValidityPeriod;
    }

    public void setExtensions(Extensions extensions) {
        this.extensions = extensions;
    }

    public void setSerialNumber(SerialNumber serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setIssuerUniqueID(UniqueIdentifier issuerUniqueID) {
        this.issuerUniqueID = issuerUniqueID;
    }

    public void setAttributes(SequenceOf attributes) {
        this.attributes = attributes;
    }

    public void setSignature(AlgorithmIdentifier signature) {
        this.signature = signature;
    }

    public void setVersion(IntegerType version) {
        this.version = version;
    }

    public Extensions getExtensions() {
        return extensions;
    }

    public IntegerType getVersion() {
        return version;
    }

    public SequenceOf getAttributes() {
        return attributes;
    }

    public Holder getHolder() {
        return holder;
    }

    public AttCertValidity getAttrCertValidityPeriod() {
        return attrCertValidityPeriod;
    }

    public AttCertIssuer getIssuer() {
        return issuer;
    }

    public UniqueIdentifier getIssuerUniqueID() {
        return issuerUniqueID;
    }

    /**
     * Only the last two parts carry the indefinite flag, and none of the nine get tag numbers
     * here. The flag is set after addComponent but on the same object, so it still applies to the
     * registered child.
     */
    protected void addFields() {
        super.addComponent(version);
        super.addComponent(holder);
        super.addComponent(issuer);
        super.addComponent(signature);
        super.addComponent(serialNumber);
        super.addComponent(attrCertValidityPeriod);
        super.addComponent(attributes);
        super.addComponent(issuerUniqueID);
        issuerUniqueID.setIndefinite(true);
        super.addComponent(extensions);
        extensions.setIndefinite(true);
    }

    public SerialNumber getSerialNumber() {
        return serialNumber;
    }

    public AlgorithmIdentifier getSignature() {
        return signature;
    }

    @Override
    public byte[] getEncoded() {
        // This rebuild is what makes setters effective after construction: the constructor
        // registered the initial objects, and a setter only changes the field, not the registered
        // list.
        super.clearComponents();
        addFields();
        return super.getEncoded();
    }
}
