/*
 * Checks CryptoCipher's DES support against fixed hex vectors, using one 8-byte key and IV. Each
 * test builds a SecretKeySpec, gets a cipher by transformation name, initialises it and compares
 * the doFinal output with an expected value, either as hex or as a string. The cases are
 * single-block encryption and decryption under the bare DES name, CBC with PKCS5 padding on three
 * inputs, and CBC fed block by block through update before a final doFinal. setUp must run before
 * the tests, because the length assertions read blockSize from it.
 */
package dorlato.cipher.test;

import dorlato.util.HexCodec;
import dorlato.xcrypto.CryptoCipher;

import testkit.CipherTestCase;
import testkit.TestRunner;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesTest extends CipherTestCase {

    public static String prefix = "[Cipher:DES]";

    //data
    static String plainShort = "abcd";
    static String plainBlock = "abcd1234";
    /**
     * Hex for a 31-byte input (62 hex digits), which is not a multiple of 8, so padding adds one
     * byte. By contrast, plainShort is 4 bytes and plainBlock exactly 8.
     */
    static String plainLong =
            "BBE7B8B7C0C720C0E5B9CCBFA92C20B3CAB4C220BFD62E2E202878616F6C29";

    /**
     * Expected hex outputs, each paired with the plain value its test uses. cipherCbcLong is 32
     * bytes: the 31-byte input padded to four blocks.
     */
    static String cipherOneBlock = "6319223A35A97016";
    static String cipherCbcShort = "4656C2112F6C73CF";
    static String cipherCbcBlock = "8C07ED30B3E75DAF6D072BDEA9B7EDCD";
    static String cipherCbcLong
            = "F92DB58D5771684FC9BC2566FA65205BF0A9C178E15E90448CCC8D7761EB4789";

    /**
     * Eight ASCII bytes each, matching the DES key size and the 8-byte IV that CBC over this
     * cipher takes.
     */
    byte[] keyBytes = "abcd1234".getBytes();
    byte[] ivBytes = "1a2b3c4d".getBytes();

    /**
     * Stays 0 until setUp fills it from a bare DES cipher. Tests compare output lengths against
     * it, and the encrypting update test steps through its input by it.
     */
    int blockSize;

    /**
     * For testing through cmd line...
     */
    public static void main(String[] args) throws Exception {

        TestRunner r = new TestRunner();

        r.addTest(new DesTest());
        r.run();
    }

    /**
     * Simple constructor
     *
     */
    public DesTest() {
        super("DESTest");
    }

    /**
     * Runs the tests in a fixed order. Each test builds its own key and cipher, so none relies on
     * state left by another.
     */
    @Override
    public void runAllTests() throws Exception {
        testEncryptOneBlock3();
        testDecryptOneBlock3();
        testEncryptCbc();
        testDecryptCbc();
        testEncryptCbcWithUpdate();
        testDecryptCbcWithUpdate();
    }

    @Override
    public void tearDown() {
        super.tearDown();
    }

    @Override
    public void setUp() {
        super.setUp();
        blockSize =  CryptoCipher.create("DES").getBlockSize();
    }

    //test methods
    public void testDecryptCbc() throws Exception {
        print(prefix + "testDecryptCBC() start..");

        SecretKeySpec key
                = new SecretKeySpec(keyBytes, "DES");
        IvParameterSpec ips = new IvParameterSpec(ivBytes);
        CryptoCipher c =
                CryptoCipher.create("DES/CBC/PKCS5Padding");

        // Each vector is decrypted after a fresh init, so the chain restarts from the same IV that
        // every expected ciphertext was made with.
        c.init(Cipher.DECRYPT_MODE, key, ips);
        byte[] ret = c.doFinal(HexCodec.decode(cipherCbcShort));
        dump(ret);
        // new String uses the platform charset, which these ASCII values come through unchanged;
        // the long value is compared as hex instead.
        assertEquals(plainShort, new String(ret));

        c.init(Cipher.DECRYPT_MODE, key, ips);
        ret = c.doFinal(HexCodec.decode(cipherCbcBlock));
        dump(ret);
        assertEquals(plainBlock, new String(ret));

        c.init(Cipher.DECRYPT_MODE, key, ips);
        ret = c.doFinal(HexCodec.decode(cipherCbcLong));
        dump(ret);
        assertEquals(plainLong, HexCodec.encode(ret));

        print(prefix + "testDecryptCBC() end..");
        print("==================================");

    }

    public void testEncryptCbcWithUpdate()throws Exception {
        print(prefix + "testEncryptCBC_withUpdate() start..");

        SecretKeySpec key
                = new SecretKeySpec(keyBytes, "DES");
        IvParameterSpec ips = new IvParameterSpec(ivBytes);
        CryptoCipher c =
                CryptoCipher.create("DES/CBC/PKCS5Padding");

        c.init(Cipher.ENCRYPT_MODE, key, ips);

        byte[] b = HexCodec.decode(plainLong);

        // Worked example: 31 input bytes give blockCount (31 + 8) / 8 = 4 and updCount 3. Update
        // handles bytes 0 to 23, and doFinal takes the last 7, which padding turns into the fourth
        // block for 32 bytes in all.
        int blockCount = (b.length + 8) / 8;
        int updCount = blockCount - 1;

        byte[] ret = new byte[blockCount * 8];

        for (int i = 0; i < updCount; i++) {
            byte[] r = c.update(b, i * blockSize, blockSize);
            // Output goes to i * 8 while input is read at i * blockSize, so the test relies on
            // blockSize being 8 and on each update returning exactly one non-null block.
            System.arraycopy(r, 0, ret, i * 8, r.length);
        }

        byte[] last = c.doFinal(b, updCount * blockSize,
                                 b.length - updCount * blockSize);

        System.arraycopy(last, 0, ret, updCount * blockSize, last.length);

        assertEquals(cipherCbcLong, HexCodec.encode(ret));

        print(prefix + "testEncryptCBC_withUpdate() end..");
        print("==================================");
    }


    public void testDecryptCbcWithUpdate() throws Exception {
        print(prefix + "testDecryptCBC_withUpdate() start..");

        SecretKeySpec key
                = new SecretKeySpec(keyBytes, "DES");
        IvParameterSpec ips = new IvParameterSpec(ivBytes);
        CryptoCipher c =
                CryptoCipher.create("DES/CBC/PKCS5Padding");

        c.init(Cipher.DECRYPT_MODE, key, ips);

        byte[] b = HexCodec.decode(cipherCbcLong);
        // Decrypted output cannot be longer than the ciphertext, so b.length bytes are enough. The
        // buffer is trimmed to offset at the end, once padding is gone.
        byte[] tmpRet = new byte[b.length];

        // For 32 cipher bytes updCount is 3: three blocks go through update and the last 8 bytes
        // through doFinal, yielding 31 bytes after padding removal.
        int updCount = (b.length / 8) - 1;

        int offset = 0;
        for (int i = 0; i < updCount; i++) {
            byte[] r = c.update(b, i * 8, 8);
            // A decrypting cipher with padding may hold a block back until doFinal, so update may
            // return nothing. Only bytes actually returned advance offset.
            if (r != null && r.length > 0) {
                System.arraycopy(r, 0, tmpRet, offset, r.length);
                offset += r.length;
            }
        }

        byte[] last = c.doFinal(b,
               updCount * 8, b.length - updCount * 8);

        System.arraycopy(last, 0, tmpRet, offset, last.length);
        offset += last.length;
        byte[] ret = new byte[offset];

        System.arraycopy(tmpRet, 0, ret, 0, offset);

        assertEquals(plainLong, HexCodec.encode(ret));

        print(prefix + "testDecryptCBC_withUpdate() end..");
        print("==================================");

    }


    public void testEncryptOneBlock3() throws Exception {
        print("");
        print(prefix + "testEncryptOneBlock() start..");
        SecretKeySpec key
                = new SecretKeySpec(keyBytes, "DES");
        // The bare DES name is given no mode or padding, and an 8-byte input is expected to
        // produce exactly one block, so no padding block is added.
        CryptoCipher c = CryptoCipher.create("DES");
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] ret = c.doFinal(plainBlock.getBytes());
        dump(ret);
        assertEquals(blockSize, ret.length);
        assertEquals(cipherOneBlock, HexCodec.encode(ret));

        print(prefix + "testEncryptOneBlock() end..");
        print("==================================");
    }

    public void testDecryptOneBlock3() throws Exception {
        print(prefix + "testDecryptOneBlock() start..");
        SecretKeySpec key
                = new SecretKeySpec(keyBytes, "DES");
        CryptoCipher c = CryptoCipher.create("DES");
        c.init(Cipher.DECRYPT_MODE, key);
        byte[] ret = c.doFinal(HexCodec.decode(cipherOneBlock));

        dump(ret);
        assertEquals(blockSize, ret.length);
        assertEquals(plainBlock, new String(ret));

        print(prefix + "testDecryptOneBlock() end..");
        print("==================================");
    }

    public void testEncryptCbc() throws Exception {
        print(prefix + "testEncryptCBC() start..");

        SecretKeySpec key
                = new SecretKeySpec(keyBytes, "DES");
        IvParameterSpec ips = new IvParameterSpec(ivBytes);
        CryptoCipher c =
                CryptoCipher.create("DES/CBC/PKCS5Padding");

        c.init(Cipher.ENCRYPT_MODE, key, ips);
        byte[] ret = c.doFinal(plainShort.getBytes());
        dump(ret);
        // PKCS5 padding fills the 4-byte input out to one 8-byte block.
        assertEquals(blockSize, ret.length);
        assertEquals(cipherCbcShort, HexCodec.encode(ret));


        c.init(Cipher.ENCRYPT_MODE, key, ips);
        ret = c.doFinal(plainBlock.getBytes());
        dump(ret);
        // An input that already fills a block still gets a whole padding block, so 8 bytes encrypt
        // to 16.
        assertEquals(blockSize * 2, ret.length);
        assertEquals(cipherCbcBlock, HexCodec.encode(ret));

        c.init(Cipher.ENCRYPT_MODE, key, ips);
        byte[] bb = HexCodec.decode(plainLong);
        ret = c.doFinal(bb);
        // (31 + 8) / 8 * 8 = 32 rounds up to the next block boundary, which always leaves room for
        // at least one padding byte.
        int size = ((bb.length + 8) / 8) * 8;
        dump(ret);
        assertEquals(size, ret.length);
        assertEquals(cipherCbcLong, HexCodec.encode(ret));

        print(prefix + "testEncryptCBC() end..");
        print("==================================");
    }

}
