/*
 * Expands ${name} placeholders in a string from a Properties set, by default the system
 * properties, and multiplies numbers joined by '*'.
 */
package dorlato.xutil;

import java.util.Properties;
import java.util.StringTokenizer;

public class PropertyInterpolator {
    public static String prefix = "${";
    public static String suffix = "}";

    public static String expand(String source) {
        return expandWith(source, System.getProperties());
    }

    /**
     * Each pass finds the next prefix from index, splices in the value and moves index just past
     * it, so inserted values are never expanded again. For a${x}b with x=1: left 1, right 4,
     * result a1b, changeLen 1-4 = -3, index 5-3 = 2. A prefix with no later suffix throws
     * IllegalArgumentException.
     */
    public static String expandWith(String source, Properties properties) {
        int index = 0;

        while (true) {
            int left = source.indexOf(prefix, index);
            if (left < 0) {
                break;
            }
            int nameStart = left + prefix.length();
            int right = source.indexOf(suffix, nameStart);
            if (right < 0) {
                throw new IllegalArgumentException("illegal mismatched format ${name} : " + source);
            }
            String name = source.substring(nameStart, right);
            String value = properties.getProperty(name);
            if (value == null) {
                // unknown names are left in place
                value = prefix + name + suffix;
            }
            int segStart = right + suffix.length();
            source = source.substring(0, left) + value + source.substring(segStart);
            int changeLen = value.length() - (prefix.length() + name.length() + suffix.length());
            index = segStart + changeLen;
        }

        return source;
    }

    /**
     * Tokens split on '*' and spaces are multiplied, so "2 * 3*4" gives 24 and empty text gives 1.
     * A non-numeric token throws NumberFormatException, and an overflowing product wraps without
     * error.
     */
    public static long productOf(String text) {
        StringTokenizer tokenizer = new StringTokenizer(text, "* ");
        long value = 1;
        while (tokenizer.hasMoreTokens()) {
            value *= Long.parseLong(tokenizer.nextToken());

        }
        return value;
    }

}
