/*
 * Models an RSA private key as a sequence of nine integers: version, modulus, public and private
 * exponent, both primes, the two CRT exponents and the coefficient. initFields adds them in the
 * same order as the header, and that add order sets the component layout, so reordering the calls
 * changes it. Unlike most sequences here, there is no getEncoded override that rebuilds the list.
 */
package dorlato.x509;

import dorlato.asn1.IntegerType;

//	RSAPrivateKey ::= SEQUENCE {
//		version           Version,
//		modulus           INTEGER,  -- n
//		publicExponent    INTEGER,  -- e
//		privateExponent   INTEGER,  -- d
//		prime1            INTEGER,  -- p
//		prime2            INTEGER,  -- q
//		exponent1         INTEGER,  -- d mod (p-1)
//		exponent2         INTEGER,  -- d mod (q-1)
//		coefficient       INTEGER   -- (inverse of q) mod p
//	}

public class RsaPrivateKey extends dorlato.asn1.Sequence {
	/**
	 * Only the version uses the Version type; the other eight fields are plain IntegerType objects
	 * named after their field.
	 */
	private Version version = new Version("version");
	private IntegerType modulus = new IntegerType("modulus");
	private IntegerType publicExponent = new IntegerType("publicExponent");
	private IntegerType privateExponent =
		new IntegerType("privateExponent");
	private IntegerType prime1 = new IntegerType("prime1");
	private IntegerType prime2 = new IntegerType("prime2");
	private IntegerType exponent1 = new IntegerType("exponent1");
	private IntegerType exponent2 = new IntegerType("exponent2");
	private IntegerType coefficient = new IntegerType("coefficient");


	public RsaPrivateKey(String name) {
		super(name);
		initFields();
	}
	/**
	 * Setters only replace the field reference. With no rebuild on encode, the component list
	 * built in the constructor keeps the object that was there before.
	 */
	public void setVersion(Version version) {
		this.version = version;
	}
	public void setModulus(IntegerType modulus) {
		this.modulus = modulus;
	}
	public void setPrime1(IntegerType prime1) {
		this.prime1 = prime1;
	}
	public void setExponent2(IntegerType exponent2) {
		this.exponent2 = exponent2;
	}
	public void setPrime2(IntegerType prime2) {
		this.prime2 = prime2;
	}
	public void setPrivateExponent(IntegerType privateExponent) {
		this.privateExponent = privateExponent;
	}
	public void setCoefficient(IntegerType coefficient) {
		this.coefficient = coefficient;
	}
	public void setExponent1(IntegerType exponent1) {
		this.exponent1 = exponent1;
	}
	public void setPublicExponent(IntegerType publicExponent) {
		this.publicExponent = publicExponent;
	}

	/**
	 * Getters return the current field, which after a setter call may differ from the component
	 * object added at construction.
	 */
	public IntegerType getPrime1() {
		return prime1;
	}
	public IntegerType getModulus() {
		return modulus;
	}
	public IntegerType getPublicExponent() {
		return publicExponent;
	}
	public IntegerType getExponent2() {
		return exponent2;
	}
	public Version getVersion() {
		return version;
	}
	public IntegerType getCoefficient() {
		return coefficient;
	}
	public IntegerType getPrime2() {
		return prime2;
	}
	public IntegerType getPrivateExponent() {
		return privateExponent;
	}

	/**
	 * Called only from the constructor, so the components added are the nine objects held at
	 * construction time, in key order.
	 */
	protected void initFields() {
		super.addComponent(version);
		super.addComponent(modulus);
		super.addComponent(publicExponent);
		super.addComponent(privateExponent);
		super.addComponent(prime1);
		super.addComponent(prime2);
		super.addComponent(exponent1);
		super.addComponent(exponent2);
		super.addComponent(coefficient);
	}
	public IntegerType getExponent1() {
		return exponent1;
	}
}
