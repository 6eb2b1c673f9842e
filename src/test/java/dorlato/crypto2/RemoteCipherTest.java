package dorlato.crypto2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dorlato.xcrypto.CryptoCipher;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import nbca.NbcaServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The remote cipher through the socket pool, against the NBCA stand-in on loopback (set by nbca.properties). */
public class RemoteCipherTest {

    private static NbcaServer server;
    private static X509Certificate cert;

    @BeforeClass
    public static void startServer() throws Exception {
        File dir = Files.createTempDirectory("nbca").toFile();
        byte[] key;
        try (InputStream in = RemoteCipherTest.class.getResourceAsStream("/dorlato/asn12/key.p8")) {
            key = in.readAllBytes();
        }
        Files.write(new File(dir, "3.p8").toPath(), key);
        try (InputStream in = RemoteCipherTest.class.getResourceAsStream("/dorlato/asn12/cert.der")) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        File props = new File(dir, "NBCA.Properties");
        Files.write(props.toPath(), ("nbca.ip=127.0.0.1\nnbca.port=18077\nnbca.initconn=1\nnbca.maxconn=4\n"
                + "nbca.buffer.size=8192\n").getBytes(StandardCharsets.ISO_8859_1));
        System.setProperty("nbca.properties", props.getPath());
        server = new NbcaServer(18077, dir);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void seedBlockCipherEncryptsAndDecryptsOnTheServer() throws Exception {
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        byte[] iv = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
        byte[] plain = "twenty-one bytes long".getBytes(StandardCharsets.US_ASCII);

        BlockCipher enc = BlockCipher.getInstance("SEED/CBC/PKCS5Padding");
        enc.init(BlockCipher.ENCRYPT_MODE, key, iv.clone());
        byte[] sealed = enc.processBytes(plain, 0, plain.length);

        CryptoCipher local = CryptoCipher.create("SEED/CBC/PKCS5Padding");
        local.init(CryptoCipher.ENCRYPT_MODE, new SecretKeySpec(key, "SEED"), new IvParameterSpec(iv));
        assertArrayEquals(local.doFinal(plain), sealed);

        BlockCipher dec = BlockCipher.getInstance("SEED/CBC/PKCS5Padding");
        dec.init(BlockCipher.DECRYPT_MODE, key, iv.clone());
        assertArrayEquals(plain, dec.processBytes(sealed, 0, sealed.length));
    }

    @Test
    public void localFallbackEncryptsForAnX509PublicKey() throws Exception {
        byte[] data = "session key".getBytes(StandardCharsets.US_ASCII);
        byte[] sealed = LocalCipher.encryptRsa(data, cert.getPublicKey().getEncoded());
        byte[] pkcs8;
        try (InputStream in = RemoteCipherTest.class.getResourceAsStream("/dorlato/asn12/key.p8")) {
            pkcs8 = in.readAllBytes();
        }
        javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(javax.crypto.Cipher.DECRYPT_MODE, java.security.KeyFactory.getInstance("RSA")
                .generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(pkcs8)));
        assertArrayEquals(data, rsa.doFinal(sealed));
    }

    @Test
    public void serverKeySignsAndSignaturesVerifyRemotely() throws Exception {
        byte[] data = "document to sign".getBytes(StandardCharsets.UTF_8);
        RsaSignature signer = RsaSignature.getInstance("SHA1withRSA");
        signer.initSign(3);
        signer.update(data);
        byte[] signature = signer.sign();

        Signature jdk = Signature.getInstance("SHA1withRSA");
        jdk.initVerify(cert.getPublicKey());
        jdk.update(data);
        assertTrue(jdk.verify(signature));

        RsaSignature verifier = RsaSignature.getInstance("SHA1withRSA");
        verifier.initVerifyCertificate(cert);
        verifier.update(data);
        assertTrue(verifier.verify(signature));
        signature[5] ^= 1;
        verifier.initVerifyCertificate(cert);
        verifier.update(data);
        assertFalse(verifier.verify(signature));
    }
}
