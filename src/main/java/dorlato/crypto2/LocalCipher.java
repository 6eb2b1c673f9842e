package dorlato.crypto2;

import dorlato.jce.provider.rsa.BtRsaPublicKey;
import dorlato.xcrypto.CryptoCipher;

import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * local fallbacks for the crypto acc operations
 */
public class LocalCipher {
	
	final static boolean debug = false;



	static PrivateKey loadPrivateKey(int keyIdx) {
		// private keys are not available locally
		return null;
	}


	static boolean verifyLocal(byte[] pubKeyEnc, byte[] buffer, byte[] signature) {
		try {
			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(pubKeyEnc);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = factory.generatePublic(x509KeySpec);

			Signature sig = Signature.getInstance("SHA1withRSA", "DorlaToJCE");
			sig.initVerify(publicKey);

			sig.update(buffer);

			return sig.verify(signature);
		} catch (Exception e) {
			System.out.println("failed");
			e.printStackTrace();
		}

		return false;
	}



	static byte[] encryptSeedLocal(int algorithm, byte[] key, byte[] iv, byte[] data) {
		byte[] result = null;
		CryptoCipher cc;

		try {
			SecretKeySpec spec = new SecretKeySpec(key, "SEED");
			IvParameterSpec ivSpec = new IvParameterSpec(iv);

			switch (algorithm) {
				case RemoteCipher.OP_SEED_ENC_NOPAD:
					cc = CryptoCipher.create("SEED/CBC/NoPadding");
					cc.init(Cipher.ENCRYPT_MODE, spec, ivSpec);
					break;
				case RemoteCipher.OP_SEED_ENC_PKCS5:
					cc = CryptoCipher.create("SEED/CBC/PKCS5Padding");
					cc.init(Cipher.ENCRYPT_MODE, spec, ivSpec);
					break;
				case RemoteCipher.OP_SEED_DEC_NOPAD:
					cc = CryptoCipher.create("SEED/CBC/NoPadding");
					cc.init(Cipher.DECRYPT_MODE, spec, ivSpec);
					break;
				case RemoteCipher.OP_SEED_DEC_PKCS5:
					cc = CryptoCipher.create("SEED/CBC/PKCS5Padding");
					cc.init(Cipher.DECRYPT_MODE, spec, ivSpec);
					break;
				default:
					return null;
			}

			result = cc.doFinal(data);
		} catch (Exception e) {
			System.out.println("failed: " + algorithm);
			e.printStackTrace();
		}

		return result;
	}


    public static byte[] decryptRsa(PrivateKey privateKey, byte[] data) {
        byte[] result = null;

        try {
            CryptoCipher cc = CryptoCipher.create("RSA");
            cc.init(Cipher.DECRYPT_MODE, privateKey);
            result = cc.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

	
	public static byte[] encryptRsa(byte[] data, byte[] publicKeyEnc) {
       	byte[] result = null;

        try {
            X509EncodedKeySpec x509Spec = new X509EncodedKeySpec(publicKeyEnc);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            RSAPublicKey publicKey = (RSAPublicKey) factory.generatePublic(x509Spec);
            BtRsaPublicKey rsaPublicKey = new BtRsaPublicKey(publicKey.getModulus(), publicKey.getPublicExponent());
    
            CryptoCipher cc = CryptoCipher.create("RSA");
            cc.init(Cipher.ENCRYPT_MODE, rsaPublicKey);
            result = cc.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    
	static byte[] signRsa(PrivateKey privateKey, byte[] data) {
		byte[] result = null;

		try {
			Signature sig = Signature.getInstance("SHA-1/RSA/PKCS#1", "DorlaTo");
			sig.initSign(privateKey);

			sig.update(data);
			result = sig.sign();

		} catch (Exception e) {
			System.out.println("failed");
			e.printStackTrace();
		}
		return result;
	}

}
