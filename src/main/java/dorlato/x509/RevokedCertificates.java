/*
 * A SEQUENCE OF revoked certificate entries. Its encoding is cached, either preset by setEncoded
 * or stored on the first getEncoded; after that, element changes leave the output unchanged.
 */
package dorlato.x509;

import dorlato.asn1.SequenceOf;

public class RevokedCertificates extends SequenceOf
{
    byte[] encoded;

    public RevokedCertificates(final String name) {
        super(name, new RevokedCertificate("RevokeCertificate"));
    }

    public void setEncoded(final byte[] encoded) {
        this.encoded = encoded;
    }

    @Override
    public byte[] getEncoded() {
        if (this.encoded != null) {
            return this.encoded;
        }
        return this.encoded = super.getEncoded();
    }
}
