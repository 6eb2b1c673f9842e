/*
 * An IntegerType subtype with an unnamed and a named constructor.
 */
package dorlato.cmp.message;

import dorlato.asn1.IntegerType;

public class NameField2 extends IntegerType {

    public NameField2() {

    }

    public NameField2(String name) {
        super(name);
    }
}
