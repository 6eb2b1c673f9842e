/*
 * Checks AES known-answer vectors for 128-, 192- and 256-bit keys in three forms: a single raw
 * block, CBC with PKCS5 padding over a fixed IV, and CTR without padding starting from a zero
 * counter block. Each test method builds a CryptoCipher from a transformation string and
 * re-initializes it once per key size with the same IV. It runs doFinal over the whole input, then
 * hands the output length to assertLength and its hex form to checkResult along with a stored hex
 * constant. Encryption and decryption read the same constants, so each vector is exercised in both
 * directions. main registers one instance with a TestRunner, and runAll fixes the order:
 * one-block, then CBC, then CTR.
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
 * log, logOutput, assertLength and checkResult are inherited from CipherTestCase, since none are
 * defined or imported here. All keys, IVs, inputs and expected outputs are instance fields that no
 * method reassigns, so every test reads the same vectors.
 */
public class AesTest extends CipherTestCase
{
    /**
     * Prepended to every log message this class writes.
     */
    public static String logPrefix = "[Cipher:AES]";

    /**
     * Each key is hex-decoded when the instance is built: 32, 48 and 64 hex digits give 16, 24 and
     * 32 bytes, one per AES key size.
     */
    public byte[] key128 = HexCodec.decode("00112233445566778899aabbccddeeff");
    public byte[] key192 = HexCodec.decode("e9f065d7c13573587f7875357dfbb16c53489f6a4bd0f7cd");
    public byte[] key256 = HexCodec
            .decode("c47b0294dbbbee0fec4757f22ffeee3587ca4730c3d33b691df38bab076bc558");

    /**
     * 16-byte IV shared by both CBC tests; the CBC constants match only this IV.
     */
    public byte[] cbcIv = HexCodec.decode("0f1e2d3c4b5a69788796a5b4c3d2e1f0");
    /**
     * Sixteen zero bytes used as the CTR initial counter block; both CTR tests and their constants
     * depend on this starting value.
     */
    public byte[] zeroIv = new byte[16];

    /**
     * Five rows of 64 hex digits, 32 bytes each, make 160 bytes, exactly 10 AES blocks. That is
     * why decrypted and CTR outputs are asserted at blockLen * 10 and CBC ciphertext at one block
     * more.
     */
    public byte[] plainLong = HexCodec
            .decode("11111111AAAAAAAA11111111BBBBBBBB11111111CCCCCCCC11111111DDDDDDDD"
                    + "22222222AAAAAAAA22222222BBBBBBBB22222222CCCCCCCC22222222DDDDDDDD"
                    + "33333333AAAAAAAA33333333BBBBBBBB33333333CCCCCCCC33333333DDDDDDDD"
                    + "44444444AAAAAAAA44444444BBBBBBBB44444444CCCCCCCC44444444DDDDDDDD"
                    + "55555555AAAAAAAA55555555BBBBBBBB55555555CCCCCCCC55555555DDDDDDDD");

