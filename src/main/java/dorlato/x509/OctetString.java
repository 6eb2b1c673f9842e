/*
 * An ASN.1 OCTET STRING type named OctetString, whose constructors pass to OctetStringType.
 */
package dorlato.x509;

import dorlato.asn1.OctetStringType;

/*
 * OctetString  ::=  OCTET STRING 
 *      
 */
public class OctetString extends OctetStringType
{
    public OctetString() {
    }

    public OctetString(final String name) {
        super(name);
    }
}
