/*
 * Exercises the on-disk certificate store end to end with one RSA key and certificate from test
 * resources. A record whose signing key is encrypted under a passphrase is saved, listed back from
 * the store root, decrypted, re-encrypted under a new passphrase and used to sign, each step
 * reading what the previous one wrote. A second test checks that template filling copies a subject
 * name verbatim.
 */
package dorlato.certstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dorlato.asn12.PbeTool;
import dorlato.pkix.pkcs.pkcs8.PrivateKeyInfo;
import dorlato.security.cert.X509CertInfo;
import dorlato.util.Base642;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import org.junit.Test;

/** The certificate store on disk: save, list and load, passphrase change, signing with a stored key. */
public class CertManagerImplTest {

    /**
     * Reads a whole resource from the dorlato/asn12 folder on the classpath; a missing resource
     * gives a null stream and so a NullPointerException.
     */
    private static byte[] resource(String name) throws Exception {
        try (InputStream in = CertManagerImplTest.class.getResourceAsStream("/dorlato/asn12/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void savedRecordListsLoadsRekeysAndSigns() throws Exception {
        PrivateKeyInfo info = new PrivateKeyInfo("prvkeyInfo");
        info.decode(resource("key.p8"));
        // Twenty ASCII bytes encrypted alongside the key; loading must hand back exactly these
        // bytes.
        byte[] vidRandom = "0123456789abcdefghij".getBytes(StandardCharsets.US_ASCII);
        CertRecord record = new CertRecord();
        record.setCertInfo(new X509CertInfo(resource("cert.der")));
        record.setSignPrivateKey(new PbeTool("first-pass1").encryptRsaKey((byte[]) info.getPrivateKey().getValue(), vidRandom));

        String root = Files.createTempDirectory("npki").toString();
        CertManagerImpl store = new CertManagerImpl();
        try {
            // save must reject a passphrase that does not open the record's key.
            store.save(record, root, "wrong-pass1");
            fail("saved with a wrong password");
        } catch (InvalidPasswordException expected) {
        }
        store.save(record, root, "first-pass1");

        // listRecords reads from the path set here, the same root the record was saved under.
        store.setCertPath(root);
        List records = store.listRecords();
        assertEquals(1, records.size());
        CertRecord loaded = (CertRecord) records.get(0);
        assertEquals(record.getCertInfo().getSubjectName(), loaded.getCertInfo().getSubjectName());
        // Element 0 is the decrypted private key and element 1 the random bytes stored with it.
        Object[] keyAndRandom = store.loadKeyAndCert(loaded, CertManager.SIGN_KEY, "first-pass1");
        RSAPublicKey publicKey = (RSAPublicKey) loaded.getCertInfo().getPublicKey();
        // Equal moduli show the decrypted key pairs with the certificate's public key.
        assertEquals(publicKey.getModulus(), ((RSAPrivateKey) keyAndRandom[0]).getModulus());
        assertArrayEquals(vidRandom, (byte[]) keyAndRandom[1]);

        store.changeKeyPassphrase(loaded, "first-pass1", "second-pass2");
        // Re-listed so the record reflects what the passphrase change wrote to disk.
        CertRecord rekeyed = (CertRecord) store.listRecords().get(0);
        try {
            store.loadPrivateKey(rekeyed, CertManager.SIGN_KEY, "first-pass1");
            fail("the old passphrase still opens the key");
        } catch (InvalidPasswordException expected) {
        }
        byte[] message = "to be signed".getBytes(StandardCharsets.UTF_8);
        // signData returns Base64 text; verifying it as SHA256withRSA with the certificate's key
        // shows the new passphrase opened the right key.
        String signature = store.signData(rekeyed, "second-pass2", message);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(message);
        assertTrue(verifier.verify(Base642.decode(signature)));
    }

    @Test
    public void templateTakesTheSubjectNameAsItIs() throws Exception {
        PrivateKeyInfo info = new PrivateKeyInfo("prvkeyInfo");
        info.decode(resource("key.p8"));
        byte[] vidRandom = "0123456789abcdefghij".getBytes(StandardCharsets.US_ASCII);
        CertRecord record = new CertRecord();
        // The overriding subject name holds a backslash and a dollar sign, characters that
        // java.util.regex replacement strings treat specially; the Java literal holds a single
        // backslash.
        record.setCertInfo(new X509CertInfo(resource("cert.der")) {
            @Override
            public String getSubjectName() {
                return "cn=Kim\\Lee$Park";
            }
        });
        record.setSignPrivateKey(new PbeTool("first-pass1").encryptRsaKey((byte[]) info.getPrivateKey().getValue(), vidRandom));

        // Element 1 of the result is the filled template in the given charset, and the placeholder
        // must be replaced by the name character for character.
        Object[] signed = new CertManagerImpl().signTemplate(record, "first-pass1", "<${subject-dn}>", "UTF-8");
        assertEquals("<cn=Kim\\Lee$Park>", new String((byte[]) signed[1], StandardCharsets.UTF_8));
    }
}