    /**
     * The single 16-byte input of the one-block tests; each key size has its own expected output
     * below.
     */
    public byte[] plainBlock = HexCodec.decode("80000000000000000000000000000000");
    /**
     * blockLen and blockBytes both hold 16, the AES block size; the CBC and CTR tests use blockLen
     * and the one-block tests use blockBytes, so the two must change together.
     */
    public int blockLen = 16;
    /**
     * One expected 32-hex-digit (16-byte) output per key size for plainBlock.
     */
    public String oneBlockCipher128 = "D846631E6F8D7DC8340042C33FC941F0";
    public String oneBlockCipher192 = "FE1F4743FBD6AB4D0A8C2E894B96F84D";
    public String oneBlockCipher256 = "2407249257EE7763084A4295096E5837";
    /**
     * CBC ciphertexts are 176 bytes: the 160 input bytes plus a whole padding block, because PKCS5
     * always adds 1 to 16 bytes and a block-aligned input receives the full 16.
     */
    public String cbcCipher128 = "09E55EAA8CE8F61E819BF7414DE45B5FD9163EC713343253DFD9FC17AEF8EA5D851FBB9BC99CA272B4878D0FBE50BBD9643AE19E2161F6C1ED22781CEB64EFAE9E320E999A1DE6C3BC6CCD26ACDC613E89246E8A3B20624406A6A856B488C0F2369C70C5831D1B2223BE41223CAC60EAE53C1C0E383A300240DB9BD2DE0A790C136E5B2B5C77F51E338645E2540BBF922A2C074D1877FE88C53727ADCC50EF4F0C76CC327AB48A61B636B9A2D96C489A";
    public String cbcCipher192 = "20A60F1B7BC55739730FED38F785ECFFFBE5E1B71E5857DCF451167CE8D1262752CD160146C602954389F630FCAEF71BA5738FD27AC90EBEA2D4B841BD9EA48101AE3739AE26B17FA7B261CD89F352801CBA80BE1BC20B0CD95C0DE9B0B1AC2F3C5AB56F950025D40C97717A01C21FA3594F06540DBE6EF8BE24DA96FEA6B3A5C4A319FB40618AD920D35FF35FACD188DACF24CA5BCD29F6B8B4261F7FB4B0E0BF8206D1C44DC41BC7FB942D11C488AA";
    public String cbcCipher256 = "723FCFEA8458E0D7B5BD2295D8CB07C062C2E7308B088696254CDBCA437A13FDCDD7CAFABAF27E1A657AB990AA0E8827550233D70418164B7754797513D6CFD9AE6E10F1EABC3C2BEE7F860BB621A087F3BB1C9A970ABAE03CF03FD20256FE10F2A218C6452D4D0256A52E960D75D704D36A1C20E70619B15CEADE301E1DF6DE3E5EA88B30CB26D3F5240EA05D06F979C73FDFD2B1F927A4D264748C725FE46A1E5A9B935671EDB1066F7B0C03E5CBDC";
    /**
     * CTR ciphertexts are 160 bytes, the same length as plainLong, since CTR with NoPadding emits
     * one output byte per input byte.
     */
    public String ctrCipher128 = "ECF5EABFE0A34A8AFEE633872438389095C5D8D1478384E470F2B8D71E8619043FDB0515EFB9157EBD6149F58489E93EF8CD6DD52DF18A6AF9E93E2093AF8E5A35DB56840A9C8785F29265087958BE3FB70BD7F82D3D740435FBFEB3F93EE14CE53508CFABFB2F3BF19040E973FE57509AEE84F55C0C146A2AA1190A320FA9FF0252E038A31BB3690BCFB92AF8D0B0A0CA7972A459A72D8D7A6CF1D0B8ED223E";
    public String ctrCipher192 = "1847348D367F657A090DDB4283B765BD02AE31F67C4BD796433CC1F6F0946A6F760E0B264E0BB52F7ABF1E7BCB7D135D274A7EADA544F128EED60A62E08E224A451DB4F4D7E9C1FFF2EAFF58A729821DE4F6706E79C108277880F83070E31099917508592902AD15A94B2E713D38ECD7C92CD5FFA541B7A4D31786E7F38458745B8679FAF66AE0E6C94D64E9B7F40A3BF144A6304D265333D91372DA93627119";
    public String ctrCipher256 = "57E3EA2587C5A01E66567ED4BA9F97E4A212B676932C0384791A35096A7E9E3AC0B88D6CFA8E49D003C8E564B3D5B97C8F5633DA01504411D7C9DB44D67AEFCE9B23E681A68F7D5217694B5B93576D6124B85834254E673E7A941D6210EFFD290B527BAF5E7426CF5FC1F02EE373CAE7D211413F6ABFFB599CFAF1FDF3C4927BCC39FA753CC681DD39C8E153D666E5B58EF0A6284AE0C1FFD114DC2D854DF35A";

    private static int blockBytes = 16;

    /**
     * Standalone entry point: registers one AesTest with a TestRunner and runs it; any exception
     * escapes main.
     */
    public static void main(String[] args) throws Exception
    {
        // run all test
        TestRunner runner = new TestRunner();
        AesTest sptTest = new AesTest();
        runner.addTest(sptTest);

        runner.run();
    }

    public AesTest()
    {
        super("AESTest");
    }

