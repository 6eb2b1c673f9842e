package crypto.rng.test;

import testframework.CipherTestCase;
import testframework.TestRunner;
import dorlato.util.ByteArrays;
import dorlato.util.HexCodec;
import dorlato.xcrypto.CryptoRandom;

/**
 * A Test for the pseudo random number generator (PRNG) <code>DSA-RNG-SEED</code>.
 */
public class DsaRngSeedTest extends CipherTestCase
{
    /** The log prefix for this test. */
    public static String logPrefix = "[DSA_RNG:SEED]";

    /**
     * Create a new test.
     */
    public DsaRngSeedTest()
    {
        // The label passed here is the same algorithm name given to CryptoRandom.create in both
        // tests below.
        super("DSA-RNG-SEED");
    }

    /**
     * The main routine of the DsaRngSeedTest test.
     * @param args command line arguments - none are supported
     * @exception Exception if an exception occurs
     */
    public static void main(String [] args) throws Exception
    {
        TestRunner runner = new TestRunner();
        runner.addTest(new DsaRngSeedTest());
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
        testDsaRngSeed();
        // When runAsMcfAutoTest is set, only the known-answer test runs and the chain test is
        // skipped.
        if(!runAsMcfAutoTest)
        {
            testChainOfPrng();
        }
    }

    /**
     * This test exercises the <code>setSeed()</code> + pseudo
     * random number generator (PRNG) algorithm <code>DSA-RNG-SEED</code>.
     * <ul>
     *   <li><code>DSA-RNG-SEED</code> is supplied with a 160-bit key:
     *   <i>0x80</i> followed by 19 zero bytes, and a seed of 20 zero bytes.
     *   <li>The first generated number is compared with a known value.
     * </ul>
     */
    public void testDsaRngSeed() throws Exception
    {
        // init
    	log(logPrefix + "testDSA_RNG_SEED() start..");
        // Both arrays are 20 bytes (160 bits). The key gets 0x80 in byte 0 below.
        byte[] seed = new byte[20];
        byte[] actual = new byte[20];

        // expected
        String expFirstRandomNumber =
            "7056CE7554C3B10A1D1491AF68FC4B280E47B86F";

        // let's do this
        seed[0] = (byte) 0x80;
        CryptoRandom prng = CryptoRandom.create ("DSA-RNG-SEED");
        // The expected value covers this exact sequence: test mode, key, then a 20-byte seed, then
        // one 20-byte draw. Reordering setKey and setSeed, or changing any length, voids it.
        prng.setTestMode(true);
        prng.setKey(seed);
        prng.setSeed(new byte[20]);
        prng.nextBytes(actual);

        // verify the test
        logBytes(actual);
        // The expected literal is already uppercase, so toUpperCase leaves it as is.
        // HexCodec.toHex must give uppercase digits to match.
        assertEquals(expFirstRandomNumber.toUpperCase(), HexCodec.toHex(actual));

        log(logPrefix + "testDSA_RNG_SEED() end..");
        
        log ("==================================");
    }

    /**
     * This test checks that up to 100 successive numbers of the
     * <code>DSA-RNG-SEED</code> PRNG never repeat the previous one.
     */
    public void testChainOfPrng() throws Exception
    {
        // init
    	log(logPrefix + "testChainOfPRNG() start..");
        byte[] actual = null;
        byte[] previous = null;
        boolean sameNumber = false;

        // let's do this
        CryptoRandom prng = CryptoRandom.create ("DSA-RNG-SEED");
        // No key or seed is set here, so there is no known value to check. The test only compares
        // adjacent outputs.
        prng.setTestMode(true);
        
        // 100 draws give 99 comparisons, because the first draw only fills previous.
        for(int index=0; index < 100; index ++)
        {
            // A fresh array is needed each pass. A reused array would make previous and actual the
            // same object, so every comparison would match.
            actual = new byte[20];
            prng.nextBytes(actual);
            if(previous == null)
            {
                previous = actual;
                continue;
            }
            sameNumber = ByteArrays.areEqual(actual, previous);
            // Breaking keeps sameNumber true for the assertion. Without the break, a later pass
            // would reset it to false.
            if(sameNumber) break;
            previous = actual;
        }
        
        // verify test
        assertBooleanEquals(false, sameNumber);
        
        log(logPrefix + "testChainOfPRNG() end..");
        
        log ("==================================");
    }
}
