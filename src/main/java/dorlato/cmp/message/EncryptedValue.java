/*
 * Gives IntegerType another type name, built with or without an id.
 */
package dorlato.cmp.message;

import dorlato.asn1.IntegerType;

public class EncryptedValue extends IntegerType {
    public EncryptedValue() {
        super();
    }

    public EncryptedValue(final String id) {
        super(id);
    }
}
