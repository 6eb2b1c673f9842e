/*
 * Exercises CmsEnvelope and CmsSigner end to end. It covers enveloping for one and for two
 * recipients, with the default and the triple-DES content algorithm. It covers signing with and
 * without signed attributes, including detection of one flipped content byte, and signing with a
 * KCDSA key built on a fresh DSA group. It ends with a PbeTool round trip. Keys reach the tools as
 * PbeTool-encrypted PKCS#8 plus a password, except the generated Java key, which is set directly.
 * Each tool instance is requested under its own name.
 */
package dorlato.asn12;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.junit.Test;

/** CMS tools over a test RSA certificate (cert.der) and its PKCS#8 key (key.p8), the key kept password-encrypted. */
public class CmsToolsTest {

    private static byte[] resource(String name) throws Exception {
        // A relative name makes getResourceAsStream look in this class's package folder,
        // dorlato/asn12.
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
        // The recipient exposes the content key it unwrapped under "key", and that key must equal
        // the one the sender generated.
        assertArrayEquals(sender.getContentKey(), (byte[]) recipient.getParams().get("key"));

        CmsEnvelope desEde = CmsEnvelope.getInstance("cms-test-send-des-ede");
        // Only the content algorithm differs for this pair; the certificate, the encrypted key and
        // the content are reused.
        desEde.setContentAlgorithm(CmsEnvelope.CIPHER_DES_EDE3_CBC);
        desEde.addRecipient(cert);
        CmsEnvelope desEdeRecipient = CmsEnvelope.getInstance("cms-test-open-des-ede");
        desEdeRecipient.setCertificate(cert);
        desEdeRecipient.loadEncryptedPrivateKey(encryptedKey, "secret-pass");
        assertArrayEquals(content, desEdeRecipient.open(desEde.envelop(content)));

        try {
            // A wrong password must make loading fail with IllegalArgumentException; any other
            // exception type fails the test.
            CmsEnvelope.getInstance("cms-test-wrong").loadEncryptedPrivateKey(encryptedKey, "wrong-pass");
            fail("a wrong password opened the private key");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void envelopedDataForTwoRecipientsOpensForEach() throws Exception {
        java.security.KeyPairGenerator rsa = java.security.KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        java.security.KeyPair second = rsa.generateKeyPair();
        AlgorithmIdentifier sha256WithRsa = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.1.1.11"),
                org.bouncycastle.asn1.DERNull.INSTANCE);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        X500Name name = new X500Name("C=KR,O=yessign,CN=second-recipient");
        tbs.setSerialNumber(new ASN1Integer(8));
        tbs.setIssuer(name);
        tbs.setSubject(name);
        tbs.setStartDate(new Time(new java.util.Date(0)));
        tbs.setEndDate(new Time(new java.util.Date(2000000000000L)));
        tbs.setSignature(sha256WithRsa);
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(second.getPublic().getEncoded()));
        // The outer structure is the TBS part, the algorithm and a bit string of 128 zero bytes,
        // and no signature is computed over the TBS part.
        byte[] secondCert = new DERSequence(new ASN1Encodable[] {tbs.generateTBSCertificate(), sha256WithRsa,
                new DERBitString(new byte[128])}).getEncoded();
        byte[] content = "enveloped content for both recipients".getBytes(StandardCharsets.UTF_8);

        CmsEnvelope sender = CmsEnvelope.getInstance("cms-test-send-two");
        sender.addRecipient(resource("cert.der"));
        // With two certificates added, the one envelope must open under either private key, as the
        // two opens below check.
        sender.addRecipient(secondCert);
        byte[] enveloped = sender.envelop(content);

        CmsEnvelope first = CmsEnvelope.getInstance("cms-test-open-first");
        first.setCertificate(resource("cert.der"));
        first.loadEncryptedPrivateKey(new PbeTool("secret-pass").encryptDefault(resource("key.p8")), "secret-pass");
        assertArrayEquals(content, first.open(enveloped));
        CmsEnvelope other = CmsEnvelope.getInstance("cms-test-open-second");
        other.setCertificate(secondCert);
        // The second key is a generated Java PrivateKey, so it is set directly rather than loaded
        // from encrypted PKCS#8.
        other.setPrivateKey(second.getPrivate());
        assertArrayEquals(content, other.open(enveloped));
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
        // This signature has no signed attributes and embeds the content, so the content bytes can
        // be found in the output.
        byte[] tampered = plain.generate();
        // If the content were not found, indexOf would return -1 and the flip below would throw;
        // flipping the lowest bit changes the content without changing any length in the
        // structure.
        int at = indexOf(tampered, content);
        tampered[at] ^= 1;
        CmsSigner other = CmsSigner.open("cms-test-verify-tampered");
        other.parse(tampered);
        assertFalse(other.verify());
    }

