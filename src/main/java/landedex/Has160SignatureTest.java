/*
 * Signs a fixed message with a KCDSA private key built from hex-encoded domain parameters, then
 * checks that signature with the matching public key and asserts that it verifies. main wraps the
 * case in a TestRunner, while setUp and tearDown only defer to the base class.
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

public class Has160SignatureTest extends CipherTestCase{

	public static String logPrefix = "[Signature:HAS160:KCDSA]";
	
	public Has160SignatureTest() {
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
		runner.addTest(new Has160SignatureTest());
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
        
        byte[] m = HexCodec.decode("");
        
        // Sign argument 1 reads each byte array as an unsigned magnitude, so a leading high bit
        // cannot make a parameter negative.
        BigInteger p  = new BigInteger(1, pBytes);
        BigInteger q  = new BigInteger(1, qBytes);
        BigInteger g  = new BigInteger(1, gBytes);

        KCDSAParameterSpec keyParam = new KCDSAParameterSpec(p,q,g);
        KCDSAPrivateKey pri
            = new KCDSAPrivateKey(keyParam, new BigInteger(1, xBytes));

        Signer signer = Signer.create("");
        signer.initSign(pri);
        signer.update(m);
        byte[] sig = signer.sign();

        // Dumped before verification, so the signature bytes are logged even if the assertion
        // fails.
        dump(sig);
        
        Signer verifier = Signer.create("");
        // Built on the same domain parameters as the private key; verification passes only if y is
        // the public value paired with x.
        KCDSAPublicKey pub = new KCDSAPublicKey(keyParam, new BigInteger(1, yBytes) );
        verifier.initVerify( pub );
        verifier.update( m );

        assertEquals(true, verifier.verify( sig ));
    	
        log(logPrefix + "testSiganture() end..");
    	log("==================================");
    }
    
}
