package dorlato.jce.provider.kcdsa;

import dorlato.x509.KcdsaPrivateKey2;

import java.math.BigInteger;

/**
 * KCDSA private key: the secret value X with its domain parameters.
 */
public final class KCDSAPrivateKey implements KCDSAPrivateKeyInfo {

	private static final long serialVersionUID = 1L;

	private KCDSAParams params;
	private BigInteger value;

	public KCDSAPrivateKey(final KCDSAParams params, BigInteger value) {
		this.params = params;
		this.value = value;
	}

	@Override
	public KCDSAParams getParameters() {
		return params;
	}

	@Override
	public BigInteger getX() {
		return value;
	}

	/** Returns X, refusing a key that has none. */
	public BigInteger requirePrivateValue() {
		if (value == null) {
			throw new IllegalStateException("KCDSA private value missing");
		}
		return value;
	}

	@Override
	public String getAlgorithm() {
		return "KCDSA";
	}

	@Override
	public byte[] getEncoded() {
		return (new KcdsaPrivateKey2("kcdsaPriv", value)).getEncoded();
	}

	@Override
	public String getFormat() {
		return "KCDSA";
	}
}
