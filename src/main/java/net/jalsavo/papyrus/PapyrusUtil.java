/*
 * Static color helpers that parse "#" hex codes into ARGB ints and invert colors for the night
 * theme.
 */
package net.jalsavo.papyrus;

import android.graphics.Color;

public class PapyrusUtil {
    /**
     * Digits give 0 to 9 and letters count up from 10 starting at 'a' or 'A', so a to f and A to F
     * yield 10 to 15; any character that is neither letter nor digit yields 0.
     */
    private static int c2h(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        } else if (c >= 'a' && c <= 'z') {
            return c - 'a' + 10;
        } else if (c >= 'A' && c <= 'Z') {
            return c - 'A' + 10;
        }
        return 0;
    }

    public static int getColorForTheme(String theme, int color) {
        int convertedColor;
        // Night inverts each RGB channel and keeps alpha, so 0xFF204060 becomes 0xFFDFBF9F; any
        // other theme returns the color unchanged.
        if (theme.equals("Night")) {
            final int r = 255 - Color.red(color);
            final int g = 255 - Color.green(color);
            final int b = 255 - Color.blue(color);
            final int a = Color.alpha(color);
            convertedColor = Color.argb(a, r, g, b);
        } else {
            convertedColor = color;
        }
        return convertedColor;
    }

    public static int getColorFromString(String colorCode) {
        int red;
        int green;
        int blue;
        int alpha;

        red = green = blue = 0;
        alpha = 0xff;

        // Input that does not start with '#' or is shorter than 4 characters falls back to opaque
        // black.
        if (colorCode.charAt(0) != '#' || colorCode.length() < 4) {
            return Color.argb(alpha, red, green, blue);
        }

        // Length picks the layout: 9 or more is #RRGGBBAA with alpha in the last pair, 7 or 8 is
        // #RRGGBB, 5 or 6 is #RGBA, and 4 is #RGB; characters beyond those read are ignored.
        if (colorCode.length() >= 9) {
            red = c2h(colorCode.charAt(1))*16 + c2h(colorCode.charAt(2));
            green = c2h(colorCode.charAt(3))*16 + c2h(colorCode.charAt(4));
            blue = c2h(colorCode.charAt(5))*16 + c2h(colorCode.charAt(6));
            alpha = c2h(colorCode.charAt(7))*16 + c2h(colorCode.charAt(8));
        } else if (colorCode.length() >= 7) {
            red = c2h(colorCode.charAt(1))*16 + c2h(colorCode.charAt(2));
            green = c2h(colorCode.charAt(3))*16 + c2h(colorCode.charAt(4));
            blue = c2h(colorCode.charAt(5))*16 + c2h(colorCode.charAt(6));
            alpha = 0xff;
        } else if (colorCode.length() >= 5) {
            // Short forms double each digit, so "#f80" gives red 15*16+15=255, green 136 and blue
            // 0.
            red = c2h(colorCode.charAt(1))*16 + c2h(colorCode.charAt(1));
            green = c2h(colorCode.charAt(2))*16 + c2h(colorCode.charAt(2));
            blue = c2h(colorCode.charAt(3))*16 + c2h(colorCode.charAt(3));
            alpha = c2h(colorCode.charAt(4))*16 + c2h(colorCode.charAt(4));
        } else {
            red = c2h(colorCode.charAt(1))*16 + c2h(colorCode.charAt(1));
            green = c2h(colorCode.charAt(2))*16 + c2h(colorCode.charAt(2));
            blue = c2h(colorCode.charAt(3))*16 + c2h(colorCode.charAt(3));
            alpha = 0xff;
        }

        return Color.argb(alpha, red, green , blue);
    }
}
