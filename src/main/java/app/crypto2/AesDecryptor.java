/*
 * Decrypts a byte array with AES in CBC mode without padding, using a fixed IV and a 16-byte key.
 * The key is made by XOR-folding the two given strings into a base key. With NoPadding, the data
 * length must be a multiple of 16 or doFinal throws, and the output has the same length as the
 * input.
 */
package app.crypto2;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor
{
    public static byte[] decrypt(byte[] data, String key1, String key2) throws Exception {
        // getBytes uses the platform default charset, so key bytes for non-ASCII strings depend on
        // that charset.
        byte[] k1Bytes = (key1 + key2).getBytes();
        byte[] k2Bytes = new byte[16];

        // base key bytes (placeholder values)
        k2Bytes[0] = 0x00;
        k2Bytes[1] = 0x00;
        k2Bytes[2] = 0x00;
        k2Bytes[3] = 0x00;
        k2Bytes[4] = 0x00;
        k2Bytes[5] = 0x00;
        k2Bytes[6] = 0x00;
        k2Bytes[7] = 0x00;
        k2Bytes[8] = 0x00;
        k2Bytes[9] = 0x00;
        k2Bytes[10] = 0x00;
        k2Bytes[11] = 0x00;
        k2Bytes[12] = 0x00;
        k2Bytes[13] = 0x00;
        k2Bytes[14] = 0x00;
        k2Bytes[15] = 0x00;

        byte[] iv = new byte[]{34, -38, -128, 44, -97, -84, 64, 54, -72, 61, -81, -70, 66, -99, -98, -76};

        // mix the given key strings into the base key
        for (int i = 0; i < k1Bytes.length; ++i) {
            // Byte i is folded into slot i % 16, so byte 16 combines with byte 0 again. Input
            // shorter than 16 bytes leaves the higher slots at their base values.
            k2Bytes[i % 16] = (byte) (k2Bytes[i % 16] ^ k1Bytes[i]);
        }

        SecretKeySpec keySpec = new SecretKeySpec(k2Bytes, "AES");
        AlgorithmParameterSpec algParamSpec = new IvParameterSpec(iv);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding");
        // Mode 2 is Cipher.DECRYPT_MODE.
        cipher.init(2, keySpec, algParamSpec);

        return cipher.doFinal(data);
    }
}
