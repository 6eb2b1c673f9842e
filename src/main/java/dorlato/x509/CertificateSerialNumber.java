/*
 * An integer type under its own name, passing both superclass constructors through.
 */
package dorlato.x509;

import dorlato.asn1.IntegerType;

public class CertificateSerialNumber extends IntegerType {
	public CertificateSerialNumber() {
		super();
	}
	public CertificateSerialNumber(String name) {
		super(name);
	}
}
