/*
 * Checks CryptoCipher's DES-EDE support against fixed hex vectors, using a 24-byte key and an
 * 8-byte IV. Every case creates its own key spec and cipher, initialises it, and matches the
 * doFinal result against a stored value. The cases are one-block encryption and decryption under
 * the bare name, CBC with PKCS5 padding on short, single-block and 31-byte inputs, and the same
 * long input streamed through update calls before doFinal. blockSize comes from setUp, so setUp
 * must run first.
 */
package dorlato.cipher.test;

import dorlato.util.HexCodec;
import dorlato.xcrypto.CryptoCipher;

import testkit.CipherTestCase;
import testkit.TestRunner;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TripleDesTest extends CipherTestCase {

    public static String prefix = "[Cipher:DES-EDE]";

    //data
    static String plainShort = "abcd";
    static String plainBlock = "abcd1234";
    /**
     * This is the same 31-byte hex input used by the DES tests; only the key, IV and expected
     * outputs differ.
     */
    static String plainLong =
            "BBE7B8B7C0C720C0E5B9CCBFA92C20B3CAB4C220BFD62E2E202878616F6C29";

    /**
     * Expected hex outputs. cipherCbcShort is one block, cipherCbcBlock two, and cipherCbcLong
     * four (32 bytes), since padding always adds at least one byte.
     */
    static String cipherOneBlock = "8B2C79C5DE3DB5EC";
    static String cipherCbcShort = "DCE065A266EFE411";
    static String cipherCbcBlock = "6F65E3F3A52970403E320636BBF641FB";
    static String cipherCbcLong
            = "33A1263DC3B598A9F4F8B9C13B21C09A2EA9CFA0E9AED11BE35D13CE02C51F71";

    /**
     * Zero until setUp reads it from a DES-EDE cipher. DES-EDE keeps the 8-byte DES block, which
     * the literal 8s in the update tests also assume.
     */
    int blockSize;

    /**
     * Three 8-character parts give the 24-byte key length DES-EDE takes.
     */
    byte[] keyBytes = ("abcd1234" + "efgh5678" + "pqrs4321").getBytes();
    /**
     * Eight bytes, one block, as CBC needs for its IV.
     */
    byte[] ivBytes = "1a2b3c5e".getBytes();

    /**
     * For testing through cmd line...
     */
    public static void main(String[] args) throws Exception {

        TestRunner r = new TestRunner();

        r.addTest(new TripleDesTest());
        r.run();
    }

    /**
     * Simple constructor
     *
     */
    public TripleDesTest() {
        super("TripleDESTest");
    }

    /**
     * Encryption tests come before their matching decryption tests. No test reads another's
     * output, so the order only affects the printed log.
     */
    @Override
    public void runAllTests() throws Exception {
        testEncryptOneBlock2();
        testDecryptOneBlock2();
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
        blockSize =  CryptoCipher.create("DES-EDE").getBlockSize();
    }

    //test methods
    public void testDecryptCbc()throws Exception {
        print(prefix + "testDecryptCBC() start..");

        SecretKeySpec key
                = new SecretKeySpec(keyBytes, "DES-EDE");
        IvParameterSpec ips = new IvParameterSpec(ivBytes);
        CryptoCipher c =
                CryptoCipher.create("DES-EDE/CBC/PKCS5Padding");

        // A fresh init before each vector restarts CBC from ivBytes, which all three stored
        // ciphertexts assume.
        c.init(Cipher.DECRYPT_MODE, key, ips);
        byte[] ret = c.doFinal(HexCodec.decode(cipherCbcShort));
        dump(ret);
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

    public void testEncryptCbcWithUpdate() throws Exception {
        print(prefix + "testEncryptCBC_withUpdate() start..");

        SecretKeySpec key
                = new SecretKeySpec(keyBytes, "DES-EDE");
        IvParameterSpec ips = new IvParameterSpec(ivBytes);
        CryptoCipher c =
                CryptoCipher.create("DES-EDE/CBC/PKCS5Padding");

        c.init(Cipher.ENCRYPT_MODE, key, ips);

        byte[] b = HexCodec.decode(plainLong);

        // With 31 input bytes, blockCount is 4 and updCount 3. Update consumes 24 bytes, and
        // doFinal gets the remaining 7 and pads them into the fourth 8-byte block.
        int blockCount = (b.length + 8) / 8;
        int updCount = blockCount - 1;

        byte[] ret = new byte[blockCount * 8];

        for (int i = 0; i < updCount; i++) {
            byte[] r = c.update(b, i * blockSize, blockSize);
            // Reads advance by blockSize but writes by 8, so both must equal 8. Each update must
            // also return one full block, or arraycopy fails or leaves a gap.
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
                = new SecretKeySpec(keyBytes, "DES-EDE");
        IvParameterSpec ips = new IvParameterSpec(ivBytes);
        CryptoCipher c =
                CryptoCipher.create("DES-EDE/CBC/PKCS5Padding");

        c.init(Cipher.DECRYPT_MODE, key, ips);

        byte[] b = HexCodec.decode(cipherCbcLong);
        // Plaintext is never longer than the ciphertext, so b.length is enough room. The result is
        // cut to offset once doFinal has stripped the padding.
        byte[] tmpRet = new byte[b.length];

        // For 32 cipher bytes updCount is 3. The last block is always left for doFinal, since only
        // doFinal can check and remove the padding.
        int updCount = (b.length / 8) - 1;

        int offset = 0;
        for (int i = 0; i < updCount; i++) {
            byte[] r = c.update(b, i * 8, 8);
             // Update may return null or an empty array when the cipher holds a block back for
             // padding removal. Such results are skipped and offset only counts bytes received.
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


    public void testEncryptOneBlock2() throws Exception {
        print(prefix + "testEncryptOneBlock() start..");
        SecretKeySpec key
                = new SecretKeySpec(keyBytes, "DES-EDE");
        // Without a mode or padding in the name, the test expects one 8-byte block in and exactly
        // one block out.
        CryptoCipher c = CryptoCipher.create("DES-EDE");
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] ret = c.doFinal(plainBlock.getBytes());
        dump(ret);
        assertEquals(blockSize, ret.length);
        assertEquals(cipherOneBlock, HexCodec.encode(ret));

        print(prefix + "testEncryptOneBlock() end..");
        print("==================================");
    }

    public void testDecryptOneBlock2() throws Exception {
        print(prefix + "testDecryptOneBlock() start..");

        SecretKeySpec key
                = new SecretKeySpec(keyBytes, "DES-EDE");
        CryptoCipher c = CryptoCipher.create("DES-EDE");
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
                = new SecretKeySpec(keyBytes, "DES-EDE");
        IvParameterSpec ips = new IvParameterSpec(ivBytes);
        CryptoCipher c =
                CryptoCipher.create("DES-EDE/CBC/PKCS5Padding");

        c.init(Cipher.ENCRYPT_MODE, key, ips);
        byte[] ret = c.doFinal(plainShort.getBytes());
        dump(ret);
        // The 4-byte input is padded up to a single block.
        assertEquals(blockSize, ret.length);
        assertEquals(cipherCbcShort, HexCodec.encode(ret));


        c.init(Cipher.ENCRYPT_MODE, key, ips);
        ret = c.doFinal(plainBlock.getBytes());
        dump(ret);
        // A full 8-byte input still gains a whole padding block, giving 16 bytes.
        assertEquals(blockSize * 2, ret.length);
        assertEquals(cipherCbcBlock, HexCodec.encode(ret));

        c.init(Cipher.ENCRYPT_MODE, key, ips);
        byte[] bb = HexCodec.decode(plainLong);
        ret = c.doFinal(bb);
        // (31 + 8) / 8 * 8 = 32, the padded length for the 31-byte input.
        int size = ((bb.length + 8) / 8) * 8;
        dump(ret);
        assertEquals(size, ret.length);
        assertEquals(cipherCbcLong, HexCodec.encode(ret));

        print(prefix + "testEncryptCBC() end..");
        print("==================================");
    }
}
