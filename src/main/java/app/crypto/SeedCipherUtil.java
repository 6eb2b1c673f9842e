package app.crypto;

import app.padding.BlockPadding;
import dorlato.util.Base642;

import java.io.UnsupportedEncodingException;

public class SeedCipherUtil{

    private static BlockPadding paddingCipher = new BlockPadding();
    private static SeedEngine seedCipher = new SeedEngine();
    private static final String KEY_SEED = "SEED_KEY_HERE";

    private static final String PADDING_MARKER = "ANSI/X/Seed/Padding";
    private static final int BLOCK_SIZE = 16;

    public static String stripPadding(String input) throws Exception {
        String result;
        if (input == null || input.equals("")) {
            throw new Exception("복호화 대상 데이터가 NULL 입니다.[" + input + "]");
        }

        // Replace marker with null character
        result = input.replaceAll(PADDING_MARKER, "\0");
        return result;
    }

    public static String encryptToBase64(String input) throws UnsupportedEncodingException {
        byte[] rawKey = padKey(KEY_SEED.getBytes());
        byte[] data = input.getBytes();
        byte[] encrypted = decryptBlocks(data, rawKey);
        return Base642.encode(encrypted);
    }

    // Pads the data and encrypts it block by block
    private static byte[] decryptBlocks(byte[] data, byte[] key) throws UnsupportedEncodingException {
        int[] subKey = new int[32];
        seedCipher.makeRoundKeys(subKey, key);

        // Padding 적용
        byte[] paddingInput = paddingCipher.addPadding(data, BLOCK_SIZE);
        byte[] resultBuffer = new byte[paddingInput.length];

        int blockCount = paddingInput.length / BLOCK_SIZE;
        for (int i = 0; i < blockCount; i++) {
            byte[] inputBlock = new byte[BLOCK_SIZE];
            byte[] outputBlock = new byte[BLOCK_SIZE];

            int offset = i * BLOCK_SIZE;
            System.arraycopy(paddingInput, offset, inputBlock, 0, BLOCK_SIZE);
            seedCipher.encryptBlock(inputBlock, subKey, outputBlock);
            System.arraycopy(outputBlock, 0, resultBuffer, offset, BLOCK_SIZE);
        }
        return resultBuffer;
    }

    public static String decryptFromBase64(String b64Value, String charsetName) throws Exception {
        byte[] rawKey = padKey(KEY_SEED.getBytes());
        byte[] encrypted = Base642.decode(b64Value);
        byte[] decrypted = encryptBlocks(encrypted, rawKey);
        String plain = new String(decrypted, charsetName);
        return restoreNulls(plain);
    }

    // Decrypts the data block by block and strips the padding
    private static byte[] encryptBlocks(byte[] data, byte[] key) throws UnsupportedEncodingException {
        int[] subKey = new int[32];
        seedCipher.makeRoundKeys(subKey, key);

        byte[] resultBuffer = new byte[data.length];

        int blockCount = data.length / BLOCK_SIZE;
        for (int i = 0; i < blockCount; i++) {
            byte[] inputBlock = new byte[BLOCK_SIZE];
            byte[] outputBlock = new byte[BLOCK_SIZE];

            int offset = i * BLOCK_SIZE;
            System.arraycopy(data, offset, inputBlock, 0, BLOCK_SIZE);
            seedCipher.decryptBlock(inputBlock, subKey, outputBlock);
            System.arraycopy(outputBlock, 0, resultBuffer, offset, BLOCK_SIZE);
        }

        return paddingCipher.removePadding(resultBuffer, BLOCK_SIZE);
    }

    public String encryptWithCharset(String input, String charsetName) throws UnsupportedEncodingException {
        byte[] rawKey = padKey(KEY_SEED.getBytes());
        byte[] data = input.getBytes(charsetName);
        byte[] encrypted = decryptBlocks(data, rawKey);
        return Base642.encode(encrypted);
    }

    public static String decodeAndEncrypt(String input) throws Exception {
        byte[] rawKey = padKey(KEY_SEED.getBytes());
        String encRawValue = stripPadding(input);

        byte[] ascName = Base642.decode(encRawValue);
        byte[] encrypted = encryptBlocks(ascName, rawKey);

        return new String(encrypted);
    }

    public static String restoreNulls(String input) throws Exception {
        StringBuffer buffer = new StringBuffer();
        char bufferChar;
        if (input == null || input.equals("")) {
            throw new Exception("NULL 치환 대상 데이터인 암호화 완료값이 NULL 입니다.");
        }

        for (int i = 0; i < input.length(); i++) {
            bufferChar = input.charAt(i);

            if (bufferChar == '\u0000') {
                buffer.append(PADDING_MARKER);
            } else {
                buffer.append(bufferChar);
            }
        }
        return buffer.toString();
    }

    private static byte[] padKey(byte[] key) {
        // KEY 보정 ( Cypto KEY는 16바이트 이상이어야 함 )
        if (key == null) return key;
        String strKey = new String(key);
        if (strKey.length() < BLOCK_SIZE) {
            for (int i = 0; i <= BLOCK_SIZE; i++) {
                strKey = new StringBuilder(strKey).append(PADDING_MARKER).toString();
                if (strKey.length() >= BLOCK_SIZE) {
                    return strKey.getBytes();
                }
            }
        }
        return key;
    }
}
