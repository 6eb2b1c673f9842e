/*
 * Builds and caches fonts for book text. Each PapyrusFontFactory instance is shared per base size
 * and scale pair, and turns a family list, relative size, weight and style into a PapyrusFont that
 * wraps a configured TextPaint. A typeface is taken first from the book's custom font faces, then
 * from a chain of family names mapped to files under the assets fonts folder, then from platform
 * typefaces, and finally Typeface.SERIF. Typefaces are cached for the whole process by name. Built
 * fonts are cached per instance until a different book is set. The getInstance overloads pick the
 * shared instance and bind it to a book, so fonts should be taken from the instance just obtained.
 */
package net.jalsavo.papyrus;

import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.FontFactory;

public class PapyrusFontFactory extends FontFactory
{
    /**
     * Process-wide typeface cache. Keys are "family_style" from createTypeface or the raw asset
     * file name from createTypefaceFromAsset. Entries are never removed, and failed asset loads
     * are not stored.
     */
    private static final HashMap<String, Typeface> mTypefaceCache = new HashMap<String, Typeface>();
    /**
     * Shared instances keyed by the formatted base size and scale. Entries live for the process,
     * and access is guarded by synchronizing on this map.
     */
    private static final HashMap<String, PapyrusFontFactory> mInstanceMap = new HashMap<String, PapyrusFontFactory>();
    /**
     * Fonts built by this instance, keyed by family, scaled size, weight and attributes; setBook
     * clears it when the book changes.
     */
    private final HashMap<String, PapyrusFont> mFontCache = new HashMap<String, PapyrusFont>();
    /**
     * Book whose custom font faces createFont tries first; null means only the family chain is
     * used.
     */
    private PapyrusBook mBook;
    /**
     * Pixel size that createFont multiplies by its relative fontSize.
     */
    private float mBaseSize;
    /**
     * Extra multiplier applied only to fonts that are not embedded.
     */
    private float mScale;

    /**
     * The instance is shared, so this clears any book set by an earlier caller. Changing the book
     * empties mFontCache, so fonts built for another book are not returned.
     */
    public static PapyrusFontFactory getInstance()
    {
        PapyrusFontFactory instance = getInstance(getDefaultFontSize(), 1.0f);
        instance.setBook(null);
        return instance;
    }

    /**
     * Works like the no-argument form but with a caller-chosen scale, and also detaches any book
     * from the shared instance.
     */
    public static PapyrusFontFactory getInstance(float scale)
    {
        PapyrusFontFactory instance = getInstance(getDefaultFontSize(), scale);
        instance.setBook(null);
        return instance;
    }

    public static PapyrusFontFactory getInstance(PapyrusBook book, PapyrusBook.Orientation orientation)
    {
        // Base size and scale come from the book's own settings.
        float base = book.getFontSize();
        float scale = book.getFontScale();
        // Tablets in landscape shrink text by 5%. A book scale of 1.2 becomes 1.14, which also
        // selects a different shared instance than portrait does.
        if (BaseKit.isTablet() && orientation == PapyrusBook.Orientation.LANDSCAPE)
        {
            scale *= 0.95f;
        }
        PapyrusFontFactory instance = getInstance(base, scale);
        instance.setBook(book);
        return instance;
    }

    /**
     * Returns the single instance for this size and scale pair, creating it on the first request.
     */
    public static PapyrusFontFactory getInstance(float baseSize, float scale)
    {
        // The key uses six decimal places, so 28 and 1.14 give "28.000000:1.140000". Values that
        // differ only beyond the sixth decimal share an instance.
        String instanceKey = String.format(Locale.US, "%f:%f", baseSize, scale);
        PapyrusFontFactory instance;
        synchronized(mInstanceMap) {
            instance = mInstanceMap.get(instanceKey);
            if (instance == null) {
                instance = new PapyrusFontFactory(baseSize, scale);
                mInstanceMap.put(instanceKey, instance);
            }
        }
        return instance;
    }

    /**
     * This constructor is public, so building an instance directly bypasses the shared map and
     * gives it its own font cache.
     */
    public PapyrusFontFactory(float baseSize, float scale) {
        mBaseSize = baseSize;
        mScale = scale;
    }

    /**
     * Returns a platform typeface for a family name and Typeface style constant. It is created on
     * the first request for that pair and reused after that.
     */
    public static Typeface createTypeface(String familyName, int style)
    {
        final String cacheKey = String.format(Locale.US, "%s_%d", familyName, style);
        Typeface typeface = mTypefaceCache.get(cacheKey);
        if (typeface == null) {
            Log.d("papyrus", String.format("typeface cache missing: %s", cacheKey));
            typeface = Typeface.create(familyName, style);
            mTypefaceCache.put(cacheKey, typeface);
        }
        return typeface;
    }

