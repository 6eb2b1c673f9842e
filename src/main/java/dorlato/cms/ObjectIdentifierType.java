/*
 * Subclass of Asn1ObjectIdentifier for the CMS package; its three constructors pass their
 * arguments straight to the matching superclass constructors.
 */
package dorlato.cms;

import dorlato.asn1.Asn1ObjectIdentifier;

/**
 * CMS ObjectIdentifierType Class
 */
public class ObjectIdentifierType extends Asn1ObjectIdentifier {
    public ObjectIdentifierType() {
        super();
    }

    public ObjectIdentifierType(String name) {
        super(name);
    }

    public ObjectIdentifierType(String name, String value) {
        super(name, value);
    }
}