    /**
     * Encryption runs before decryption for each mode, but every method creates its own
     * CryptoCipher and only reads fields, so no test depends on state left by another.
     */
    @Override
    public void runAll() throws Exception
    {
        testEncryptOneBlock5();
        testDecryptOneBlock5();

        testEncryptCbc();
        testDecryptCbc();

        testEncryptCtr();
        testDecryptCtr();

    }

    @Override
    public void release()
    {
        super.release();
    }

    @Override
    public void init()
    {
        super.init();
    }

    /**
     * Decrypts each stored CBC ciphertext with its key and cbcIv. PKCS5 unpadding must strip the
     * trailing full block, leaving 160 bytes. Both sides are hex-encoded through HexCodec before
     * comparison, so letter case cannot cause a mismatch.
     */
    public void testDecryptCbc() throws Exception
    {
        log(logPrefix + "testDecryptCBC() Key128 start..");

        byte[] result = null;

        SecretKeySpec spec = new SecretKeySpec(key128, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(cbcIv);
        CryptoCipher decryptor = CryptoCipher.create("AES/CBC/PKCS5Padding");

        // The single IV spec is reused for all three keys; each init call supplies the key and the
        // IV again before doFinal.
        decryptor.init(Cipher.DECRYPT_MODE, spec, ivSpec);
        result = decryptor.doFinal(HexCodec.decode(cbcCipher128));
        logOutput(result);
        assertLength(blockLen * 10, result.length);
        checkResult(HexCodec.encode(plainLong), HexCodec.encode(result));
        log(logPrefix + "testDecryptCBC() Key128 end..");
        log("==================================");

        log(logPrefix + "testDecryptCBC() Key192 start..");
        spec = new SecretKeySpec(key192, "AES");
        decryptor.init(Cipher.DECRYPT_MODE, spec, ivSpec);

        result = decryptor.doFinal(HexCodec.decode(cbcCipher192));
        logOutput(result);
        assertLength(blockLen * 10, result.length);
        checkResult(HexCodec.encode(plainLong), HexCodec.encode(result));

        log(logPrefix + "testDecryptCBC() Key192 end..");
        log("==================================");

        log(logPrefix + "testDecryptCBC() Key256 start..");
        spec = new SecretKeySpec(key256, "AES");
        decryptor.init(Cipher.DECRYPT_MODE, spec, ivSpec);
        result = decryptor.doFinal(HexCodec.decode(cbcCipher256));
        logOutput(result);
        assertLength(blockLen * 10, result.length);
        checkResult(HexCodec.encode(plainLong), HexCodec.encode(result));

        log(logPrefix + "testDecryptCBC() Key256 end..");
        log("==================================");
    }

    /**
     * Encrypts plainLong under each key, always starting from the zero counter IV. The expected
     * constants are upper-cased before checkResult, so they may be stored in either case.
     */
    public void testEncryptCtr() throws Exception
    {
        log(logPrefix + "testEncryptCTR() Key128 start..");

        byte[] result = null;

        SecretKeySpec spec = new SecretKeySpec(key128, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(zeroIv);
        CryptoCipher encryptor = CryptoCipher.create("AES/CTR/NoPadding");

        encryptor.init(Cipher.ENCRYPT_MODE, spec, ivSpec);
        result = encryptor.doFinal(plainLong);
        logOutput(result);
        // CTR does no padding, so output length equals input length: 16 * 10 = 160 bytes.
        assertLength(blockLen * 10, result.length);
        checkResult(ctrCipher128.toUpperCase(), HexCodec.encode(result));
        log(logPrefix + "testEncryptCTR() Key128 end..");
        log("==================================");

        log(logPrefix + "testEncryptCTR() Key192 start..");

        spec = new SecretKeySpec(key192, "AES");
        // Passing the same zero IV again restarts the counter for the new key, which the 192-bit
        // constant expects.
        encryptor.init(Cipher.ENCRYPT_MODE, spec, ivSpec);
        result = encryptor.doFinal(plainLong);
        logOutput(result);
        assertLength(blockLen * 10, result.length);
        checkResult(ctrCipher192.toUpperCase(), HexCodec.encode(result));

        log(logPrefix + "testEncryptCTR() Key192 end..");
        log("==================================");

        log(logPrefix + "testEncryptCTR() Key256 start..");

        spec = new SecretKeySpec(key256, "AES");
        encryptor.init(Cipher.ENCRYPT_MODE, spec, ivSpec);
        result = encryptor.doFinal(plainLong);
        logOutput(result);
        assertLength(blockLen * 10, result.length);
        checkResult(ctrCipher256.toUpperCase(), HexCodec.encode(result));

        log(logPrefix + "testEncryptCTR() Key256 end..");
        log("==================================");
    }

    /**
     * Encrypts plainBlock under each key with the bare "AES" transformation and no IV. The length
     * assertion demands 16 bytes out for 16 in, so this transformation must add no padding block
     * here.
     */
    public void testEncryptOneBlock5() throws Exception
    {
        log(logPrefix + "testEncryptOneBlock() AES128 start..");

        byte[] result = null;

        SecretKeySpec spec = new SecretKeySpec(key128, "AES");
        CryptoCipher encryptor = CryptoCipher.create("AES");
        encryptor.init(Cipher.ENCRYPT_MODE, spec);
        result = encryptor.doFinal(plainBlock);
        logOutput(result);
        assertLength(blockBytes, result.length);
        // The one-block constants are compared as stored, with no upper-casing, unlike the CBC and
        // CTR encrypt tests.
        checkResult(oneBlockCipher128, HexCodec.encode(result));

        log(logPrefix + "testEncryptOneBlock() AES128 end..");
        log("==================================");

        log(logPrefix + "testEncryptOneBlock() AES192 start..");

        spec = new SecretKeySpec(key192, "AES");
        encryptor.init(Cipher.ENCRYPT_MODE, spec);
        result = encryptor.doFinal(plainBlock);
        logOutput(result);
        assertLength(blockBytes, result.length);
        checkResult(oneBlockCipher192, HexCodec.encode(result));

        log(logPrefix + "testEncryptOneBlock() AES192 end..");
        log("==================================");
        log(logPrefix + "testEncryptOneBlock() AES256 start..");

        spec = new SecretKeySpec(key256, "AES");
        encryptor.init(Cipher.ENCRYPT_MODE, spec);
        result = encryptor.doFinal(plainBlock);
        logOutput(result);
        assertLength(blockBytes, result.length);
        checkResult(oneBlockCipher256, HexCodec.encode(result));

        log(logPrefix + "testEncryptOneBlock() AES256 end..");
        log("==================================");
    }

    /**
     * Inverse of testEncryptCtr: CTR decryption applies the same keystream, so with the same zero
     * IV each ciphertext must yield plainLong at the same 160-byte length.
     */
    public void testDecryptCtr() throws Exception
    {
        log(logPrefix + "testDecryptCTR() Key128 start..");

        byte[] result = null;

        SecretKeySpec spec = new SecretKeySpec(key128, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(zeroIv);
        CryptoCipher decryptor = CryptoCipher.create("AES/CTR/NoPadding");

        decryptor.init(Cipher.DECRYPT_MODE, spec, ivSpec);
        result = decryptor.doFinal(HexCodec.decode(ctrCipher128));
        logOutput(result);
        assertLength(blockLen * 10, result.length);
        checkResult(HexCodec.encode(plainLong), HexCodec.encode(result));
        log(logPrefix + "testDecryptCTR() Key128 end..");
        log("==================================");

        log(logPrefix + "testDecryptCTR() Key192 start..");
        spec = new SecretKeySpec(key192, "AES");
        decryptor.init(Cipher.DECRYPT_MODE, spec, ivSpec);

        result = decryptor.doFinal(HexCodec.decode(ctrCipher192));
        logOutput(result);
        assertLength(blockLen * 10, result.length);
        checkResult(HexCodec.encode(plainLong), HexCodec.encode(result));

        log(logPrefix + "testDecryptCTR() Key192 end..");
        log("==================================");

        log(logPrefix + "testDecryptCTR() Key256 start..");
        spec = new SecretKeySpec(key256, "AES");
        decryptor.init(Cipher.DECRYPT_MODE, spec, ivSpec);

        result = decryptor.doFinal(HexCodec.decode(ctrCipher256));
        logOutput(result);
        assertLength(blockLen * 10, result.length);
        checkResult(HexCodec.encode(plainLong), HexCodec.encode(result));

        log(logPrefix + "testDecryptCTR() Key256 end..");
        log("==================================");
    }

    /**
     * Decrypts each one-block constant under the key paired with it in testEncryptOneBlock5, and
     * compares the hex of the result with that of plainBlock.
     */
    public void testDecryptOneBlock5() throws Exception
    {
        log(logPrefix + "testDecryptOneBlock() AES128 start..");

        byte[] result = null;

        SecretKeySpec spec = new SecretKeySpec(key128, "AES");
        CryptoCipher decryptor = CryptoCipher.create("AES");
        decryptor.init(Cipher.DECRYPT_MODE, spec);
        result = decryptor.doFinal(HexCodec.decode(oneBlockCipher128));
        logOutput(result);
        assertLength(blockBytes, result.length);
        checkResult(HexCodec.encode(plainBlock), HexCodec.encode(result));

        log(logPrefix + "testDecryptOneBlock() AES128 end..");
        log("==================================");

        log(logPrefix + "testDecryptOneBlock() AES192 start..");

        spec = new SecretKeySpec(key192, "AES");
        decryptor.init(Cipher.DECRYPT_MODE, spec);
        result = decryptor.doFinal(HexCodec.decode(oneBlockCipher192));
        logOutput(result);
        assertLength(blockBytes, result.length);
        checkResult(HexCodec.encode(plainBlock), HexCodec.encode(result));

        log(logPrefix + "testDecryptOneBlock() AES192 end..");
        log("==================================");
        log(logPrefix + "testDecryptOneBlock() AES256 start..");

        spec = new SecretKeySpec(key256, "AES");
        decryptor.init(Cipher.DECRYPT_MODE, spec);
        result = decryptor.doFinal(HexCodec.decode(oneBlockCipher256));
        logOutput(result);
        assertLength(blockBytes, result.length);
        checkResult(HexCodec.encode(plainBlock), HexCodec.encode(result));

        log(logPrefix + "testDecryptOneBlock() AES256 end..");
        log("==================================");
    }

    /**
     * Encrypts plainLong in CBC with PKCS5 padding under each key and cbcIv, comparing the hex
     * output with the upper-cased constant.
     */
    public void testEncryptCbc() throws Exception
    {
        log(logPrefix + "testEncryptCBC() Key128 start..");

        byte[] result = null;

        SecretKeySpec spec = new SecretKeySpec(key128, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(cbcIv);
        CryptoCipher encryptor = CryptoCipher.create("AES/CBC/PKCS5Padding");

        encryptor.init(Cipher.ENCRYPT_MODE, spec, ivSpec);
        result = encryptor.doFinal(plainLong);
        logOutput(result);
        // 160 input bytes are block-aligned, so padding adds a full block: 160 + 16 = 176.
        assertLength(blockLen * 10 + 16, result.length);
        checkResult(cbcCipher128.toUpperCase(), HexCodec.encode(result));

        log(logPrefix + "testEncryptCBC() Key128 end..");
        log("==================================");

        log(logPrefix + "testEncryptCBC() Key192 start..");
        spec = new SecretKeySpec(key192, "AES");
        encryptor.init(Cipher.ENCRYPT_MODE, spec, ivSpec);
        result = encryptor.doFinal(plainLong);
        logOutput(result);
        assertLength(blockLen * 10 + 16, result.length);
        checkResult(cbcCipher192.toUpperCase(), HexCodec.encode(result));

        log(logPrefix + "testEncryptCBC() Key192 end..");
        log("==================================");

        log(logPrefix + "testEncryptCBC() Key256 start..");
        spec = new SecretKeySpec(key256, "AES");
        encryptor.init(Cipher.ENCRYPT_MODE, spec, ivSpec);
        result = encryptor.doFinal(plainLong);
        logOutput(result);
        assertLength(blockLen * 10 + 16, result.length);
        checkResult(cbcCipher256.toUpperCase(), HexCodec.encode(result));

        log(logPrefix + "testEncryptCBC() Key256 end..");
        log("==================================");
    }
}
