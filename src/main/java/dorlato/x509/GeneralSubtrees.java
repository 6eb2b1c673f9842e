/*
 * A SEQUENCE OF whose element template is a GeneralSubtree named GeneralSubtree.
 */
package dorlato.x509;

import dorlato.asn1.SequenceOf;

public class GeneralSubtrees extends SequenceOf {
    public GeneralSubtrees(String p_name) {
        super(p_name, new GeneralSubtree("GeneralSubtree"));
    }

}
