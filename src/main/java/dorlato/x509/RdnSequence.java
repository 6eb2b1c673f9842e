/*
 * A SET OF whose element template is an AttributeTypeAndValue named AttributeValueAssertion.
 */
package dorlato.x509;

import dorlato.asn1.SetOfType;

public class RdnSequence extends SetOfType
{
    public RdnSequence() {
        this("RelativeDistinguishedName");
    }

    public RdnSequence(final String name) {
        super(name, new AttributeTypeAndValue("AttributeValueAssertion"));
    }
}
