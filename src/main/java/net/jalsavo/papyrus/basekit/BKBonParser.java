/*
 * Wraps BonParser for four inputs: a file path, a URI, a stream and a string. The file and URI
 * forms first read their text through BKString. Each form converts the parsed value to native Java
 * objects; it returns null instead when the value is a plain string or no text was read.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.io.InputStream;

import net.jalsavo.papyrus.bon.BonParser;
import net.jalsavo.papyrus.bon.BonValue;

public class BKBonParser {
    public static Object parseContentsOfFile(String path) {
        String text = BKString.getStringWithContentsOfFile(path);
        if (text != null) {
            BonValue value = BonParser.parse(text);
            return (!value.isString()) ? value.toNative() : null;
        }
        return null;
    }

    public static Object parseContentsOfURL(Uri uri) {
        String text = BKString.getStringWithContentsOfURL(uri);
        if (text != null) {
            BonValue value = BonParser.parse(text);
            return (!value.isString()) ? value.toNative() : null;
        }
        return null;
    }

    /**
     * Only this form catches exceptions, turning any read or parse failure into null.
     */
    public static Object parseStream(InputStream stream) {
        try {
            BonValue value = BonParser.parse(stream);
            return (!value.isString()) ? value.toNative() : null;
        } catch (Exception ex) {
            return null;
        }
    }

    public static Object parseText(String text) {
        if (text != null) {
            BonValue value = BonParser.parse(text);
            return (!value.isString()) ? value.toNative() : null;
        }
        return null;
    }
}
