/*
 * Contract for engines fed by block, byte range or single byte, reporting name and block size.
 */
package dorlato.crypto;

public interface BaseCipher {

	public abstract void reset();

	public abstract int processBlock(byte[] in, int inOff);

	public abstract void processBytes(byte[] in, int inOff, int len);

	public abstract String getAlgorithmName();

	public abstract int getBlockSize();

	public abstract void update(byte in);

}
