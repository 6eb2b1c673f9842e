/*
 * Static helpers that look up localized strings, stylesheet colors and fonts through BaseKit and
 * FontUtils, substituting the caller's default when the lookup finds nothing. The color wrappers
 * differ only in the stylesheet key they pass.
 */
package net.jalsavo.papyrus.basekit;

import net.jalsavo.papyrus.PapyrusFont;

public class BKResources {
    public static final String PAPYRUS_NAMESPACE = "http://schemas.android.com/apk/lib/net.jalsavo.papyrus";
    public static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";


    public static String getLocalizedString(int i, String defaultValue) {
        return BaseKit.getLocalizedString(i, defaultValue);
    }

    /**
     * A lookup result of 0 counts as not found, so defaultValue is returned instead.
     */
    public static int getFontColor(String fontName, String stylesheet, String key, int defaultValue) {
        int value = FontUtils.getFontColor(fontName, stylesheet, key);
        return value != 0 ? value : defaultValue;
    }

    public static int getTextColor(String fontName, String stylesheet, int defaultValue) {
        return getFontColor(fontName, stylesheet, "text", defaultValue);
    }

    public static int getSelectColor(String fontName, String stylesheet, int defaultValue) {
        return getFontColor(fontName, stylesheet, "select", defaultValue);
    }

    public static int getHighlightColor(String fontName, String stylesheet, int defaultValue) {
        return getFontColor(fontName, stylesheet, "highlight", defaultValue);
    }

    /**
     * A null font from the lookup falls back to defaultValue.
     */
    public static PapyrusFont getLocalizedFont(String fontName, String stylesheet, PapyrusFont defaultValue) {
        PapyrusFont value = FontUtils.getLocalizedFont(fontName, stylesheet);
        return value != null ? value : defaultValue;
    }
}
