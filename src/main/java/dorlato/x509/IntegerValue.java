/*
 * An ASN.1 INTEGER type whose constructors pass to IntegerType.
 */
package dorlato.x509;

import dorlato.asn1.IntegerType;

/*
 * IntegerValue  ::=  INTEGER
 */
public class IntegerValue extends IntegerType
{
    public IntegerValue() {
    }

    public IntegerValue(final String name) {
        super(name);
    }
}
