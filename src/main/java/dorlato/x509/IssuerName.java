/*
 * A GeneralNames type that adds nothing beyond its own name.
 */
package dorlato.x509;

public class IssuerName extends GeneralNames {
	public IssuerName(String name) {
		super(name);
	}
}
