/*
 * An octet string type under its own name, passing both constructors through.
 */
package dorlato.x509;

import dorlato.asn1.OctetStringType;

//KeyIdentifier ::= OCTET STRING
public class KeyIdentifier extends OctetStringType {
	public KeyIdentifier() {
		super();
	}
	public KeyIdentifier(String name) {
		super(name);
	}
}
