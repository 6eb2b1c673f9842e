/*
 * An IntegerType with a default name, plus constructors that take a name and, optionally, an
 * initial value, passed straight through.
 */
package dorlato.x509;

import dorlato.asn1.IntegerType;

public class KcdsaPrivateKey2 extends IntegerType {
    public KcdsaPrivateKey2() {
        super("kcdsa-privatekey");
    }

    public KcdsaPrivateKey2(final String p_name) {
        super(p_name);
    }

	public KcdsaPrivateKey2(final String p_name, final Object p_value) 
	{
		super(p_name, p_value);
	}

}
