/*
 * Static helpers over the xcrypto factories for MD5 and SHA-1 hashing, HMAC-SHA1, AES and SEED in
 * CBC mode with PKCS5 padding, RSA encryption, SHA1withRSA signatures, password-based key
 * derivation and PKCS#8 key decoding. Apart from the _block_ pair, each helper builds its own
 * digest, cipher, MAC or signer per call; the only shared state is one random generator. Streaming
 * decryption starts with a *_decrypt_init call, feeds chunks to _block_decrypt_update, and ends
 * with one _block_decrypt_doFinal.
 */
package dorlato.crypto.engine;

import dorlato.asn12.PbeTool;
import dorlato.jce.provider.rsa.BtRsaPrivateKey;
import dorlato.pkix.pkcs.pkcs8.PrivateKeyInfo;
import dorlato.util.ByteArrays;
import dorlato.xcrypto.CryptoCipher;
import dorlato.xcrypto.CryptoDigest;
import dorlato.xcrypto.CryptoKeyPairGenerator;
import dorlato.xcrypto.CryptoMac;
import dorlato.xcrypto.CryptoRandom;
import dorlato.xcrypto.Signer;

import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper  {
	/**
	 * Created once at class load and shared by every salt, key and random-byte request below.
	 */
	private static CryptoRandom secureRandom = CryptoRandom.create("DSA-RNG-SHA1");

	protected static byte[] _md5_digest(byte[] input) {
		return _md5_digest(input, 0, input.length);
	}
	
	protected static byte[] _sha1_digest(byte[] input) {
		return _sha1_digest(input, 0, input.length);
	}
	
	/**
	 * Hashes only input[off..off+len); the one-argument forms cover the whole array.
	 */
	protected static byte[] _md5_digest(byte[] input, int off, int len) {
		CryptoDigest md = CryptoDigest.create("MD5");
		md.update(input, off, len);
		return md.digest();
	}
	
	protected static byte[] _sha1_digest(byte[] input, int off, int len) {
		CryptoDigest md = CryptoDigest.create("SHA-1");
		md.update(input, off, len);
		return md.digest();
	}
	
	/**
	 * Decrypts one whole message: len must be a multiple of 16, and padding removal makes the
	 * result 1 to 16 bytes shorter.
	 */
	protected static byte[] _aes_decrypt(byte[] key, byte[] iv, byte[] data, int off, int len) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		
		CryptoCipher cipher = CryptoCipher.create("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
		return cipher.doFinal(data, off, len);
	}

	/**
	 * Returns the set-up cipher as an opaque Object for the _block_decrypt_ pair; padding is
	 * checked only at doFinal.
	 */
	protected static Object _aes_decrypt_init(byte[] key, byte[] iv) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		
		CryptoCipher cipher = CryptoCipher.create("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
		return cipher;
	}
	
	/**
	 * Padding always adds 1 to 16 bytes, so 20 input bytes give 32 bytes out and 16 give 32.
	 */
	protected static byte[] _aes_encrypt(byte[] key, byte[] iv, byte[] data, int off, int len) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		
		CryptoCipher cipher = CryptoCipher.create("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
		return cipher.doFinal(data, off, len);
	}

	/**
	 * The cast throws ClassCastException unless the Object is a CryptoCipher, as the
	 * *_decrypt_init helpers return.
	 */
	protected static byte[] _block_decrypt_doFinal(Object cipher, byte[] bufData, int off, int length) throws Exception {
		CryptoCipher c = (CryptoCipher) cipher;
		return c.doFinal(bufData, off, length);
	}
	
	/**
	 * Output can be shorter than the chunk, since a decrypting padded cipher holds back its last
	 * block for doFinal.
	 */
	protected static byte[] _block_decrypt_update(Object cipher, byte[] bufData, int off, int length) throws Exception {
		CryptoCipher c = (CryptoCipher) cipher;
		return c.update(bufData, off, length);
	}

	/**
	 * Reverses _encrypt: the same password and salt rebuild the same 16-byte SEED key and 16-byte
	 * IV from the 32-byte _kdf output.
	 */
	protected static byte[] _decrypt(String password, String salt, byte[] x509der) throws Exception {
		byte[] kdf = _kdf(password, salt);
		byte[] key = ByteArrays.subArray(kdf, 0, 16);
		byte[] iv = ByteArrays.subArray(kdf, 16);
		SecretKeySpec skeySpec = new SecretKeySpec(key, "SEED");
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		
		CryptoCipher cipher = CryptoCipher.create("SEED/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
		return cipher.doFinal(x509der);
	}

	/**
	 * Deterministic: with key and IV both from _kdf and no random input, equal password, salt and
	 * data give equal output.
	 */
	protected static byte[] _encrypt(String password, String salt, byte[] x509der) throws Exception {
		byte[] kdf = _kdf(password, salt);
		byte[] key = ByteArrays.subArray(kdf, 0, 16);
		byte[] iv = ByteArrays.subArray(kdf, 16);
		SecretKeySpec skeySpec = new SecretKeySpec(key, "SEED");
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		
		CryptoCipher cipher = CryptoCipher.create("SEED/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
		return cipher.doFinal(x509der);
	}
	
	// SHA-1 of password+salt iterated 1024 times; key and IV are the first 16 bytes of the result and of its hash
	protected static byte[] _kdf(String password, String salt) throws Exception {
		byte[] input = (password+salt).getBytes("UTF-8");
		byte[] result = null;
		
		CryptoDigest md = CryptoDigest.create("SHA-1");
		// Each round after the first hashes the previous 20-byte digest, not the password.
		for(int i=0; i<1024; i++) {
			result = md.digest(input);
			 input = result;
		}
		byte[] key = ByteArrays.subArray(result, 0, 16);
		// The returned 32 bytes hold the key at 0..15 and the IV at 16..31, the split _encrypt and
		// _decrypt use.
		byte[] iv = ByteArrays.subArray(md.digest(result), 0, 16);
		return ByteArrays.concat(key, iv);
	}
	
	/**
	 * Runs MD5 1024 times in total, once before the loop and 1023 times in it; as MD5 gives 16
	 * bytes, the key is the whole last digest and the IV is its MD5.
	 */
	protected static Object[] _kdf4profile(byte[] password) {
		byte[] key = new byte[16];
		byte[] iv = new byte[16];
		
		CryptoDigest md = CryptoDigest.create("MD5");
		byte[] result = md.digest(password);
		for(int i=1; i<1024; i++) {
			result = md.digest(result);
		}
		System.arraycopy(result, 0, key, 0, 16);
		System.arraycopy(md.digest(result), 0, iv, 0, 16);
		
		return new Object[]{key, iv};
	}
	
	protected static byte[] _mac(byte[] key, byte[] data) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "HmacSHA1");

		CryptoMac mac = CryptoMac.create("HmacSHA1");
		mac.init(skeySpec);
		return mac.doFinal(data);
	}
	
	protected static Object[] _pbeDecrypt(String password, byte[] buf) {
		PbeTool pt = new PbeTool(password);
		return pt.decryptRsaKey(buf);
	}
	
	/**
	 * Draws a new 16-byte salt from the shared generator on each call and hands it to PbeTool with
	 * the key data.
	 */
	protected static byte[] _pbeEncrypt(String password, byte[] keyData) {
		byte[] salt = new byte[16];
		secureRandom.nextBytes(salt);
		PbeTool pt = new PbeTool(password);
		return pt.encryptRsaKey(keyData, salt);
	}
	
	/**
	 * An i of 0 gives an empty array; a negative i throws NegativeArraySizeException.
	 */
	protected static byte[] _prngNextBytes(int i) {
		byte[] buf = new byte[i];
		secureRandom.nextBytes(buf);
		return buf;
	}

	
	protected static byte[] _rsa_decrypt(PrivateKey key, byte[] buf) throws Exception {
		CryptoCipher cipher = CryptoCipher.create("RSA");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(buf);
	}
	
	/**
	 * The whole buffer goes through a single doFinal, so it must fit in one RSA block.
	 */
	protected static byte[] _rsa_encrypt(PublicKey key, byte[] buf) throws Exception {
		CryptoCipher cipher = CryptoCipher.create("RSA");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(buf);
	}
	
	/**
	 * Same steps as _aes_decrypt with SEED, which also uses 16-byte blocks and a 16-byte key.
	 */
	protected static byte[] _seed_decrypt(byte[] key, byte[] iv, byte[] buf, int off, int len) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "SEED");
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		
		CryptoCipher cipher = CryptoCipher.create("SEED/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
		return cipher.doFinal(buf, off, len);
	}

	protected static Object _seed_decrypt_init(byte[] key, byte[] iv) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "SEED");
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		
		CryptoCipher cipher = CryptoCipher.create("SEED/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
		return cipher;
	}

	protected static byte[] _seed_encrypt(byte[] key, byte[] iv,
			byte[] buf, int off, int len) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "SEED");
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		
		CryptoCipher cipher = CryptoCipher.create("SEED/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
		return cipher.doFinal(buf, off, len);
	}
	
 
	/**
	 * Signs only nc[off..off+length); the signature is as long as the key's modulus, 256 bytes for
	 * 2048 bits.
	 */
	protected static byte[] _sign(PrivateKey key, byte[] nc, int off, int length) throws Exception {
		Signer sig = Signer.create("SHA1withRSA");
		sig.initSign(key);
		sig.update(nc, off, length);
		return sig.sign();
	}
	
	protected static boolean _verify(PublicKey publicKey, byte[] buf, int off,
			int len, byte[] sig) throws Exception {
		Signer sig1 = Signer.create("SHA1withRSA");
		
		sig1.initVerify(publicKey);
		sig1.update(buf, off, len);
		return sig1.verify(sig);
	}
 	
	// Returns the encoded public key and the private key obtained by wrapping and then unwrapping it with a random SEED key
	public static Object[] generateKeyPair() throws Exception {
		Object[] result = new Object[2];
		
		String keyType = "RSA";
		CryptoKeyPairGenerator keyGen = CryptoKeyPairGenerator.create(keyType);
		keyGen.initialize(2048);
		KeyPair keyPair = keyGen.generateKeyPair();
		Key publicKey = keyPair.getPublic();
		PrivateKey privateKey = keyPair.getPrivate();
		
		// The random SEED key exists only inside this call and is never returned.
		byte[] seedKey = new byte[16];
		secureRandom.nextBytes(seedKey);
		SecretKeySpec keySpec = new SecretKeySpec(seedKey, "SEED");
		CryptoCipher cipher = CryptoCipher.create("SEED/ECB/PKCS5Padding");
		cipher.init(Cipher.WRAP_MODE, keySpec);
		
		byte[] sealedObj = cipher.wrap(privateKey);
		
		byte[] pem = sealedObj;
		
		CryptoCipher cipher2 = CryptoCipher.create("SEED/ECB/PKCS5Padding");
		cipher2.init(Cipher.DECRYPT_MODE, keySpec);
		// Decrypting the wrapped bytes yields the private key's encoded bytes, so result[1] is a
		// byte array like result[0].
		byte[] encoded2 = cipher2.doFinal(pem);

		result[0] = publicKey.getEncoded();
		result[1] = encoded2;
		
		return result;
	}

	/**
	 * Decodes the PKCS#8 structure and reuses the parameter for the inner private key octets; a
	 * value that is not a byte array fails the cast.
	 */
	public static RSAPrivateKey getRSAPrivateKey(byte[] pkcs8) {
		PrivateKeyInfo ai = new PrivateKeyInfo("pki");
		ai.decode(pkcs8);
		pkcs8 = (byte[]) ai.getPrivateKey().getValue();
		
		return new BtRsaPrivateKey(pkcs8);
	}
	
	
}
