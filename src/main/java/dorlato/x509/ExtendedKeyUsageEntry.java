/*
 * Declares a SEQUENCE OF whose element template is an object identifier named KeyPurposeId.
 */
package dorlato.x509;

import dorlato.asn1.Asn1ObjectIdentifier;
import dorlato.asn1.SequenceOf;

//ExtKeyUsageSyntax ::=
//         SEQUENCE SIZE (1..MAX) OF KeyPurposeId
public class ExtendedKeyUsageEntry extends SequenceOf{
	public ExtendedKeyUsageEntry(String name) {
		super(name, new Asn1ObjectIdentifier("KeyPurposeId"));
	}
}
