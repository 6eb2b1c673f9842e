/*
 * An ASN.1 object identifier type named AnyValue, whose constructors pass their arguments
 * unchanged to Asn1ObjectIdentifier.
 */
package dorlato.x509;

import dorlato.asn1.Asn1ObjectIdentifier;

/*
 * AnyValue  ::=  Asn1ObjectIdentifier
 *      
 */
public class AnyValue extends Asn1ObjectIdentifier
{
    public AnyValue() {
    }

    public AnyValue(final String name) {
        super(name);
    }

    public AnyValue(final String name, final Object value) {
        super(name, value);
    }
}
