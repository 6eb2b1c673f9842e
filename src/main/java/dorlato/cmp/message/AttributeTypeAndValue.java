/*
 * A sequence-of whose element template is an AttributeTypeAndValue3 created with the id
 * "AttributeTypeAndValue".
 */
package dorlato.cmp.message;

import dorlato.asn1.SequenceOf;
import dorlato.x509.AttributeTypeAndValue3;

public class AttributeTypeAndValue extends SequenceOf {
    public AttributeTypeAndValue(String id) {
        super(id, new AttributeTypeAndValue3("AttributeTypeAndValue"));
    }
}
