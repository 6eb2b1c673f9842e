/*
 * Standalone engine contract with the same operations as BaseCipher plus an init that takes a
 * CryptoMarker; processing declares CryptoException and IllegalStateException, and init declares
 * IllegalArgumentException.
 */
package dorlato.crypto;

public interface StreamCipherEngine {

	public abstract void reset();

	public abstract int processBlock(byte[] in, int inOff)
	throws CryptoException, IllegalStateException;

	public abstract void processBytes(byte[] in, int inOff, int len)
	throws CryptoException, IllegalStateException;

	public abstract void init(CryptoMarker params)
	throws IllegalArgumentException;

	public abstract int getBlockSize();

	public abstract String getAlgorithmName();

	public abstract void update(byte in) throws IllegalStateException;

}
