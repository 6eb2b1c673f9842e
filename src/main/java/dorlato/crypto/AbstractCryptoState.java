/*
 * Holds a key, IV and key length set together by setState; subclasses build CryptoMarker values
 * from that state for an algorithm number, key length or mode number.
 */
package dorlato.crypto;

public abstract class AbstractCryptoState {
	protected byte[] key;
	protected byte[] iv;
	protected int keySize;
	
	protected AbstractCryptoState() {
		super();
	}

	/**
	 * Keeps only the low eight bits of each char.
	 */
	public static byte[] charsToBytes(char[] keys) {
		int size = keys.length;
		
		byte[] result = new byte[size];
		for(int i=0; i!=size; i++) {
			result[i] = (byte) keys[i];
		}
		return result;
	}
	
	/**
	 * Writes each char as two big-endian bytes plus two trailing zero bytes, so {'A'} gives 00 41
	 * 00 00; an empty array gives no bytes.
	 */
	public static byte[] charsToUnicodeBytes(char[] keys) {
		int size = keys.length+1;
		byte[] result;
		if(keys.length > 0) {
			result = new byte[size*2];
			for(int i=0; i!=keys.length; i++) {
				int j = i*2;
				char charAt = keys[i];
				result[j] = (byte) (charAt>>>8);
				result[j+1] = (byte) charAt;
			}
		} else {
			result = new byte[0];
		}
		return result;
	}

	public abstract CryptoMarker createCipher(int cipherAlgorithm);

	public abstract CryptoMarker createCipherWithLength(int cipherAlgorithm, int keyLen);

	public void setState(byte[] key, byte[] iv, int keyLen) {
		this.key = key;
		this.iv = iv;
		this.keySize = keyLen;
	}

	public byte[] getIv() {
		return iv;
	}
	
	public int getKeySize() {
		return keySize;
	}
	
	public abstract CryptoMarker createCipherForMode(int modeInt);

	public byte[] getKey() {
		return key;
	}
	

}
