package net.jalsavo.papyrus.basekit;

import net.jalsavo.papyrus.PapyrusFont;
import net.jalsavo.papyrus.PapyrusFontFactory;
import net.jalsavo.papyrus.sbml.Font;

/**
 * Fonts and colors of the app's labels from the asset Fonts.json (see LocalizedFonts), by section
 * and key, e.g. ("MarksView", "TitleLabel").
 */
public class FontUtils {

    /**
     * Point sizes are given to the font factory in units of 15 points, as the layout code does.
     */
    private static final float POINTS_PER_UNIT = 15.0f;

    /**
     * The "text", "select" or "highlight" color of the entry (its textColor, selectedColor or
     * highlightColor), or 0 when it is not set.
     */
    public static int getFontColor(String section, String key, String colorKey) {
        LocalizedFonts fonts = LocalizedFonts.getLocalizedFonts();
        if (fonts == null) {
            return 0;
        }
        String value;
        if (colorKey.equals("select")) {
            value = fonts.getSelectedColor(section, key);
        } else if (colorKey.equals("highlight")) {
            value = fonts.getHighlightColor(section, key);
        } else {
            value = fonts.getTextColor(section, key);
        }
        return (value != null && value.length() > 0) ? ColorUtils.getColorFromString(value) : 0;
    }

    /**
     * The font of the entry, or null when Fonts.json gives it no name or size.
     */
    public static PapyrusFont getLocalizedFont(String section, String key) {
        LocalizedFonts fonts = LocalizedFonts.getLocalizedFonts();
        if (fonts == null) {
            return null;
        }
        String fontName = fonts.getFontName(section, key);
        Integer fontSize = fonts.getFontSize(section, key);
        if (fontName == null || fontSize == null) {
            return null;
        }
        return (PapyrusFont)PapyrusFontFactory.getInstance().createFont(fontName, fontSize / POINTS_PER_UNIT, Font.WEIGHT_NORMAL, 0, false);
    }

    public static PapyrusFont getSystemFontWithSize(float size) {
        return (PapyrusFont)PapyrusFontFactory.getInstance().createFont("sans-serif", size / POINTS_PER_UNIT, Font.WEIGHT_NORMAL, 0, false);
    }
}
