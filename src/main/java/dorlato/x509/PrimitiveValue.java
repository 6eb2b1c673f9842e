/*
 * An ASN.1 object identifier type named PrimitiveValue, whose constructors pass to
 * Asn1ObjectIdentifier.
 */
package dorlato.x509;

import dorlato.asn1.Asn1ObjectIdentifier;

/*
 * PrimitiveValue  ::=  Asn1ObjectIdentifier
 * 
 */
public class PrimitiveValue extends Asn1ObjectIdentifier
{
    public PrimitiveValue() {
    }

    public PrimitiveValue(final String name) {
        super(name);
    }
}
