/*
 * Static crypto helpers for message protection: RSA signature checking and creation, RSA
 * encryption, and a MAC that derives a DES key by repeated SHA hashing and keeps the last CBC
 * block. Each method prints and swallows any exception, returning false or null instead. main runs
 * that MAC over a file's bytes for a key id given on the command line.
 */
package dorlato.cmp;

import dorlato.util.ByteArrays;
import dorlato.util.HexCodec;
import dorlato.xcrypto.CryptoCipher;

import java.io.FileInputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CryptoHelper {
	/**
	 * IV passed to the CBC pass of every desMac call.
	 */
	static final byte[] iv = new byte[8];

	/**
	 * Takes a file path and a key id; the key id's default-charset bytes are the key, hashed in
	 * two rounds, and the MAC prints as hex.
	 */
	public static final void main(String[] args) {
		try {
			String filename = args[0];
			String kid = args[1];

			// 입력받은 파일을 읽는다.
			FileInputStream fis = new FileInputStream(filename);
			byte[] bytes = new byte[fis.available()];
			fis.read(bytes);
			fis.close();

			byte[] bkid = kid.getBytes();
			byte[] salt = "".getBytes();
			byte[] mac = desMac(bytes, bkid, salt, 2);
			System.out.println("MAC: " + HexCodec.encode(mac));	
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any failure, from algorithm lookup to a malformed signature, returns false instead of
	 * throwing.
	 */
	public static boolean verifySignature(java.security.PublicKey key, byte[] message, byte[] signature) {
		boolean valid = false;
		try {
			java.security.Signature sig = java.security.Signature.getInstance("");
			sig.initVerify(key);
			sig.update(message);
			valid = sig.verify(signature);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return valid;
	}


	// 키로 서명을 생성한다.
	public static byte[] sign(java.security.PrivateKey key, byte[] message) {
		// Stays null when signing fails.
		byte[] signature = null;
		try {
			java.security.Signature sig = java.security.Signature.getInstance("");
			sig.initSign(key);
			sig.update(message);
			signature = sig.sign();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return signature;
	}

	/*
	* 공개키 암호화
	*/
	public static byte[] encryptRsa(java.security.PublicKey key, byte[] data) {
		// Stays null on any exception from cipher creation or encryption.
		byte[] result = null;
		try {
			// 공개키로 암호화
			CryptoCipher cipher = CryptoCipher.create("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, key);

			result = cipher.doFinal(data);
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Key derivation: salt followed by key is hashed, then each digest is hashed again, iteration
	 * times in all; the first 8 bytes of the last SHA digest become the DES key.
	 */
	public static byte[] desMac(byte[] data, byte[] key, byte[] salt, int iteration) {
		byte[] result = null;
		try {			
			MessageDigest md = MessageDigest.getInstance("SHA");

			byte[] buf = ByteArrays.concat(salt, key);
			for (int i=0; i<iteration; i++) {
				md.update(buf);
				buf = md.digest();
			}
			
			byte[] kid = ByteArrays.copyRange(buf, 0, 8);
			
			DESKeySpec keySpec = new DESKeySpec(kid);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key1 = keyFactory.generateSecret(keySpec);
			IvParameterSpec ipSpec = new IvParameterSpec(iv);

			// Always adds 1 to 8 zero bytes: 20 bytes grow to 24, and 16 grow to 24, a whole extra
			// block.
			byte[] _data = new byte[data.length + (8 - data.length % 8)];
			System.arraycopy(data, 0, _data, 0, data.length);
			for (int i=0; i<8 - data.length%8; i++)
				_data[data.length + i] = 0;

			// NoPadding fits because the padded data is already a multiple of 8 bytes.
			Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key1, ipSpec);
			result = cipher.doFinal(_data);
			
			// 마지막 블록(8바이트)이 MAC 값이다.
			result = ByteArrays.copyFrom(result, result.length-8);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
}
