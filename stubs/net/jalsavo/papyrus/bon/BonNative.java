/*
 * Stand-in for the native BON parser (in libsbml, not in the repository). BON is read as JSON
 * with some leniency: keys and values may go unquoted, ':' or '=' separates a key from its value,
 * ',' or ';' (or nothing) separates members, a trailing separator is allowed, and line and block
 * comments (as in Java) are skipped. Every leaf comes back as its text (numbers, true and false
 * included); null gives null. Objects become HashMaps and arrays ArrayLists.
 */
package net.jalsavo.papyrus.bon;

import java.util.ArrayList;
import java.util.HashMap;

public final class BonNative {

    private final String mText;
    private int mPos;

    private BonNative(String text) {
        mText = text;
    }

    /**
     * The value of the text, or "" when the text is not BON.
     */
    public static Object parse(String text) {
        if (text == null) {
            return "";
        }
        BonNative parser = new BonNative(text);
        try {
            parser.skipSpace();
            Object value = parser.readValue();
            parser.skipSpace();
            if (parser.mPos < text.length()) {
                return "";
            }
            return value;
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException(what + " at " + mPos);
    }

    private void skipSpace() {
        while (mPos < mText.length()) {
            char c = mText.charAt(mPos);
            if (Character.isWhitespace(c) || c == '\uFEFF') {
                mPos++;
            } else if (mText.startsWith("//", mPos)) {
                int end = mText.indexOf('\n', mPos);
                mPos = (end < 0) ? mText.length() : end + 1;
            } else if (mText.startsWith("/*", mPos)) {
                int end = mText.indexOf("*/", mPos + 2);
                if (end < 0) {
                    throw error("unclosed comment");
                }
                mPos = end + 2;
            } else {
                break;
            }
        }
    }

    private Object readValue() {
        if (mPos >= mText.length()) {
            throw error("value expected");
        }
        char c = mText.charAt(mPos);
        if (c == '{') {
            return readMap();
        } else if (c == '[') {
            return readArray();
        } else if (c == '"' || c == '\'') {
            return readQuoted();
        }
        String token = readBare(false);
        if (token.length() == 0) {
            throw error("value expected");
        }
        return token.equals("null") ? null : token;
    }

    private HashMap<String, Object> readMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        mPos++;
        while (true) {
            skipSpace();
            if (mPos >= mText.length()) {
                throw error("unclosed map");
            }
            char c = mText.charAt(mPos);
            if (c == '}') {
                mPos++;
                return map;
            }
            if (c == ',' || c == ';') {
                mPos++;
                continue;
            }
            String key = (c == '"' || c == '\'') ? readQuoted() : readBare(true);
            if (key.length() == 0) {
                throw error("key expected");
            }
            skipSpace();
            if (mPos >= mText.length() || (mText.charAt(mPos) != ':' && mText.charAt(mPos) != '=')) {
                throw error("':' expected");
            }
            mPos++;
            skipSpace();
            map.put(key, readValue());
        }
    }

    private ArrayList<Object> readArray() {
        ArrayList<Object> array = new ArrayList<Object>();
        mPos++;
        while (true) {
            skipSpace();
            if (mPos >= mText.length()) {
                throw error("unclosed array");
            }
            char c = mText.charAt(mPos);
            if (c == ']') {
                mPos++;
                return array;
            }
            if (c == ',' || c == ';') {
                mPos++;
                continue;
            }
            array.add(readValue());
        }
    }

    private String readQuoted() {
        char quote = mText.charAt(mPos++);
        StringBuilder out = new StringBuilder();
        while (mPos < mText.length()) {
            char c = mText.charAt(mPos++);
            if (c == quote) {
                return out.toString();
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (mPos >= mText.length()) {
                break;
            }
            char e = mText.charAt(mPos++);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u':
                    if (mPos + 4 > mText.length()) {
                        throw error("bad escape");
                    }
                    try {
                        out.append((char)Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw error("bad escape");
                    }
                    mPos += 4;
                    break;
                default: out.append(e);
            }
        }
        throw error("unclosed string");
    }

    /**
     * A key ends at ':', '=' or white space; a value at ',', ';', ']', '}', a comment after white
     * space or the end of the line.
     */
    private String readBare(boolean key) {
        int start = mPos;
        while (mPos < mText.length()) {
            char c = mText.charAt(mPos);
            if (c == ',' || c == ';' || c == ']' || c == '}' || c == '{' || c == '[' || c == '\n' || c == '\r') {
                break;
            }
            if (key && (c == ':' || c == '=' || Character.isWhitespace(c))) {
                break;
            }
            if (Character.isWhitespace(c) && (mText.startsWith("//", mPos + 1) || mText.startsWith("/*", mPos + 1))) {
                break;
            }
            mPos++;
        }
        return mText.substring(start, mPos).trim();
    }
}
