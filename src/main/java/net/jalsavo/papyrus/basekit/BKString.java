package net.jalsavo.papyrus.basekit;

import android.net.Uri;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static string helpers. Most of them catch exceptions and return null, 0, "" or the input instead
 * of throwing.
 */
public class BKString {

    /**
     * Returns matched string, with group number, using regex pattern.
     *
     * @param srcString a String
     * @param regexPatternString pattern string for regex
     * @param group group number
     * @return a String
     */

    public static String searchStringWithPattern(String srcString, String regexPatternString, int group)
    {
        String destString = null;
        try {
            Pattern pattern = Pattern.compile(regexPatternString);
            Matcher matcher = pattern.matcher(srcString);

            boolean found = matcher.find();
            if ( found ) {
                // group() throws when the number exceeds the pattern's group count; that, an
                // invalid pattern or a null argument all end in the catch and give null. A group
                // that took no part in the match also gives null.
                destString = matcher.group(group);
            }
        } catch (Exception e) {
            destString = null;
        }
        return destString;
    }

    /**
     * Returns matched string match information, using regex pattern.
     *
     * @param srcString a String
     * @param regexPatternString pattern string for regex
     * @return a Matcher, which is matched
     */

    public static Matcher searchStringWithPattern(String srcString, String regexPatternString)
    {
        Matcher matcher;
        try {
            Pattern pattern = Pattern.compile(regexPatternString);
            matcher = pattern.matcher(srcString);

            // The returned matcher has already run find(), so group() reads the first match and
            // another find() continues after it. Null means no match, an invalid pattern or a null
            // argument.
            boolean found = matcher.find();
            if ( !found ) {
                matcher = null;
            }
        } catch (Exception e) {
            matcher = null;
        }
        return matcher;
    }


