package crypto.rng.test;

import testframework.CipherTestCase;
import testframework.TestRunner;
import dorlato.util.ByteArrays;
import dorlato.util.HexCodec;
import dorlato.xcrypto.CryptoRandom;

/**
 * A Test for the pseudo random number generator (PRNG) <code>DSA-RNG-SHA1</code>.
 */
public class DsaRngSha1Test extends CipherTestCase
{
    /** The log prefix for this test. */
    public static String logPrefix = "[DSA_RNG:SHA1]";

    /**
     * Create a new test.
     */
    public DsaRngSha1Test()
    {
        // The label passed here is the same algorithm name given to CryptoRandom.create in both
        // tests below.
        super("DSA-RNG-SHA1");
    }

    /**
     * The main routine of the DsaRngSha1Test test.
     * @param args command line arguments - none are supported
     * @exception Exception if an exception occurs
     */
    public static void main(String [] args) throws Exception
    {
        TestRunner runner = new TestRunner();
        runner.addTest(new DsaRngSha1Test());
        runner.run();
    }

    /** Initialize these test fixtures for each test run. */
    @Override
    public void init()
    {
    	super.init();
    }
    
    /** Release these test fixtures for each test run. */
    @Override
    public void close()
    {
	    super.close();
    }

    /**
     * Run the tests of this class.
     * @exception Exception if an exception occurs
     */
    @Override
    public void runTest() throws Exception
    {
        testDsaRngSha1();
        // When runAsMcfAutoTest is set, only the known-answer test runs and the chain test is
        // skipped.
        if(!runAsMcfAutoTest)
        {
            testChainOfPrng();
        }
    }

    /**
     * This test exercises the pseudo random number generator
     * (PRNG) algorithm <code>DSA-RNG-SHA1</code>.
     * <ul>
     *   <li><code>DSA-RNG-SHA1</code> is supplied with a 160-bit key:
     *   <i>0x80</i> followed by 19 zero bytes.
     *   <li>The first generated number is compared with a known value.
     * </ul>
     */
    public void testDsaRngSha1() throws Exception
    {
        // init
    	log(logPrefix + "testDSA_RNG_SHA1() start..");
        // Both arrays are 20 bytes (160 bits). The key gets 0x80 in byte 0 below, and the output
        // is one 20-byte draw, printed as 40 hex digits.
        byte[] seed = new byte[20];
        byte[] actual = new byte[20];

        // expected
        String expFirstRandomNumber =
            "3b4bdff07dec71b4e971defecd7987e39cb021f8";

        // let's do this
        seed[0] = (byte) 0x80;
        CryptoRandom prng = CryptoRandom.create ("DSA-RNG-SHA1");
        // The expected value is tied to this call sequence: test mode, then key, then one 20-byte
        // nextBytes. Changing the order, the key bytes or the length means the value no longer
        // applies.
        prng.setTestMode(true);
        prng.setKey(seed);
        prng.nextBytes(actual);

        // verify the test
        logBytes(actual);
        // The expected literal is lowercase. Upper-casing it lets it match HexCodec.toHex, and
        // this assertion relies on that method producing uppercase digits.
        assertEquals(expFirstRandomNumber.toUpperCase(), HexCodec.toHex(actual));

        log(logPrefix + "testDSA_RNG_SHA1() end..");
        
        log ("==================================");
    }

    /**
     * This test checks that up to 100 successive numbers of the
     * <code>DSA-RNG-SHA1</code> PRNG never repeat the previous one.
     */
    public void testChainOfPrng() throws Exception
    {
        // init
    	log(logPrefix + "testChainOfPRNG() start..");
        byte[] actual = null;
        byte[] previous = null;
        boolean sameNumber = false;

        // let's do this
        CryptoRandom prng = CryptoRandom.create ("DSA-RNG-SHA1");
        // No key is set here, so this test does not check any known value. It only checks that
        // adjacent outputs differ.
        prng.setTestMode(true);
        
        // 100 draws give 99 comparisons, because the first draw only fills previous.
        for(int index=0; index < 100; index ++)
        {
            // A fresh array is needed on every pass. If the array were reused, previous and actual
            // would be the same object, and areEqual would always report a repeat.
            actual = new byte[20];
            prng.nextBytes(actual);
            if(previous == null)
            {
                previous = actual;
                continue;
            }
            // Only consecutive outputs are compared, so a value that recurs further apart goes
            // undetected.
            sameNumber = ByteArrays.areEqual(actual, previous);
            // Breaking keeps sameNumber true for the assertion. Without the break, a later pass
            // would overwrite it with false.
            if(sameNumber) break;
            previous = actual;
        }
        
        // verify test
        assertBooleanEquals(false, sameNumber);
        
        log(logPrefix + "testChainOfPRNG() end..");
        
        log ("==================================");
    }
}
