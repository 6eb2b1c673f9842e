package crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.security.KeyPair;
import org.junit.Test;

public class HybridCipherTest {

    @Test
    public void stringRoundTripsThroughTheKeyExchangeOfTheIapClient() {
        // As IapServiceClient: a key pair, only the private half kept, the public half sent as text and set back.
        AsymmetricCipher rsa = CryptoProvider.getAsymmetricCipher();
        KeyPair pair = rsa.generateKeyPair();
        HybridCipher cipher = new HybridCipher(new KeyPairHolder(null, pair.getPrivate()), rsa);
        cipher.getKeyHolder().setPublicKey(rsa.decodePublicKey(rsa.encodePublicKey(pair.getPublic())));

        String sealed = cipher.encrypt("{\"productId\":\"book-1\",\"price\":1200}");
        assertEquals(2, sealed.split("!").length);
        assertEquals("{\"productId\":\"book-1\",\"price\":1200}", cipher.decrypt(sealed));
        assertNull(cipher.decrypt("no-separator"));
    }
}
