/*
 * Contract for public-key string encryption and key handling. HybridCipher uses only encrypt with
 * a public key and decrypt with a private key.
 */
package crypto;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

public interface AsymmetricCipher {
    
    public String encrypt(String plain_text, PublicKey public_key);

    public String decrypt(String cipher_text, PrivateKey private_key);
    
    public String encodePublicKey(PublicKey pub_key);
    
    public PublicKey decodePublicKey(String sPublicKey);

    public KeyPair generateKeyPair();
}
