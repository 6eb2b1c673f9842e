package dorlato.rsatests;

import dorlato.jce.provider.rsa.BtRsaPrivateKey;
import dorlato.jce.provider.rsa.BtRsaPublicKey;
import dorlato.util.HexCodec;
import dorlato.xcrypto.Signer;
import testkit.CipherTestCase;
import testkit.TestRunner;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks PKCS#1 v1.5 signing with MD5 against a fixed expected signature. The same RSA key pair is
 * built either from DER bytes through the Bt key classes or from PKCS#8 and X.509 encodings
 * through the JCA KeyFactory.
 */
public class RsaMd5SignatureTest extends CipherTestCase
{
  public static String logPrefix = "[Signature:MD5:RSA]";
  
  /**
   * This must hold the same private key as privateKeyDer. Both test methods are checked against
   * the single expectedSignatureHex.
   */
  static byte[] pkcs8PrivateKey = HexCodec.fromHex("3082029f020100300d06092a864886f70d0101010500048202603082" +
                                             "025c02010002818100b623d0a37886e67ff24b68bb2a0a8b528db0" +
                                             "2ab4fde3c352063a6465a827b9fa38c3ec4d9e269d75613b9c490d" +
                                             "c2bc3b5b797060b7b70d9ff481b4351ada11945e116bf854b140df" +
                                             "c823238d8d12b4020282ff1e8c18d0929bce954d63202283974e44" +
                                             "57be8b45ceb04d1c5038f601f7952c4dfaefe2ac91781644e91449" +
                                             "7393020301000102818020a7cf325fdb9fdbf4aefc7a02119de511" +
                                             "2e3299fca32753bf761ca5f53e1a23f8a577ea7a9e65c0b3cc223b" +
                                             "1ed27939132f74ac8283b957a258d6dc66920e7083f3b9c6d0878d" +
                                             "308bff93c2c25e4f6eef7209c9767b8db8bf6f291557810a1519e7" +
                                             "2ec6881415964011c2e9fdd8ed6c11e5d02ae4064e6766188b412f" +
                                             "0ae8b1024100dbd9a480c119161478cb1924ebe09a38b7887838b28" +
                                             "990c493c056676a50fa90353b79dca8cdb9de07484ae0aba44f813" +
                                             "f4576d35ff50a23935eb9649618b0bd024100d416cc98dc5b14f612" +
                                             "fd95d6f518c9cccda3221ef85835d1d74115f890bebccc4c0fe676" +
                                             "3ac3ea7220a167400a0d84dc9379990bab9d942fd51e59ef8c8642" +
                                             "8f024045d44b3bda196db9f2e40f887aa34c58d772b13cd0f880d2" +
                                             "ef5b1816a0de37b7b630bdf42869afafa6008047fc3ca4441924a7" +
                                             "295c4128874437c20b00e1b6c1024100c83f7691e58c81f00ce22d" +
                                             "75b618df8065b05f690a668efa3fd90e1b90dee677a66164e1c07e" +
                                             "767fa75b7d973366ac496f5ce229e8b171d6efcc26724d25fef502" +
                                             "40215f62517a9cf33574a3a34c69f2bde19c3cec5acdafde6e996f" +
                                             "79667ed8b8355415f34a44984049220683f18ae11f046a53cc41cc" +
                                             "021bb5433d1b22d335b80da0273025060a2a831a8c9a440a010103" +
                                             "3117031500e738f75c48265d226c3b63c813001d0e54024458");

