/*
 * Offers a CHOICE between full general names tagged [0] and a name relative to the CRL issuer
 * tagged [1], held as an RdnSequence. The constructor builds both alternatives at once through
 * initFields, each with form 1 and context-specific class. There are no setters, so the
 * alternatives stay the objects created with the instance.
 */
package dorlato.x509;

import dorlato.asn1.ChoiceType;

// DistributionPointName ::=
//          CHOICE {
//		fullName                [0]     GeneralNames,
//		nameRelativeToCRLIssuer [1]     RelativeDistinguishedName }
public class DistributionPointName extends ChoiceType {
	private GeneralNames fullName = new GeneralNames("fullName");
	private RdnSequence nameRelativeToCRLIssuer =
		new RdnSequence("nameRelativeToCRLIssuer");

	public DistributionPointName(String name) {
		super(name);
		initFields();
	}
	protected void initFields() {
		super.addComponent(fullName);
		fullName.setForm(1);
		fullName.setTagClass((byte) 0x80);
		fullName.setTagNumber(0);
		super.addComponent(nameRelativeToCRLIssuer);
		nameRelativeToCRLIssuer.setForm(1);
		nameRelativeToCRLIssuer.setTagClass((byte) 0x80);
		nameRelativeToCRLIssuer.setTagNumber(1);
	}
}
