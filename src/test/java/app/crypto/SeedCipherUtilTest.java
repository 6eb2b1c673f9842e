/*
 * Round-trips a nine-character and a sixteen-character string through SeedCipherUtil's Base64
 * encryption. Both decryptFromBase64 and decodeAndEncrypt must return the original text, and the
 * sealed form must differ from it.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class SeedCipherUtilTest {

	@Test
	public void encryptedTextDecryptsBackWhateverItsLength() throws Exception {
		for (String plain : new String[] {"user-0001", "0123456789abcdef"}) {
			String sealed = SeedCipherUtil.encryptToBase64(plain);
			assertNotEquals(plain, sealed);
			assertEquals(plain, SeedCipherUtil.decryptFromBase64(sealed, "UTF-8"));
			assertEquals(plain, SeedCipherUtil.decodeAndEncrypt(sealed));
		}
	}
}
