/*
 * Gives OctetStringType another type name, built with or without an id.
 */
package dorlato.cmp.message;

import dorlato.asn1.OctetStringType;

public class NonceHolder extends OctetStringType {
    public NonceHolder() {
        super();
    }

    public NonceHolder(String id) {
        super(id);
    }
}
