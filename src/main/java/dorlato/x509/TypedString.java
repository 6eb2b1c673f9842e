/*
 * A subclass of IntegerValue that adds only a constructor passing the name through.
 */
package dorlato.x509;

public class TypedString extends IntegerValue {

	public TypedString(String name) {
		super(name);
		
	}

}
