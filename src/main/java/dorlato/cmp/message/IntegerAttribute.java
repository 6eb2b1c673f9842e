/*
 * A sequence-of whose element template is an IntegerType with the id "ASN1Integer".
 */
package dorlato.cmp.message;

import dorlato.asn1.IntegerType;
import dorlato.asn1.SequenceOf;

public class IntegerAttribute extends SequenceOf {
    public IntegerAttribute(String id) {
        super(id, new IntegerType("ASN1Integer"));
    }
}
