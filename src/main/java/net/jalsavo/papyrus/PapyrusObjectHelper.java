/*
 * Reads typed layout values from string properties supplied by an Impl and turns them into
 * numbers, colors, enums, geometry, fonts and image sizes. Most accessors fetch the raw string
 * through valueForProperty and treat an empty string as unset, which returns the caller's default.
 * Non-empty strings are parsed by PapyrusObject's static converters, while lengths go back to
 * Impl.resolveLength. Box sides are built from a shorthand value plus per-side sub-properties.
 * Font resolution mutates the FontSpec handed out by the Impl and then passes it to the Impl's
 * font factory.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import lombok.val;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.FontFactory;
import net.jalsavo.papyrus.sbml.FontSpec;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusObjectHelper
{
    /**
     * Supplies the raw property strings and the context needed to read them: image sizes, the font
     * factory and a base FontSpec, the object's boundary, and conversion of a length string to a
     * float. The first argument of resolveLength names the property being resolved, or is empty.
     */
    public interface Impl
    {
        String getProperty(String name);
        PapyrusFontFactory getFontFactory();
        FontSpec getFontSpec();
        Size getImageSize(String imageName);
        Rect getBoundary();
        float resolveLength(String property, String length);
    }

    /**
     * Every lookup and length conversion goes through this object, which is set once by the
     * package-private constructor.
     */
    protected final Impl mImpl;

    PapyrusObjectHelper(Impl impl)
    {
        mImpl = impl;
    }

    /**
     * Parses a leading decimal number and stops at the first character that is not a digit or
     * point, so "12px" gives 12 and an empty string gives 0. A sign counts only at index 0, where
     * it is turned into a digit 0 and falls through; a sign anywhere else ends the parse. Before
     * the point digits build up as ret*10+d, and after it dx grows tenfold per digit. So "-1.5"
     * traces ret=1, then dx=10 and ret=1+5/10, giving -1.5.
     */
    protected static float atof(String s)
    {
        float dx = 1.0f;
        boolean minus = false;
        float ret = 0.0f;

        for (int i = 0; i < s.length(); ++i) {
            int c2 = (int)s.charAt(i);
            switch (c2) {
                case '-':
                case '+':
                    if (i == 0) {
                        if (c2 == '-') {
                            minus = true;
                        }
                        c2 = '0';
                        // FALLTHROUGH
                    } else {
                        return minus ? -ret : ret;
                    }

                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    if (dx == 1.0f) {
                        ret = ret * 10.0f + (float)(c2 - '0');
                    } else {
                        ret += (float)(c2 - '0') / dx;
                        dx *= 10.0f;
                    }
                    continue;

                case '.':
                    dx *= 10.0f;
                    break;

                default:
                    return minus ? -ret : ret;
            }
        }

        return minus ? -ret : ret;
    }

    public String valueForProperty(String name)
    {
        return mImpl.getProperty(name);
    }

    public String valueForProperty(String name, String defaultValue)
    {
        val value = valueForProperty(name);
        return value.length() > 0 ? value : defaultValue;
    }

    public boolean boolValueForProperty(String name, boolean defaultValue)
    {
        val value = valueForProperty(name);
        return (value.length() > 0) ? PapyrusObject.boolForValue(value) : defaultValue;
    }

    public int colorForProperty(String name, int def)
    {
        val value = valueForProperty(name);
        return (value.length() > 0) ? PapyrusObject.colorForValue(value) : def;
    }

    public BKView.BKContentMode contentModeForProperty(String name, BKView.BKContentMode def)
    {
        val value = valueForProperty(name);
        return (value.length() > 0) ? PapyrusObject.contentModeForValue(value) : def;
    }

    public double doubleValueForProperty(String name, double defaultValue)
    {
        val value = valueForProperty(name);
        return (value.length() > 0) ? PapyrusObject.doubleForValue(value) : defaultValue;
    }

    public float floatValueForProperty(String name, float defaultValue)
    {
        val value = valueForProperty(name);
        return (value.length() > 0) ? PapyrusObject.floatForValue(value) : defaultValue;
    }

    protected String fontFamilyForProperty(String basename)
    {
        val value = valueForProperty(String.format("%s-family", basename));
        return (value.length() > 0) ? value : "sans-serif";
    }

    /**
     * The container size is the fallback when the "-size" property is empty, and "1" is used only
     * when that fallback is empty too.
     */
    protected String fontSizeForProperty(String basename, String containerSize)
    {
        val value = valueForProperty(String.format("%s-size", basename), containerSize);
        return (value.length() > 0) ? value : "1";
    }

    public Rect getBoundary()
    {
        return mImpl.getBoundary();
    }

    /**
     * Fixed spacing of 7 density-independent units, converted to pixels for the current display.
     */
    public float getParagraphSpacing()
    {
        return DisplayUtils.DP2PX(7.0f);
    }

    /**
     * A non-zero content-ratio is used directly as the scale; otherwise width wins over height.
     * With a 200x100 image and a width resolving to 50, scale is 0.25 and the result is 50x25.
     * With actual-mode true, an image narrower than that width keeps scale 1, so it is not
     * enlarged. When the Impl reports no image size, the result is 0x0.
     */
    public Size getSizeForImageNamed(String imageName)
    {
        val imageSize = mImpl.getImageSize(imageName);
        float scale = floatValueForProperty("content-ratio", 0);
        float width = 0;
        float height = 0;

        if (imageSize != null) {
            if (scale == 0) {
                val w = resolveLengthForProperty("width");
                val h = resolveLengthForProperty("height");
                val actualMode = boolValueForProperty("actual-mode", false);
                if (w > 0 && imageSize.width > 0) {
                    if (!actualMode || imageSize.width > w) {
                        scale = w/imageSize.width;
                    } else {
                        scale = 1;
                    }
                } else if (h > 0 && imageSize.height > 0 && (!actualMode || imageSize.height > h)) {
                    scale = h/imageSize.height;
                } else {
                    scale = 1;
                }
            }

            width = imageSize.width * scale;
            height = imageSize.height * scale;
        }

        return new Size(width, height);
    }

    public BKGeometry.BKGravity gravityForProperty(String name, BKGeometry.BKGravity def)
    {
        val value = valueForProperty(name);
        return (value.length() > 0) ? PapyrusObject.gravityForValue(value) : def;
    }

    public int intValueForProperty(String name, int defaultValue)
    {
        val value = valueForProperty(name);
        return (value != null && value.length() > 0) ? PapyrusObject.intForValue(value) : defaultValue;
    }

    public BKView.BKLineBreakMode lineBreakModeForProperty(String name, BKView.BKLineBreakMode def)
    {
        val value = valueForProperty(name);
        return (value.length() > 0) ? PapyrusObject.lineBreakModeForValue(value) : def;
    }

    public BKGeometry.BKOrientation orientationForProperty(String name, BKGeometry.BKOrientation def)
    {
        val value = valueForProperty(name);
        return (value.length() > 0) ? PapyrusObject.orientationForValue(value) : def;
    }

    public Point pointForProperty(String name, Point def)
    {
        val value = valueForProperty(name);
        return (value.length() > 0) ? PapyrusObject.pointForValue(value) : def;
    }

    public Rect rectForProperty(String name, Rect def)
    {
        val value = valueForProperty(name);
        return (value.length() > 0) ? PapyrusObject.rectForValue(value) : def;
    }

    /**
     * Family defaults to sans-serif and size to the container size. A size of 8 or more is divided
     * by 14 and rewritten without a unit, so "28" becomes "2.0" and replaces the spec size.
     * "1.5em" stays below 8, keeps its suffix and multiplies the current spec size by 1.5. The
     * FontSpec object returned by the Impl is changed in place before the factory creates the
     * font.
     */
    public PapyrusFont resolveFontForProperty(String basename, String containerSize)
    {
        val family = fontFamilyForProperty(basename);
        val size = fontSizeForProperty(basename, containerSize);
        val noScale = valueForProperty("font-no-scale");

        String newSize = size;
        if (atof(newSize) >= 8) {
            newSize = Float.toString(atof(newSize) / 14);
        }

        FontFactory fontFactory = mImpl.getFontFactory();
        val fontSpec = mImpl.getFontSpec();
        fontSpec.family = family;
        if (newSize.endsWith("em")) {
            fontSpec.size *= atof(newSize);
        } else {
            fontSpec.size = atof(newSize);
        }
        // noScale is left as the spec has it unless the property value is non-empty.
        if (noScale != null && noScale.length() > 0) {
            fontSpec.noScale = PapyrusObject.boolForValue(noScale);
        }

        return (PapyrusFont) fontFactory.createFont(fontSpec);
    }

    /**
     * An empty value gives 0 without calling the Impl. Otherwise the property name is passed
     * along, so the Impl can read the length in that property's context.
     */
    public float resolveLengthForProperty(String name)
    {
        val value = valueForProperty(name);
        return (value != null && value.length() > 0) ? mImpl.resolveLength(name, value) : 0.0f;
    }

    /**
     * Expands a space-separated shorthand in top, right, bottom, left order. One part applies to
     * all sides; two or three parts give top and bottom the first and right and left the second,
     * ignoring any third; four or more take the first four. An empty value means "0 0 0 0". Then a
     * non-empty path-top, path-right, path-bottom or path-left property overrides its side. For
     * example, "4 8" with a "-left" value of "2" yields 4, 8, 4, 2 before length resolution.
     */
    public Side resolveSideForProperty(String path)
    {
        String directions[] = { "-top", "-right", "-bottom", "-left" };
        String defaultValue = "0 0 0 0";
        String value = valueForProperty(path);
        if (value.length() == 0) {
            value = defaultValue;
        }
        String parts[] = value.split(" ");
        String lengths[] = new String[4];
        if (parts.length < 2) {
            lengths[0] = parts[0];
            lengths[1] = lengths[0];
            lengths[2] = lengths[0];
            lengths[3] = lengths[0];
        } else if (parts.length < 4) {
            lengths[0] = parts[0];
            lengths[1] = parts[1];
            lengths[2] = parts[0];
            lengths[3] = parts[1];
        } else {
            lengths[0] = parts[0];
            lengths[1] = parts[1];
            lengths[2] = parts[2];
            lengths[3] = parts[3];
        }
        ArrayList<String> directionsArray = BKArrayList.getArrayWithObjects(directions);
        for (int i = 0; i < 4; i++) {
            String relative = directionsArray.get(i);
            String subPath = String.format("%s%s", path, relative);
            value = valueForProperty(subPath);
            if (value != null && value.length() > 0) {
                lengths[i] = value;
            }
        }
        float top = mImpl.resolveLength("", lengths[0]);
        float right = mImpl.resolveLength("", lengths[1]);
        float bottom = mImpl.resolveLength("", lengths[2]);
        float left = mImpl.resolveLength("", lengths[3]);
        return new Side(top, right, bottom, left);
    }

    /**
     * Expects exactly two comma-separated parts, trimmed and resolved as width and height, as in
     * "10, 20". Any other shape, or an empty value, returns 0x0.
     */
    public Size resolveSizeForProperty(String name)
    {
        val value = valueForProperty(name);
        if (value.length() > 0) {
            val parts = value.split(",");
            if (parts.length == 2) {
                val width = parts[0].trim();
                val height = parts[1].trim();
                val w = mImpl.resolveLength("", width);
                val h = mImpl.resolveLength("", height);
                return new Size(w, h);
            }
        }

        return new Size(0, 0);
    }

    public Size sizeForProperty(String name, Size def)
    {
        val value = valueForProperty(name);
        return (value.length() > 0) ? PapyrusObject.sizeForValue(value) : def;
    }

    public BKView.BKTextAlignment textAlignmentForProperty(String name, BKView.BKTextAlignment def)
    {
        val value = valueForProperty(name);
        return (value.length() > 0) ? PapyrusObject.textAlignmentForValue(value) : def;
    }
}