    /**
     * Returns html unescaped string.
     *
     * @param srcString a String
     * @return a String
     */
    public static String HTMLDecodedString(String srcString)
    {
        String ret;

        // replaceAll takes a regex, but these entity names hold no metacharacters, so they match
        // literally. Only the named entities listed are decoded; numeric references such as
        // "&#39;" pass through.
        ret = srcString.replaceAll("&quot;", "\"");
        ret = ret.replaceAll("&apos;", "'");
        ret = ret.replaceAll("&lt;", "<");
        ret = ret.replaceAll("&gt;", ">");
        ret = ret.replaceAll("&lsquo;", "\u2018");
        ret = ret.replaceAll("&rsquo;", "\u2019");
        ret = ret.replaceAll("&ldquo;", "\u201C");
        ret = ret.replaceAll("&rdquo;", "\u201D");
        ret = ret.replaceAll("&bull;", "\u2022");
        ret = ret.replaceAll("&hellip;", "\u2026");
        ret = ret.replaceAll("&iexcl;", "\u00A1");
        ret = ret.replaceAll("&cent;", "\u00A2");
        ret = ret.replaceAll("&pound;", "\u00A3");
        ret = ret.replaceAll("&curren;", "\u00A4");
        ret = ret.replaceAll("&yen;", "\u00A5");
        ret = ret.replaceAll("&brvbar;", "\u00A6");
        ret = ret.replaceAll("&sect;", "\u00A7");
        ret = ret.replaceAll("&uml;", "\u00A8");
        ret = ret.replaceAll("&copy;", "\u00A9");
        ret = ret.replaceAll("&ordf;", "\u00AA");
        ret = ret.replaceAll("&laquo;", "\u00AB");
        ret = ret.replaceAll("&not;", "\u00AC");
        ret = ret.replaceAll("&shy;", "\u00AD");
        ret = ret.replaceAll("&reg;", "\u00AE");
        ret = ret.replaceAll("&macr;", "\u00AF");
        ret = ret.replaceAll("&deg;", "\u00B0");
        ret = ret.replaceAll("&plusmn;", "\u00B1");
        ret = ret.replaceAll("&sup2;", "\u00B2");
        ret = ret.replaceAll("&sup3;", "\u00B3");
        ret = ret.replaceAll("&acute;", "\u00B4");
        ret = ret.replaceAll("&micro;", "\u00B5");
        ret = ret.replaceAll("&para;", "\u00B6");
        ret = ret.replaceAll("&middot;", "\u00B7");
        ret = ret.replaceAll("&cedil;", "\u00B8");
        ret = ret.replaceAll("&sup1;", "\u00B9");
        ret = ret.replaceAll("&ordm;", "\u00BA");
        ret = ret.replaceAll("&raquo;", "\u00BB");
        ret = ret.replaceAll("&frac14;", "\u00BC");
        ret = ret.replaceAll("&frac12;", "\u00BD");
        ret = ret.replaceAll("&frac34;", "\u00BE");
        ret = ret.replaceAll("&iquest;", "\u00BF");
        ret = ret.replaceAll("&times;", "\u00D7");
        ret = ret.replaceAll("&divide;", "\u00F7");

        ret = ret.replaceAll("&Agrave;", "\u00C0");
        ret = ret.replaceAll("&Aacute;", "\u00C1");
        ret = ret.replaceAll("&Acirc;", "\u00C2");
        ret = ret.replaceAll("&Atilde;", "\u00C3");
        ret = ret.replaceAll("&Auml;", "\u00C4");
        ret = ret.replaceAll("&Aring;", "\u00C5");
        ret = ret.replaceAll("&AElig;", "\u00C6");
        ret = ret.replaceAll("&Ccedil;", "\u00C7");
        ret = ret.replaceAll("&Egrave;", "\u00C8");
        ret = ret.replaceAll("&Eacute;", "\u00C9");
        ret = ret.replaceAll("&Ecirc;", "\u00CA");
        ret = ret.replaceAll("&Euml;", "\u00CB");
        ret = ret.replaceAll("&Igrave;", "\u00CC");
        ret = ret.replaceAll("&Iacute;", "\u00CD");
        ret = ret.replaceAll("&Icirc;", "\u00CE");
        ret = ret.replaceAll("&Iuml;", "\u00CF");
        ret = ret.replaceAll("&ETH;", "\u00D0");
        ret = ret.replaceAll("&Ntilde;", "\u00D1");
        ret = ret.replaceAll("&Ograve;", "\u00D2");
        ret = ret.replaceAll("&Oacute;", "\u00D3");
        ret = ret.replaceAll("&Ocirc;", "\u00D4");
        ret = ret.replaceAll("&Otilde;", "\u00D5");
        ret = ret.replaceAll("&Ouml;", "\u00D6");
        ret = ret.replaceAll("&Oslash;", "\u00D8");
        ret = ret.replaceAll("&Ugrave;", "\u00D9");
        ret = ret.replaceAll("&Uacute;", "\u00DA");
        ret = ret.replaceAll("&Ucirc;", "\u00DB");
        ret = ret.replaceAll("&Uuml;", "\u00DC");
        ret = ret.replaceAll("&Yacute;", "\u00DD");
        ret = ret.replaceAll("&THORN;", "\u00DE");
        ret = ret.replaceAll("&szlig;", "\u00DF");

        ret = ret.replaceAll("&agrave;", "\u00E0");
        ret = ret.replaceAll("&aacute;", "\u00E1");
        ret = ret.replaceAll("&acirc;", "\u00E2");
        ret = ret.replaceAll("&atilde;", "\u00E3");
        ret = ret.replaceAll("&auml;", "\u00E4");
        ret = ret.replaceAll("&aring;", "\u00E5");
        ret = ret.replaceAll("&aelig;", "\u00E6");
        ret = ret.replaceAll("&ccedil;", "\u00E7");
        ret = ret.replaceAll("&egrave;", "\u00E8");
        ret = ret.replaceAll("&eacute;", "\u00E9");
        ret = ret.replaceAll("&ecirc;", "\u00EA");
        ret = ret.replaceAll("&euml;", "\u00EB");
        ret = ret.replaceAll("&igrave;", "\u00EC");
        ret = ret.replaceAll("&iacute;", "\u00ED");
        ret = ret.replaceAll("&icirc;", "\u00EE");
        ret = ret.replaceAll("&iuml;", "\u00EF");
        ret = ret.replaceAll("&eth;", "\u00F0");
        ret = ret.replaceAll("&ntilde;", "\u00F1");
        ret = ret.replaceAll("&ograve;", "\u00F2");
        ret = ret.replaceAll("&oacute;", "\u00F3");
        ret = ret.replaceAll("&ocirc;", "\u00F4");
        ret = ret.replaceAll("&otilde;", "\u00F5");
        ret = ret.replaceAll("&ouml;", "\u00F6");
        ret = ret.replaceAll("&oslash;", "\u00F8");
        ret = ret.replaceAll("&ugrave;", "\u00F9");
        ret = ret.replaceAll("&uacute;", "\u00FA");
        ret = ret.replaceAll("&ucirc;", "\u00FB");
        ret = ret.replaceAll("&uuml;", "\u00FC");
        ret = ret.replaceAll("&yacute;", "\u00FD");
        ret = ret.replaceAll("&thorn;", "\u00FE");
        ret = ret.replaceAll("&yuml;", "\u00FF");
        ret = ret.replaceAll("&amp;", "&");

        return ret;
    }

