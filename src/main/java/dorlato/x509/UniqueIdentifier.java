/*
 * An ASN.1 BIT STRING type named UniqueIdentifier, whose constructors pass to BitString.
 */
package dorlato.x509;

import dorlato.asn1.BitString;

/*
 * UniqueIdentifier  ::=  BIT STRING
 */
public class UniqueIdentifier extends BitString
{
    public UniqueIdentifier() {
    }

    public UniqueIdentifier(final String name) {
        super(name);
    }
}
