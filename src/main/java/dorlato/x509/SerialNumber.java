/*
 * An ASN.1 INTEGER type for serial numbers, whose constructors pass a name and an optional value
 * to IntegerType.
 */
package dorlato.x509;

import dorlato.asn1.IntegerType;

/*
 *  CertificateSerialNumber  ::=  INTEGER 
 *  UserCertificate          ::=  INTEGER  
 */
public class SerialNumber extends IntegerType
{

    public SerialNumber() {
    }

    public SerialNumber(final String name) {
        super(name);
    }

    public SerialNumber(final String name, final Object value) {
        super(name, value);
    }
}
