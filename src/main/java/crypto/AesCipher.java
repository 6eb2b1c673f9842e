/*
 * Wraps a single AES key, either freshly generated or rebuilt from its encoded string. It uses
 * that key to turn text into CodecUtil-encoded ciphertext and back. encrypt and decrypt both use
 * AES/ECB/PKCS5Padding, so only encrypt output made under the same key decrypts. getKeyString
 * exports the key in the encoding the string constructor reads, which is how HybridCipher carries
 * the key inside its output. Caught crypto failures are printed and reported as a null result.
 */
package crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher{
    
    /**
     * Stays null when the no-arg constructor cannot obtain an AES generator or SHA1PRNG.
     */
    private SecretKey key = null;
    
    public AesCipher(){
        KeyGenerator kgen = null;
        try {
            kgen = KeyGenerator.getInstance("AES");
            SecureRandom sr = null;
            sr = SecureRandom.getInstance("SHA1PRNG");
            // Draws a 128-bit key using a SHA1PRNG random source.
            kgen.init(128, sr);  
            SecretKey skey = kgen.generateKey();
            key = skey;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } 
    }
    
    // Restores a key from the form returned by getKeyString().
    public AesCipher(String keyStr){
        byte[] key_bytes = CodecUtil.decode(keyStr.getBytes());
        // The decoded bytes are used whole as the key and their length is not checked here, so a
        // wrong size only shows up when a cipher is initialised. keyStr must be non-null.
        SecretKeySpec key_spec = new SecretKeySpec(key_bytes, 0, key_bytes.length, "AES");
        this.key = key_spec;
    }
    
    public String decrypt(String encryptStr) {
        if(encryptStr == null)
            return null;
        
        byte[] encrypt_bytes = CodecUtil.decode(encryptStr.getBytes());
        
        String decrypt_string = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decrypt_bytes = cipher.doFinal(encrypt_bytes);
            // Bytes become text with the platform default charset, matching getBytes() in encrypt,
            // so a round trip assumes the same default on both sides.
            decrypt_string = new String(decrypt_bytes);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        // Returns null for a caught crypto failure, such as a wrong key or altered ciphertext.
        return decrypt_string;
    }
    
    public String encrypt(String plainTextStr) {
        
        if(plainTextStr == null)
            return null;
        
        byte[] plain_bytes = plainTextStr.getBytes();

        String encrypt_string = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypt_bytes = cipher.doFinal(plain_bytes);
            encrypt_string = CodecUtil.encode(encrypt_bytes, false);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        
        return encrypt_string;
    }
    
    public String getKeyString(){
        return CodecUtil.encode(key.getEncoded(), false);
    }
}
