package crypto;

import java.util.Base64;

// Base64 text form of the bytes that the ciphers of this package exchange.
public class CodecUtil {

    // lineBreaks: MIME form, wrapped at 76 characters; otherwise one line.
    public static String encode(byte[] data, boolean lineBreaks) {
        if (lineBreaks)
            return Base64.getMimeEncoder().encodeToString(data);
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(byte[] data) {
        return Base64.getMimeDecoder().decode(data);
    }
}
