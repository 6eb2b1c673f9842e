/*
 * Models the PKCS #8 PrivateKeyInfo sequence: version, key algorithm, key bytes as an octet
 * string, and the optional [0] attributes kept whole as an Asn1Any. getEncoded rebuilds the
 * component list from the current fields on each call, so the objects installed by the setters are
 * the ones encoded.
 */
package dorlato.pkix.pkcs.pkcs8;

import dorlato.asn1.Asn1Any;
import dorlato.asn1.IntegerType;
import dorlato.asn1.OctetStringType;
import dorlato.x509.AlgorithmIdentifier;

//PrivateKeyInfo ::= SEQUENCE {
//	version                   Version,
//	privateKeyAlgorithm       PrivateKeyAlgorithmIdentifier,
//	privateKey                PrivateKey,
//	attributes           [0]  IMPLICIT Attributes OPTIONAL }
public class PrivateKeyInfo extends dorlato.asn1.Sequence {
	private IntegerType version = new IntegerType("version");
	private AlgorithmIdentifier algorithm = new AlgorithmIdentifier("privateKeyAlgorithm");
	private OctetStringType privateKey = new OctetStringType("privateKey");
	/** The whole [0] element (tag included) as read or set; null when absent. */
	private Asn1Any attributes = new Asn1Any("attributes");

	public PrivateKeyInfo(String name) {
		super(name);
		initFields();
	}

	public void setVersion(IntegerType version) {
		this.version = version;
	}
	public void setAlgorithm(AlgorithmIdentifier algorithm) {
		this.algorithm = algorithm;
	}
	public void setPrivateKey(OctetStringType privateKey) {
		this.privateKey = privateKey;
	}
	public IntegerType getVersion() {
		return version;
	}
	public AlgorithmIdentifier getAlgorithm() {
		return algorithm;
	}
	public OctetStringType getPrivateKey() {
		return privateKey;
	}
	/**
	 * There is no setter for the attributes; they are reached through this object.
	 */
	public Asn1Any getAttributes() {
		return attributes;
	}

	protected void initFields() {
		super.addComponent(version);
		super.addComponent(algorithm);
		super.addComponent(privateKey);
		super.addComponent(attributes);
		// Re-applied each time initFields runs, including from getEncoded, so the attributes keep
		// the indefinite setting after every rebuild.
		attributes.setIndefinite(true);
	}
	@Override
	public byte[] getEncoded() {
		super.clearComponents();
		initFields();
		return super.getEncoded();
	}
}