  /**
   * Only the joined string is decoded, so the pieces may break anywhere. No digit may be dropped
   * or added, though: one shifted digit changes every byte after it, and the key with it.
   */
  static byte[] privateKeyDer = HexCodec.fromHex("3075f349890b61dbfd08dc6425b362dc73753b586f195" +
                                           "b2a0a8b528db02ab4fde3c352063a6465a827b9fa" +
                                           "38c3ec4d9e269d75613b9c490dc2bc3b5b7970" +
                                           "60b7b70d9ff481b4351ada11945e116bf854" +
                                           "b140dfc823238d8d12b4020282ff1e8c18" +
                                           "d0929bce954d63202283974e4457be8b" +
                                           "45ceb04d1c5038f601f7952c4dfaef" +
                                           "e2ac91781644e9144973930203" +
                                           "010001028180" +
                                           "20a7cf325fdb" +
                                           "9fdbf4aefc7a" +
                                           "02119de511" +
                                           "2e329" +
                                           "9fca3" +
                                           "27" +
                                           "53bf761ca5f53e1a23f8a577ea7a9e65c0b3cc223b" +
                                           "1ed27939132f74ac8283b957a258d6dc66920e7083" +
                                           "f3b9c6d0878d308bff93c2c25e4f6eef7209c97" +
                                           "67b8db8bf6f291557810a1519e72ec68814159" +
                                           "64011c2e9fdd8ed6c11e5d02ae4064e" +
                                           "6766188b412f0ae8b1024100dbd9a4" +
                                           "80c119161478cb1924ebe09a38b78" +
                                           "87838b28990c493c056676a50fa903" +
                                           "53b79dca8cdb9de07484ae0aba44" +
                                           "f813f4576d35ff50a23935eb96" +
                                        "49618b0bd024100d416cc98" +
                                      "dc5b14f612fd95d6f518c" +
                                      "9cccda3221ef85835d" +
                                      "1d74115f890bebcc" +
                                   "c4c0fe6763ac3ea7" +
                                   "220a167400a0d84d" +
                                   "c9379990bab9d94" +
                                   "2fd51e59ef8c8" +
                                  "6428f02404" +
                                    "5d44b3b" +
                                       "da196" +
                                    "db9f2e" +
                                  "40f887" +
                               "aa34c5" +
                              "8d77" +
                            "2b13" +
                          "cd0f" +
                       "880d2" +
                     "ef5b1816" +
                 "a0de3" +
              "7b7b6" +
           "30bdf42869a" +
    "fafa6008047fc3ca4441924a729" +
       "5c4128874437c20b00e1b6c10" +
      "24100c83f7691e58c81f" +
    "00ce22d75b618d" +
    "f8065b05f690" +
  "a66" +
   "8efa3f" +
 "d90e1b" +
     "90dee6" +
   "77a6616" +
      "4e1c07e7" +
            "67fa75b" +
               "7d97336" +
                    "6ac49" +
                       "6f5ce22" +
                            "9e8b171d" +
                                  "6efcc2" +
                                       "6724d" +
                                             "25fef" +
                                                "502402" +
                                                     "15f6251" +
                                                        "7a9cf3" +
                                                              "3574" +
                                                                   "a3a34" +
                                                                      "c69f" +
                                                                        "2bd" +
                                                                         "e19c" +
                                                                         "3cec" +
                                                                        "5acda" +
                                                                       "fde6e" +
                                                                     "996f79" +
                                                                    "667ed8" +
                                                                    "b835541" +
                                                                  "5f34a44" +
                                                                 "984049" +
                                                                "2206" +
                                                               "83f" +
                                                             "18ae" +
                                                            "11f04" +
                                                          "6a53c" +
                                                         "c41c" +
                                                    "c02" +
                                                     "1bb" +
                                                    "543" +
                                                   "3d1b" +
                                                "22d3" +
                                              "35b" +
                                             "80d");

  /**
   * Both public encodings must carry the public half of the private key above, or the verify
   * assertion at the end of each test fails.
   */
  static byte[] publicKeyX509 = HexCodec.fromHex("30819f300d06092a864886f70d010101050003818d00" + 
                                           "30818902818100b623d0a37886e67ff24b68b" + 
                                           "b2a0a8b528db02ab4fde3c352063a6465a827b" + 
                                           "9fa38c3ec4d9e269d75613b9c490dc2bc3b5b7" +
                                           "97060b7b70d9ff481b4351ada11945e116bf8" +
                                           "54b140dfc823238d8d12b4020282ff1e8c18d" +
                                           "0929bce954d63202283974e4457be8b45ceb04" +
                                           "d1c5038f601f7952c4dfaefe2ac91781644e9" +
                                           "144973930203010001");

  static byte[] publicKeyDer = HexCodec.fromHex("30818902818100b623d0a37886e67ff24b" +
                                          "68bb2a0a8b528db02ab4fde3c35" +
                                          "2063a6465a827b9fa38c3ec4d9e" +
                                          "269d75613b9c490dc2bc3b5b79" +
                                          "7060b7b70d9ff481b4351ada11" +
                                          "945e116bf854b140dfc823238d" +
                                          "8d12b4020282ff1e8c18d0929b" +
                                         "ce954d63202283974e4457be8b" + 
                                         "45ceb04d1c5038f601f7952c4d" + 
                                         "faefe2ac91781644e914497393" +
                                         "0203010001");

