/*
 * Holds an issuer name and a serial number as a two-component Sequence, registered issuer first.
 */
package dorlato.cmp.message;

import dorlato.asn1.Sequence;
import dorlato.x509.SerialNumber;
import dorlato.x509.X500Name;

public class CertIdentifier extends Sequence {
    private X500Name issuer = new X500Name("issuer");
    private SerialNumber serialNumber = new SerialNumber("serialNumber");

    public CertIdentifier(String id) {
        super(id);
        registerFields();
    }

    public void setSerialNumber(SerialNumber serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setIssuer(X500Name issuer) {
        this.issuer = issuer;
    }

    public X500Name getIssuer() {
        return issuer;
    }

    public SerialNumber getSerialNumber() {
        return serialNumber;
    }

    protected void registerFields() {
        super.addComponent(issuer);
        super.addComponent(serialNumber);
    }

    /**
     * Setters only swap field references, so the component list is cleared and rebuilt from the
     * current fields before delegating; otherwise encoding would use the objects registered in the
     * constructor.
     */
    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        registerFields();
        return super.getEncoded();
    }
}
