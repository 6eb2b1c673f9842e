/*
 * Models PBES2-params as two AlgorithmIdentifiers, the key derivation first and the encryption
 * scheme second. getEncoded re-registers the current field objects on each call, so replacements
 * made through the setters are the ones encoded.
 */
package dorlato.pkix.pkcs.pkcs5;

import dorlato.x509.AlgorithmIdentifier;

//PBES2-params ::= SEQUENCE {
//	keyDerivationFunc AlgorithmIdentifier {{PBES2-KDFs}},
//	encryptionScheme  AlgorithmIdentifier {{PBES2-Encs}} }
public class Pbes2Params extends dorlato.asn1.Sequence {
	private AlgorithmIdentifier keyDerivationFunc = new AlgorithmIdentifier("keyDerivationFunc");
	private AlgorithmIdentifier encryptionScheme = new AlgorithmIdentifier("encryptionScheme");

	public Pbes2Params(String name) {
		super(name);
		initFields();
	}

	/**
	 * A replaced object is not part of the component list until the next call to getEncoded.
	 */
	public void setKeyDerivationFunc(AlgorithmIdentifier keyDerivationFunc) {
		this.keyDerivationFunc = keyDerivationFunc;
	}
	public void setEncryptionScheme(AlgorithmIdentifier encryptionScheme) {
		this.encryptionScheme = encryptionScheme;
	}
	public AlgorithmIdentifier getKeyDerivationFunc() {
		return keyDerivationFunc;
	}
	public AlgorithmIdentifier getEncryptionScheme() {
		return encryptionScheme;
	}

	protected void initFields() {
		super.addComponent(keyDerivationFunc);
		super.addComponent(encryptionScheme);
	}
	@Override
	public byte[] getEncoded() {
		// Clearing first keeps the two fields from being added twice.
		super.clearComponents();
		initFields();
		return super.getEncoded();
	}
}
