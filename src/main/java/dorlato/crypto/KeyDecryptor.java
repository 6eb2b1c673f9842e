package dorlato.crypto;

import dorlato.asn12.PbeTool;

/**
 * Opens a password-encrypted private key of a certificate store (PKCS#5/PKCS#8, see
 * asn12.PbeTool): gives the raw RSA private key and keeps the random value stored with it.
 */
public class KeyDecryptor {

	private byte[] random;

	public static KeyDecryptor getInstance() {
		return new KeyDecryptor();
	}

	/** @return the PKCS#1 RSA private key; a wrong password throws IllegalArgumentException */
	public byte[] decrypt(String password, byte[] encryptedKey) {
		Object[] parts = new PbeTool(password).decryptRsaKey(encryptedKey);
		random = (byte[]) parts[1];
		return (byte[]) parts[0];
	}

	/** @return the random value (VID) stored with the key last decrypted, or null */
	public byte[] getAlgorithm() {
		return random;
	}
}
