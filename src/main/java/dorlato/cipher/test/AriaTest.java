/*
 * Checks an ARIA cipher obtained through CryptoCipher against fixed known-answer vectors for 128-,
 * 192- and 256-bit keys, in single-block, ECB, CBC, OFB, CFB8, CFB128 and CTR use. Each test
 * method wraps one of the shared key arrays in a SecretKeySpec and creates a cipher for a
 * transformation string. For each key size it re-initialises that same cipher instance, runs one
 * doFinal, and asserts both the output length and its hex text. Encrypt tests compare against the
 * stored ciphertext strings, and decrypt tests feed those same strings back in and expect the
 * shared plaintext. runTests sets the call order and reads the inherited quickMode flag, and main
 * runs one instance through a TestRunner.
 */
package dorlato.cipher.test;

import testing.CipherTestCase;
import testing.TestRunner;
import dorlato.util.HexCodec;
import dorlato.xcrypto.CryptoCipher;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A known-answer test case whose keys, IVs, inputs and expected outputs are all instance fields
 * set at construction. No test method writes to them, and every decrypt test reads stored vectors
 * rather than the result of an encrypt test, so the methods do not depend on each other's output
 * or order.
 */
public class AriaTest extends CipherTestCase {
    /**
     * Put in front of every log message so this case's output can be told apart from other cases
     * run by the same runner.
     */
    public static String TAG = "[Cipher:ARIA]";

    /**
     * ARIA's block length in bytes (128 bits). Only the one-block tests use it, to check that one
     * 16-byte input block comes back as exactly one 16-byte block.
     */
    private static int BLOCK_SIZE = 16;

