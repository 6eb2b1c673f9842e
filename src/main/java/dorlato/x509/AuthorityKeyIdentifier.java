/*
 * Models an authority key identifier as a sequence of a key identifier, issuer general names and a
 * serial number, tagged [0], [1] and [2]. Setters replace field references only. getEncoded clears
 * the list and runs initFields again, which re-adds the current objects and reapplies their tags.
 * A replacement object is thus retagged on encode, overwriting any tag settings it came with.
 */
package dorlato.x509;

//AuthorityKeyIdentifier ::= SEQUENCE {
//	keyIdentifier [0] KeyIdentifier            OPTIONAL,
//	authorityCertIssuer [1] GeneralNames OPTIONAL,
//	authorityCertSerialNumber [2] CertificateSerialNumber OPTIONAL  }
public class AuthorityKeyIdentifier extends dorlato.asn1.Sequence {
	private KeyIdentifier keyIdentifier =
		new KeyIdentifier("keyIdentifier");
	private GeneralNames authorityCertIssuer =
		new GeneralNames("authorityCertIssuer");
	private SerialNumber authorityCertSerialNumber =
		new SerialNumber("authorityCertSerialNumber");

	public AuthorityKeyIdentifier(String name) {
		super(name);
		initFields();
	}


	public void setKeyIdentifier(KeyIdentifier keyIdentifier) {
		this.keyIdentifier = keyIdentifier;
	}
	public void setAuthorityCertIssuer(GeneralNames authorityCertIssuer) {
		this.authorityCertIssuer = authorityCertIssuer;
	}
	public void setAuthorityCertSerialNumber(SerialNumber authorityCertSerialNumber) {
		this.authorityCertSerialNumber = authorityCertSerialNumber;
	}


	public SerialNumber getAuthorityCertSerialNumber() {
		return authorityCertSerialNumber;
	}
	public GeneralNames getAuthorityCertIssuer() {
		return authorityCertIssuer;
	}
	public KeyIdentifier getKeyIdentifier() {
		return keyIdentifier;
	}

	protected void initFields() {
		super.addComponent(keyIdentifier);
		// All three components get the same indefinite flag, form and context-specific class. Only
		// the tag number tells them apart: 0, 1 and 2, in list order.
		keyIdentifier.setIndefinite(true);
		keyIdentifier.setForm(1);
		keyIdentifier.setTagClass((byte) 0x80);
		keyIdentifier.setTagNumber(0);
		super.addComponent(authorityCertIssuer);
		authorityCertIssuer.setIndefinite(true);
		authorityCertIssuer.setForm(1);
		authorityCertIssuer.setTagClass((byte) 0x80);
		authorityCertIssuer.setTagNumber(1);
		super.addComponent(authorityCertSerialNumber);
		authorityCertSerialNumber.setIndefinite(true);
		authorityCertSerialNumber.setForm(1);
		authorityCertSerialNumber.setTagClass((byte) 0x80);
		authorityCertSerialNumber.setTagNumber(2);
	}
	@Override
	public byte[] getEncoded() {
		// All three components are added on every rebuild. initFields has no check that leaves out
		// a field the caller never set.
		super.clearComponents();
		initFields();
		return super.getEncoded();
	}
}
