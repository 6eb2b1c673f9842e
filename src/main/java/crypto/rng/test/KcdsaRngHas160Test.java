package crypto.rng.test;

import testframework.CipherTestCase;
import testframework.TestRunner;
import dorlato.jce.provider.prng.HasSeedRandom;
import dorlato.util.ByteArrays;
import dorlato.util.HexCodec;
import dorlato.xcrypto.CryptoRandom;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * A Test for the <code>KCDSA-RNG-HAS160</code> random number generator (RNG).
 */
public class KcdsaRngHas160Test extends CipherTestCase
{
    /** The log prefix for this test. */
    public static String logPrefix = "[KCDSA_RNG:HAS160]";

    /**
     * Create a new test.
     */
    public KcdsaRngHas160Test()
    {
        super("DSA-RNG-HAS160");
    }

    /**
     * The main routine of the KcdsaRngHas160Test test.
     * @param args command line arguments - none are supported
     * @exception Exception if an exception occurs
     */
    public static void main(String [] args) throws Exception
    {
        TestRunner runner = new TestRunner();
        runner.addTest(new KcdsaRngHas160Test());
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
        testKcdsaRngHas160();
        // When runAsMcfAutoTest is set, only the known-answer test runs and the chain test is
        // skipped.
        if(!runAsMcfAutoTest)
        {
            testChainOfPrng();
        }
    }

    /**
     * This test checks that up to 100 successive numbers of the
     * <code>KCDSA-RNG-HAS160</code> PRNG never repeat the previous one.
     */
    public void testChainOfPrng() throws Exception
    {
        // init
    	log(logPrefix + "testChainOfPRNG() start..");
        byte[] actual = null;
        byte[] previous = null;
        boolean sameNumber = false;

        // let's do this
        CryptoRandom prng = CryptoRandom.create ("KCDSA-RNG-HAS160");
        // No seed, key or modulus is set here, so only adjacent outputs are compared.
        prng.setTestMode(true);
        
        for(int index=0; index < 100; index ++)
        {
            // A fresh array is needed each pass. A reused one would make previous and actual the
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

    /**
     * This test seeding of the <code>KCDSA-RNG-HAS160</code> PRNG obtained via
     * <code>java.security.SecureRandom.getInstance</code> after the modulus
     * <code>0xFFFFFFFF784ED44B841117AC893C5B650D8B3B27</code> is set. The seed is
     * <i>0x80</i> followed by 19 zero bytes and the expected first number is
     * <code>0xc921a9f7272f6db0331423a16a347b23f20ffb9d</code>.
     */
    public void testKcdsaRngHas160Seeded() throws Exception
    {
        // init
        HasSeedRandom.modulus =
            new BigInteger("FFFFFFFF784ED44B841117AC893C5B650D8B3B27",16);
        // HasSeedRandom.modulus is static, so the value assigned just above is shared by every
        // user in the JVM. It is set before the generator is obtained, and each test assigns its
        // own value rather than relying on another test's. getInstance throws if the named
        // provider or algorithm is not registered.
        CryptoRandom prng = (CryptoRandom) SecureRandom.getInstance
            ("KCDSA-RNG-HAS160", "DorlatoJCE");
        // The seed is 20 bytes with 0x80 in byte 0.
        byte[] seed = new byte[20];
        byte[] actual = new byte[20];

        // expected
        String expFirstNumber =
            "C921A9F7272F6DB0331423A16A347B23F20FFB9D";

        // let's do this
        seed[0] = (byte) 0x80;
        prng.setSeed(seed);
        prng.nextBytes(actual);

        // verify the test
        logBytes(actual);
        // The expected literal is already uppercase and is compared without conversion.
        assertEquals(expFirstNumber, HexCodec.toHex(actual));
    }

    /**
     * This test seeding of the <code>KCDSA-RNG-HAS160</code> PRNG via the
     * <code>setSeed(byte[] seed)</code> method followed by setting its key.
     */
    public void testKcdsaRngHas160() throws Exception
    {
        // init
    	log(logPrefix + "testKCDSA_RNG_HAS160() start..");
        // The expected value is upper-cased once here, so it can be compared directly with
        // HexCodec.toHex.
        String expFirstNumber =
            "068c4ef355d8b6f53eff1df6f243f98563896c58".toUpperCase();
        byte[] actual = new byte[20];
        CryptoRandom prng = CryptoRandom.create ("KCDSA-RNG-HAS160");
        prng.setTestMode(true);
        // The modulus is static and is overwritten by each test that sets it. Signum 1 keeps the
        // value positive: the first byte is 0xc3 (195, at or above 128), which would otherwise
        // make the BigInteger negative.
        HasSeedRandom.modulus = new BigInteger
            (1,HexCodec.fromHex
             ("c3ddd3717bf05b8f8dd725c162f0b9432c6f77fb"));

        // let's do this
        prng.setSeed(new BigInteger(1,
"saldjfawp399u374r098u98^%^%hkrgn;lwkrp47t93c%$89439859kjdmnvcm cvk o4u09r 4j oj2out209xfqw;l*&!^#@U#*#$)(# z xo957tc-95 5 v5oiuv9876 6 vj o5iuv-053,mcvlrkfworet".getBytes()).toByteArray());
        // The seed above is getBytes() in the platform default charset, passed through a positive
        // BigInteger and toByteArray. That round trip can add or drop leading zero bytes, and the
        // expected value depends on the bytes it returns. Here the key is set after the seed, the
        // reverse of the DSA tests.
        prng.setKey(HexCodec.fromHex
                ("f2072ce30a0176568324564bfdbd7077173b7e3f"));
        prng.nextBytes(actual);

        // verify the test
        logBytes(actual);
        assertEquals(expFirstNumber, HexCodec.toHex(actual));
        
        log(logPrefix + "testKCDSA_RNG_HAS160() end..");
        
        log ("==================================");
    }
}
