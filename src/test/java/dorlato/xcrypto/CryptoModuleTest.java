/*
 * Exercises the crypto module's factories by name. Four block ciphers must round-trip a text in
 * six modes with PKCS5 padding. HAS-160 and RIPEMD-160 digests must match fixed hex vectors. The
 * RSA cipher factory must accept PKCS1 padding and refuse OAEP. Each cipher case draws a key from
 * a SymmetricCipher seeded by a "DSA-RNG-SHA1" CryptoRandom. One CryptoCipher encrypts and a
 * second decrypts, both using that key and, outside ECB, the same IV filled with sevens.
 */
package dorlato.xcrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dorlato.util.HexCodec;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import org.junit.Test;

public class CryptoModuleTest {

    @Test
    public void blockCiphersRoundTripInEachModeWithPadding() throws Exception {
        // The text is 35 bytes, a multiple of neither block size. In ECB and CBC it is therefore
        // padded: to 48 bytes with a 16-byte block and to 40 with an 8-byte block.
        byte[] plain = "seventeen bytes!!and some more text".getBytes(StandardCharsets.UTF_8);
        for (String algorithm : new String[] {"SEED", "ARIA", "AES", "DES-EDE"}) {
            for (String mode : new String[] {"ECB", "CBC", "CTR", "OFB", "CFB8", "CFB128"}) {
                if (algorithm.equals("DES-EDE") && mode.equals("CFB128")) {
                    continue; // a 64-bit block has no 128-bit feedback
                }
                SymmetricCipher generator = SymmetricCipher.create(algorithm);
                // ARIA and AES are given an explicit 128-bit key length, while SEED and DES-EDE
                // get only the random source.
                if (algorithm.equals("ARIA") || algorithm.equals("AES")) {
                    generator.init(128, CryptoRandom.create("DSA-RNG-SHA1"));
                } else {
                    generator.init(CryptoRandom.create("DSA-RNG-SHA1"));
                }
                SecretKey key = generator.generateKey();
                CryptoCipher cipher = CryptoCipher.create(algorithm + "/" + mode + "/PKCS5Padding");
                // The IV length follows the cipher's block size: 8 bytes for DES-EDE and 16 for
                // the three 128-bit-block ciphers.
                byte[] iv = new byte[cipher.getBlockSize()];
                Arrays.fill(iv, (byte) 7);
                if (mode.equals("ECB")) {
                    cipher.init(CryptoCipher.ENCRYPT_MODE, key);
                } else {
                    cipher.init(CryptoCipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
                }
                byte[] sealed = cipher.doFinal(plain);
                // Only the first 35 bytes of the ciphertext are compared, since the output can be
                // longer than the plaintext. A mode that passed data through unchanged would fail
                // here.
                assertFalse(algorithm + "/" + mode, Arrays.equals(plain, Arrays.copyOf(sealed, plain.length)));
                // A fresh instance decrypts, so the round trip cannot rely on state left in the
                // encrypting object.
                CryptoCipher opener = CryptoCipher.create(algorithm + "/" + mode + "/PKCS5Padding");
                if (mode.equals("ECB")) {
                    opener.init(CryptoCipher.DECRYPT_MODE, key);
                } else {
                    opener.init(CryptoCipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
                }
                assertArrayEquals(algorithm + "/" + mode, plain, opener.doFinal(sealed));
            }
        }
    }

    @Test
    public void has160GivesTheStandardsVector() {
        byte[] digest = CryptoDigest.create("HAS-160").digest("abc".getBytes(StandardCharsets.US_ASCII));
        assertEquals("975E810488CF2A3D49838478124AFCE4B1C78804", HexCodec.encode(digest).toUpperCase());
    }

    @Test
    public void ripemd160GivesTheStandardsVectors() {
        assertEquals("8EB208F7E05D987A9B044A8E98C6B087F15A0BFC",
                HexCodec.encode(CryptoDigest.create("RIPEMD-160").digest("abc".getBytes(StandardCharsets.US_ASCII))).toUpperCase());
        byte[] digits = "1234567890".repeat(8).getBytes(StandardCharsets.US_ASCII);
        // Both the "RIPEMD-160" and "RIPEMD160" spellings are used, so the factory has to accept
        // either. The second input is eighty digits, "1234567890" repeated eight times.
        assertEquals("9B752E45573D4B39F4DBD3323CAB82BF63326BFB",
                HexCodec.encode(CryptoDigest.create("RIPEMD160").digest(digits)).toUpperCase());
    }

    @Test
    public void rsaTakesPkcs1PaddingAndRefusesOaep() {
        CryptoCipher.create("RSA/ECB/PKCS1Padding");
        try {
            CryptoCipher.create("RSA/ECB/OAEPPadding");
            fail("OAEP padding accepted");
        } catch (IllegalArgumentException e) {
            // The refusal is expected as an IllegalArgumentException whose message contains the
            // name NoSuchPaddingException.
            assertTrue(e.getMessage().contains("NoSuchPaddingException"));
        }
    }
}
