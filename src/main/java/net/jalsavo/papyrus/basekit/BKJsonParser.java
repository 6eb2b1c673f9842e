/*
 * Parses text with BonParser and converts the result to native Java objects. The text can come
 * from a file, a URL, a stream or a string. Each method returns null when no text is available or
 * when the parsed value is a plain string. parseStream also returns null when parsing throws. The
 * other methods let parser exceptions propagate.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.io.InputStream;

import net.jalsavo.papyrus.bon.BonParser;
import net.jalsavo.papyrus.bon.BonValue;

public class BKJsonParser {

    static public Object parseContentsOfFile(String path) {
        String string;
        BonValue value;
        Object object = null;

        string = BKString.getStringWithContentsOfFile(path);

        if (string != null) {
            value = BonParser.parse(string);

            // A top-level string value is not accepted as a document result.
            if (!value.isString()) {
                object = value.toNative();
            }
        }

        return object;
    }

    static public Object parseContentsOfURL(Uri contentURL) {
        String string;
        BonValue value;
        Object object = null;

        string = BKString.getStringWithContentsOfURL(contentURL);

        if (string != null) {
            value = BonParser.parse(string);

            if (!value.isString()) {
                object = value.toNative();
            }
        }

        return object;
    }

    static public Object parseStream(InputStream stream) {
        BonValue value;
        Object object = null;

        try {
            value = BonParser.parse(stream);
            if (!value.isString()) {
                object = value.toNative();
            }
        } catch (Exception error) {
            object = null;
        }

        return object;
    }

    static public Object parseText(String text) {
        BonValue value;
        Object object = null;

        if (text != null) {
            value = BonParser.parse(text);

            if (!value.isString()) {
                object = value.toNative();
            }
        }

        return object;
    }
}
