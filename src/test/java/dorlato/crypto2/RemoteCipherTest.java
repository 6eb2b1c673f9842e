/*
 * Checks the NBCA-backed ciphers in crypto2 against JDK and local results, using a loopback server
 * started once for the class. Setup writes the test key into the server's directory, loads the
 * matching certificate, and points the nbca.properties system property at a file naming the
 * server's address, port and pool sizes before any cipher is built. SEED runs through the server,
 * while AES is routed through an overriding RemoteCipher that records each requested operation;
 * the LocalCipher tests need no server.
 */
package dorlato.crypto2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
    /**
     * Certificate matching key.p8, shared by every test for encryption and verification.
     */
    private static X509Certificate cert;

    @BeforeClass
    public static void startServer() throws Exception {
        File dir = Files.createTempDirectory("nbca").toFile();
        byte[] key;
        try (InputStream in = RemoteCipherTest.class.getResourceAsStream("/dorlato/asn12/key.p8")) {
            key = in.readAllBytes();
        }
        // Named 3.p8, the same number initSign receives in the last test, whose signature must
        // verify with this key's certificate.
        Files.write(new File(dir, "3.p8").toPath(), key);
        try (InputStream in = RemoteCipherTest.class.getResourceAsStream("/dorlato/asn12/cert.der")) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        File props = new File(dir, "NBCA.Properties");
        Files.write(props.toPath(), ("nbca.ip=127.0.0.1\nnbca.port=18077\nnbca.initconn=1\nnbca.maxconn=4\n"
                + "nbca.buffer.size=8192\n").getBytes(StandardCharsets.ISO_8859_1));
        // Set before the server and any cipher start, so the pool reads this file with the
        // loopback address and port the server listens on.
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
        // A copy of the IV goes to init so the original array stays unchanged for the reference
        // cipher whatever init does with it.
        enc.init(BlockCipher.ENCRYPT_MODE, key, iv.clone());
        // 21 bytes pad to two 16-byte blocks, so sealed is 32 bytes.
        byte[] sealed = enc.processBytes(plain, 0, plain.length);

        CryptoCipher local = CryptoCipher.create("SEED/CBC/PKCS5Padding");
        local.init(CryptoCipher.ENCRYPT_MODE, new SecretKeySpec(key, "SEED"), new IvParameterSpec(iv));
        // The server's output must match the module's own SEED cipher byte for byte.
        assertArrayEquals(local.doFinal(plain), sealed);

        BlockCipher dec = BlockCipher.getInstance("SEED/CBC/PKCS5Padding");
        dec.init(BlockCipher.DECRYPT_MODE, key, iv.clone());
        assertArrayEquals(plain, dec.processBytes(sealed, 0, sealed.length));
    }

    @Test
    public void aesBlockCipherAsksForAesOnWholeBlocks() throws Exception {
        final byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        byte[] iv = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
        byte[] plain = "two whole AES blocks of input!!!".getBytes(StandardCharsets.US_ASCII);
        final java.util.List<Integer> asked = new java.util.ArrayList<>();
        // the stand-in serves SEED only, so AES (18 to encrypt, 19 to decrypt) is answered here
        RemoteCipher aes = new RemoteCipher() {
            @Override
            public byte[] symmetricCipher(int algorithm, int operation, int padding, byte[] k, byte[] v, byte[] data) {
                // Every request is logged so the test can check how many remote calls each
                // updateInto makes.
                asked.add(algorithm);
                if (algorithm != OP_AES && algorithm != OP_ALGO_19) {
                    return null;
                }
                try {
                    javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding");
                    c.init(algorithm == OP_AES ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
                            new SecretKeySpec(k, "AES"), new IvParameterSpec(v));
                    return c.doFinal(data);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };

        BlockCipher enc = BlockCipher.getInstance("AES/CBC/NullPadding");
        // Replaces the remote endpoint before init, so block operations reach the override instead
        // of the server.
        enc.remote = aes;
        enc.init(BlockCipher.ENCRYPT_MODE, key, iv.clone());
        byte[] sealed = new byte[32];
        // 32 input bytes are exactly two AES blocks, so NullPadding adds nothing and all 32 bytes
        // come out of one updateInto.
        assertEquals(32, enc.updateInto(plain, 0, plain.length, sealed));

        javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding");
        jdk.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        assertArrayEquals(jdk.doFinal(plain), sealed);

        BlockCipher dec = BlockCipher.getInstance("AES/CBC/NullPadding");
        dec.remote = aes;
        dec.init(BlockCipher.DECRYPT_MODE, key, iv.clone());
        byte[] opened = new byte[32];
        assertEquals(32, dec.updateInto(sealed, 0, sealed.length, opened));
        assertArrayEquals(plain, opened);
        // Exactly one encrypt call then one decrypt call: each 32-byte updateInto went to the
        // remote side as a single request.
        assertEquals(java.util.Arrays.asList(RemoteCipher.OP_AES, RemoteCipher.OP_ALGO_19), asked);
    }

    @Test
    public void localFallbackEncryptsForAnX509PublicKey() throws Exception {
        byte[] data = "session key".getBytes(StandardCharsets.US_ASCII);
        // The public key is passed as its X.509 encoding; decrypting in the JDK with PKCS#1 v1.5
        // padding shows the padding encryptRsa applies.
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
    public void localFallbacksSignAndVerifyThroughTheModuleProvider() throws Exception {
        byte[] data = "signed without the server".getBytes(StandardCharsets.UTF_8);
        byte[] pkcs8;
        try (InputStream in = RemoteCipherTest.class.getResourceAsStream("/dorlato/asn12/key.p8")) {
            pkcs8 = in.readAllBytes();
        }
        byte[] signature = LocalCipher.signRsa(java.security.KeyFactory.getInstance("RSA")
                .generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(pkcs8)), data);

        // The local signature must verify as SHA1withRSA both under the JDK and under verifyLocal.
        Signature jdk = Signature.getInstance("SHA1withRSA");
        jdk.initVerify(cert.getPublicKey());
        jdk.update(data);
        assertTrue(jdk.verify(signature));
        assertTrue(LocalCipher.verifyLocal(cert.getPublicKey().getEncoded(), data, signature));
        // Flipping one bit of the signature must make verification fail.
        signature[5] ^= 1;
        assertFalse(LocalCipher.verifyLocal(cert.getPublicKey().getEncoded(), data, signature));
    }

    @Test
    public void serverKeySignsAndSignaturesVerifyRemotely() throws Exception {
        byte[] data = "document to sign".getBytes(StandardCharsets.UTF_8);
        RsaSignature signer = RsaSignature.getInstance("SHA1withRSA");
        // Signs on the server with the key it holds under number 3.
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
        // Re-initialised and fed the data again so the tampered signature is checked from fresh
        // state rather than after the previous verify.
        verifier.initVerifyCertificate(cert);
        verifier.update(data);
        assertFalse(verifier.verify(signature));
    }
}
