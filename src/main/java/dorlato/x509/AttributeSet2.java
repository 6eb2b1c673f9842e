/*
 * A SEQUENCE OF whose element template is an AttributeTypeAndValue2 named Attribute.
 */
package dorlato.x509;

import dorlato.asn1.SequenceOf;

public class AttributeSet2 extends SequenceOf {
    public AttributeSet2(String p_name) {
        super(p_name, new AttributeTypeAndValue2("Attribute"));
    }


}
