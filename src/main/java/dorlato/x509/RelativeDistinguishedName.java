/*
 * A SEQUENCE OF whose element template is an RdnSequence, itself a SET OF attribute pairs. The
 * no-argument constructor uses the name RDN.
 */
package dorlato.x509;

import dorlato.asn1.SequenceOf;

/*
 *    RelativeDistinguishedName  ::=   
 *    SET SIZE (1..MAX) OF AttributeTypeAndValue
 */
public class RelativeDistinguishedName extends SequenceOf
{   
    public RelativeDistinguishedName() {
        super("RDN", new RdnSequence("RelativeDistinguishedName"));
    }

    public RelativeDistinguishedName(final String name) {
        super(name, new RdnSequence("RelativeDistinguishedName"));
    }
}
