package dorlato.cmp.message;

import dorlato.asn1.SequenceOf;
import dorlato.x509.AttributeTypeAndValue3;

/**
 * Controls ::= SEQUENCE SIZE(1..MAX) OF AttributeTypeAndValue (the controls of a certificate
 * request message).
 */
public class Controls extends SequenceOf {

    public Controls(String name) {
        super(name, new AttributeTypeAndValue3("atav"));
    }
}
