/*
 * Combines an issuer name list, a serial number and a unique identifier in a three-part sequence
 * used by Holder, V2Form and TargetCert. getEncoded rebuilds the component list, so setter
 * replacements are encoded.
 */
package dorlato.attrcert;

import dorlato.asn1.Sequence;
import dorlato.x509.GeneralNames;
import dorlato.x509.SerialNumber;
import dorlato.x509.UniqueIdentifier;

public class IssuerSerial extends Sequence {
    private GeneralNames issuer = new GeneralNames("issuer");

    private SerialNumber serial = new SerialNumber("serial");

    private UniqueIdentifier issuerUID = new UniqueIdentifier("issuerUID");

    public IssuerSerial(String id) {
        super(id);
        addFields();
    }

    public void setIssuer(GeneralNames issuer) {
        this.issuer = issuer;
    }

    public void setSerial(SerialNumber serial) {
        this.serial = serial;
    }

    public void setIssuerUID(UniqueIdentifier issuerUID) {
        this.issuerUID = issuerUID;
    }

    protected void addFields() {
        super.addComponent(issuer);
        super.addComponent(serial);
        super.addComponent(issuerUID);
        // Only the unique identifier carries the indefinite flag, and no part gets tag settings
        // here. Where the whole sequence is tagged, as in Holder and V2Form, those settings come
        // from the parent's addFields.
        issuerUID.setIndefinite(true);
    }

    public SerialNumber getSerial() {
        return serial;
    }

    public GeneralNames getIssuer() {
        return issuer;
    }

    public UniqueIdentifier getIssuerUID() {
        return issuerUID;
    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        addFields();
        return super.getEncoded();
    }
}