    /**
     * Returns html escaped string.
     *
     * @param srcString a String
     * @return a String
     */
    public static String HTMLEncodedString(String srcString)
    {
        String ret;

        // "&" goes first so the entities added below are not escaped again
        ret = srcString.replaceAll("&", "&amp;");
        // Only the characters listed are encoded; everything else passes through unchanged.
        ret = ret.replaceAll("\"", "&quot;");
        ret = ret.replaceAll("'", "&apos;");
        ret = ret.replaceAll("<", "&lt;");
        ret = ret.replaceAll(">", "&gt;");
        ret = ret.replaceAll("\u2018", "&lsquo;");
        ret = ret.replaceAll("\u2019", "&rsquo;");
        ret = ret.replaceAll("\u201C", "&ldquo;");
        ret = ret.replaceAll("\u201D", "&rdquo;");
        ret = ret.replaceAll("\u2022", "&bull;");
        ret = ret.replaceAll("\u2026", "&hellip;");
        ret = ret.replaceAll("\u00A1", "&iexcl;");
        ret = ret.replaceAll("\u00A2", "&cent;");
        ret = ret.replaceAll("\u00A3", "&pound;");
        ret = ret.replaceAll("\u00A4", "&curren;");
        ret = ret.replaceAll("\u00A5", "&yen;");
        ret = ret.replaceAll("\u00A6", "&brvbar;");
        ret = ret.replaceAll("\u00A7", "&sect;");
        ret = ret.replaceAll("\u00A8", "&uml;");
        ret = ret.replaceAll("\u00A9", "&copy;");
        ret = ret.replaceAll("\u00AA", "&ordf;");
        ret = ret.replaceAll("\u00AB", "&laquo;");
        ret = ret.replaceAll("\u00AC", "&not;");
        ret = ret.replaceAll("\u00AD", "&shy;");
        ret = ret.replaceAll("\u00AE", "&reg;");
        ret = ret.replaceAll("\u00AF", "&macr;");
        ret = ret.replaceAll("\u00B0", "&deg;");
        ret = ret.replaceAll("\u00B1", "&plusmn;");
        ret = ret.replaceAll("\u00B2", "&sup2;");
        ret = ret.replaceAll("\u00B3", "&sup3;");
        ret = ret.replaceAll("\u00B4", "&acute;");
        ret = ret.replaceAll("\u00B5", "&micro;");
        ret = ret.replaceAll("\u00B6", "&para;");
        ret = ret.replaceAll("\u00B7", "&middot;");
        ret = ret.replaceAll("\u00B8", "&cedil;");
        ret = ret.replaceAll("\u00B9", "&sup1;");
        ret = ret.replaceAll("\u00BA", "&ordm;");
        ret = ret.replaceAll("\u00BB", "&raquo;");
        ret = ret.replaceAll("\u00BC", "&frac14;");
        ret = ret.replaceAll("\u00BD", "&frac12;");
        ret = ret.replaceAll("\u00BE", "&frac34;");
        ret = ret.replaceAll("\u00BF", "&iquest;");
        ret = ret.replaceAll("\u00D7", "&times;");
        ret = ret.replaceAll("\u00F7", "&divide;");

        ret = ret.replaceAll("\u00C0", "&Agrave;");
        ret = ret.replaceAll("\u00C1", "&Aacute;");
        ret = ret.replaceAll("\u00C2", "&Acirc;");
        ret = ret.replaceAll("\u00C3", "&Atilde;");
        ret = ret.replaceAll("\u00C4", "&Auml;");
        ret = ret.replaceAll("\u00C5", "&Aring;");
        ret = ret.replaceAll("\u00C6", "&AElig;");
        ret = ret.replaceAll("\u00C7", "&Ccedil;");
        ret = ret.replaceAll("\u00C8", "&Egrave;");
        ret = ret.replaceAll("\u00C9", "&Eacute;");
        ret = ret.replaceAll("\u00CA", "&Ecirc;");
        ret = ret.replaceAll("\u00CB", "&Euml;");
        ret = ret.replaceAll("\u00CC", "&Igrave;");
        ret = ret.replaceAll("\u00CD", "&Iacute;");
        ret = ret.replaceAll("\u00CE", "&Icirc;");
        ret = ret.replaceAll("\u00CF", "&Iuml;");
        ret = ret.replaceAll("\u00D0", "&ETH;");
        ret = ret.replaceAll("\u00D1", "&Ntilde;");
        ret = ret.replaceAll("\u00D2", "&Ograve;");
        ret = ret.replaceAll("\u00D3", "&Oacute;");
        ret = ret.replaceAll("\u00D4", "&Ocirc;");
        ret = ret.replaceAll("\u00D5", "&Otilde;");
        ret = ret.replaceAll("\u00D6", "&Ouml;");
        ret = ret.replaceAll("\u00D8", "&Oslash;");
        ret = ret.replaceAll("\u00D9", "&Ugrave;");
        ret = ret.replaceAll("\u00DA", "&Uacute;");
        ret = ret.replaceAll("\u00DB", "&Ucirc;");
        ret = ret.replaceAll("\u00DC", "&Uuml;");
        ret = ret.replaceAll("\u00DD", "&Yacute;");
        ret = ret.replaceAll("\u00DE", "&THORN;");
        ret = ret.replaceAll("\u00DF", "&szlig;");

        ret = ret.replaceAll("\u00E0", "&agrave;");
        ret = ret.replaceAll("\u00E1", "&aacute;");
        ret = ret.replaceAll("\u00E2", "&acirc;");
        ret = ret.replaceAll("\u00E3", "&atilde;");
        ret = ret.replaceAll("\u00E4", "&auml;");
        ret = ret.replaceAll("\u00E5", "&aring;");
        ret = ret.replaceAll("\u00E6", "&aelig;");
        ret = ret.replaceAll("\u00E7", "&ccedil;");
        ret = ret.replaceAll("\u00E8", "&egrave;");
        ret = ret.replaceAll("\u00E9", "&eacute;");
        ret = ret.replaceAll("\u00EA", "&ecirc;");
        ret = ret.replaceAll("\u00EB", "&euml;");
        ret = ret.replaceAll("\u00EC", "&igrave;");
        ret = ret.replaceAll("\u00ED", "&iacute;");
        ret = ret.replaceAll("\u00EE", "&icirc;");
        ret = ret.replaceAll("\u00EF", "&iuml;");
        ret = ret.replaceAll("\u00F0", "&eth;");
        ret = ret.replaceAll("\u00F1", "&ntilde;");
        ret = ret.replaceAll("\u00F2", "&ograve;");
        ret = ret.replaceAll("\u00F3", "&oacute;");
        ret = ret.replaceAll("\u00F4", "&ocirc;");
        ret = ret.replaceAll("\u00F5", "&otilde;");
        ret = ret.replaceAll("\u00F6", "&ouml;");
        ret = ret.replaceAll("\u00F8", "&oslash;");
        ret = ret.replaceAll("\u00F9", "&ugrave;");
        ret = ret.replaceAll("\u00FA", "&uacute;");
        ret = ret.replaceAll("\u00FB", "&ucirc;");
        ret = ret.replaceAll("\u00FC", "&uuml;");
        ret = ret.replaceAll("\u00FD", "&yacute;");
        ret = ret.replaceAll("\u00FE", "&thorn;");
        ret = ret.replaceAll("\u00FF", "&yuml;");

        return ret;
    }