    /**
     * Loads a font file from the assets fonts folder and returns null when loading throws.
     * Successful loads are cached under the name as given; failures are not cached, so a missing
     * file is retried and logged on every call.
     */
    public static Typeface createTypefaceFromAsset(String fileName)
    {
        Typeface typeface = mTypefaceCache.get(fileName);
        if (typeface == null) {
            Log.d("papyrus", String.format("typeface cache missing: %s", fileName));
            AssetManager assets = BaseKit.getAssetManager();
            try {
                // The asset path uses the name after it passes through
                // BKString.getStringByIgnoringSpace, but the cache key keeps the original name.
                typeface = Typeface.createFromAsset(assets, "fonts/" + BKString.getStringByIgnoringSpace(fileName));
                mTypefaceCache.put(fileName, typeface);
            } catch (Exception e) {
                typeface = null;
            }
        }
        return typeface;
    }

    /**
     * The default base size is 14 scaled pixels, so a scaledDensity of 2.0 gives 28.
     */
    public static float getDefaultFontSize()
    {
        DisplayMetrics metrics = BaseKit.getDisplayMetrics();
        float fontSize = 14 * metrics.scaledDensity;
        return fontSize;
    }

    /**
     * Compares by reference, so passing the same book again keeps the cached fonts.
     */
    private void setBook(PapyrusBook book) {
        if (mBook != book) {
            mFontCache.clear();
        }
        mBook = book;
    }

