package dorlato.util;

import java.math.BigInteger;

import javax.crypto.spec.DHParameterSpec;

/**
 * Diffie-Hellman group parameters: prime p, subgroup order q and generator g.
 */
public class DhParameters extends DHParameterSpec
{
	private final BigInteger q;

	public DhParameters(BigInteger p, BigInteger q, BigInteger g)
	{
		super(p, g);
		this.q = q;
	}

	public BigInteger getQ()
	{
		return q;
	}
}
