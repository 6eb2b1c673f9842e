/*
 * Models the PKCS #5 PBEParameter sequence of a salt and an iteration count.
 */
package dorlato.pkix.pkcs.pkcs5;

import dorlato.asn1.IntegerType;
import dorlato.asn1.OctetStringType;

//PBEParameter ::= SEQUENCE {
//	salt           OCTET STRING,
//	iterationCount INTEGER }
public class PbeParams extends dorlato.asn1.Sequence {
	private OctetStringType salt = new OctetStringType("salt");
	private IntegerType iterationCount = new IntegerType("iterationCount");

	public PbeParams(String name) {
		super(name);
		initFields();
	}

	/**
	 * Replaces the field only; the sequence picks up the new object when getEncoded rebuilds its
	 * components.
	 */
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

	protected void initFields() {
		super.addComponent(salt);
		super.addComponent(iterationCount);
	}
	@Override
	public byte[] getEncoded() {
		// Rebuilding here makes the encoding use whatever objects the setters installed, in
		// salt-then-count order.
		super.clearComponents();
		initFields();
		return super.getEncoded();
	}
}
