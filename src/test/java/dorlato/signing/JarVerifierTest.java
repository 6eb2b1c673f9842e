/*
 * Builds small signed jars in a temporary folder and checks JarVerifier against them. A jar with a
 * valid PssSigner signature over its to-be-signed manifest is accepted. The same jar with one
 * signature bit flipped is rejected with false. A jar whose class entry no longer matches its
 * manifest digest makes verify throw. The jar helper always writes the same four entries: one
 * class, then the META-INF TBS, SIG and CERT files, with the certificate read from test resources.
 * The last test unzips that layout, which has no folder entries, and expects ZipUtil to create the
 * folders itself.
 */
package dorlato.signing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dorlato.xutil.ZipUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarVerifierTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads a classpath resource under /dorlato/. A missing resource makes getResourceAsStream
     * return null, so the readAllBytes call throws a NullPointerException rather than an
     * IOException.
     */
    private static byte[] resource(String name) throws Exception {
        try (InputStream in = JarVerifierTest.class.getResourceAsStream("/dorlato/" + name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Names and contents are paired index for index and written in that order. No directory
     * entries are written, which the unzip test depends on. Each call makes a new temporary file,
     * so every jar stands alone.
     */
    private File jar(byte[] classBytes, byte[] tbs, byte[] sig) throws Exception {
        File f = tmp.newFile();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
            String[] names = {"dorlato/A.class", "META-INF/BTW-CRYPTO.TBS", "META-INF/BTW-CRYPTO.SIG",
                    "META-INF/BTW-CRYPTO.CERT"};
            byte[][] data = {classBytes, tbs, sig, resource("test-signer-cert.der")};
            for (int i = 0; i < names.length; i++) {
                zos.putNextEntry(new ZipEntry(names[i]));
                zos.write(data[i]);
            }
        }
        return f;
    }

    @Test
    public void moduleJarSignedWithPssVerifiesAndATamperedOneDoesNot() throws Exception {
        byte[] classBytes = "class bytes".getBytes(StandardCharsets.US_ASCII);
        // The manifest line holds the Base64 SHA-1 of the class bytes. Changing the class bytes
        // while keeping this line is what makes the third check fail.
        String sha1 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(classBytes));
        byte[] tbs = ("Name: dorlato/A.class\nSHA1-Digest: " + sha1 + "\n").getBytes(StandardCharsets.US_ASCII);
        PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(resource("test-signer-key.der")));
        PssSigner signer = new PssSigner();
        signer.setPrivateKey(key);
        signer.update(tbs, 0, tbs.length);
        byte[] sig = signer.sign();

        JarVerifier verifier = new JarVerifier();
        assertTrue(verifier.verify(JarVerifier.FILE_TYPE, jar(classBytes, tbs, sig)));

        // Flipping the lowest bit of the middle byte keeps the signature's length and the manifest
        // unchanged, so only the signature check can fail. For a 256-byte signature this changes
        // byte 128.
        sig[sig.length / 2] ^= 1;
        assertFalse(verifier.verify(JarVerifier.FILE_TYPE, jar(classBytes, tbs, sig)));

        try {
            // The signature still carries its flipped bit here. Even so, the expected outcome is
            // the class-digest exception, not false, so a digest mismatch must surface as a
            // SignatureException even when the signature is also bad.
            verifier.verify(JarVerifier.FILE_TYPE, jar("changed".getBytes(StandardCharsets.US_ASCII), tbs, sig));
            fail();
        } catch (SignatureException e) {
            assertEquals("invalid class: dorlato/A.class", e.getMessage());
        }
    }

    @Test
    public void jarWithoutFolderEntriesUnzipsIntoItsFolders() throws Exception {
        File out = tmp.newFolder();
        // One-byte placeholders are enough because only the entry layout matters. The CERT file is
        // checked because its folder, META-INF, has no entry of its own.
        ZipUtil.unzipFile(jar(new byte[1], new byte[1], new byte[1]), out);
        assertTrue(new File(out, "META-INF/BTW-CRYPTO.CERT").isFile());
    }
}
