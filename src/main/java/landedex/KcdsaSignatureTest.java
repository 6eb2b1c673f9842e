/*
 * Runs a KCDSA sign-then-verify round trip over a message decoded from hex. p, q and g form the
 * shared domain parameters, x is the private key and y the public key. A verifier built from y
 * must accept the signer's output, or assertEquals fails, and main runs the case through a
 * TestRunner.
 */
package landedex;

import testkit.CipherTestCase;
import testkit.TestRunner;

import dorlato.jce.provider.kcdsa.KCDSAParameterSpec;
import dorlato.jce.provider.kcdsa.KCDSAPrivateKey;
import dorlato.jce.provider.kcdsa.KCDSAPublicKey;
import dorlato.util.HexCodec;
import dorlato.xcrypto.Signer;

import java.math.BigInteger;

public class KcdsaSignatureTest extends CipherTestCase {
	
	public static String logPrefix = "[Signature:SHA1:KCDSA]";
	
	public KcdsaSignatureTest() {
		super("");
	}
	
	@Override
	public void setUp() {
		super.setUp();
	}
	
	@Override
	public void tearDown() {
		super.tearDown();
	}

	public static void main(String args[]) throws Exception {
		TestRunner runner = new TestRunner();
		runner.addTest(new KcdsaSignatureTest());
		runner.run();
	}
	
	@Override
    public void runSignatureTest() throws Exception {
    	log(logPrefix + "testSignature() start..");
    	
        byte[] pBytes = HexCodec.decode("");
        byte[] qBytes = HexCodec.decode("");
        byte[] gBytes = HexCodec.decode("");
        byte[] xBytes = HexCodec.decode("");
        byte[] yBytes = HexCodec.decode("");
        byte[] message = HexCodec.decode("");
        
        // Each BigInteger uses sign 1, so the hex bytes become non-negative big-endian numbers.
        KCDSAParameterSpec keyParam = new KCDSAParameterSpec(new BigInteger(1, pBytes), new BigInteger(1, qBytes), new BigInteger(1, gBytes));
        KCDSAPrivateKey pri
            = new KCDSAPrivateKey(keyParam, new BigInteger(1, xBytes));

        Signer signer = Signer.create("");
        signer.initSign(pri);
        signer.update(message);
        byte[] sig = signer.sign();

        // Logged ahead of the assertion, so a failing run still shows the signature.
        dump(sig);
        
        Signer verifier = Signer.create("");
        // Signer and verifier are separate instances, linked only by the parameters, the message
        // and the key pair.
        KCDSAPublicKey pub = new KCDSAPublicKey(keyParam, new BigInteger(1, yBytes));
        verifier.initVerify( pub );
        verifier.update( message );

        assertEquals(true, verifier.verify( sig ));
    	
        log(logPrefix + "testSiganture() end..");
    	log("==================================");
    }
    
}