    /**
     * Returns url decoded string.
     *
     * @param srcString a String
     * @return a String
     */
    public static String URLDecodedString(String srcString)
    {
        String ret = srcString;
        try {
            // URLDecoder also turns '+' into a space. A malformed escape such as "%zz" throws, and
            // the input comes back unchanged.
            ret = URLDecoder.decode(srcString, "UTF-8");
        } catch (Exception e) { }
        return ret;
    }

    /**
     * Returns url encoded string.
     *
     * @param srcString a String
     * @return a String
     */
    public static String URLEncodedString(String srcString)
    {
        String ret = srcString;
        try {
            // URLEncoder uses form encoding, so spaces become '+', unlike
            // getStringByAddingPercentEscapes, which gives "%20". On failure the input is returned
            // as is.
            ret = URLEncoder.encode(srcString, "UTF-8");
        } catch (Exception e) { }
        return ret;
    }

    /**
     * Returns a capitalized string.
     *
     * @param srcString a String
     * @return a String
     */
    public static String capitalize(String srcString)
    {
        // Only the first character is upper-cased, in the default locale: "abc" gives "Abc" and ""
        // gives "". Null throws.
        String ret = srcString.length() > 0 ? srcString.substring(0, 1).toUpperCase() : "";
        if ( srcString.length() > 1 ) {
            ret += srcString.substring(1);
        }
        return ret;
    }

