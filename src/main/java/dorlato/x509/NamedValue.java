/*
 * An IA5String subclass whose constructors pass a name, and optionally a value, straight through.
 */
package dorlato.x509;

import dorlato.asn1.IA5String;

public class NamedValue extends IA5String {

	public NamedValue(String name) {
		super(name);
	}
	public NamedValue(String name, Object value) {
		super(name, value);
	}

}
