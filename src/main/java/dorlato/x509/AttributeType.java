/*
 * Gives attribute types their own ASN.1 object identifier class, whose constructors pass a name
 * and an optional reference name to Asn1ObjectIdentifier.
 */
package dorlato.x509;

import dorlato.asn1.Asn1ObjectIdentifier;

/*
 * AttributeType ::= Asn1ObjectIdentifier
 *      
 */
public class AttributeType extends Asn1ObjectIdentifier
{

    public AttributeType() {
    }

    public AttributeType(final String name) {
        super(name);
    }

    public AttributeType(final String name, final String referenceName) {
        super(name, referenceName);
    }
}
