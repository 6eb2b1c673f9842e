/*
 * Offers a CHOICE between an issuer-and-serial identifier tagged [0] and a set of general names
 * tagged [1]. The constructor adds both alternatives through initFields and gives them the same
 * form and tag class, so only the tag number tells them apart.
 */
package dorlato.cms;

import dorlato.asn1.ChoiceType;
import dorlato.attrcert.IssuerSerial;
import dorlato.x509.GeneralNames;

public class HolderBaseSelector extends ChoiceType {
	private IssuerSerial baseCertificateID = new IssuerSerial("baseCertificateID");
	private GeneralNames subjectName = new GeneralNames("subjectName");

	public HolderBaseSelector(String name) {
		super(name);
		initFields();
	}
	protected void initFields() {
		super.addComponent(baseCertificateID);
		baseCertificateID.setForm(1);
		baseCertificateID.setTagClass((byte) 0x80);
		baseCertificateID.setTagNumber(0);
		super.addComponent(subjectName);
		subjectName.setForm(1);
		subjectName.setTagClass((byte) 0x80);
		subjectName.setTagNumber(1);

	}
}
