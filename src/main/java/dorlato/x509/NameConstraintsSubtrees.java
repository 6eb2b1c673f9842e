/*
 * A SEQUENCE OF whose element template is a GeneralSubtree named GeneralSubtree.
 */
package dorlato.x509;

import dorlato.asn1.SequenceOf;

public class NameConstraintsSubtrees extends SequenceOf
{
    public NameConstraintsSubtrees(final String name) {
        super(name, new GeneralSubtree("GeneralSubtree"));
    }
}