  /**
   * The same message and key pair feed both tests, so expectedSignatureHex is the one value both
   * must reproduce.
   */
  static String messageHex = "BBE7B8B7C0C720C0E5B9CCBFA92C20B3CAB4C22" + 
                             "0BFD62E2E2E2028696E20617274206F66206C69" +
                             "666520233129";

  /**
   * This is compared as text with the output of HexCodec.toHex, so its letter case and length must
   * match that output exactly, not only its byte value.
   */
  static String expectedSignatureHex = "A1AD2CBF212239EA03490A08029456CF0" + 
                                       "79C92A3CF2F3B78C5DFEC6DDE6E4D2AE3" +
                                       "3F6649D5AD425A97E68BDF808AD0F601F" +
                                       "D6DB1C5A5B68EC588C216F5B65CAF8D23" +
                                       "3EADF59859DFD81C9437F591F38F6EA52" +
                                       "0C86CFBC01D9F801931B0392EFE9EF912" +
                                       "30AFBE9CACC93A9BE351E1D3ABD425229" +
                                       "22FB0EE77013CF11E939A24F2";


  public RsaMd5SignatureTest()
  {
    super("RSASignaturePKCS1MD5");
  }

  public static void main(String[] args) throws Exception 
  {
    TestRunner runner = new TestRunner();
    runner.addTest(new RsaMd5SignatureTest());
    runner.run();
  }

  @Override
  public void runTests() throws Exception
  {
    testMd5Signature();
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

  /**
   * Same flow as testMd5Signature, but with key objects made by the JCA KeyFactory from PKCS#8 and
   * X.509 specs. The signature must come out identical to the one from the DER-built keys.
   */
  public void testMd5SignatureWithEncodedSpec() throws Exception
  {
    log(logPrefix + "testSignatureWithEncodedSpec() start..");

    // Creating private key from PKCS8 encoded key bytes.
    byte m[] = HexCodec.fromHex(messageHex);
    PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(pkcs8PrivateKey);
    // getInstance without a provider name returns the most preferred installed provider that
    // supports RSA, so these key objects need not come from the Bt classes.
    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);

    // Creating signer using private key.
    Signer s = Signer.create("MD5WithRSA");
    s.initSign(privateKey);
    s.update(m);
    // PKCS#1 v1.5 signing has no random input, so the same key and message always give the same
    // bytes. That is what makes a fixed expected value usable here.
    byte[] signature = s.sign();

    // Print the signature.
    printBytes(signature);

    // Compare the signature with the expected value.
    assertStringEquals(expectedSignatureHex, HexCodec.toHex(signature));

    // Creating public key from X509 encoded key bytes.
    X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyX509);
    keyFactory = KeyFactory.getInstance("RSA");
    PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

    // Creating verifier using public key.
    Signer verifier = Signer.create("MD5WithRSA");
    verifier.initVerify(publicKey);
    verifier.update(m);
    // This verifies the fixed expected bytes rather than the fresh signature, so the public key is
    // checked against a known value whatever sign() returned.
    assertBooleanEquals(true, verifier.verify(HexCodec.fromHex(expectedSignatureHex)));

    log(logPrefix + "testSigantureWithEncodedSpec() end..");
    log("=========================================");
  }

  /**
   * Builds both keys straight from DER bytes with the Bt key classes. It signs, compares the
   * result with the fixed value, then verifies with the matching public key.
   */
  public void testMd5Signature() throws Exception 
  {
    log(logPrefix + "testSignature() start..");

    // Creating private key from DER encoded private key bytes.
    byte m[] = HexCodec.fromHex(messageHex);
    // This constructor receives privateKeyDer, not pkcs8PrivateKey; the two arrays are different
    // encodings of the key.
    BtRsaPrivateKey privateKey = new BtRsaPrivateKey(privateKeyDer);
    // Creating signer using private key.
    Signer s = Signer.create("MD5WithRSA");
    s.initSign(privateKey);
    s.update(m);
    byte[] signature = s.sign();

    // Print the signature.
    printBytes(signature);

    // Compare the signature with the expected value.
    assertStringEquals(expectedSignatureHex, HexCodec.toHex(signature));

    // Creating public key from DER encoded public key bytes.
    BtRsaPublicKey publicKey = new BtRsaPublicKey(publicKeyDer);

    // Creating verifier using public key.
    Signer verifier = Signer.create("MD5WithRSA");
    verifier.initVerify(publicKey);
    verifier.update(m);
    assertBooleanEquals(true, verifier.verify(HexCodec.fromHex(expectedSignatureHex)));

    log(logPrefix + "testSiganture() end..");
    log("==================================");
  }
}
