/*
 * Checks interoperability in both directions. CmsEnvelopeCodec envelops content for the test
 * certificate and CmsEnvelope opens it, then CmsEnvelope envelops and the codec opens it. Each
 * time, the content key reported by the side that opened the envelope must equal the sender's key.
 * Before use, the RSA key passes through SeedCipher's password encryption and back.
 */
package cms.envelope;

import static org.junit.Assert.assertArrayEquals;

import dorlato.asn12.CmsEnvelope;
import dorlato.jce.provider.rsa.RsaPrivateCrtKeyImpl;
import dorlato.pkix.pkcs.pkcs8.PrivateKeyInfo;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** The second CMS envelope codec, against the asn12 tool, with its key kept by the password key protector. */
public class CmsEnvelopeCodecTest {

    private static byte[] resource(String name) throws Exception {
        // Resources come from the dorlato/asn12 classpath folder, the same cert.der and key.p8
        // that CmsToolsTest reads relative to its package.
        try (InputStream in = CmsEnvelopeCodecTest.class.getResourceAsStream("/dorlato/asn12/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void envelopesOpenBothWaysWithTheCmsTool() throws Exception {
        byte[] cert = resource("cert.der");
        PrivateKeyInfo info = new PrivateKeyInfo("prvkeyInfo");
        info.decode(resource("key.p8"));
        // Only the inner private-key bytes of the decoded PKCS#8 structure are kept, and the RSA
        // key is later built from exactly those bytes.
        byte[] rsaKey = (byte[]) info.getPrivateKey().getValue();
        // The key travels password-protected and is restored by the protector.
        byte[] protectedKey = new SeedCipher().encryptKey("secret-pass", rsaKey);
        byte[] restored = new SeedCipher().decryptKey("secret-pass", protectedKey);
        assertArrayEquals(rsaKey, restored);
        RsaPrivateCrtKeyImpl key = new RsaPrivateCrtKeyImpl(new ByteArrayInputStream(restored));
        byte[] content = "content enveloped by the codec".getBytes(StandardCharsets.UTF_8);

        CmsEnvelopeCodec codec = new CmsEnvelopeCodec();
        byte[] enveloped = codec.createEnvelope(cert, content);
        CmsEnvelope tool = CmsEnvelope.getInstance("codec-test-open");
        tool.setCertificate(cert);
        tool.setPrivateKey(key);
        assertArrayEquals(content, tool.open(enveloped));
        assertArrayEquals(codec.getContentKey(), (byte[]) tool.getParams().get("key"));

        CmsEnvelope sender = CmsEnvelope.getInstance("codec-test-send");
        sender.addRecipient(cert);
        byte[] fromTool = sender.envelop(content);
        CmsEnvelopeCodec opener = new CmsEnvelopeCodec();
        assertArrayEquals(content, opener.openEnvelope(cert, key, fromTool));
        assertArrayEquals(sender.getContentKey(), opener.getContentKey());
    }
}
