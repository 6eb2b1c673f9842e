/*
 * Models a CHOICE of four alternatives: a plain certificate, then three alternatives marked with
 * context-specific tags [0], [1] and [2]. Both constructors build the alternatives through
 * initFields, so every instance holds all four from construction, in that order.
 */
package dorlato.cms;

import dorlato.asn1.Asn1Any;
import dorlato.asn1.ChoiceType;
import dorlato.x509.Certificate3;

public class CertificateChoices extends ChoiceType {
	private Certificate3 certificate = new Certificate3("certificate");
	private Asn1Any extendedCertificate =
		new Asn1Any("extendedCertificate");
	private AttributeCertificate v1AttributeCertificate =
		new AttributeCertificate("v1AttrCert");
	private dorlato.attrcert.AttributeCertificate v2AttributeCertificate =
		new dorlato.attrcert.AttributeCertificate("v2AttrCert");
	public CertificateChoices() {
		super("certChoices");
		initFields();
	}
	public CertificateChoices(String name) {
		super(name);
		initFields();
	}

	protected void initFields() {
		// Only the plain certificate alternative is asked to keep its raw bytes.
		certificate.setKeepRaw(true);
		super.addComponent(certificate);
		super.addComponent(extendedCertificate);
		// Tags are set after each component is added. The three tagged alternatives share form and
		// class and differ only by tag number, 0 here.
		extendedCertificate.setForm(1);
		extendedCertificate.setTagClass((byte) 0x80);
		extendedCertificate.setTagNumber(0);
		super.addComponent(v1AttributeCertificate);
		v1AttributeCertificate.setForm(1);
		v1AttributeCertificate.setTagClass((byte) 0x80);
		v1AttributeCertificate.setTagNumber(1);
		super.addComponent(v2AttributeCertificate);
		v2AttributeCertificate.setForm(1);
		v2AttributeCertificate.setTagClass((byte) 0x80);
		v2AttributeCertificate.setTagNumber(2);
	}
}
