package dorlato.asn12;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** CMS tools over a test RSA certificate (cert.der) and its PKCS#8 key (key.p8), the key kept password-encrypted. */
public class CmsToolsTest {

    private static byte[] resource(String name) throws Exception {
        try (InputStream in = CmsToolsTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void envelopedDataOpensWithThePasswordProtectedKey() throws Exception {
        byte[] cert = resource("cert.der");
        byte[] encryptedKey = new PbeTool("secret-pass").encryptDefault(resource("key.p8"));
        byte[] content = "enveloped content for the recipient".getBytes(StandardCharsets.UTF_8);

        CmsEnvelope sender = CmsEnvelope.getInstance("cms-test-send");
        sender.addRecipient(cert);
        byte[] enveloped = sender.envelop(content);

        CmsEnvelope recipient = CmsEnvelope.getInstance("cms-test-open");
        recipient.setCertificate(cert);
        recipient.loadEncryptedPrivateKey(encryptedKey, "secret-pass");
        assertArrayEquals(content, recipient.open(enveloped));
        assertArrayEquals(sender.getContentKey(), (byte[]) recipient.getParams().get("key"));

        try {
            CmsEnvelope.getInstance("cms-test-wrong").loadEncryptedPrivateKey(encryptedKey, "wrong-pass");
            fail("a wrong password opened the private key");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void signedDataVerifiesAndATamperedOneDoesNot() throws Exception {
        byte[] content = "signed content".getBytes(StandardCharsets.UTF_8);
        CmsSigner signer = CmsSigner.open("cms-test-sign");
        signer.setCertificate(resource("cert.der"));
        signer.loadPrivateKey(new PbeTool("secret-pass").encryptDefault(resource("key.p8")), "secret-pass");
        signer.setContent(content);
        signer.setUseSignedAttrs(true);
        byte[] signed = signer.generate();

        CmsSigner verifier = CmsSigner.open("cms-test-verify");
        verifier.parse(signed);
        assertArrayEquals(content, verifier.getEncapContent());
        assertTrue(verifier.verify());
        assertEquals(1, verifier.getSigners().size());

        CmsSigner plain = CmsSigner.open("cms-test-sign-plain");
        plain.setCertificate(resource("cert.der"));
        plain.loadPrivateKey(new PbeTool("secret-pass").encryptDefault(resource("key.p8")), "secret-pass");
        plain.setContent(content);
        byte[] tampered = plain.generate();
        int at = indexOf(tampered, content);
        tampered[at] ^= 1;
        CmsSigner other = CmsSigner.open("cms-test-verify-tampered");
        other.parse(tampered);
        assertFalse(other.verify());
    }

    private static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
