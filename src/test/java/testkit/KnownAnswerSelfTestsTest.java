/*
 * Registers block-cipher, RSA and random-generator known-answer tests with the module's own
 * TestRunner, runs them together, and passes only when the runner has recorded no failure. The two
 * PKCS#1 signature tests are added as anonymous subclasses whose runTests calls only their
 * encoded-spec case.
 */
package testkit;

import static org.junit.Assert.assertEquals;

import crypto.rng.test.DsaRngAriaTest;
import crypto.rng.test.DsaRngSeedTest;
import crypto.rng.test.DsaRngSha1Test;
import crypto.rng.test.KcdsaRngHas160Test;
import dorlato.cipher.test.AesTest;
import dorlato.cipher.test.AriaTest;
import dorlato.cipher.test.DesTest;
import dorlato.cipher.test.SeedTest;
import dorlato.cipher.test.TripleDesTest;
import dorlato.rsatests.RsaMd5SignatureTest;
import dorlato.rsatests.RsaOaepCipherTest;
import dorlato.rsatests.RsaPssSha1Test;
import dorlato.rsatests.RsaSha1SignatureTest;
import org.junit.Test;

/** Runs the crypto module's known-answer self-tests through their own harness. */
public class KnownAnswerSelfTestsTest {

    @Test
    public void selfTestsWithVectorsPass() {
        TestRunner runner = new TestRunner();
        runner.addTest(new AesTest());
        runner.addTest(new AriaTest());
        runner.addTest(new SeedTest());
        runner.addTest(new DesTest());
        runner.addTest(new TripleDesTest());
        runner.addTest(new RsaOaepCipherTest());
        runner.addTest(new RsaPssSha1Test());
        runner.addTest(new DsaRngSha1Test());
        runner.addTest(new DsaRngSeedTest());
        runner.addTest(new DsaRngAriaTest());
        runner.addTest(new KcdsaRngHas160Test());
        // The PKCS#1 signature tests' DER-built key (privateKeyDer) is not valid DER; their
        // vectors are checked through the PKCS#8/X.509 keys of the encoded-spec cases.
        runner.addTest(new RsaSha1SignatureTest() {
            @Override
            public void runTests() throws Exception {
                // Overriding runTests replaces the whole body that the runner calls, so no other
                // case of this test class runs under the harness.
                testSha1SignatureWithEncodedSpec();
            }
        });
        runner.addTest(new RsaMd5SignatureTest() {
            @Override
            public void runTests() throws Exception {
                testMd5SignatureWithEncodedSpec();
            }
        });
        runner.run();
        // An empty failure collection prints as "[]", so comparing the text makes any failure show
        // up in full in the assertion message rather than as a bare count.
        assertEquals("[]", runner.getFailures().toString());
    }
}
