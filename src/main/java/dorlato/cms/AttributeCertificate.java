/*
 * Models a signed attribute certificate as an ASN.1 sequence of three members: the certificate
 * body, the signature algorithm and the signature bits. The constructor creates default members
 * and registers them with Sequence. Setters only swap a field. getEncoded rebuilds the registered
 * list from the current fields before delegating, so a replacement installed after construction is
 * the object that gets encoded.
 */
package dorlato.cms;

import dorlato.asn1.BitString;
import dorlato.asn1.Sequence;
import dorlato.x509.AlgorithmIdentifier;

/**
 * CMS AttributeCertificate Class
 * AttributeCertificate ::= SEQUENCE {
 * acInfo AttributeCertificateInfo,
 * signatureAlgorithm AlgorithmIdentifier,
 * signature BIT STRING
 * }
 * dependencies: BitString, AttributeCertificateInfo, AlgorithmIdentifier
 *
 */

public class AttributeCertificate extends Sequence {
    private AttributeCertificateInfo acInfo;
    private AlgorithmIdentifier signatureAlgorithm;
    private BitString signature;

    public AttributeCertificate(String name) {
        super(name);
        acInfo = new AttributeCertificateInfo("acInfo");
        signatureAlgorithm = new AlgorithmIdentifier("signatureAlgorithm");
        signature = new BitString("signature");
        defineComponents();
    }

    public void setAcInfo(AttributeCertificateInfo acInfo) {
        this.acInfo = acInfo;
    }

    public void setSignature(BitString signature) {
        this.signature = signature;
    }

    public void setSignatureAlgorithm(AlgorithmIdentifier signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public AlgorithmIdentifier getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public BitString getSignature() {
        return signature;
    }

    /**
     * Members are handed to Sequence in the order of the schema in the class comment: acInfo, then
     * signatureAlgorithm, then signature.
     */
    protected void defineComponents() {
        super.addComponent(acInfo);
        super.addComponent(signatureAlgorithm);
        super.addComponent(signature);
    }

    public AttributeCertificateInfo getAcInfo() {
        return acInfo;
    }

    /**
     * Clears before re-adding so the list holds just the three current fields, including any
     * installed by the setters since construction.
     */
    public byte[] getEncoded() {
        super.clearComponents();
        defineComponents();
        return super.getEncoded();
    }
}
