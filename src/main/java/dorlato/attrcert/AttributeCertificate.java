/*
 * Wraps an AttributeCertificateInfo, an algorithm identifier and a bit string into a three-part
 * sequence. The parts start as named nodes created at construction and can be swapped by setters.
 * getEncoded clears and re-registers all three in fixed order before delegating to Sequence.
 */
package dorlato.attrcert;

import dorlato.asn1.BitString;
import dorlato.asn1.Sequence;
import dorlato.x509.AlgorithmIdentifier;

public class AttributeCertificate extends Sequence {
    private AttributeCertificateInfo acinfo = new AttributeCertificateInfo(
            "acinfo");
    private AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier(
            "signatureAlgorithm");

    private BitString signatureValue = new BitString("signatureValue");

    public AttributeCertificate(String id) {
        super(id);
        addFields();
    }

    public void setAcinfo(AttributeCertificateInfo acinfo) {
        this.acinfo = acinfo;
    }

    public void setSignatureValue(BitString signatureValue) {
        this.signatureValue = signatureValue;
    }

    public void setSignatureAlgorithm(AlgorithmIdentifier signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public AttributeCertificateInfo getAcinfo() {
        return acinfo;
    }

    public AlgorithmIdentifier getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public BitString getSignatureValue() {
        return signatureValue;
    }

    /**
     * The info part is registered first and the bit string last, and each getEncoded call repeats
     * this with whatever objects the fields then hold.
     */
    protected void addFields() {
        super.addComponent(acinfo);
        super.addComponent(signatureAlgorithm);
        super.addComponent(signatureValue);
    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        addFields();
        return super.getEncoded();
    }
}
