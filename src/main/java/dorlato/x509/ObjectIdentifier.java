/*
 * An ASN.1 object identifier type named ObjectIdentifier, whose constructors pass to
 * Asn1ObjectIdentifier.
 */
package dorlato.x509;

import dorlato.asn1.Asn1ObjectIdentifier;

/*
 * ObjectIdentifier  ::=  Asn1ObjectIdentifier
 */
public class ObjectIdentifier extends Asn1ObjectIdentifier
{
    public ObjectIdentifier() {
    }

    public ObjectIdentifier(final String name) {
        super(name);
    }
}
