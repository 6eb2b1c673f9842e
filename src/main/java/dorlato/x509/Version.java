/*
 * An ASN.1 INTEGER type for versions; its no-argument constructor uses the name version.
 */
package dorlato.x509;

import dorlato.asn1.IntegerType;

/*
 *  Version  ::=  INTEGER
 */
public class Version extends IntegerType
{
    public Version() {
        super("version");
    }

    public Version(final String name) {
        super(name);
    }
}
