/*
 * A SequenceOf whose element prototype is an InfoTypeAndValue.
 */
package dorlato.cmp.message;

import dorlato.asn1.SequenceOf;

public class InfoTypeField extends SequenceOf {

    public InfoTypeField(String s) {
        super(s, new InfoTypeAndValue("InfoTypeAndValue"));
    }
}
