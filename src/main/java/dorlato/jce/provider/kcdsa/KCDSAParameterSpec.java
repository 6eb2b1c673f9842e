/*
 * Holds the KCDSA domain values P, Q and G exactly as passed, with no checks, and offers them
 * through the KCDSAParams getters and as an AlgorithmParameterSpec.
 */
package dorlato.jce.provider.kcdsa;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

/**
 * KCDSA domain parameters P, Q and G.
 */
public class KCDSAParameterSpec implements KCDSAParams, AlgorithmParameterSpec {

	private final BigInteger p;
	private final BigInteger q;
	private final BigInteger g;

	public KCDSAParameterSpec(BigInteger p, BigInteger q, BigInteger g) {
		this.p = p;
		this.q = q;
		this.g = g;
	}

	@Override
	public BigInteger getP() {
		return p;
	}

	@Override
	public BigInteger getQ() {
		return q;
	}

	@Override
	public BigInteger getG() {
		return g;
	}
}
