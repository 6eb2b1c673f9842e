package dorlato.jce.provider.prng;

/**
 * The DSA-RNG transform of SeedRandom with ARIA-128 in place of SEED: five ARIA encryptions of
 * 16-byte blocks instead of a hash compression.
 */
public class AriaRandom extends SeedRandom
{
	private final static long serialVersionUID = 1L;

	public AriaRandom()
	{
		blockCipher = "ARIA";
	}
}
