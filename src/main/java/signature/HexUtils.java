/*
 * Converts between byte arrays and lowercase hexadecimal strings.
 */
package signature;

public class HexUtils {

    public static byte[] hexToBytes(String hex) {
        return hexToBytesAt(hex, 0);
    }


    public static byte[] hexToBytesAt(String hex, int offset) {
        // A trailing odd character is dropped, so "abc" gives one byte. With fewer than two
        // characters after offset, the method returns null.
        int length = (hex.length() - offset) / 2;

        if (length <= 0) {
            return null;
        }

        byte[] data = new byte[length];

        for (int i = 0, k = offset; i < data.length; i++, k = i * 2 + offset) {
            data[i] = (byte) ((Character.digit(hex.charAt(k), 16) << 4) + Character.digit(hex.charAt(++k), 16));
        }

        return data;
    }


    /**
     * byte[] -> Hex 변환함수
     */
    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }

        char[] charset = "0123456789abcdef".toCharArray();
        StringBuilder sb = new StringBuilder(data.length * 2);

        for (byte datum : data) {
            // Writes the high nibble first, then the low one: byte 0x3f becomes "3f".
            sb.append(charset[(datum & 0xf0) >> 4]);
            sb.append(charset[datum & 0x0f]);
        }

        return sb.toString();
    }
}
