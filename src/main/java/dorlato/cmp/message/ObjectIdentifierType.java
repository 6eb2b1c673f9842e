/*
 * Gives Asn1ObjectIdentifier another type name in this package, built with or without an id.
 */
package dorlato.cmp.message;

import dorlato.asn1.Asn1ObjectIdentifier;

public class ObjectIdentifierType extends Asn1ObjectIdentifier {
    public ObjectIdentifierType() {
        super();
    }

    public ObjectIdentifierType(final String id) {
        super(id);
    }

}
