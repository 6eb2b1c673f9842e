/*
 * Models the PKCS #8 EncryptedPrivateKeyInfo sequence of an encryption algorithm identifier and
 * the encrypted key bytes.
 */
package dorlato.pkix.pkcs.pkcs8;

import dorlato.asn1.OctetStringType;
import dorlato.x509.AlgorithmIdentifier;

//EncryptedPrivateKeyInfo ::= SEQUENCE {
//	encryptionAlgorithm  EncryptionAlgorithmIdentifier,
//	encryptedData        EncryptedData }
public class EncryptedPrivateKeyInfo extends dorlato.asn1.Sequence {
	private AlgorithmIdentifier algorithm = new AlgorithmIdentifier("encryptionAlgorithm");
	private OctetStringType encryptedData = new OctetStringType("encryptedData");

	public EncryptedPrivateKeyInfo(String name) {
		super(name);
		initFields();
	}

	/**
	 * Swaps the field object; the new object enters the component list only when getEncoded
	 * rebuilds it.
	 */
	public void setAlgorithm(AlgorithmIdentifier algorithm) {
		this.algorithm = algorithm;
	}
	public void setEncryptedData(OctetStringType encryptedData) {
		this.encryptedData = encryptedData;
	}
	public AlgorithmIdentifier getAlgorithm() {
		return algorithm;
	}
	public OctetStringType getEncryptedData() {
		return encryptedData;
	}

	protected void initFields() {
		super.addComponent(algorithm);
		super.addComponent(encryptedData);
	}
	@Override
	public byte[] getEncoded() {
		// Clearing and re-adding in declaration order keeps the algorithm before the data and
		// picks up any replaced fields.
		super.clearComponents();
		initFields();
		return super.getEncoded();
	}
}
