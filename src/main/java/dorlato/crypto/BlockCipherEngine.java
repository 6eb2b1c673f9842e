/*
 * Adds an output size query to the engine operations of BaseCipher.
 */
package dorlato.crypto;

public interface BlockCipherEngine extends BaseCipher{
	
	int getOutputSize();
}
