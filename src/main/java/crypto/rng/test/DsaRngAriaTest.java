package crypto.rng.test;

import testframework.CipherTestCase;
import testframework.TestRunner;
import dorlato.util.ByteArrays;
import dorlato.util.HexCodec;
import dorlato.xcrypto.CryptoRandom;

/**
 * A Test for the pseudo random number generator (PRNG) <code>DSA-RNG-ARIA</code>.
 */
public class DsaRngAriaTest extends CipherTestCase
{
    /** The log prefix for this test. */
    public static String logPrefix = "[DSA_RNG:ARIA]";

    /**
     * Create a new test.
     */
    public DsaRngAriaTest()
    {
        // The label passed here is the same algorithm name given to CryptoRandom.create in both
        // tests below.
        super("DSA-RNG-ARIA");
    }

    /**
     * The main routine of the DsaRngAriaTest test.
     * @param args command line arguments - none are supported
     * @exception Exception if an exception occurs
     */
    public static void main(String [] args) throws Exception
    {
        TestRunner runner = new TestRunner();
        runner.addTest(new DsaRngAriaTest());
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
        testDsaRngAria();
        // When runAsMcfAutoTest is set, only the known-answer test runs and the chain test is
        // skipped.
        if(!runAsMcfAutoTest)
        {
            testChainOfPrng();
        }
    }

    /**
     * This test exercises the <code>setSeed()</code> + pseudo
     * random number generator (PRNG) algorithm <code>DSA-RNG-ARIA</code>.
     * <ul>
     *   <li><code>DSA-RNG-ARIA</code> is supplied with a 160-bit key:
     *   <i>0x80</i> followed by 19 zero bytes, and a seed of 20 zero bytes.
     *   <li>The first generated number is compared with a known value.
     * </ul>
     */
    public void testDsaRngAria() throws Exception
    {
        // init
    	log(logPrefix + "testDSA_RNG_ARIA() start..");
        // Both arrays are 20 bytes (160 bits). The key gets 0x80 in byte 0 below.
        byte[] seed = new byte[20];
        byte[] actual = new byte[20];

        // expected
        String expFirstRandomNumber =
            "008DD6A758916CC49D8A87008FBFD99B067D8090";

        // let's do this
        seed[0] = (byte) 0x80;
        CryptoRandom prng = CryptoRandom.create ("DSA-RNG-ARIA");
        // The expected value covers this exact sequence: test mode, key, then a 20-byte seed, then
        // one 20-byte draw. Reordering setKey and setSeed, or changing any length, voids it.
        prng.setTestMode(true);
        prng.setKey(seed);
        prng.setSeed(new byte[20]);
        prng.nextBytes(actual);

        // verify the test
        logBytes(actual);
        // The expected literal is already uppercase. HexCodec.toHex must produce uppercase digits
        // to match it.
        assertEquals(expFirstRandomNumber.toUpperCase(), HexCodec.toHex(actual));

        log(logPrefix + "testDSA_RNG_ARIA() end..");
        
        log ("==================================");
    }

    /**
     * This test checks that up to 100 successive numbers of the
     * <code>DSA-RNG-ARIA</code> PRNG never repeat the previous one.
     */
    public void testChainOfPrng() throws Exception
    {
        // init
    	log(logPrefix + "testChainOfPRNG() start..");
        byte[] actual = null;
        byte[] previous = null;
        boolean sameNumber = false;

        // let's do this
        CryptoRandom prng = CryptoRandom.create ("DSA-RNG-ARIA");
        // No key or seed is set here, so only adjacent outputs are checked, not a known value.
        prng.setTestMode(true);

        for(int index=0; index < 100; index ++)
        {
            // A fresh array is needed each pass. Reusing one would make previous and actual the
            // same object, so every comparison would match.
            actual = new byte[20];
            prng.nextBytes(actual);
            if(previous == null)
            {
                previous = actual;
                continue;
            }
            sameNumber = ByteArrays.areEqual(actual, previous);
            // Breaking keeps sameNumber true. A later pass would otherwise reset it to false
            // before the assertion.
            if(sameNumber) break;
            previous = actual;
        }
        
        // verify test
        assertBooleanEquals(false, sameNumber);
        
        log(logPrefix + "testChainOfPRNG() end..");
        
        log ("==================================");
    }
}
