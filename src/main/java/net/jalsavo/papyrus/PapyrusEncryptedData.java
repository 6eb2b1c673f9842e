/*
 * Decodes a Base64 string and decrypts it with AES in CBC mode with PKCS5 padding from the
 * provider named BC, returning the plain bytes as a list, or null when any step fails.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.jalsavo.papyrus.basekit.StringUtils;

public class PapyrusEncryptedData {

    public static ArrayList<Byte> getDataWithBase64String(String string, byte[] keyBytes) {
        ArrayList<Byte> data = null;

        byte[] ivBytes = new byte[16];

        try {
            // If makeCipher failed and returned null, the call on it throws and the catch below
            // yields null too.
            Cipher cipher = makeCipher(Cipher.DECRYPT_MODE, keyBytes, ivBytes);
            byte[] bytes = StringUtils.toBase64Bytes(string);
            bytes = cipher.doFinal(bytes);

            data = new ArrayList<Byte>();
            for (int k = 0; k < bytes.length; k++) {
                data.add(bytes[k]);
            }
        } catch (Exception e) {
            data = null;
        }

        return data;
    }

    /**
     * The key length must be one AES accepts (16, 24 or 32 bytes), or init fails and null is
     * returned.
     */
    private static Cipher makeCipher(int encrypt_mode, byte[] keyBytes, byte[] ivBytes) {
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        IvParameterSpec iv = new IvParameterSpec(ivBytes);

        Cipher cipher = null;

        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
            cipher.init(encrypt_mode, key, iv);
        } catch (Exception e) {
            return null;
        }

        return cipher;
    }
}
