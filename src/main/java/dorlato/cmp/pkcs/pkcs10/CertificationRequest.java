/*
 * Declares the PKCS #10 request as a SEQUENCE of three named components. The request info is held
 * as an Asn1Any rather than a typed structure.
 */
package dorlato.cmp.pkcs.pkcs10;

import dorlato.asn1.Asn1Any;
import dorlato.asn1.BitString;
import dorlato.asn1.Sequence;
import dorlato.x509.AlgorithmIdentifier;

/*
 * PKCS #10
 * CertificationRequest ::= SEQUENCE {
 *      certificationRequestInfo  CertificationRequestInfo,
 *      signatureAlgorithm        AlgorithmIdentifier,
 *      signature                 BIT STRING }
 */
public class CertificationRequest extends Sequence {
    private Asn1Any certificationRequestInfo = new Asn1Any("certificationRequestInfo");
    private AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier("signatureAlgorithm");
    private BitString signature = new BitString("signature");

    public CertificationRequest(String name) {
        super(name);
        // Components are added in the order of the ASN.1 definition, because a SEQUENCE is encoded
        // and decoded in that order.
        super.addComponent(certificationRequestInfo);
        super.addComponent(signatureAlgorithm);
        super.addComponent(signature);
    }
}
