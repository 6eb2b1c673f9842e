/*
 * Turns test resources into a bare key file and a certificate file, then runs
 * KeyStoreImporter.main with the arguments in this order: store path, password, key file,
 * certificate file, alias. It then loads the resulting JKS with the same password and checks the
 * alias.
 */
package dorlato.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.junit.Test;

/** The importer registers the module's provider, then stores a bare RSA key and its certificate in a new JKS file. */
public class KeyStoreImporterTest {

    @Test
    public void importsKeyAndCertificateIntoANewKeystore() throws Exception {
        File dir = Files.createTempDirectory("jks").toFile();
        byte[] pkcs8;
        try (InputStream in = KeyStoreImporterTest.class.getResourceAsStream("/dorlato/asn12/key.p8")) {
            pkcs8 = in.readAllBytes();
        }
        File key = new File(dir, "key.der");
        // This strips the PKCS#8 wrapper: parsePrivateKey yields the inner RSA key structure, and
        // its DER encoding is the key file the importer receives.
        Files.write(key.toPath(), PrivateKeyInfo.getInstance(pkcs8).parsePrivateKey().toASN1Primitive().getEncoded());
        File cert = new File(dir, "cert.der");
        try (InputStream in = KeyStoreImporterTest.class.getResourceAsStream("/dorlato/asn12/cert.der")) {
            Files.write(cert.toPath(), in.readAllBytes());
        }
        File jks = new File(dir, "new.jks");

        KeyStoreImporter.main(new String[] {jks.getPath(), "storepass", key.getPath(), cert.getPath(), "signer"});

        KeyStore store = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(jks)) {
            store.load(in, "storepass".toCharArray());
        }
        assertTrue(store.isKeyEntry("signer"));
        // A chain of length one means only the given certificate was stored with the key.
        assertEquals(1, store.getCertificateChain("signer").length);
    }
}
