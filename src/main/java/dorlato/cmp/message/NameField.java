/*
 * An Asn1Any subtype with an unnamed and a named constructor.
 */
package dorlato.cmp.message;

import dorlato.asn1.Asn1Any;

public class NameField extends Asn1Any {

    public NameField() {

    }

    public NameField(String name) {
        super(name);
    }
}
