/*
 * Builds a fixed RSA key pair from hex constants and checks that RSA-OAEP encryption with the
 * public key followed by decryption with the private key returns the original bytes. The static
 * fields are parsed once when the class loads, and testRsaOaep reads them to build both keys. It
 * encrypts with one CryptoCipher, passes the ciphertext to a second one initialised for
 * decryption, and compares the result with the input.
 */
package dorlato.rsatests;

import dorlato.jce.provider.rsa.BtRsaPrivateKey;
import dorlato.jce.provider.rsa.BtRsaPublicKey;
import dorlato.util.HexCodec;
import dorlato.xcrypto.CryptoCipher;
import testkit.CipherTestCase;
import testkit.TestRunner;

import java.math.BigInteger;

public class RsaOaepCipherTest extends CipherTestCase
{

  /**
   * Put in front of the start and end log messages so this test's output can be told apart from
   * other tests in the same run.
   */
  public static String logPrefix = "[Cipher:RSA_OAEP]";

  public static String modulusHex =          "e14ea57e8dff107a157ef697fbabc88cab46113d3937905394e" +
                                             "35a774c4bb651552e44164c158b278b483988a0be61fe17d75" + 
                                             "2db7cdf238b21bd5b816021d783ec4e0434aa138d6b6e2fe57" + 
                                             "afa92138a835499a7c9e13066ddd714b8ce9af7feb324e46be" + 
                                             "c634b4a2e1ed7c436f1fc60575654961a31e1e0cb6569bfa1d" + 
                                             "1369f";

  public static String privateExponentHex =  "96346e545eaa0afc0e54a465527285b31cd960d37b7a603" +
                                             "7b89791a4dd87cee0e3742d6432b9076fb230265b15d441" +
                                             "540fe4e1e7a894c25cc128e7ab956be5015d15a74d624b4" +
                                             "a3ea2f5849c06499ecb7bce16ba6d62f00e42ac2ea51d4d" +
                                             "7c6652e94639f4cc8d772f0ecd7b8ae9df9c0b828b118a0" +
                                             "db9afed327872c9714d3b";

  public static String plaintextHex =        "698F7E57F451CF39E003533DDA62E6C45625C5B644DB38D" + 
					     "2B06C06ACA0524D62B9EC588DED87B8C34C7C6C4" +
                                             "63FC722B234EC3818BA9F0FE9DB3ACE5C35BFF4B34CC" +
                                             "C27E12CD37F731D13E6CEFD47D6D5807B4BAE7DA5";

  /**
   * Signum 1 keeps the value positive even though the first hex byte, e1, has its top bit set;
   * without it BigInteger would read the bytes as a negative two's-complement number.
   */
  public static BigInteger modulus = new BigInteger(1, HexCodec.fromHex(modulusHex));
  /**
   * The round trip can only succeed if privateExponent is the inverse of this exponent 3 for this
   * modulus.
   */
  public static BigInteger publicExponent = BigInteger.valueOf(3);
  public static BigInteger privateExponent = new BigInteger(1, HexCodec.fromHex(privateExponentHex));
  
  public RsaOaepCipherTest()
  {
    super("RSAOAEPChiper");
  }

  /**
   * Lets the test run on its own: a TestRunner is given this single instance, and run() drives it.
   */
  public static void main(String[] args) throws Exception 
  {
    TestRunner runner = new TestRunner();
    runner.addTest(new RsaOaepCipherTest());
    runner.run();
  }

  /**
   * Runs testRsaOaep, the only test in this class.
   */
  @Override
  public void runTests() throws Exception
  {
    testRsaOaep();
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

  public void testRsaOaep() throws Exception
  {
    log(logPrefix + "testRSAOAEP() start..");


    // Build the key pair from fixed components.
    BtRsaPrivateKey privateKey = new BtRsaPrivateKey(modulus, privateExponent);
    BtRsaPublicKey publicKey = new BtRsaPublicKey(modulus, publicExponent);

    // Encrypting using the public key (mode 1)
    byte[] msg = HexCodec.fromHex(plaintextHex);
    CryptoCipher cipher = CryptoCipher.create("RSA-OAEP");
    // The comment above names mode 1 as encryption, which takes the public key.
    cipher.init(1, publicKey);
    // OAEP pads with random bytes, so the ciphertext differs on each run; the test therefore
    // checks the round trip rather than a fixed ciphertext. The message must fit within the OAEP
    // length limit for this modulus, or doFinal fails.
    byte[] ciphertext = cipher.doFinal(msg);

    //print encrypted data. 
    printBytes(ciphertext);

    // Decryption using the private key (mode 2)
    CryptoCipher cipher2 = CryptoCipher.create("RSA-OAEP");
    // A separate cipher instance is used for decryption, so no state is carried over from the
    // encrypting one.
    cipher2.init(2, privateKey);
    byte[] decryptedText = cipher2.doFinal(ciphertext);

    // Print the decrypted Text
    printBytes(decryptedText);

    //Compare the plain text before encryption and decrypted plain text.
    assertBytesEquals(msg, decryptedText);
 
    log(logPrefix + "testRSAOAEP() end..");
    log("==================================");
  }
}
