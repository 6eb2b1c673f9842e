/*
 * Holds the body of an attribute certificate as a nine-member ASN.1 sequence. The members are
 * version, holder, issuer names, signature algorithm, serial number, validity period, a sequence
 * of attributes, and the two trailing members issuerUniqueID and extensions. Each member starts as
 * a default object built in the constructor. Setters replace the field, and getEncoded
 * re-registers the current fields before delegating to Sequence. defineComponents also sets the
 * indefinite flag on the two trailing members, so any object passed to setIssuerUniqueID or
 * setExtensions has that flag forced on at the next encoding.
 */
package dorlato.cms;

import dorlato.asn1.IntegerType;
import dorlato.asn1.SequenceOf;
import dorlato.asn1.Sequence;
import dorlato.attrcert.AttCertValidity;
import dorlato.x509.AlgorithmIdentifier;
import dorlato.x509.Extensions;
import dorlato.x509.GeneralNames;
import dorlato.x509.SerialNumber;
import dorlato.x509.UniqueIdentifier;

/**
 * CMS AttributeCertificateInfo Class
 * AttributeCertificateInfo ::= SEQUENCE {
 * version AttCertVersion,
 * subject Holder,
 * issuer AttCertIssuer,
 * signature AlgorithmIdentifier,
 * serialNumber CertificateSerialNumber,
 * attCertValidityPeriod AttCertValidityPeriod,
 * attributes SEQUENCE OF Attribute,
 * issuerUniqueID UniqueIdentifier OPTIONAL,
 * extensions Extensions OPTIONAL
 * }
 * dependencies: IntegerType, HolderBaseSelector, GeneralNames,
 *               SerialNumber, AlgorithmIdentifier,
 *               AttCertValidity, UniqueIdentifier,
 *               Extensions, SequenceOf
 *
 */

public class AttributeCertificateInfo extends Sequence {
    private IntegerType version;
    private HolderBaseSelector subject;
    private GeneralNames issuer;
    private AlgorithmIdentifier signature;
    private SerialNumber serialNumber;
    private AttCertValidity attCertValidityPeriod;
    private SequenceOf attributes;
    private UniqueIdentifier issuerUniqueID;
    private Extensions extensions;

    public AttributeCertificateInfo(String name) {
        super(name);
        version = new IntegerType("version");
        subject = new HolderBaseSelector("subject");
        issuer = new GeneralNames("issuer");
        signature = new AlgorithmIdentifier("signature");
        serialNumber = new SerialNumber("serialNumber");
        attCertValidityPeriod = new AttCertValidity("attCertValidityPeriod");
        // Built with only a name and no element template, unlike the SetOfType members elsewhere
        // in this package, which are each given one.
        attributes = new SequenceOf("attributes");
        issuerUniqueID = new UniqueIdentifier("issuerUniqueID");
        extensions = new Extensions("extensions");
        defineComponents();
    }

    public void setAttributes(SequenceOf attributes) {
        this.attributes = attributes;
    }

    public void setSubject(HolderBaseSelector subject) {
        this.subject = subject;
    }

    public void setIssuerUniqueID(UniqueIdentifier issuerUniqueID) {
        this.issuerUniqueID = issuerUniqueID;
    }

    public void setExtensions(Extensions extensions) {
        this.extensions = extensions;
    }

    public void setIssuer(GeneralNames issuer) {
        this.issuer = issuer;
    }

    public void setSerialNumber(SerialNumber serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setAttCertValidityPeriod(AttCertValidity attCertValidityPeriod) {
        this.attCertValidityPeriod = attCertValidityPeriod;
    }

    public void setSignature(AlgorithmIdentifier signature) {
        this.signature = signature;
    }

    public void setVersion(IntegerType version) {
        this.version = version;
    }

    public GeneralNames getIssuer() {
        return issuer;
    }

    public Extensions getExtensions() {
        return extensions;
    }

    public AttCertValidity getAttCertValidityPeriod() {
        return attCertValidityPeriod;
    }

    public HolderBaseSelector getSubject() {
        return subject;
    }

    public IntegerType getVersion() {
        return version;
    }

    public SequenceOf getAttributes() {
        return attributes;
    }

    public UniqueIdentifier getIssuerUniqueID() {
        return issuerUniqueID;
    }

    /**
     * Registration order matches the schema in the class comment. The indefinite flag goes only on
     * issuerUniqueID and extensions, the two members that schema marks OPTIONAL.
     */
    protected void defineComponents() {
        super.addComponent(version);
        super.addComponent(subject);
        super.addComponent(issuer);
        super.addComponent(signature);
        super.addComponent(serialNumber);
        super.addComponent(attCertValidityPeriod);
        super.addComponent(attributes);
        super.addComponent(issuerUniqueID);
        // Set on whatever object the field holds at this moment, so it is reapplied to a
        // replacement installed by setIssuerUniqueID or setExtensions.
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

    /**
     * Rebuilds the member list from the current fields. This way objects passed to the setters
     * after construction are the ones encoded, and the indefinite flags are set on them.
     */
    public byte[] getEncoded() {
        super.clearComponents();
        defineComponents();
        return super.getEncoded();
    }
}
