/*
 * Encrypts text with a per-instance AES key and seals that key with the holder's public key, so
 * one string carries both. Decryption unwraps the AES key with the holder's private key, then
 * decrypts the payload with it. It never touches the instance's own AES key.
 */
package crypto;

public class HybridCipher implements StringCipher{

	private final KeyPairHolder keyHolder;
	private final AsymmetricCipher asymmetricCipher;
	private final AesCipher aesCipher;
	
	public HybridCipher(KeyPairHolder keyHolder, AsymmetricCipher asymmetricCipher){
		this.keyHolder = keyHolder;
		this.asymmetricCipher = asymmetricCipher;
		// Generated once, this key is reused for every encrypt call on the instance.
		this.aesCipher = new AesCipher();
	}

	// Result is "<AES ciphertext>!<AES key encrypted with the public key>".
	@Override
	public String encrypt(String plain) {

	    if(plain == null)
	        return null;
	    
		String encrypted = aesCipher.encrypt(plain) + "!" + asymmetricCipher.encrypt(aesCipher.getKeyString(), this.keyHolder.getPublicKey());
		return encrypted;
	}

	@Override
	public String decrypt(String encrypted) {

	    if(encrypted == null)
	        return null;
	    
		String[] sArray = encrypted.split("!");
		if(2 != sArray.length)
			return null;
		
		String sAesKey = asymmetricCipher.decrypt(sArray[1], keyHolder.getPrivateKey());
		// A local AesCipher is built from the unwrapped key, so output from any HybridCipher
		// sharing the same key pair can be decrypted here.
		AesCipher aesCipher = new AesCipher(sAesKey);
		String plain = aesCipher.decrypt(sArray[0]);
		
		return plain;
	}
	
	public AsymmetricCipher getAsymmetricCipher(){
		return this.asymmetricCipher;
	}


	public KeyPairHolder getKeyHolder(){
		return this.keyHolder;
	}
}
