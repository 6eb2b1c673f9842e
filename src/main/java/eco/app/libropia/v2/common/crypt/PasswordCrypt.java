package eco.app.libropia.v2.common.crypt;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the member id and password sent to the gateway (AES/CBC with the key and IV shared with
 * the gateway) and returns Base64 text. The same input always gives the same text, so the gateway
 * can recognise an encrypted id. init must run before encodePw.
 */
public class PasswordCrypt {

	private static final String SHARED_SECRET = "libropia-gateway-password";

	private final Context context;
	private Cipher cipher;
	private SecretKeySpec key;
	private IvParameterSpec iv;

	public PasswordCrypt(Context context) {
		this.context = context;
	}

	public void init() throws IOException, NoSuchAlgorithmException, NoSuchPaddingException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(SHARED_SECRET.getBytes("UTF-8"));
		key = new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES");
		iv = new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32));
		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	}

	public String encodePw(String text) throws InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
