/*
 * Drives the CMP client against a local CA server over loopback and checks how CertificateParser
 * reads the replies. The first test sends a general message asking for the info item whose DER
 * answer file sits in the server's directory, and expects the certificate from that file back; a
 * request the server rejects must surface as an IOException with a message. The second test builds
 * a MAC-protected response by hand and expects the parser to accept its MAC.
 */
package dorlato.cmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmp.CaServer;
import dorlato.cmp.message.RandomNumber;
import dorlato.security.cert.X509CertInfo;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.junit.Test;

/** A CMP general message to the CA stand-in on loopback, and its general response read by CertificateParser. */
public class CmpClientTest {

    @Test
    public void generalMessageFetchesTheCaCertificate() throws Exception {
        byte[] caCert;
        try (InputStream in = CmpClientTest.class.getResourceAsStream("/dorlato/asn12/cert.der")) {
            caCert = in.readAllBytes();
        }
        File dir = Files.createTempDirectory("cmp").toFile();
        // The server answers from this directory; the file is named after the OID requested below.
        Files.write(new File(dir, "1.3.6.1.5.5.7.4.1.der").toPath(), caCert);
        CaServer server = new CaServer(18079, dir);
        try {
            CmpClient client = new CmpClient(21, "user-1".getBytes("US-ASCII"), null);
            client.addGeneralInfo("1.3.6.1.5.5.7.4.1", null);
            byte[] response = client.sendRequest("127.0.0.1", 18079, client.buildMessage());

            CertificateParser parser = new CertificateParser(response);
            assertEquals(22, parser.getVersion());
            X509CertInfo ca = parser.getEmptyIdCertificate();
            assertEquals(new X509CertInfo(caCert).getSubjectName(), ca.getSubjectName());

            try {
                new CmpClient(21).sendRequest("127.0.0.1", 18079, new byte[] {0x30, 0x03, 0x02, 0x01, 0x00});
                fail("the server's error frame was not reported");
            } catch (IOException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().length() > 0);
            }
        } finally {
            // Closing in finally frees the port even when an assertion fails.
            server.close();
        }
    }

    @Test
    public void macOfAResponseWithABodyOf159BytesVerifies() throws Exception {
        CmpClient client = new CmpClient(21, "user-1".getBytes("US-ASCII"), "mac-key".getBytes("US-ASCII"));
        // A fixed salt and one iteration let the MAC computed here match the one the parser
        // recomputes with the same client.
        client.setPbmParameters(new byte[8], 1);
        client.addGeneralInfo("1.3.6.1.5.5.7.4.1", null);
        ASN1Encodable header = ASN1Sequence.getInstance(client.buildMessage()).getObjectAt(0);
        ASN1Encodable itav = new DERSequence(new ASN1Encodable[] {
                new ASN1ObjectIdentifier("1.3.6.1.5.5.7.4.1"), new DEROctetString(new byte[140])});
        // Body length traced: the OID encodes in 10 bytes and the 140-byte octet string in 143, so
        // the pair's sequence is 3 + 153 = 156 bytes and the outer sequence 3 + 156 = 159, which
        // needs a long-form length after the tag.
        ASN1Encodable body = new DERTaggedObject(true, 22, new DERSequence(itav)); // B6 81 9F ...
        // The MAC covers the DER sequence of header and body only; the protection is appended
        // after them as a third element tagged [0].
        byte[] mac = CryptoHelper.desMac(new DERSequence(new ASN1Encodable[] {header, body}).getEncoded(),
                client.receiverKid, client.salt, 1);
        RandomNumber protection = new RandomNumber("protection");
        protection.setValue(mac);
        byte[] message = new DERSequence(new ASN1Encodable[] {header, body,
                new DERTaggedObject(true, 0, ASN1Primitive.fromByteArray(protection.getEncoded()))}).getEncoded();
        assertTrue(new CertificateParser(message).computeMac(client));
    }
}