    /**
     * 32, 48 and 64 hex digits decode to 16, 24 and 32 bytes, the three ARIA key lengths, and
     * SecretKeySpec wraps each array as given. The 192- and 256-bit keys begin with the same bytes
     * as the 128-bit key, so the vectors differ only through key length and the extra bytes.
     */
    public byte[] key128 = HexCodec.toBytes("00112233445566778899aabbccddeeff");
    public byte[] key192 = HexCodec.toBytes("00112233445566778899aabbccddeeff0011223344556677");
    public byte[] key256 = HexCodec.toBytes("00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff");
    /**
     * The 16-byte IV shared by the CBC, OFB, CFB8 and CFB128 tests in both directions. Every
     * expected vector for those modes holds only with this exact IV, so changing it invalidates
     * all of them at once.
     */
    public byte[] iv = HexCodec.toBytes("0f1e2d3c4b5a69788796a5b4c3d2e1f0");
    /**
     * Sixteen zero bytes used as the starting counter block by the CTR tests only. The CTR vectors
     * were computed from this start value, not from iv.
     */
    public byte[] zeroIv = new byte[16];
    /**
     * Ten lines of 32 hex digits make 10 × 16 = 160 bytes, which is the unitSize * 10 checked by
     * every multi-block assertion. Because it is a whole number of 16-byte blocks, the ECB and CBC
     * tests can run with NoPadding. Any change to its length must also change those multipliers
     * and every multi-block vector.
     */
    public byte[] plaintext = HexCodec.toBytes(
        "11111111aaaaaaaa11111111bbbbbbbb" +
        "11111111cccccccc11111111dddddddd" +
        "22222222aaaaaaaa22222222bbbbbbbb" +
        "22222222cccccccc22222222dddddddd" +
        "33333333aaaaaaaa33333333bbbbbbbb" +
        "33333333cccccccc33333333dddddddd" +
        "44444444aaaaaaaa44444444bbbbbbbb" +
        "44444444cccccccc44444444dddddddd" +
        "55555555aaaaaaaa55555555bbbbbbbb" +
        "55555555cccccccc55555555dddddddd");
    /**
     * Identical to the first 16 bytes of plaintext. That is why oneBlockCipher128 also appears as
     * the first block of ecbCipher128: ECB encrypts each block on its own under the same key, so
     * block one gives the same result either way.
     */
    public byte[] plaintextBlock = HexCodec.toBytes("11111111aaaaaaaa11111111bbbbbbbb");
    /**
     * Same value as BLOCK_SIZE but used by the multi-block tests, where unitSize * 10 gives the
     * expected 160-byte output. Stream-like modes (OFB, CFB, CTR) return exactly as many bytes as
     * they receive, so the same figure applies to them.
     */
    public int unitSize = 16;
    /**
     * The single-block expected values are upper-cased once, when the field is set, while the
     * multi-block strings are upper-cased at the point of comparison. In both cases the string
     * compared with HexCodec.toHex output is uppercase.
     */
    public String oneBlockCipher128 = "c6ecd08e22c30abdb215cf74e2075e6e".toUpperCase();
    public String oneBlockCipher192 = "8d1470625f59ebacb0e55b534b3e462b".toUpperCase();
    public String oneBlockCipher256 = "58a875e6044ad7fffa4f58420f7f442d".toUpperCase();
    /**
     * The only ECB vector, so encryptEcb covers the 128-bit key alone. Its first 32 hex digits
     * equal oneBlockCipher128.
     */
    public String ecbCipher128 =      "c6ecd08e22c30abdb215cf74e2075e6e" +
                                      "29ccaac63448708d331b2f816c51b17d" +
                                      "9e133d1528dbf0af5787c7f3a3f5c2bf" +
                                      "6b6f345907a3055612ce072ff54de7d7" +
                                      "88424da6e8ccfe8172b391be49935416" +
                                      "5665ba7864917000a6eeb2ecb4a698ed" +
                                      "fc7887e7f556377614ab0a282293e6d8" +
                                      "84dbb84206cdb16ed1754e77a1f243fd" +
                                      "086953f752cc1e46c7c794ae85537dca" +
                                      "ec8dd721f55c93b6edfe2adea43873e8";
    public String ctrVectorKey192 =   "8d1470625f59ebacb0e55b534b3e462b" +
                                      "5f23d33bff78f46c3c15911f4a21809a" +
                                      "accad80b4bda915aa9dae6bcebe06a6c" +
                                      "83f77fd5391acfe61de2f646b5d447ed" +
                                      "bfd5bb49b12fbb9145b227895a757b2a" +
                                      "f1f7188734863d7b8b6ede5a5b2f06a0" +
                                      "a233c8523d2db778fb31b0e311f32700" +
                                      "152f33861e9d040c83b5eb40cd88ea49" +
                                      "975709dc629365a189f78a3ec40345fc" +
                                      "6a5a307a8f9a4413091e007eca5645a0";
    public String cbcVectorKey128 =   "58a875e6044ad7fffa4f58420f7f442d" +
                                      "8e191016f28e79aefc01e204773280d7" +
                                      "018e5f7a938ec30711719953bae86542" +
                                      "cd7ebc752474c1a5f6eaaace2a7e2946" +
                                      "2ee7dfa5afdb84177ead95ccd4b4bb6e" +
                                      "1ed17b9534cff0a5fc2941429cfee2ee" +
                                      "49c7adbeb7e9d1b0d2a8531d94207959" +
                                      "6a27ed79f5b1dd13ecd604b07a48885a" +
                                      "3afa0627a0e4e60a3c703af292f1baa7" +
                                      "7b702f16c54aa74bc727ea95c7468b00";
    /**
     * Each CBC string serves twice: encryptCbc uses it as the expected output and decryptCbc uses
     * it as input. Editing one string therefore affects both directions for that key size.
     */
    public String cbcCipher128 =      "49d61860b14909109cef0d22a9268134" +
                                      "fadf9fb23151e9645fba75018bdb1538" +
                                      "b53334634bbf7d4cd4b5377033060c15" +
                                      "5fe3948ca75de1031e1d85619e0ad61e" +
                                      "b419a866b3c2dbfd10a4ed18b22149f7" +
                                      "5897f0b8668b0c1c542c687778835fb7" +
                                      "cd46e45f85eaa7072437dd9fa6793d6f" +
                                      "8d4ccefc4eb1ac641ac1bd30b18c6d64" +
                                      "c49bca137eb21c2e04da62712ca2b4f5" +
                                      "40c57112c38791852cfac7a5d19ed83a";
    public String cbcCipher192 =      "afe6cf23974b533c672a826264ea785f" +
                                      "4e4f7f780dc7f3f1e0962b80902386d5" +
                                      "14e9c3e77259de92dd1102ffab086c1e" +
                                      "a52a71260db5920a83295c25320e4211" +
                                      "47ca45d532f327b856ea947cd2196ae2" +
                                      "e040826548b4c891b0ed0ca6e714dbc4" +
                                      "631998d548110d666b3d54c2a091955c" +
                                      "6f05beb4f62309368696c9791fc4c551" +
                                      "564a2637f194346ec45fbca6c72a5b46" +
                                      "12e208d531d6c34cc5c64eac6bd0cf8c";
    public String cbcCipher256 =      "523a8a806ae621f155fdd28dbc34e1ab" +
                                      "7b9b42432ad8b2efb96e23b13f0a6e52" +
                                      "f36185d50ad002c5f601bee5493f118b" +
                                      "243ee2e313642bffc3902e7b2efd9a12" +
                                      "fa682edd2d23c8b9c5f043c18b17c1ec" +
                                      "4b5867918270fbec1027c19ed6af833d" +
                                      "a5d620994668ca22f599791d292dd627" +
                                      "3b2959082aafb7a996167cce1eec5f0c" +
                                      "fd15f610d87e2dda9ba68ce1260ca54b" +
                                      "222491418374294e7909b1e8551cd8de";
    /**
     * Its first 16 bytes equal those of cfb128Cipher128. In both OFB and CFB the first ciphertext
     * block is the first plaintext block XORed with the encryption of the IV. From the second
     * block on they differ, because OFB feeds back its keystream while CFB feeds back ciphertext.
     */
    public String ofbCipher128 =      "3720e53ba7d615383406b09f0a05a200" +
                                      "0063063f0560083483faeb041c8adece" +
                                      "f30cf80cefb002a0d280759168ec01db" +
                                      "3d49f61aced260bd43eec0a2731730ee" +
                                      "c6fa4f2304319cf8ccac2d7be7833e4f" +
                                      "8ae6ce967012c1c6badc5d28e7e4144f" +
                                      "6bf5cebe01253ee202afce4bc61f28de" +
                                      "c069a6f16f6c8a7dd2afae44148f6ff4" +
                                      "d0029d5c607b5fa6b8c8a6301cde5c70" +
                                      "33565cd0b8f0974ab490b236197ba04a";
    /**
     * Shares its first 16 bytes with cfb128Cipher192, for the same reason as the 128-bit OFB and
     * CFB128 pair.
     */
    public String ofbCipher192 =      "4171f7192bf4495494d2736129640f5c" +
                                      "c224d26d364b5a06ddde13d0f1e74faa" +
                                      "846de354c63cda77469d1a2d425c47ff" +
                                      "41734c71b3fa1fcdc11e0b2de22bfeed" +
                                      "54898e233df652c75ae136e61de6524e" +
                                      "62b3f806fb2e8e616eb410a1b9500537" +
                                      "e327ffb04f19f7f82fde2b122100261f" +
                                      "81b82723bf936be7beaaf3067d1c0360" +
                                      "01f1ade71422268d274d7dc6c6ae1970" +
                                      "b27a5f2c2f39c1d241fe8cac5ccd74e9";
    public String ofbCipher256 =      "26834705b0f2c0e2588d4a7f0900963" +
                                      "584c256815c4292b59f8d3f966a75b523" +
                                      "45b4f5f98c785d3f368a8d5ff89b7f950" +
                                      "ceab3cd63773c2621d652b8ef98b4196a" +
                                      "fb2c2b30496bc5b7d9e7f9084f9d855f6" +
                                      "3a511751c8909e7a6deadbe0a67a4fb89" +
                                      "383ca5d209c6f66f793fc471195c476fb" +
                                      "9c1eab2ac91e680e454b4f3ed9a67fb52" +
                                      "f09c29b965b23cfa6f3f6bbb2a86c6cdbaa2857bf2486f543231892a52";
    /**
     * CFB8 runs the block cipher once per byte and shifts each ciphertext byte into a 16-byte
     * register. The output is therefore as long as the 160-byte input, even though no 16-byte
     * block of it matches the OFB or CFB128 vectors.
     */
    public String cfb8Cipher128 =     "373c8f6a965599ec785cc8f8149f6c81" +
                                      "b632ccb8e0c6eb6a9707ae52c59257a4" +
                                      "1f94701c1096933127a90195ed0c8e98" +
                                      "690547572423bb45c3d70e4a18ee56b9" +
                                      "67c10e000ba4df5fba7c404134a343d8" +
                                      "375d04b151d161ef83417fe1748447d3" +
                                      "0a6723c406733df7d18aa39a20752d23" +
                                      "81942e244811bb97f72eae446b1815aa" +
                                      "690cd1b1adcbd007c0088ecdc91cb2e2" +
                                      "caf0e11e72459878137eea64ac62a9a1";
    public String cfb8Cipher192 =  "411d3b4f57f705aa4d13c46e2cf426af7c8c916ed7923d889f0047bbf" +
                                "11471b6d54f8757ef519339105be3cb69babb976a57d5631fc23cc305" +
                                "1fe9d36e8b8e27a2b2c0c4d31928ccbf30ea8239b46ba1b77f6198e7e" +
                                "cd2ce27b35958148e826f06aaf385bd30362ff141583e7c1d8924d44d" +
                                "36a1133094074631e18adafa9d2e55de98f6895c89d4266ebd33f3d4b" +
                                "e5153a96fa12132ece2e81e66e55baa7ade";
    public String cfb8Cipher256 =   "26baa33651e1f66434fec88ef27fd2b9a79e246dd89a3ffa00e8bdb3" +
                                "7155433e6c24bd0b87d9a85baa9f485ccb984f5ec24d6a3ef5e3c813" +
                                "96177f039cf580dfdb55d6e1c47a28921dfe369e12fd357b289ad3a55" +
                                "44e1c1bd616d454db9c5f91f603373f29d5b2ed1b4b51de80f28537bb" +
                                "d43d5e3b5dd071dc91153cbbe732dfc325821b06ed8acaae656dcf2da" +
                                "9f13e4f29db671476f1e644ff06d9b67d6bd4";
    /**
     * Each CFB128 string is both the expected output of encryptCfb128 and the input of
     * decryptCfb128 for its key size.
     */
    public String cfb128Cipher128 =   "3720e53ba7d615383406b09f0a05a200" +
                                      "c07c21e6370f413a5d132500a6828501" +
                                      "7c61b434c7b7ca9685a51071861e4d4b" +
                                      "b873b599b479e2d573dddeafba89f812" +
                                      "ac6a9e44d554078eb3be94839db4b33d" +
                                      "a3f59c063123a7ef6f20e10579fa4fd2" +
                                      "39100ca73b52d4fcafeadee73f139f78" +
                                      "f9b7614c2b3b9dbe010f87db06a89a94" +
                                      "35f79ce8121431371f4e87b984e0230c" +
                                      "22a6dacb32fc42dcc6accef33285bf11";
    public String cfb128Cipher192 =   "4171f7192bf4495494d2736129640f5c" +
                                      "4d87a9a213664c9448477c6ecc201359" +
                                      "8d9766952dd8c3868f17e36ef66fd84b" +
                                      "fa45d1593d2d6ee3ea2115047d710d4f" +
                                      "b66187caa3a315b3c8ea2d313962edcf" +
                                      "e5a3e2028d5ba9a09fd5c65c19d3440e" +
                                      "477f0cab0628ec6902c73ee02f1afee9" +
                                      "f80115be7b9df82d1e28228e28581a20" +
                                      "560e195cbb9e2b327bf56fd2d0ae5502" +
                                      "e42c13e9b4015d4da42dc859252e7da4";
    public String cfb128Cipher256 =   "26834705b0f2c0e2588d4a7f09009635" +
                                      "f28bb93d8c31f870ec1e0bdb082b66fa" +
                                      "402dd9c202be300c4517d196b14d4ce1" +
                                      "1dce97f7aaba54341b0d872cc9b63753" +
                                      "a3e8556a14be6f7b3e27e3cfc39caf80" +
                                      "f2a355aa50dc83c09c7b11828694f8e4" +
                                      "aa726c528976b53f2c877f4991a3a8d2" +
                                      "8adb63bd751846ffb2350265e179d499" +
                                      "0753ae8485ff9b4133ddad5875b84a90" +
                                      "cbcfa62a045d726df71b6bda0eeca0be";
    /**
     * These CTR vectors assume zeroIv as the first counter block. They would not match if the CTR
     * tests used iv instead.
     */
    public String ctrCipher128 =      "ac5d7de805a0bf1c57c854501af60fa1" +
                                      "1497e2a34519dea1569e91e5b5ccae2f" +
                                      "f3bfa1bf975f4571f48be191613546c3" +
                                      "911163c085f871f0e7ae5f2a085b8185" +
                                      "1c2a3ddf20ecb8fa51901aec8ee4ba32" +
                                      "a35dab67bb72cd9140ad188a967ac0fb" +
                                      "bdfa94ea6cce47dcf8525ab5a814cfeb" +
                                      "2bb60ee2b126e2d9d847c1a9e96f9019" +
                                      "e3e6a7fe40d3829afb73db1cc245646a" +
                                      "ddb62d9b907baaafbe46a73dbc131d3d";
    public String ctrCipher192 =      "08625ca8fe569c19ba7af3760a6ed1ce"+
                                      "f4d199263e999dde14082dbba7560b79"+
                                      "a4c6b456b8707dce751f9854f18893df"+
                                      "db3f4e5afa539733e6f1e70b98ba3789"+
                                      "1f8f81e95df8efc26c7ce043504cb189"+
                                      "58b865e4e316cd2aa1c97f31bf23dc04"+
                                      "6ef326b95a692a191ba0f2a41c5fe9ae"+
                                      "070f236ff7078e703b42666caafbdd20"+
                                      "bad74ac4c20c0f46c7ca24c151716575"+
                                      "c947da16c90cfe1bf217a41cfebe7531";
    public String ctrCipher256 =      "30026c329666141721178b99c0a1f1b2"+
                                      "f06940253f7b3089e2a30ea86aa3c88f"+
                                      "5940f05ad7ee41d71347bb7261e348f1"+
                                      "8360473fdf7d4e7723bffb4411cc13f6"+
                                      "cdd89f3bc7b9c768145022c7a74f14d7"+
                                      "c305cd012a10f16050c23f1ae5c23f45"+
                                      "998d13fbaa041e51619577e077276489"+
                                      "6a5d4516d8ffceb3bf7e05f613edd9a6"+
                                      "0cdcedaff9cfcaf4e00d445a54334f73"+
                                      "ab2cad944e51d266548e61c6eb0aa1cd";

