package dorlato.util;

import dorlato.xcrypto.CryptoRandom;

/**
 * Fills a byte array with output of the DSA-RNG-SHA1 random generator.
 */
public class RandomFiller
{
	public static void fillRandom(byte[] bytes) {
		
		// An empty array throws at bytes[0].
		final int length = bytes.length;

		CryptoRandom dsaRandom = CryptoRandom.create("DSA-RNG-SHA1");
		
		for (int i = 0; i < 7; i++)
		{
			dsaRandom.nextBytes(bytes);

			// invert the first byte and spread it over the whole array
			bytes[0] ^= 0xffffffff;
			for (int round = 0; round < length; round++)
			{
				bytes[round] = bytes[0];
			}
			
			// Each round ends by refilling the whole array, so this output is what the caller
			// gets.
			dsaRandom.nextBytes(bytes);
		}

	}
}
