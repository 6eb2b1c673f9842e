/*
 * Signs a fixed message with RSA-PSS over SHA-1 using a private key built from hex constants, then
 * checks the signature with the matching public key. The static BigInteger fields are parsed from
 * hex when the class loads, and testRsaPss builds both keys from them. One Signer is set up for
 * signing and a second for verifying, and both are fed the same message bytes. The test passes
 * when verify returns true.
 */
package dorlato.rsatests;

import dorlato.jce.provider.rsa.BtRsaPrivateKey;
import dorlato.jce.provider.rsa.BtRsaPublicKey;
import dorlato.util.HexCodec;
import dorlato.xcrypto.Signer;
import testkit.CipherTestCase;
import testkit.TestRunner;

import java.math.BigInteger;

public class RsaPssSha1Test extends CipherTestCase
{

  /**
   * Put in front of the start and end log messages for this test.
   */
  public static String logPrefix = "[Signature:RSASignature_PSS_SHA1]";

  public static String modulusHex =          "b226ae322abab45e6666f08b3fe91f113fb6d4be6f3e911c82a53" +
                                             "f3ec1aee3d9f8f8280eff5ed85db0ecd17cd21262a0208e60c38" +
                                             "0be4c9bf80c3977e2962e63660cbf4781ba9289a88a122590ec" +
                                             "00585705f07a6b83c2e82dfcbeffe7aeef1680ac9cee76320770" +
                                             "d9d44b2fbb9d0e3f408520f91b5926322d059fc24d23d9c5";

  public static String secondModulusHex =    "e1ac4f37b9e15eda0425c5f43771394346ba3bfd33852998946f8" +
                                             "e945a3cfb28d724b028feb1db301a69ffd08aee50aeb29cb4163" + 
                                             "25753fc065ac9673c4d40c7";
  public static String signatureHex =        "ca17806bae0a4dac0e86261f2ec01ffeb5d6a2d944ca5ab749822" + 
                                             "f581d55e711fb02dac441bbf9f298bff39378d70f75f73e2d0f6" + 
                                             "6db4258767f2286a5e29d13";
  public static String privateExponentHex =  "98b370bd493251757c583be512358857ed782410f1a357cf4b6911a38" +      
                                             "1715596431dd9316d2cb974e0cafcb421c69dadd2c32e5e6e59f" +
                                             "885b00a7a66c23795785687a8d5ccfa7c0312be69c66dc48f37b" +
                                             "b3fc5fa3e2cc7f0449bb7c784aa542a034d7d259bccbd678edb2" +
                                             "6ae9d944c16ca48c8fe6f8ec474e0257591803ed7ef";

  public static String messageHex =          "ff4e06c5e089206fdeb9b44d42337d6065e464b2cf942b5729b06" +      
                                             "003c688a6ee9493d3d0a3a5943c9993c0d30ea72552600bbf724" +
                                             "64e995bfcb7a40470b34f718a6fcaa524b7b9309b5c179ee1412" +
                                             "1df1ce0734829c975ccf229a52568efda35fed05ff2fdeead547" +
                                             "831d8edb0e3fdebe37459a9b270fd06733dab62f1b4febe";

  /**
   * Signum 1 keeps the modulus positive even though its first byte, b2, has the top bit set.
   */
  public static BigInteger modulus = new BigInteger(1, HexCodec.fromHex(modulusHex));
  /**
   * Verification only succeeds if privateExponent is the inverse of this exponent 7 for the
   * modulus, since the public key is built from the same modulus and this value.
   */
  public static BigInteger publicExponent = BigInteger.valueOf(7);
  public static BigInteger privateExponent = new BigInteger(1, HexCodec.fromHex(privateExponentHex));
  
  public RsaPssSha1Test()
  {
    super("RSASignature_PKCS1_PSS_SHA1Test");
  }

  /**
   * Runs this test on its own through a TestRunner that holds just this one instance.
   */
  public static void main(String[] args) throws Exception 
  {
    TestRunner runner = new TestRunner();
    runner.addTest(new RsaPssSha1Test());
    runner.run();
  }

  /**
   * Runs testRsaPss, the only test in this class.
   */
  @Override
  public void runTests() throws Exception
  {
    testRsaPss();
  }

  @Override
  public void setUp()
  {
    super.setUp();
  }

  @Override
  public void tearDown()
  {
    super.tearDown();
  }
  
  public void testRsaPss() throws Exception
  {
    log(logPrefix + "testRSAPSS() Starts...");

    // Build the key pair from fixed components.
    BtRsaPrivateKey privateKey = new BtRsaPrivateKey(modulus, privateExponent);
    BtRsaPublicKey publicKey = new BtRsaPublicKey(modulus, publicExponent);

    // Sign the message.
    Signer signer = Signer.create("SHA1withRSAandMGF1");
    byte msg[] = HexCodec.fromHex(messageHex);
    // initSign has to come before update, because update feeds the message into the signer that
    // initSign set up with the private key.
    signer.initSign(privateKey);
    signer.update(msg);
    // PSS uses a random salt, so the signature bytes change from run to run; this is why the test
    // verifies the signature instead of comparing it with a stored value.
    byte[] signature = signer.sign();

    // Print the signature.
    printBytes(signature);

    // Verify the signature.
    Signer verifier = Signer.create("SHA1withRSAandMGF1");
    // A fresh Signer is set up for verifying with the public key, so no state from signing carries
    // over.
    verifier.initVerify(publicKey);
    // The verifier must be given exactly the bytes that were signed; any change to msg makes
    // verify return false.
    verifier.update(msg);
    // verify returns a boolean, so a bad signature shows up as a failed assertion rather than an
    // exception.
    assertBooleanEquals(true, verifier.verify(signature));

    log(logPrefix + "testRSAPSS() end..");
    log("==================================");
  }
}