    /**
     * fontSize is relative: it multiplies mBaseSize, and fonts that are not embedded are also
     * multiplied by mScale. The typeface lookup runs only on a cache miss. isBold and isItalic
     * stay true only when no matched face already gives that style; italic is then drawn as a skew
     * and bold is handed to PapyrusFont.
     */
    @Override
    public Font createFont(String fontFamily, float fontSize, int fontWeight, int fontAttr, boolean isEmbedded)
    {
        boolean isBold = fontWeight >= Font.WEIGHT_BOLD;
        boolean isItalic = (fontAttr & Font.STYLE_ITALIC) != 0;
        // Example: fontSize 1.0, mBaseSize 28 and mScale 1.14 give bodySize 28 and scaledSize
        // 31.92. With isEmbedded true the scale is 1 and scaledSize stays 28.
        float bodySize = fontSize * mBaseSize;
        float scale = isEmbedded ? 1 : mScale;
        float scaledSize = bodySize * scale;
        // The key is built before an empty family is replaced by serif, so empty and "serif"
        // requests are cached separately. The size is multiplied by 10 and printed with six
        // decimals, so 31.92 becomes "319.200000".
        final String fontKey = String.format(Locale.US, "%s_%f_%d_%d", fontFamily, scaledSize * 10, fontWeight, fontAttr);
        PapyrusFont font = mFontCache.get(fontKey);
        if (font == null) {
            Typeface typeface = null;

            // An empty family falls back to serif for both the custom-face lookup and the family
            // chain.
            if (fontFamily.length() == 0) {
                fontFamily = "serif";
            }

            // The list is comma-separated in priority order, such as "RixGoM, sans-serif", and
            // each entry is trimmed before matching.
            String[] fontFamilies = fontFamily.split(",");
            String fontName;

            fontName = null;
            // Custom faces are looked up with the whole, unsplit family string plus the weight and
            // attributes.
            if (mBook != null) {
                PapyrusFontFace fontFace = mBook.getCustomFontFaceWithFontFamily(fontFamily, fontWeight, fontAttr);
                if (fontFace != null) {
                    fontName = mBook.getFontNameForCustomFontFace(fontFace);
                }
                if (fontName != null) {
                    String fontPath = mBook.getResourcePathWithName(fontName, "Fonts");
                    // Embedded books read the font through the AssetManager and other books from a
                    // file path. Any exception leaves typeface null, so the family chain below is
                    // tried.
                    if (mBook.isEmbedded()) {
                        AssetManager assets = BaseKit.getAssetManager();
                        try {
                            typeface = Typeface.createFromAsset(assets, fontPath);
                        } catch (Exception e) {
                            // do nothing
                        }
                    } else {
                        try {
                            typeface = Typeface.createFromFile(fontPath);
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }
            }

            if (typeface == null) {
                // Walks the families in order and stops at the first one that yields a typeface.
                for (int i = 0; i < fontFamilies.length; i++) {
                    String family = fontFamilies[i].trim();

                    /* generic font family names */
                    if (family.equals("serif")) {
                        // A bold face file already draws bold, so isBold is cleared when it loads.
                        // If only the medium file loads, isBold stays true.
                        if (isBold) {
                            typeface = createTypefaceFromAsset("KoPubBatangBold.ttf");
                            if (typeface != null) {
                                isBold = false;
                            }
                        }
                        if (typeface == null) {
                            typeface = createTypefaceFromAsset("KoPubBatangMedium.ttf");
                        }
                        if (typeface == null) {
                            // Last resort for the generic family: the platform typeface is
                            // requested in bold style, so the flag is cleared once it exists.
                            typeface = Typeface.create(family, isBold ? Typeface.BOLD : Typeface.NORMAL);
                            if (typeface != null) {
                                isBold = false;
                            }
                        }
                    } else if (family.equals("sans-serif")) {
                        // Same bold, then medium, then platform order as serif, using the
                        // sans-serif files.
                        if (isBold) {
                            typeface = createTypefaceFromAsset("KoPubDotumBold.ttf");
                            if (typeface != null) {
                                isBold = false;
                            }
                        }
                        if (typeface == null) {
                            typeface = createTypefaceFromAsset("KoPubDotumMedium.ttf");
                        }
                        if (typeface == null) {
                            typeface = Typeface.create(family, isBold ? Typeface.BOLD : Typeface.NORMAL);
                            if (typeface != null) {
                                isBold = false;
                            }
                        }
                    } else if (family.equals("RixGo L") || family.equals("RixGoL")) {
                        // Each named family maps to fixed files, and isBold picks the heavier or
                        // lighter one. On success both flags are cleared, so no extra bold or
                        // slant is added to these faces even when requested.
                        if (isBold) {
                            typeface = createTypefaceFromAsset("KoPubDotumMedium.ttf");
                        } else {
                            typeface = createTypefaceFromAsset("KoPubDotumLight.ttf");
                        }
                        if (typeface != null) {
                            isBold = false;
                            isItalic = false;
                        }
                    } else if (family.equals("RixGo M") || family.equals("RixGoM")) {
                        if (isBold) {
                            typeface = createTypefaceFromAsset("KoPubDotumBold.ttf");
                        } else {
                            typeface = createTypefaceFromAsset("KoPubDotumMedium.ttf");
                        }
                        if (typeface != null) {
                            isBold = false;
                            isItalic = false;
                        }
                    } else if (family.equals("RixGo B") || family.equals("RixGoB")) {
                        // Always uses the bold file, whatever weight was requested.
                        typeface = createTypefaceFromAsset("KoPubDotumBold.ttf");
                        if (typeface != null) {
                            isBold = false;
                            isItalic = false;
                        }
                    } else if (family.equals("RixMj M") || family.equals("RixMjM")) {
                        if (isBold) {
                            typeface = createTypefaceFromAsset("KoPubBatangBold.ttf");
                        } else {
                            typeface = createTypefaceFromAsset("KoPubBatangMedium.ttf");
                        }
                        if (typeface != null) {
                            isBold = false;
                            isItalic = false;
                        }
                    } else if (family.equals("RixMj B") || family.equals("RixMjB")) {
                        typeface = createTypefaceFromAsset("KoPubBatangBold.ttf");
                        if (typeface != null) {
                            isBold = false;
                            isItalic = false;
                        }
                    } else if (family.equals("eOpenBooks")) {
                        typeface = createTypefaceFromAsset("KoPubBatangMedium.ttf");
                        if (typeface != null) {
                            isBold = false;
                            isItalic = false;
                        }
                    } else if (family.equals("DroidSansMono")) {
                        typeface = createTypefaceFromAsset("KoPubDotumMedium.ttf");
                        if (typeface != null) {
                            isBold = false;
                            isItalic = false;
                        }
                    } else if (family.equals("BMJUA")) {
                        typeface = createTypefaceFromAsset("BMJUA_ttf.ttf");
                        if (typeface != null) {
                            isBold = false;
                            isItalic = false;
                        }
                    } else {
                        // Unknown families are tried as assets named after the family, first .ttf
                        // and then .otf, so "Foo" tries fonts/Foo.ttf and then fonts/Foo.otf.
                        typeface = createTypefaceFromAsset(family + ".ttf");
                        if (typeface == null) {
                            typeface = createTypefaceFromAsset(family + ".otf");
                        }
                        if (typeface != null) {
                            isBold = false;
                            isItalic = false;
                        }
                    }

                    if (typeface != null) {
                        break;
                    }
                }
            }

            // No family matched, so this falls back to the platform serif and keeps isBold and
            // isItalic as requested.
            if (typeface == null) {
                typeface = Typeface.SERIF;
            }

            // Anti-aliasing and subpixel positioning are set on every paint.
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            paint.setTypeface(typeface);
            // The paint gets the scaled pixel size, while PapyrusFont below gets the unscaled
            // relative fontSize.
            paint.setTextSize(scaledSize);
            if (isItalic) {
                // Italic is drawn as a horizontal skew of -0.25 when no italic-capable face was
                // matched.
                paint.setTextSkewX(-0.25f);
            }
            // If isBold is still true here, no face supplied bold, and the flag is passed on to
            // PapyrusFont.
            font = new PapyrusFont(fontSize, paint, isBold);

            mFontCache.put(fontKey, font);
        }
        return font;
    }

    public float getBaseSize() {
        return mBaseSize;
    }

    public float getScale() {
        return mScale;
    }
}