    /**
     * Returns the comparison result of two strings, treating null as an empty string.
     *
     * @param string a String
     * @param other a String
     * @return an int
     */
    public static int compareTo(String string, String other) {
        // Null compares as "", so compareTo(null, "") is 0 and null sorts before any non-empty
        // string.
        return BKString.safeString(string).compareTo(BKString.safeString(other));
    }

    /**
     * Returns comparison result for string with version format.
     * Returns 1 or 0 or -1 depending on comparison.
     *
     * @param version a String
     * @param withVersion a String
     * @return an int
     */
    public static int compareVersion(String version, String withVersion)
    {
        ArrayList<String> tokens0 = getComponentsSeparatedByString(version, ".");
        ArrayList<String> tokens1 = getComponentsSeparatedByString(withVersion, ".");

        // Components are compared as integers, so "1.10" is newer than "1.9". Both strings must
        // hold only dot-separated integers, otherwise parseInt throws. A missing component counts
        // as 0, so "1.2" is older than "1.2.1" and equal to "1.2.0".
        for ( int i=0; i < Math.max(tokens0.size(), tokens1.size()); i++ ) {
            int n0 = i < tokens0.size() ? Integer.parseInt(tokens0.get(i)) : 0;
            int n1 = i < tokens1.size() ? Integer.parseInt(tokens1.get(i)) : 0;
            if ( n0 > n1 ) {
                return 1;
            }
            else if ( n0 < n1 ) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Returns a byte array with given string.
     *
     * @param string a String
     * @return a byte array
     */
    public static ArrayList<Byte> getByteArrayWithString(String string)
    {
        // getBytes() uses the platform default charset; getStringWithByteArray decodes with the
        // same default, so the two round-trip.
        byte[] byteArray = string.getBytes();
        ArrayList<Byte> byteArrayList = new ArrayList<Byte>(byteArray.length);
        for ( int i=0; i < byteArray.length; i++) {
            byteArrayList.add(byteArray[i]);
        }
        return byteArrayList;
    }

    /**
     * Returns a byte array converted using given encoding name.
     *
     * @param string a String
     * @param encodingName a String
     * @return a byte array
     */
    public static byte[] getBytesUsingEncoding(String string, String encodingName)
    {
        try {
            // An unknown encoding name or a null string gives null instead of throwing.
            return string.getBytes(encodingName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a list of token strings, respectively separated by given string.
     *
     * @param srcString a String
     * @param string a String
     * @return an array list for strings
     */
    public static ArrayList<String> getComponentsSeparatedByString(String srcString, String string)
    {
        // Pattern.quote makes the separator literal, so "." splits on dots rather than any
        // character. Limit -1 keeps trailing empty strings: "a.b." gives ["a", "b", ""], and ""
        // gives a single empty string.
        return new ArrayList<String>(Arrays.asList(srcString.split(Pattern.quote(string), -1)));
    }

    /**
     * Returns a double value parsed from the string.
     *
     * @param string a String
     * @return a double
     */
    public static double getDoubleValue(String string)
    {
        double ret;
        try {
            // Null or unparsable text gives 0, which callers cannot tell from a real 0.
            // parseDouble accepts surrounding whitespace.
            ret = Double.parseDouble(string);
        } catch (Exception e) {
            ret = 0;
        }
        return ret;
    }

    /**
     * Returns a float value parsed from the string.
     *
     * @param string a String
     * @return a float
     */
    public static float getFloatValue(String string)
    {
        float ret = 0;
        try {
            // Same rules as getDoubleValue: null or unparsable text gives 0.
            ret = Float.parseFloat(string);
        } catch (Exception e) {
            ret = 0;
        }
        return ret;
    }

    /**
     * Returns a integer value parsed from the string.
     *
     * @param string a String
     * @return an int
     */
    public static int getIntegerValue(String string)
    {
        int ret = 0;
        try {
            // parseInt rejects surrounding whitespace and values outside the int range; both give
            // 0, as do null and non-numeric text.
            ret = Integer.parseInt(string);
        } catch (Exception e) {
            ret = 0;
        }
        return ret;
    }

    /**
     * Returns a last path component.
     *
     * @param path a String
     * @return a String
     */
    public static String getLastPathComponent(String path)
    {
        File file = new File(path);
        // File drops a trailing separator, so "a/b/" gives "b" and "a/b/c.txt" gives "c.txt".
        return file.getName();
    }

    /**
     * Returns a long value parsed from the string.
     *
     * @param string a String
     * @return a long
     */
    public static long getLongValue(String string)
    {
        long ret = 0;
        try {
            // Same rules as getIntegerValue, with the long range.
            ret = Long.parseLong(string);
        } catch (Exception e) {
            ret = 0;
        }
        return ret;
    }

    /**
     * Returns a path extension.
     *
     * @param path a String
     * @return a String
     */
    public static String getPathExtension(String path)
    {
        // Splits the whole path on every dot and keeps the last piece: "a.tar.gz" gives "gz",
        // while "file" and "file." give "", since split drops trailing empty strings.
        String[] tokens = path.split("\\.");
        return tokens.length > 1 && !tokens[tokens.length-1].contains(File.separator) ? tokens[tokens.length-1] : "";
    }

    /**
     * Returns a string with its characters in reverse order.
     *
     * @param srcString a String
     * @return a String
     */
    public static String getReversedString(String srcString)
    {
        // StringBuffer.reverse keeps surrogate pairs in order, so characters outside the BMP
        // survive reversal.
        return new StringBuffer(srcString).reverse().toString();
    }

    /**
     * Returns a string with UTF-8 bytes outside printable ASCII, and characters unsafe in URLs,
     * replaced by percent escapes.
     *
     * @param srcString a String
     * @return a String
     */
    public static String getStringByAddingPercentEscapes(String srcString)
    {
        String ret = srcString;
        try {
            byte[] bytes = srcString.getBytes("utf-8");

            StringBuilder sb = new StringBuilder(bytes.length);
            for ( int i=0; i < bytes.length; i++ ) {
                int c = bytes[i];
                // Java bytes are signed, so UTF-8 bytes above 0x7F arrive negative; adding 256
                // restores the 0 to 255 range, e.g. 0xE2 read as -30 becomes 226.
                if ( c < 0 ) c += 256;
                // Controls, space, DEL and every non-ASCII byte are escaped along with the listed
                // punctuation; other printable ASCII, including '/', '?', '&', '=' and '#', passes
                // through unchanged.
                if ( c <= 0x20 || c >= 0x7f
                        || c == 0x22 || c == 0x25 || c == 0x3c || c == 0x3e || c == 0x20
                        || c == 0x5b || c == 0x5c || c == 0x5d || c == 0x5e || c == 0x60
                        || c == 0x7b || c == 0x7c || c == 0x7d ) {
                    // Emits a percent sign and two uppercase hex digits, so a space becomes "%20"
                    // and each byte of a multibyte character is escaped on its own, e.g. "é"
                    // becomes "%C3%A9".
                    sb.append(String.format("%%%02X", c));
                }
                else {
                    // Only bytes below 0x7F reach here, so the cast gives the same ASCII
                    // character.
                    sb.append((char) c);
                }
            }
            ret = sb.toString();
        } catch (UnsupportedEncodingException e) { }
        return ret;
    }

    /**
     * Returns a string by appending given path component.
     *
     * @param srcString a String
     * @param pathComponent a String
     * @return a String
     */
    public static String getStringByAppendingPathComponent(String srcString, String pathComponent)
    {
        // File puts one separator between the parts: "a" and "b.txt" give "a/b.txt", and an empty
        // first part gives "/b.txt".
        File file = new File(srcString, pathComponent);
        return file.getPath();
    }

    /**
     * Returns a string by appending with given path extension.
     *
     * @param string a String
     * @param pathExtension a String
     * @return a String
     */
    public static String getStringByAppendingPathExtension(String string, String pathExtension)
    {
        // "a" with "txt" gives "a.txt"; a null part is written as "null".
        return String.format("%s.%s", string, pathExtension);
    }

    /**
     * Returns a string by concatenating given string.
     *
     * @param srcString a String
     * @param string a String
     * @return a String
     */
    public static String getStringByAppendingString(String srcString, String string)
    {
        return srcString.concat(string);
    }

    /**
     * Returns a string by deleting last path component.
     *
     * @param path a String
     * @return a String
     */
    public static String getStringByDeletingLastPathComponent(String path)
    {
        String ret = "";
        File file = new File(path);
        // A path without a separator has no parent; "" is returned then instead of null, so
        // "c.txt" gives "" and "a/b/c.txt" gives "a/b".
        String parent = file.getParent();
        if ( parent != null ) ret = parent;
        return ret;
    }

    /**
     * Returns a string by deleting path extension.
     *
     * @param path a String
     * @return a String
     */
    public static String getStringByDeletingPathExtension(String path)
    {
        String ret = path;
        String[] tokens = path.split("\\.");
        if ( tokens.length > 1 && !tokens[tokens.length-1].contains(File.separator) ) {
            String ext = tokens[tokens.length-1];
            // Cuts the extension plus its dot, so "a.tar.gz" becomes "a.tar". A name with no dot,
            // or ending in a dot, comes back unchanged because split yields one token.
            ret = path.substring(0, path.length() - (ext.length() + 1));
        }
        return ret;
    }

    /**
     * Returns a string by ignoring newlines.
     *
     * @param string a String
     * @return a String
     */
    public static String getStringByIgnoringNewline(String string)
    {
        // Only "\n" is replaced; the "\r" of a CRLF stays, so "a\r\nb" becomes "a\r b".
        return string.replaceAll("\n", " ");
    }

    /**
     * Returns a string by ignoring spaces.
     *
     * @param string a String
     * @return a String
     */
    public static String getStringByIgnoringSpace(String string)
    {
        // Only the ASCII space is removed; tabs and newlines stay.
        return string.replaceAll(" ", "");
    }

    /**
     * Returns a string by replacing path extension.
     *
     * @param pathString a String
     * @param replacement a String
     * @return a String
     */
    public static String getStringByReplacingPathExtension(String pathString, String replacement)
    {
        // "a.txt" with "md" gives "a.md"; a name without an extension just gains one, "a" gives
        // "a.md".
        return getStringByAppendingPathExtension(getStringByDeletingPathExtension(pathString), replacement);
    }

    /**
     * Returns a string by trimming whitespaces in both ends.
     *
     * @param string a String
     * @return a String
     */
    public static String getStringByTrimmingWhitespaces(String string)
    {
        String ret;
        // Without Unicode flags \s covers only ASCII whitespace such as space, tab and line
        // breaks, so a non-breaking space at either end is kept.
        ret = string.replaceAll("(^\\s+)|(\\s+$)", "");
        return ret;
    }

    /**
     * Returns a string by converting escaped newlines in source string.
     *
     * @param string a String
     * @return a String
     */
    public static String getStringByUnescapingNewline(String string)
    {
        // The regex matches a literal backslash followed by "n" and turns those two characters
        // into one newline.
        return string.replaceAll("\\\\n", "\n");
    }

    /**
     * Returns a string with a byte array.
     *
     * @param byteArray a byte array
     * @return a String
     */
    public static String getStringWithByteArray(ArrayList<Byte> byteArray)
    {
        int length = byteArray.size();
        byte[] b = new byte[length];
        for ( int i=0; i < length; i++ ) {
            b[i] = byteArray.get(i);
        }

        // Decodes with the platform default charset, matching getByteArrayWithString.
        return new String(b, 0, length);
    }

    /**
     * Returns a string with the contents of a file.
     *
     * @param path a String
     * @return a String
     */
    public static String getStringWithContentsOfFile(String path)
    {
        try {
            FileInputStream fis = new FileInputStream(path);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader br = new BufferedReader(isr);

            StringBuilder sb = new StringBuilder();
            try {
                for ( ; ; ) {
                    // readLine strips "\n", "\r\n" or "\r" and one "\n" is added back per line, so
                    // line ends become "\n" and the result always ends with "\n" unless the file is
                    // empty.
                    String line = br.readLine();
                    if ( line == null ) break;
                    sb.append(line).append("\n");
                }
            } finally {
                br.close();
            }

            return sb.toString();
        } catch (Exception e) {
            // Any failure, such as a missing file, gives null.
            return null;
        }
    }

    /**
     * Returns a string with contents of a url.
     *
     * @param url a Uri
     * @return a String
     */
    public static String getStringWithContentsOfURL(Uri url)
    {
        try {
            InputStreamReader isr = new InputStreamReader(URLUtils.getInputStream(url), "UTF-8");
            BufferedReader br = new BufferedReader(isr);

            StringBuilder sb = new StringBuilder();
            try {
                for ( ; ; ) {
                    // Same line handling as getStringWithContentsOfFile: endings become "\n" and a
                    // final "\n" is added. Any failure gives null.
                    String line = br.readLine();
                    if ( line == null ) break;
                    sb.append(line).append("\n");
                }
            } finally {
                br.close();
            }

            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns whether a string is email address.
     *
     * @param string a String
     * @return a boolean
     */
    public static boolean isEmailAddress(String string)
    {
        // matches() requires the whole string to be an address, so surrounding text or spaces give
        // false. Null throws.
        return Patterns.EMAIL_ADDRESS.matcher(string).matches();
    }

    /**
     * Returns whether string matches pattern.
     *
     * @param string a String
     * @param pattern a String
     * @return a boolean
     */
    public static boolean matchesStringWithPattern(String string, String pattern)
    {
        try {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(string);

            // Unlike searchStringWithPattern, the whole string must match. An invalid pattern or
            // null input gives false.
            return m.matches();
        } catch (Exception e) { return false; }
    }

    /**
     * Returns a md5 string with given string.
     *
     * @param string a String
     * @return a String
     */
    public static String md5String(String string)
    {
        String ret = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            // Hashing the UTF-8 bytes keeps the digest independent of the platform charset.
            md.update(string.getBytes("UTF-8"));
            byte[] digest = md.digest();
            for ( byte b : digest ) {
                // For a byte argument %x prints the unsigned 8-bit value, so -1 becomes "ff" and
                // the result is always 32 lowercase hex digits.
                sb.append(String.format("%02x", b));
            }
            ret = sb.toString();
        } catch (Exception e) {
            // Any failure, including a null argument, yields "" rather than null.
            ret = "";
        }
        return ret;
    }

    /**
     * Returns a string if not null or empty string otherwise.
     *
     * @param string a String
     * @return a String
     */
    public static String safeString(String string)
    {
        return string == null ? "" : string;
    }

    /**
     * Returns map from a query string with name-value pairs.
     *
     * @param string a String
     * @return a HashMap
     */
    public static <T> HashMap<String,T> toParams(String string)
    {
        HashMap<String,T> newParams = new HashMap<String,T>();

        // Group 1 is a name without '=', ',' or space; group 2 is either a double-quoted value,
        // which may hold commas, or everything up to the next comma. a=1, b="x,y" gives a="1" and
        // b="x,y". Unquoted values keep any spaces before the comma.
        String reString = "([^=, ]+)=(\"([^\"]*)\"|[^,]+)";
        Pattern pattern = Pattern.compile(reString);
        Matcher matcher = pattern.matcher(string);

        while ( matcher.find() ) {
            String name = matcher.group(1);
            String value = matcher.group(2);
            if ( value.startsWith("\"") ) {
                // Group 3 is the text inside the quotes, without them.
                value = matcher.group(3);
            }
            // The cast is unchecked: every value is a String, so a caller choosing another T fails
            // only where it reads the value. A repeated name keeps its last value.
            newParams.put(name, (T) value);
        }

        return newParams;
    }

    /**
     * Returns the time interval in milliseconds in a time string.
     *
     * @param string a String
     * @return a long
     */
    public static long toTimeInterval(String string)
    {
        // The pattern is searched for, not matched against the whole string, so digits anywhere
        // choose the branch; a string with no digit gives 0.
        Matcher m = searchStringWithPattern(string, "([0-9]+:)?([0-9]+:)?[0-9]+(\\.[0-9]+)?");
        if ( m != null ) {
            // Group 1 is set once there is at least one colon. "01:30" fills group 1 only and
            // takes mm:ss, "1:02:03" fills groups 1 and 2 and takes HH:mm:ss, and group 3, the
            // fraction, selects the .SSS variants.
            if ( m.group(1) != null ) {
                if ( m.group(3) != null ) {
                    // The whole input string, not just the matched text, is handed to the parser.
                    if ( m.group(2) != null ) return DateUtils.getTimeWithString(string, "HH:mm:ss.SSS");
                    else return DateUtils.getTimeWithString(string, "mm:ss.SSS");
                }
                else {
                    if ( m.group(2) != null ) return DateUtils.getTimeWithString(string, "HH:mm:ss");
                    else return DateUtils.getTimeWithString(string, "mm:ss");
                }
            }
            else {
                // With no colon the string is read as seconds, e.g. "2.5" gives 2500. The whole
                // string must parse as a float, so "2.5s" gives 0.
                return (long) (1000.0f * BKString.getFloatValue(string));
            }
        }
        return 0;
    }

    /**
     * Write a String to a UTF-8 encoded file.
     *
     * @param string a String
     * @param path a String
     * @return whether the file is written
     */
    public static boolean writeStringToFile(String string, String path)
    {
        try {
            // Parent directories are created only when the file is missing.
            if ( !BKFileManager.fileExistsAtPath(path) ) {
                BKFileManager.createDirectoryAtPath(BKString.getStringByDeletingLastPathComponent(path), true);
            }

            // FileOutputStream truncates, so no part of longer earlier content remains.
            FileOutputStream fileOutputStream = new FileOutputStream(path);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
            Writer bufferedWriter = new BufferedWriter(outputStreamWriter);
            try {
                bufferedWriter.write(string);
            } finally {
                bufferedWriter.close();
            }

            // Any exception on the way, including directory creation or writing, gives false
            // instead.
            return true;
        } catch (Exception e) { return false; }
    }

}
