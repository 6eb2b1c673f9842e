/*
 * Holds a KCDSA public value y with optional domain parameters. getEncoded hands y, labelled
 * "kcdsaPub", to KcdsaPrivateKey2 for encoding.
 */
package dorlato.jce.provider.kcdsa;

import dorlato.x509.KcdsaPrivateKey2;

import java.math.BigInteger;

public final class KCDSAPublicKey implements KCDSAPublicKeyInfo {

	private static final long serialVersionUID = -3565257066412997419L;

	private KCDSAParams params;
	private BigInteger value;

	public KCDSAPublicKey(final KCDSAParams params, BigInteger value) {
		this.params = params;
		this.value = value;
	}

	/**
	 * Leaves params null; KCDSASignature.initVerify reads them, so call setParameters first.
	 */
	public KCDSAPublicKey(BigInteger value) {
		this.value = value;
	}

	@Override
	public KCDSAParams getParameters() {
		return params;
	}

	public void setParameters(KCDSAParams params) {
		this.params = params;
	}

	@Override
	public String getAlgorithm() {
		return "KCDSA";
	}

	@Override
	public byte[] getEncoded() {
		return (new KcdsaPrivateKey2("kcdsaPub", value)).getEncoded();
	}

	@Override
	public String getFormat() {
		return "KCDSA";
	}

	@Override
	public BigInteger getY() {
		return value;
	}
}
