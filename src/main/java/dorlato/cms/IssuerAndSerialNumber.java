/*
 * Identifies a certificate by its issuer's X.500 name and its serial number, encoded as a
 * two-member ASN.1 sequence in that order. Both members start as empty defaults named issuer and
 * serialNumber, and setters swap them. getEncoded clears and re-registers the current pair before
 * Sequence encodes it, so replacements take effect without rebuilding the whole object.
 */
package dorlato.cms;

import dorlato.asn1.Sequence;
import dorlato.x509.SerialNumber;
import dorlato.x509.X500Name;

/**
 * CMS IssuerAndSerialNumber Class
 * IssuerAndSerialNumber ::= SEQUENCE {
 * issuer Name,
 * serialNumber CertificateSerialNumber
 * }
 * dependencies: X500Name, SerialNumber
 *
 */

public class IssuerAndSerialNumber extends Sequence {
    private X500Name issuer;
    private SerialNumber serialNumber;

    public IssuerAndSerialNumber(String name) {
        super(name);
        issuer = new X500Name("issuer");
        serialNumber = new SerialNumber("serialNumber");
        defineComponents();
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

    protected void defineComponents() {
        super.addComponent(issuer);
        super.addComponent(serialNumber);
    }

    public byte[] getEncoded() {
        super.clearComponents();
        defineComponents();
        return super.getEncoded();
    }
}
