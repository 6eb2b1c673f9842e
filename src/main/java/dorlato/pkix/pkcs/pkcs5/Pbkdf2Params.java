/*
 * Models PBKDF2-params: the salt and iteration count are always present, and the key length and
 * PRF identifier only when set. Only the salt and iteration count have setters; the key length and
 * PRF are filled through the objects their getters return.
 */
package dorlato.pkix.pkcs.pkcs5;

import dorlato.asn1.IntegerType;
import dorlato.asn1.OctetStringType;
import dorlato.x509.AlgorithmIdentifier;

//PBKDF2-params ::= SEQUENCE {
//	salt           OCTET STRING,
//	iterationCount INTEGER (1..MAX),
//	keyLength      INTEGER (1..MAX) OPTIONAL,
//	prf            AlgorithmIdentifier DEFAULT algid-hmacWithSHA1 }
public class Pbkdf2Params extends dorlato.asn1.Sequence {
	private OctetStringType salt = new OctetStringType("salt");
	private IntegerType iterationCount = new IntegerType("iterationCount");
	private IntegerType keyLength = new IntegerType("keyLength");
	private AlgorithmIdentifier prf = new AlgorithmIdentifier("prf");

	public Pbkdf2Params(String name) {
		super(name);
		initFields();
	}

	public void setSalt(OctetStringType salt) {
		this.salt = salt;
	}
	public void setIterationCount(IntegerType iterationCount) {
		this.iterationCount = iterationCount;
	}
	public OctetStringType getSalt() {
		return salt;
	}
	public IntegerType getIterationCount() {
		return iterationCount;
	}
	public IntegerType getKeyLength() {
		return keyLength;
	}
	public AlgorithmIdentifier getPrf() {
		return prf;
	}

	/** keyLength and prf are optional: left out of the encoding while they hold no value. */
	protected void initFields() {
		super.addComponent(salt);
		super.addComponent(iterationCount);
		super.addComponent(keyLength);
		super.addComponent(prf);
		keyLength.setIndefinite(true);
		prf.setIndefinite(true);
	}
	@Override
	public byte[] getEncoded() {
		// Rebuilt on each call because which optional fields appear depends on their current
		// values.
		super.clearComponents();
		super.addComponent(salt);
		super.addComponent(iterationCount);
		// For example, with neither the key length nor the PRF algorithm set, the encoding holds
		// two elements: the salt and the count.
		if (keyLength.getValue() != null) super.addComponent(keyLength);
		// The PRF counts as set only when its algorithm value is non-null.
		if (prf.getAlgorithm().getValue() != null) super.addComponent(prf);
		return super.getEncoded();
	}
}
