/*
 * Encrypts text under an RSA public key with PKCS#1 v1.5 padding and returns one-line Base64, and
 * decrypts such text with the private key. It also turns public keys into Base64 of their X.509
 * encoding and back, and makes new key pairs. encrypt and decrypt turn any exception into null;
 * decodePublicKey and generateKeyPair do so only for GeneralSecurityException.
 */
package crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

// RSA (PKCS#1 v1.5) text cipher: Base64 of the encrypted UTF-8 text; public keys travel as Base64 of their X.509 form.
public class RsaCipher implements AsymmetricCipher {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    public String encrypt(String plain_text, PublicKey public_key) {
        // Null input returns null before any cipher is created.
        if (plain_text == null || public_key == null)
            return null;
        try {
            // A fresh Cipher per call, so calls share no state.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, public_key);
            // With a 2048-bit key from generateKeyPair, the UTF-8 text may be at most 256 − 11 =
            // 245 bytes; longer text fails and yields null.
            return CodecUtil.encode(cipher.doFinal(plain_text.getBytes("UTF-8")), false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String decrypt(String cipher_text, PrivateKey private_key) {
        if (cipher_text == null || private_key == null)
            return null;
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, private_key);
            // The MIME decoder also accepts Base64 that was wrapped into lines.
            return new String(cipher.doFinal(CodecUtil.decode(cipher_text.getBytes())), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String encodePublicKey(PublicKey pub_key) {
        return CodecUtil.encode(pub_key.getEncoded(), false);
    }

    public PublicKey decodePublicKey(String sPublicKey) {
        try {
            X509EncodedKeySpec spec = new X509EncodedKeySpec(CodecUtil.decode(sPublicKey.getBytes()));
            return KeyFactory.getInstance("RSA").generatePublic(spec);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    public KeyPair generateKeyPair() {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            return kpg.generateKeyPair();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }
}
