/*
 * An integer type for this key. The no-argument constructor names the element kcdsa-privatekey,
 * and the other constructors pass their name and value through.
 */
package dorlato.x509;

import dorlato.asn1.IntegerType;

/*
    KCDSAPrivateKey ::= INTEGER
*/

public class KcdsaPrivateKey extends IntegerType {
	public KcdsaPrivateKey() {
		super("kcdsa-privatekey");
	}
	public KcdsaPrivateKey(String name) {
		super(name);
	}
	public KcdsaPrivateKey(String name, Object value) {
		super(name, value);
	}
}
