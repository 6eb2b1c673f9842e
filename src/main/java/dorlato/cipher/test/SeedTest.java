/*
 * Checks SEED known-answer vectors: two raw single-block cases with fixed keys, and three
 * CBC/PKCS5 cases under one key and IV with inputs of 8, 16 and 31 bytes. The longest CBC vector
 * is also pushed through update calls followed by doFinal, which must give the same bytes as a
 * single doFinal. init stores the cipher's block size in blockSize, which the one-block and update
 * tests use, so init has to run before them. runAll skips the one-block and update tests when the
 * inherited quickMode flag is set, and always runs the single-call CBC pair.
 */
package dorlato.cipher.test;

import testing.CipherTestCase;
import testing.TestRunner;
import dorlato.util.HexCodec;
import dorlato.xcrypto.CryptoCipher;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SeedTest extends CipherTestCase
{
    public static String logPrefix = "[Cipher:SEED]";

    /**
     * plainBlockHex is 16 bytes, so its CBC ciphertext is 32 bytes; longPlainHex has 62 hex
     * digits, 31 bytes, which pad to 32.
     */
    static String plainBlockHex   = "000102030405060708090A0B0C0D0E0F";
    static String zeroBlockHex    = "00000000000000000000000000000000";

    /**
     * Eight ASCII bytes; PKCS5 pads them to one 16-byte block, matching the 32-digit
     * cbcCipherShort.
     */
    static String plainText       = "abcd1234";
    static String longPlainHex    = "BBE7B8B7C0C720C0E5B9CCBFA92C20B3CAB4C220BFD62E2E202878616F6C29";

    static String oneBlockCipherKeyA  = "5EBAC6E0054E166819AFF1CC6D346CDB";
    static String oneBlockCipherKeyB  = "C11F22F20140505084483597E4370F43";

    static String cbcCipherShort = "1112C29CBD529EA56809216700DE6358";
    static String cbcCipherBlock = "E054684E4A475728BE410238DC12DE1FAEAFFDBE987083126E301A4F6CC5931A";
    static String cbcCipherLong  = "9458ED669467875C38E375BD3CF0823D73D550880F09FB5C757A6555814B0CA6";

    /**
     * Keys and IV are 16 bytes each; seedKey and seedIv take their bytes from String.getBytes,
     * which uses the platform default charset.
     */
    byte[] zeroKey = HexCodec.decode("00000000000000000000000000000000");
    byte[] incrementalKey = HexCodec.decode("000102030405060708090A0B0C0D0E0F");
    byte[] seedKey = "abcd1234abcd1234".getBytes();
    byte[] seedIv  = "1a2b3c4d1a2b3c4d".getBytes();
    /**
     * Set in init from the cipher's block size; stays 0 until init runs.
     */
    int blockSize;

    public static void main(String[] args) throws Exception
    {
        // run all test
        TestRunner runner = new TestRunner();
        runner.addTest(new SeedTest());
        runner.run();
    }

    public SeedTest()
    {
        super("SEEDTest");
    }

    @Override
    public void runAll() throws Exception {
        // quickMode comes from CipherTestCase; when true only testEncryptCbc and testDecryptCbc
        // run.
        if (!quickMode)
        {
            testEncryptOneBlock4();
            testDecryptOneBlock4();
        }

        testEncryptCbc();
        testDecryptCbc();
        
        if (!quickMode)
        {
            testEncryptCbcWithUpdate();
            testDecryptCbcWithUpdate();
        }
    }
    
    @Override
    public void release() {
        super.release();
    }

    @Override
    public void init() {
        super.init();
        // Creates a SEED cipher only to read its block size.
        blockSize = CryptoCipher.create("SEED").getBlockSize();
    }
    /**
     * Decrypts the three CBC ciphertexts, re-initializing with the same key and IV before each so
     * every message chains from seedIv. The short result is compared as text through new String,
     * and the other two as hex.
     */
    public void testDecryptCbc() throws Exception
    {
        log(logPrefix + "testDecryptCBC() start..");
        SecretKeySpec spec = new SecretKeySpec(seedKey, "SEED");
        IvParameterSpec ivSpec = new IvParameterSpec(seedIv);
        CryptoCipher decryptor = CryptoCipher.create("SEED/CBC/PKCS5Padding");
        byte[] result = null;
        
        decryptor.init(Cipher.DECRYPT_MODE, spec, ivSpec);
        result = decryptor.doFinal(HexCodec.decode(cbcCipherShort));
        logOutput(result);
        checkResult(plainText, new String(result));    
    
        decryptor.init(Cipher.DECRYPT_MODE, spec, ivSpec);
        result = decryptor.doFinal(HexCodec.decode(cbcCipherBlock));
        logOutput(result);
        checkResult(plainBlockHex, HexCodec.encode(result));   

        decryptor.init(Cipher.DECRYPT_MODE, spec, ivSpec);
        result = decryptor.doFinal(HexCodec.decode(cbcCipherLong));
        logOutput(result);
        checkResult(longPlainHex, HexCodec.encode(result));    

        log(logPrefix + "testDecryptCBC() end..");
        log("==================================");
    }

    /**
     * Encrypts longPlainHex in two stages: update over each whole block except the tail, then
     * doFinal on the remainder, which also appends the padding.
     */
    public void testEncryptCbcWithUpdate() throws Exception
    {
        log(logPrefix + "testEncryptCBC_withUpdate() start..");
        SecretKeySpec spec = new SecretKeySpec(seedKey, "SEED");
        IvParameterSpec ivSpec = new IvParameterSpec(seedIv);
        CryptoCipher encryptor = CryptoCipher.create("SEED/CBC/PKCS5Padding");
        encryptor.init(Cipher.ENCRYPT_MODE, spec, ivSpec);
        
        byte[] plainBlocks = HexCodec.decode(longPlainHex);
        // Blocks after PKCS5 padding: (31 + 16) / 16 = 2, so out is 32 bytes and one block goes
        // through update.
        int paddedBlocks = (plainBlocks.length + 16)/16;
        int blockCount = paddedBlocks - 1;
        byte[] cipherBlock = null;
        byte[] out = null;
        out = new byte[paddedBlocks*16];
        
        // every full block will be done.
        for (int i = 0; i < blockCount; i++)
        {
            cipherBlock = encryptor.update(plainBlocks, i*blockSize, blockSize);
            // Each update result is written at block i, which requires update to return exactly
            // one cipher block per plain block.
            System.arraycopy(cipherBlock, 0, out, blockSize*i, cipherBlock.length);
        }
    
        int lastOffset = blockCount*blockSize;
        // The remaining 31 - 16 = 15 bytes are padded by doFinal to one 16-byte block, which is
        // written at offset 16.
        cipherBlock = encryptor.doFinal(plainBlocks, lastOffset, plainBlocks.length - lastOffset);
        System.arraycopy(cipherBlock, 0, out, lastOffset, cipherBlock.length);
    
        // check result
        checkResult(cbcCipherLong, HexCodec.encode(out));
        log(logPrefix + "testEncryptCBC_withUpdate() end..");
        log("==================================");
    }

    /**
     * Decrypts cbcCipherLong by running update on every block but the last and finishing with
     * doFinal. Output is collected at a running offset, because a padded decryptor may hold data
     * back until doFinal.
     */
    public void testDecryptCbcWithUpdate() throws Exception
    {
        log(logPrefix + "testDecryptCBC_withUpdate() start..");
        SecretKeySpec spec = new SecretKeySpec(seedKey, "SEED");
        IvParameterSpec ivSpec = new IvParameterSpec(seedIv);
        CryptoCipher decryptor = CryptoCipher.create("SEED/CBC/PKCS5Padding");
        
        decryptor.init(Cipher.DECRYPT_MODE, spec, ivSpec);
    
        byte[] cipherBlocks = HexCodec.decode(cbcCipherLong);
        byte[] out = new byte[cipherBlocks.length];
        
        byte[] plainBlock = null;
        int processed = 0;
    
        // 32 / 16 - 1 = 1 block goes through update; the last block is kept for doFinal, where the
        // padding is checked and removed.
        int blockCount = cipherBlocks.length/16 - 1;
    
        // every full block will be done.
        for (int i = 0; i < blockCount; i++)
        {
            plainBlock = decryptor.update(cipherBlocks, i*blockSize, blockSize);
    
            // sometimes, updated result will be null.
            if (plainBlock != null && plainBlock.length > 0)
            {
                // Skipping null or empty results keeps processed equal to the plaintext bytes
                // received so far.
                System.arraycopy(plainBlock, 0, out, processed, plainBlock.length);
                processed += plainBlock.length;
            }
        }
    
        int lastOffset = blockCount*blockSize;
        // Returns all plaintext still pending with padding removed: 15 bytes if update already
        // emitted 16, or all 31 if it emitted none.
        plainBlock = decryptor.doFinal(cipherBlocks, lastOffset,
                cipherBlocks.length - lastOffset);
        System.arraycopy(plainBlock, 0, out, processed, plainBlock.length);
        processed += plainBlock.length;
        // check result
        byte[] outExtract = new byte[processed];
        System.arraycopy(out, 0, outExtract, 0, processed);
        
        checkResult(longPlainHex, HexCodec.encode(outExtract));
        log(logPrefix + "testDecryptCBC_withUpdate() end..");
        log("==================================");
    }

    /**
     * Encrypts one raw block under each fixed key with the bare "SEED" transformation; the output
     * must be exactly blockSize bytes, so no padding block may be added.
     */
    public void testEncryptOneBlock4() throws Exception
    {
        log(logPrefix + "testEncryptOneBlock() start..");
        SecretKeySpec spec = new SecretKeySpec(zeroKey, "SEED");
        CryptoCipher encryptor = CryptoCipher.create("SEED");
        
        encryptor.init(Cipher.ENCRYPT_MODE, spec);
        byte[] result = encryptor.doFinal(HexCodec.decode(plainBlockHex));
        logOutput(result);
        assertLength(blockSize, result.length);    
        checkResult(oneBlockCipherKeyA, HexCodec.encode(result));  
      
        spec = new SecretKeySpec(incrementalKey, "SEED");
        encryptor.init(Cipher.ENCRYPT_MODE, spec);  
        result = encryptor.doFinal(HexCodec.decode(zeroBlockHex));
        logOutput(result);
        assertLength(blockSize, result.length);    
        checkResult(oneBlockCipherKeyB, HexCodec.encode(result));

        log(logPrefix + "testEncryptOneBlock() end..");
        log("==================================");
    }

    /**
     * Decrypts each one-block constant under the same key used for it in testEncryptOneBlock4 and
     * expects the original input block back.
     */
    public void testDecryptOneBlock4() throws Exception
    {
        log(logPrefix + "testDecryptOneBlock() start..");
        SecretKeySpec spec = new SecretKeySpec(zeroKey, "SEED");
        CryptoCipher decryptor = CryptoCipher.create("SEED");
        
        decryptor.init(Cipher.DECRYPT_MODE, spec);
        byte[] result = decryptor.doFinal(HexCodec.decode(oneBlockCipherKeyA));
        logOutput(result);
        assertLength(blockSize, result.length);    
        checkResult(plainBlockHex, HexCodec.encode(result));    
      
        spec = new SecretKeySpec(incrementalKey, "SEED");
        decryptor.init(Cipher.DECRYPT_MODE, spec);  
        result = decryptor.doFinal(HexCodec.decode(oneBlockCipherKeyB));
        logOutput(result);
        assertLength(blockSize, result.length);    
        checkResult(zeroBlockHex, HexCodec.encode(result));

        log(logPrefix + "testDecryptOneBlock() end..");
        log("==================================");
    }

    /**
     * Encrypts the three CBC inputs, re-initializing before each so that all three chain from
     * seedIv.
     */
    public void testEncryptCbc() throws Exception
    {
        log(logPrefix + "testEncryptCBC() start..");
        SecretKeySpec spec = new SecretKeySpec(seedKey, "SEED");
        IvParameterSpec ivSpec = new IvParameterSpec(seedIv);
        CryptoCipher encryptor = CryptoCipher.create("SEED/CBC/PKCS5Padding");
        byte[] result = null;
        
        encryptor.init(Cipher.ENCRYPT_MODE, spec, ivSpec);
        result = encryptor.doFinal(plainText.getBytes());
        logOutput(result);
        // 8 bytes plus 8 padding bytes make one block.
        assertLength(blockSize, result.length);    
        checkResult(cbcCipherShort, HexCodec.encode(result));    
    
        encryptor.init(Cipher.ENCRYPT_MODE, spec, ivSpec);        
        result = encryptor.doFinal(HexCodec.decode(plainBlockHex));
        logOutput(result);
        // A block-aligned 16-byte input gets a full padding block, giving 32 bytes.
        assertLength(blockSize*2, result.length);    
        checkResult(cbcCipherBlock, HexCodec.encode(result));

        encryptor.init(Cipher.ENCRYPT_MODE, spec, ivSpec);        
        byte[] longPlainBytes = HexCodec.decode(longPlainHex);
        result = encryptor.doFinal(longPlainBytes);
        // Adds at least one padding byte and rounds up to a whole block: (31 + 16) / 16 * 16 = 32.
        int expectedCipherLen = (longPlainBytes.length + 16)/16*16;
        logOutput(result);
        assertLength(expectedCipherLen, result.length);    
        checkResult(cbcCipherLong, HexCodec.encode(result));    

        log(logPrefix + "testEncryptCBC() end..");
        log("==================================");
    }
}