    /**
     * Runs this case on its own: one instance is registered with a TestRunner, and run starts it.
     */
    public static void main(String[] args) throws Exception {
        TestRunner runner = new TestRunner();
        runner.add(new AriaTest());
        runner.run();
    }

    /**
     * Passes the name "ARIATest" to CipherTestCase. All keys, IVs and vectors are set by the field
     * initialisers before this body runs.
     */
    public AriaTest() {
        super("ARIATest");
    }

    // 128, 192, 256
    public void encryptOneBlock() throws Exception {
        // Covers the raw block operation for all three key sizes in turn, each with the same
        // plaintextBlock.
        log(TAG + "testEncryptOneBlock() ARIA128 start..");
        SecretKeySpec secretKey = new SecretKeySpec(key128, "ARIA");
        // A bare algorithm name with no mode or padding. The length assertion below requires the
        // resulting cipher to turn one 16-byte block into exactly 16 bytes, with no extra padding
        // block.
        CryptoCipher cipher = CryptoCipher.create("ARIA");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] bytesOfCipher = cipher.doFinal(plaintextBlock);
        dump(bytesOfCipher);
        // The length is checked first, so a padded or truncated result fails as a length mismatch
        // before the content comparison.
        assertEquals(BLOCK_SIZE, bytesOfCipher.length);
        assertEquals(oneBlockCipher128, HexCodec.toHex(bytesOfCipher));
        log(TAG + "testEncryptOneBlock() ARIA128 end..");
        log("==================================");
        log(TAG + "testEncryptOneBlock() ARIA192 start..");
        secretKey = new SecretKeySpec(key192, "ARIA");
        // The same instance is re-initialised with the 24-byte key. The expected vector belongs to
        // this key alone, so the check relies on init replacing the 128-bit key from the previous
        // run.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        bytesOfCipher = cipher.doFinal(plaintextBlock);
        dump(bytesOfCipher);
        assertEquals(BLOCK_SIZE, bytesOfCipher.length);
        assertEquals(oneBlockCipher192, HexCodec.toHex(bytesOfCipher));
        log(TAG + "testEncryptOneBlock() ARIA192 end..");
        log("==================================");
        log(TAG + "testEncryptOneBlock() ARIA256 start..");
        secretKey = new SecretKeySpec(key256, "ARIA");
        // The last re-initialisation uses the 32-byte key. plaintextBlock is unchanged, so any
        // difference in output comes only from the key.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        bytesOfCipher = cipher.doFinal(plaintextBlock);
        dump(bytesOfCipher);
        assertEquals(BLOCK_SIZE, bytesOfCipher.length);
        assertEquals(oneBlockCipher256, HexCodec.toHex(bytesOfCipher));
        log(TAG + "testEncryptOneBlock() ARIA256 end..");
        log("==================================");
    }

    public void encryptEcb() throws Exception {
        // ECB is checked only in the encrypt direction and only with key128.
        log(TAG + "testEncryptCTR() Key128 start..");
        SecretKeySpec secretKey = new SecretKeySpec(key128, "ARIA");
        // ECB with NoPadding: the 160-byte input is ten whole blocks, each encrypted
        // independently. The result is also 160 bytes, and block n depends only on plaintext block
        // n.
        CryptoCipher cipher = CryptoCipher.create("ARIA/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] bytesOfCipher = cipher.doFinal(plaintext);
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        // ecbCipher128 is stored in lowercase, so it is upper-cased here before being compared
        // with the HexCodec.toHex output.
        assertEquals(ecbCipher128.toUpperCase(), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testEncryptCTR() Key128 end..");
        log("==================================");
    }

    // 128, 192, 256
    public void decryptCtr() throws Exception {
        // Decrypts the three CTR vectors and expects the shared plaintext back each time.
        log(TAG + "testDecryptCTR() Key128 start..");
        SecretKeySpec secretKey = new SecretKeySpec(key128, "ARIA");
        // The CTR tests start from zeroIv, matching how the ctrCipher vectors were produced.
        IvParameterSpec special = new IvParameterSpec(zeroIv);
        CryptoCipher cipher = CryptoCipher.create("ARIA/CTR/NoPadding");
        // In CTR, decryption XORs the same keystream that encryption used, so decrypting a stored
        // vector must give plaintext exactly, byte for byte.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, special);
        byte[] bytesOfPlain = cipher.doFinal(HexCodec.toBytes(ctrCipher128));
        dump(bytesOfPlain);
        assertEquals(unitSize * 10, bytesOfPlain.length);
        // Both sides go through HexCodec.toHex, so the case of the hex text cannot cause a
        // mismatch here, unlike the encrypt comparisons.
        assertEquals(HexCodec.toHex(plaintext), HexCodec.toHex(bytesOfPlain));
        log(TAG + "testDecryptCTR() Key128 end..");
        log("==================================");
        log(TAG + "testDecryptCTR() Key192 start..");
        secretKey = new SecretKeySpec(key192, "ARIA");
        // The same IvParameterSpec is reused. The 192-bit vector assumes the counter starts from
        // zeroIv again after this init, not where the 128-bit run stopped.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, special);
        bytesOfPlain = cipher.doFinal(HexCodec.toBytes(ctrCipher192));
        dump(bytesOfPlain);
        assertEquals(unitSize * 10, bytesOfPlain.length);
        assertEquals(HexCodec.toHex(plaintext), HexCodec.toHex(bytesOfPlain));
        log(TAG + "testDecryptCTR() Key192 end..");
        log("==================================");
        log(TAG + "testDecryptCTR() Key256 start..");
        secretKey = new SecretKeySpec(key256, "ARIA");
        // For the 256-bit run, ctrCipher256 is fed in under the same starting counter, and the
        // result must again be the 160-byte plaintext.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, special);
        bytesOfPlain = cipher.doFinal(HexCodec.toBytes(ctrCipher256));
        dump(bytesOfPlain);
        assertEquals(unitSize * 10, bytesOfPlain.length);
        assertEquals(HexCodec.toHex(plaintext), HexCodec.toHex(bytesOfPlain));
        log(TAG + "testDecryptCTR() Key256 end..");
        log("==================================");
    }

    // 128, 192, 256
    public void decryptOneBlock() throws Exception {
        // The inverse of encryptOneBlock: each stored single-block ciphertext must decrypt to
        // plaintextBlock under its own key.
        log(TAG + "testDecryptOneBlock() ARIA128 start..");
        SecretKeySpec secretKey = new SecretKeySpec(key128, "ARIA");
        CryptoCipher cipher = CryptoCipher.create("ARIA");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        // The uppercase oneBlockCipher128 text is turned back into 16 bytes before decryption.
        byte[] bytesOfPlain = cipher.doFinal(HexCodec.toBytes(oneBlockCipher128));
        dump(bytesOfPlain);
        assertEquals(BLOCK_SIZE, bytesOfPlain.length);
        // Comparing hex text on both sides gives a readable mismatch if the bytes differ.
        assertEquals(HexCodec.toHex(plaintextBlock), HexCodec.toHex(bytesOfPlain));
        log(TAG + "testDecryptOneBlock() ARIA128 end..");
        log("==================================");
        log(TAG + "testDecryptOneBlock() ARIA192 start..");
        secretKey = new SecretKeySpec(key192, "ARIA");
        // Re-initialising for DECRYPT_MODE with the 24-byte key. Feeding a vector made with a
        // different key would give unrelated bytes rather than an error, and only the content
        // assertion would catch it.
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        bytesOfPlain = cipher.doFinal(HexCodec.toBytes(oneBlockCipher192));
        dump(bytesOfPlain);
        assertEquals(BLOCK_SIZE, bytesOfPlain.length);
        assertEquals(HexCodec.toHex(plaintextBlock), HexCodec.toHex(bytesOfPlain));
        log(TAG + "testDecryptOneBlock() ARIA192 end..");
        log("==================================");
        log(TAG + "testDecryptOneBlock() ARIA256 start..");
        secretKey = new SecretKeySpec(key256, "ARIA");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        bytesOfPlain = cipher.doFinal(HexCodec.toBytes(oneBlockCipher256));
        dump(bytesOfPlain);
        assertEquals(BLOCK_SIZE, bytesOfPlain.length);
        assertEquals(HexCodec.toHex(plaintextBlock), HexCodec.toHex(bytesOfPlain));
        log(TAG + "testDecryptOneBlock() ARIA256 end..");
        log("==================================");
    }

    // 128, 192, 256
    public void encryptCbc() throws Exception {
        // Encrypts the 160-byte plaintext in CBC mode with each key size and the shared iv.
        log(TAG + "testEncryptCBC() Key128 start..");
        SecretKeySpec secretKey = new SecretKeySpec(key128, "ARIA");
        // CBC XORs each plaintext block with the previous ciphertext block, using iv for the
        // first. Changing iv or any earlier block therefore changes every later block of the
        // vector.
        IvParameterSpec special = new IvParameterSpec(iv);
        // NoPadding works here only because plaintext is an exact multiple of 16 bytes. An uneven
        // length would not be padded up to a block boundary.
        CryptoCipher cipher = CryptoCipher.create("ARIA/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, special);
        byte[] bytesOfCipher = cipher.doFinal(plaintext);
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        // The lowercase stored vector is upper-cased so the string comparison with HexCodec.toHex
        // output can match.
        assertEquals(cbcCipher128.toUpperCase(), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testEncryptCBC() Key128 end..");
        log("==================================");
        log(TAG + "testEncryptCBC() Key192 start..");
        secretKey = new SecretKeySpec(key192, "ARIA");
        // The same IvParameterSpec is reused for each key size. All three CBC vectors start their
        // chain from the same iv.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, special);
        bytesOfCipher = cipher.doFinal(plaintext);
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        assertEquals(cbcCipher192.toUpperCase(), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testEncryptCBC() Key192 end..");
        log("==================================");
        log(TAG + "testEncryptCBC() Key256 start..");
        secretKey = new SecretKeySpec(key256, "ARIA");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, special);
        bytesOfCipher = cipher.doFinal(plaintext);
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        assertEquals(cbcCipher256.toUpperCase(), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testEncryptCBC() Key256 end..");
        log("==================================");
    }

    // 128, 192, 256
    public void decryptOfb() throws Exception {
        // Decrypts the three OFB vectors under iv and expects plaintext back each time.
        log(TAG + "testDecryptOFB() Key128 start..");
        SecretKeySpec secretKey = new SecretKeySpec(key128, "ARIA");
        IvParameterSpec special = new IvParameterSpec(iv);
        // OFB decryption rebuilds the keystream from key and iv and XORs it with the input. It is
        // the same operation as encryptOfb, with the stored vector as input.
        CryptoCipher cipher = CryptoCipher.create("ARIA/OFB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, special);
        // The result stored in bytesOfCipher is checked against plaintext below.
        byte[] bytesOfCipher = cipher.doFinal(HexCodec.toBytes(ofbCipher128));
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        assertEquals(HexCodec.toHex(plaintext), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testDecryptOFB() Key128 end..");
        log("==================================");
        log(TAG + "testDecryptOFB() Key192 start..");
        secretKey = new SecretKeySpec(key192, "ARIA");
        // Reinitialising restarts the keystream from iv, which the 192-bit vector assumes.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, special);
        bytesOfCipher = cipher.doFinal(HexCodec.toBytes(ofbCipher192));
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        assertEquals(HexCodec.toHex(plaintext), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testDecryptOFB() Key192 end..");
        log("==================================");
        log(TAG + "testDecryptOFB() Key256 start..");
        secretKey = new SecretKeySpec(key256, "ARIA");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, special);
        bytesOfCipher = cipher.doFinal(HexCodec.toBytes(ofbCipher256));
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        assertEquals(HexCodec.toHex(plaintext), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testDecryptOFB() Key256 end..");
        log("==================================");
    }

    // 128, 192, 256
    public void encryptCfb8() throws Exception {
        // Encrypts plaintext in CFB8 mode with each key size and the shared iv.
        log(TAG + "testEncryptCFB8() Key128 start..");
        SecretKeySpec secretKey = new SecretKeySpec(key128, "ARIA");
        IvParameterSpec special = new IvParameterSpec(iv);
        // CFB8 makes one block-cipher call per output byte. For 160 bytes that is 160 calls
        // instead of the 10 CFB128 needs, yet the output is still 160 bytes.
        CryptoCipher cipher = CryptoCipher.create("ARIA/CFB8/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, special);
        byte[] bytesOfCipher = cipher.doFinal(plaintext);
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        // Upper-cased for the same reason as the other encrypt checks, so the stored vectors may
        // be written in either case.
        assertEquals(cfb8Cipher128.toUpperCase(), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testEncryptCFB8() Key128 end..");
        log("==================================");
        log(TAG + "testEncryptCFB8() Key192 start..");
        secretKey = new SecretKeySpec(key192, "ARIA");
        // iv is reused, so each key size starts with the same 16-byte register.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, special);
        bytesOfCipher = cipher.doFinal(plaintext);
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        assertEquals(cfb8Cipher192.toUpperCase(), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testEncryptCFB8() Key192 end..");
        log("==================================");
        log(TAG + "testEncryptCFB8() Key256 start..");
        secretKey = new SecretKeySpec(key256, "ARIA");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, special);
        bytesOfCipher = cipher.doFinal(plaintext);
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        assertEquals(cfb8Cipher256.toUpperCase(), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testEncryptCBC() Key256 end..");
        log("==================================");
    }

    /**
     * Each mode's encrypt test comes before its decrypt test. Because every decrypt test reads a
     * stored vector, a wrong encryption result does not change what the matching decrypt test
     * receives.
     */
    @Override
    public void runTests() throws Exception {
        // In quick mode only the CBC tests run.
        if (!quickMode) encryptOneBlock();
        if (!quickMode) decryptOneBlock();
        if (!quickMode) encryptEcb();
        // The CBC pair runs whatever quickMode is. It needs iv, plaintext and the three cbcCipher
        // strings, so those must stay valid even for a quick run.
        encryptCbc();
        decryptCbc();
        // The remaining checks are skipped as a group when quickMode is set. Each one still
        // creates its own cipher, so any one of them can be enabled alone.
        if (!quickMode) encryptOfb();
        if (!quickMode) decryptOfb();
        if (!quickMode) encryptCfb8();
        if (!quickMode) decryptCfb8();
        if (!quickMode) encryptCfb128();
        if (!quickMode) decryptCfb128();
        if (!quickMode) encryptCtr();
        if (!quickMode) decryptCtr();
    }

    /**
     * Only delegates to CipherTestCase. This class holds no per-test state to prepare, because
     * every test method builds its own key spec and cipher.
     */
    @Override
    public void setUp() {
        super.setUp();
    }

    /**
     * Only delegates to CipherTestCase. Nothing created here needs releasing, since every cipher
     * lives in a local variable of its test method.
     */
    @Override
    public void tearDown() {
        super.tearDown();
    }

    // 128, 192, 256
    public void decryptCfb128() throws Exception {
        // Decrypts the three CFB128 vectors under iv and expects plaintext back each time.
        log(TAG + "testDecryptCFB128() Key128 start..");
        SecretKeySpec secretKey = new SecretKeySpec(key128, "ARIA");
        IvParameterSpec special = new IvParameterSpec(iv);
        // In CFB128 decryption, each plaintext block is the ciphertext block XORed with the
        // encryption of the previous ciphertext block, with iv for the first. ARIA runs in its
        // encrypt direction here even though the cipher is in DECRYPT_MODE.
        CryptoCipher cipher = CryptoCipher.create("ARIA/CFB128/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, special);
        byte[] bytesOfCipher = cipher.doFinal(HexCodec.toBytes(cfb128Cipher128));
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        // Each 16-byte plaintext block depends only on two ciphertext blocks, the current one and
        // the one before it.
        assertEquals(HexCodec.toHex(plaintext), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testDecryptCFB128() Key128 end..");
        log("==================================");
        log(TAG + "testDecryptCFB128() Key192 start..");
        secretKey = new SecretKeySpec(key192, "ARIA");
        // The register starts again from iv for the 192-bit key, as cfb128Cipher192 assumes.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, special);
        bytesOfCipher = cipher.doFinal(HexCodec.toBytes(cfb128Cipher192));
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        assertEquals(HexCodec.toHex(plaintext), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testDecryptCFB128() Key192 end..");
        log("==================================");
        log(TAG + "testDecryptCFB128() Key256 start..");
        secretKey = new SecretKeySpec(key256, "ARIA");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, special);
        bytesOfCipher = cipher.doFinal(HexCodec.toBytes(cfb128Cipher256));
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        assertEquals(HexCodec.toHex(plaintext), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testDecryptCFB128() Key256 end..");
        log("==================================");
    }

    // 128, 192, 256
    public void decryptCbc() throws Exception {
        // Runs CBC decryption of the stored cbcCipher vectors for each key size.
        log(TAG + "testDecryptCBC() Key128 start..");
        SecretKeySpec secretKey = new SecretKeySpec(key128, "ARIA");
        IvParameterSpec special = new IvParameterSpec(iv);
        // CBC decryption with NoPadding requires input in whole blocks, and the 160-byte vectors
        // are ten blocks. Each decrypted block is XORed with the previous ciphertext block, and
        // the first with iv.
        CryptoCipher cipher = CryptoCipher.create("ARIA/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, special);
        byte[] bytesOfCipher = cipher.doFinal(HexCodec.toBytes(cbcCipher128));
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        // A wrong iv would corrupt only the first recovered block, while a wrong key corrupts all
        // ten. Either way, the single full-text comparison fails.
        assertEquals(HexCodec.toHex(plaintext), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testDecryptCBC() Key128 end..");
        log("==================================");
        log(TAG + "testDecryptCBC() Key192 start..");
        secretKey = new SecretKeySpec(key192, "ARIA");
        // The same iv serves the 192-bit key, matching how cbcCipher192 was produced.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, special);
        bytesOfCipher = cipher.doFinal(HexCodec.toBytes(cbcCipher192));
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        assertEquals(HexCodec.toHex(plaintext), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testDecryptCBC() Key192 end..");
        log("==================================");
        log(TAG + "testDecryptCBC() Key256 start..");
        secretKey = new SecretKeySpec(key256, "ARIA");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, special);
        bytesOfCipher = cipher.doFinal(HexCodec.toBytes(cbcCipher256));
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        assertEquals(HexCodec.toHex(plaintext), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testDecryptCBC() Key256 end..");
        log("==================================");
    }

    // 128, 192, 256
    public void encryptCtr() throws Exception {
        // Encrypts plaintext in CTR mode with each key size, starting from zeroIv.
        log(TAG + "testEncryptCTR() Key128 start..");
        SecretKeySpec secretKey = new SecretKeySpec(key128, "ARIA");
        // zeroIv is the initial counter, and the counter advances once per 16-byte block. The 160
        // bytes here therefore use ten counter values, starting from the all-zero block.
        IvParameterSpec special = new IvParameterSpec(zeroIv);
        CryptoCipher cipher = CryptoCipher.create("ARIA/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, special);
        byte[] bytesOfCipher = cipher.doFinal(plaintext);
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        // The lowercase stored vector is upper-cased before it is compared with the HexCodec.toHex
        // output.
        assertEquals(ctrCipher128.toUpperCase(), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testEncryptCTR() Key128 end..");
        log("==================================");
        log(TAG + "testEncryptCTR() Key192 start..");
        secretKey = new SecretKeySpec(key192, "ARIA");
        // The counter must restart from zeroIv for the 192-bit key, and ctrCipher192 assumes this.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, special);
        bytesOfCipher = cipher.doFinal(plaintext);
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        assertEquals(ctrCipher192.toUpperCase(), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testEncryptCTR() Key192 end..");
        log("==================================");
        log(TAG + "testEncryptCTR() Key256 start..");
        secretKey = new SecretKeySpec(key256, "ARIA");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, special);
        bytesOfCipher = cipher.doFinal(plaintext);
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        assertEquals(ctrCipher256.toUpperCase(), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testEncryptCTR() Key256 end..");
        log("==================================");
    }

    // 128, 192, 256
    public void encryptOfb() throws Exception {
        // Encrypts plaintext in OFB mode with each key size and the shared iv.
        log(TAG + "testEncryptOFB() Key128 start..");
        SecretKeySpec secretKey = new SecretKeySpec(key128, "ARIA");
        IvParameterSpec special = new IvParameterSpec(iv);
        // OFB re-encrypts its own previous output to extend the keystream and XORs it with the
        // plaintext. The keystream depends only on key and iv, never on the data.
        CryptoCipher cipher = CryptoCipher.create("ARIA/OFB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, special);
        byte[] bytesOfCipher = cipher.doFinal(plaintext);
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        // The first block of this vector matches the CFB128 vector for the same key, and the later
        // blocks do not.
        assertEquals(ofbCipher128.toUpperCase(), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testEncryptOFB() Key128 end..");
        log("==================================");
        log(TAG + "testEncryptOFB() Key192 start..");
        secretKey = new SecretKeySpec(key192, "ARIA");
        // Re-initialising with the 24-byte key restarts the keystream from iv.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, special);
        bytesOfCipher = cipher.doFinal(plaintext);
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        assertEquals(ofbCipher192.toUpperCase(), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testEncryptOFB() Key192 end..");
        log("==================================");
        log(TAG + "testEncryptOFB() Key256 start..");
        secretKey = new SecretKeySpec(key256, "ARIA");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, special);
        bytesOfCipher = cipher.doFinal(plaintext);
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        assertEquals(ofbCipher256.toUpperCase(), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testEncryptOFB Key256 end..");
        log("==================================");
    }

    // 128, 192, 256
    public void encryptCfb128() throws Exception {
        // Encrypts plaintext in CFB128 mode with each key size and the shared iv.
        log(TAG + "testEncryptCFB128() Key128 start..");
        SecretKeySpec secretKey = new SecretKeySpec(key128, "ARIA");
        IvParameterSpec special = new IvParameterSpec(iv);
        // CFB128 feeds each full 16-byte ciphertext block back into the register. Its first block
        // equals OFB's, and its later blocks differ because they depend on earlier ciphertext.
        CryptoCipher cipher = CryptoCipher.create("ARIA/CFB128/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, special);
        byte[] bytesOfCipher = cipher.doFinal(plaintext);
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        // Upper-casing the stored vector lets it be compared directly with the HexCodec.toHex
        // output.
        assertEquals(cfb128Cipher128.toUpperCase(), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testEncryptCFB128() Key128 end..");
        log("==================================");
        log(TAG + "testEncryptCFB128() Key192 start..");
        secretKey = new SecretKeySpec(key192, "ARIA");
        // The shared iv is reused for the 192-bit key, which cfb128Cipher192 assumes.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, special);
        bytesOfCipher = cipher.doFinal(plaintext);
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        assertEquals(cfb128Cipher192.toUpperCase(), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testEncryptCFB128() Key192 end..");
        log("==================================");
        log(TAG + "testEncryptCFB128() Key256 start..");
        secretKey = new SecretKeySpec(key256, "ARIA");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, special);
        bytesOfCipher = cipher.doFinal(plaintext);
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        assertEquals(cfb128Cipher256.toUpperCase(), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testEncryptCFB128() Key256 end..");
        log("==================================");
    }

    // 128, 192, 256
    public void decryptCfb8() throws Exception {
        // Decrypts the three CFB8 vectors under iv and expects plaintext back each time.
        log(TAG + "testDecryptCFB8() Key128 start..");
        SecretKeySpec secretKey = new SecretKeySpec(key128, "ARIA");
        IvParameterSpec special = new IvParameterSpec(iv);
        // CFB8 decryption shifts each received ciphertext byte into the register. Every output
        // byte therefore depends on the 16 ciphertext bytes before it, which at the start are iv
        // bytes.
        CryptoCipher cipher = CryptoCipher.create("ARIA/CFB8/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, special);
        byte[] bytesOfCipher = cipher.doFinal(HexCodec.toBytes(cfb8Cipher128));
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        // The length check above and this content check together require all 160 bytes to be
        // recovered, one block-cipher call per byte.
        assertEquals(HexCodec.toHex(plaintext), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testDecryptCFB8() Key128 end..");
        log("==================================");
        log(TAG + "testDecryptCFB8() Key192 start..");
        secretKey = new SecretKeySpec(key192, "ARIA");
        // The register starts again from iv for the 192-bit run.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, special);
        bytesOfCipher = cipher.doFinal(HexCodec.toBytes(cfb8Cipher192));
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        assertEquals(HexCodec.toHex(plaintext), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testDecryptCFB8() Key192 end..");
        log("==================================");
        log(TAG + "testDecryptCFB8() Key256 start..");
        secretKey = new SecretKeySpec(key256, "ARIA");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, special);
        bytesOfCipher = cipher.doFinal(HexCodec.toBytes(cfb8Cipher256));
        dump(bytesOfCipher);
        assertEquals(unitSize * 10, bytesOfCipher.length);
        assertEquals(HexCodec.toHex(plaintext), HexCodec.toHex(bytesOfCipher));
        log(TAG + "testDecryptCFB8() Key256 end..");
        log("==================================");
    }
}
