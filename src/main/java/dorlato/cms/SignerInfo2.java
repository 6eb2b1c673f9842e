/*
 * Declares a SEQUENCE OF whose element template is a SignerInfo named SignerInfo.
 */
package dorlato.cms;

import dorlato.asn1.SequenceOf;

public class SignerInfo2 extends SequenceOf {
	public SignerInfo2(String name) {
		super(name, new SignerInfo("SignerInfo"));
	}
}