    @Test
    public void kcdsaSignedDataWithSignedAttributesVerifiesWithTheCertificatesParameters() throws Exception {
        // KCDSA domain parameters from a DSA group (q divides p - 1, g has order q); Y = G^(X^-1 mod Q) mod P.
        java.security.KeyPairGenerator dsa = java.security.KeyPairGenerator.getInstance("DSA");
        dsa.initialize(1024);
        java.security.interfaces.DSAParams group = ((java.security.interfaces.DSAKey) dsa.generateKeyPair().getPublic()).getParams();
        BigInteger p = group.getP(), q = group.getQ(), g = group.getG();
        // The random value lies below 2^(bitLength(q)-1) and is raised by one, so 1 <= x < q, and
        // since q is prime, x has an inverse mod q. For a 160-bit q, x falls in 1..2^159.
        BigInteger x = new BigInteger(q.bitLength() - 1, new java.security.SecureRandom()).add(BigInteger.ONE);
        BigInteger y = g.modPow(x.modInverse(q), p);
        // p, q and g travel as a sequence in the algorithm identifier's parameters, and the same
        // identifier is used for the key, the certificate's public key info and its signature
        // fields.
        AlgorithmIdentifier kcdsa = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.410.200004.1.21"),
                new DERSequence(new ASN1Encodable[] {new ASN1Integer(p), new ASN1Integer(q), new ASN1Integer(g)}));
        // The PKCS#8 structure is version 0, the algorithm with its parameters, and an octet
        // string holding the DER integer x.
        byte[] pkcs8 = new DERSequence(new ASN1Encodable[] {new ASN1Integer(0), kcdsa,
                new DEROctetString(new ASN1Integer(x).getEncoded())}).getEncoded();
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        X500Name name = new X500Name("C=KR,O=yessign,CN=kcdsa-tester");
        tbs.setSerialNumber(new ASN1Integer(7));
        tbs.setIssuer(name);
        tbs.setSubject(name);
        tbs.setStartDate(new Time(new java.util.Date(0)));
        tbs.setEndDate(new Time(new java.util.Date(2000000000000L)));
        tbs.setSignature(kcdsa);
        // The public key bit string is the DER integer y, checked against the parameters carried
        // in the certificate's algorithm identifier.
        tbs.setSubjectPublicKeyInfo(new SubjectPublicKeyInfo(kcdsa, new ASN1Integer(y)));
        byte[] cert = new DERSequence(new ASN1Encodable[] {tbs.generateTBSCertificate(), kcdsa,
                new DERBitString(new byte[40])}).getEncoded();

        CmsSigner signer = CmsSigner.open("cms-test-kcdsa");
        signer.setCertificate(cert);
        signer.loadPrivateKey(new PbeTool("secret-pass").encryptDefault(pkcs8), "secret-pass");
        signer.setContent("signed with KCDSA".getBytes(StandardCharsets.UTF_8));
        signer.setUseSignedAttrs(true);
        byte[] signed = signer.generate();

        CmsSigner verifier = CmsSigner.open("cms-test-kcdsa-verify");
        verifier.parse(signed);
        assertTrue(verifier.verify());
    }

    @Test
    public void seedCbcKeyInfoDecryptsWithTheSameTool() throws Exception {
        PbeTool tool = new PbeTool("secret-pass");
        byte[] keyInfo = resource("key.p8");
        // Key info encrypted under the given algorithm identifier must decrypt back to identical
        // bytes with the same tool and password.
        assertArrayEquals(keyInfo, tool.decryptPrivateInfo(tool.encryptPrivateInfo(keyInfo, "1.2.410.200004.1.4")));
    }

    /**
     * Returns the first offset at which part occurs in data, or -1 if it never does; the labelled
     * continue moves on to the next start offset at the first mismatch. An empty part returns 0.
     */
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
