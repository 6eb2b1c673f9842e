/*
 * Turns BON text from a byte stream, a reader or a string into a BonValue tree. Stream and reader
 * input is first gathered into one string, which then follows the same path as string input:
 * BonNative.parse produces plain Java objects and BonValue.fromNative wraps them.
 */
package net.jalsavo.papyrus.bon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

//////////////////////////////////////////////////////////////////////////
public class BonParser {

    /**
     * Parsing happens in the engine's BON parser.
     */
    private static BonValue nativeParseValue(String text) { return BonValue.fromNative(BonNative.parse(text)); }

    //////////////////////////////////////////////////////////////////////////
    // Bon 파싱
    //////////////////////////////////////////////////////////////////////////
    public static BonValue parse(InputStream stream) throws IOException {
        // Decodes the bytes as UTF-8 regardless of the platform default charset.
        InputStreamReader inputStreamReader = new InputStreamReader(stream, "UTF-8");
        return parse(inputStreamReader);
    }

    public static BonValue parse(InputStreamReader inputStreamReader) throws IOException {
        BonValue value;
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        // 1. 모든 Bon 텍스트를 문자열 하나로 읽어들인다.
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                // readLine drops each line terminator and one \n is appended instead, so \r\n and
                // \r endings arrive as \n and the text ends with \n whenever at least one line was
                // read.
                stringBuilder.append(line).append("\n");
            }
        } finally {
            // Closing the BufferedReader also closes the wrapped reader and stream, even when
            // reading throws, so callers cannot reuse the stream afterwards.
            bufferedReader.close();
        }

        // 2. 문자열을 전달하고, 결과를 받는다.
        value = nativeParseValue(stringBuilder.toString());
        return value;
    }

    /**
     * Passes the string through unchanged, with no line-ending normalization.
     */
    public static BonValue parse(String text) {
        return nativeParseValue(text);
    }
}
