/*
 * Declares a SEQUENCE OF whose element template is an AttributeTypeAndValue2 named Attribute.
 */
package dorlato.cms;

import dorlato.asn1.SequenceOf;
import dorlato.x509.AttributeTypeAndValue2;

public class AttributeSet2 extends SequenceOf {
	public AttributeSet2(String name) {
		super(name, new AttributeTypeAndValue2("Attribute"));
	}
}
