/*
 * Resolves theme images and theme colors from the app's assets through one lazily created shared
 * instance. An image lookup first tries a bundled resource named by the image without its
 * extension. It then tries the requested theme's asset registry under themes/<theme>/<group>, and
 * finally the same group in the "Paper" theme. Registries are created on demand and cached per
 * theme and group. At construction the instance reads themes/theme.bon into mThemeInfo, and the
 * color and status-bar getters read per-theme entries from it, falling back to 0 or the default
 * style.
 */
package net.jalsavo.papyrus;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BitmapCache;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.bon.BonParser;
import net.jalsavo.papyrus.bon.BonValue;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusThemeData {

    /**
     * Created by the first getSharedData call and reused afterwards.
     */
    private static PapyrusThemeData sSharedData;

    private AssetManager mAssetManager;
    /**
     * Maps theme name to group name to registry. getImageRegistry fills it lazily, so each
     * theme/group pair gets a single registry instance.
     */
    private HashMap<String, HashMap<String, PapyrusAssetImageRegistry>> mImageRegistries;
    /**
     * Stays null if reading theme.bon throws or its root is not a map.
     */
    private HashMap<String, Object> mThemeInfo;

    /**
     * The extension is stripped only for the resource lookup, so "button.png" is first looked up
     * as the resource "button" and then by its full name in the registries.
     */
    public Drawable getImageNamed(String imageName, String theme, String group) {
        Drawable drawable = ImageUtils.getResourceImageNamed(BKString.getStringByDeletingPathExtension(imageName));

        if (drawable == null) {
            PapyrusImage image = loadImageNamed(imageName, theme, group, false);

            if (image != null) {
                drawable = image.getScaledImage().getDrawable();
            }
        }

        // The Paper fallback is skipped when the theme already is Paper, which would only repeat
        // the same lookup.
        if (drawable == null && !theme.equals("Paper")) {
            PapyrusImage image = loadImageNamed(imageName, "Paper", group, false);

            if (image != null) {
                drawable = image.getScaledImage().getDrawable();
            }
        }

        return drawable;
    }

    /**
     * Differs from the three-argument form: it looks for resizable resources, passes autoscale on
     * to the registry's image selection, and wraps whatever was found with getResizableImage.
     */
    public Drawable getImageNamed(String imageName, String theme, String group, boolean autoscale) {
        Drawable drawable = ImageUtils.getResizableImageNamed(BKString.getStringByDeletingPathExtension(imageName));

        if (drawable == null) {
            PapyrusImage image = loadImageNamed(imageName, theme, group, autoscale);

            if (image != null) {
                drawable = image.getScaledImage().getDrawable();
            }
        }

        if (drawable == null && !theme.equals("Paper")) {
            PapyrusImage image = loadImageNamed(imageName, "Paper", group, autoscale);

            if (image != null) {
                drawable = image.getScaledImage().getDrawable();
            }
        }

        return ImageUtils.getResizableImage(drawable);
    }

    private PapyrusThemeData() {
        mAssetManager = BaseKit.getAssetManager();
        mImageRegistries = new HashMap<String, HashMap<String, PapyrusAssetImageRegistry>>();
        loadThemeInfo();
    }

    private Size decodeBitmapSize(String filePath) throws IOException {
        // inJustDecodeBounds reads only the image header, so the dimensions are known without
        // allocating pixel memory. The stream is opened and closed here, separately from the full
        // decode.
        InputStream in = mAssetManager.open(filePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        Size size = new Size(options.outWidth, options.outHeight);
        in.close();
        return size;
    }

    private String getFilePathForThemeInfo() {
        return BKString.getStringByAppendingPathComponent("themes", "theme.bon");
    }

    private String getImagePathForTheme(String theme, String group) {
        // For theme "Paper" and group "buttons" this builds themes/Paper/buttons.
        return BKString.getStringByAppendingPathComponent(BKString.getStringByAppendingPathComponent("themes", theme), group);
    }

    private PapyrusAssetImageRegistry getImageRegistry(String theme, String group) {
        // Both map levels are filled on a miss, so a second call with the same pair returns the
        // cached registry.
        HashMap<String, PapyrusAssetImageRegistry> groups = mImageRegistries.get(theme);

        if (groups == null) {
            groups = new HashMap<String, PapyrusAssetImageRegistry>();
            mImageRegistries.put(theme, groups);
        }

        PapyrusAssetImageRegistry registry = groups.get(group);

        if (registry == null) {
            registry = new PapyrusAssetImageRegistry(getImagePathForTheme(theme, group));
            groups.put(group, registry);
        }

        return registry;
    }

    private Bitmap getReusableBitmap(BitmapFactory.Options options) {
        // Each dimension is raised to at least 1, so a zero or negative size from a failed header
        // decode still requests a 1x1 bitmap.
        return BitmapCache.getReusableBitmap(Math.max(options.outWidth, 1), Math.max(options.outHeight, 1), options.inPreferredConfig);
    }

    public static PapyrusThemeData getSharedData() {
        if (sSharedData == null) {
            sSharedData = new PapyrusThemeData();
        }

        return sSharedData;
    }

    private BitmapDrawable loadBitmapDrawable(String filePath, Size size, boolean alpha) throws IOException {
        InputStream in = mAssetManager.open(filePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Images without alpha use RGB_565, which takes 2 bytes per pixel instead of the 4 bytes
        // of ARGB_8888.
        Bitmap.Config bitmapConfig = (alpha) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        // Turning off density scaling keeps the decoded bitmap at the file's pixel size, which
        // matches the reusable bitmap requested below.
        options.inScaled = false;
        options.inPreferredConfig = bitmapConfig;

        // When the caller already knows the size, the decode can write into a cached bitmap of
        // those dimensions through inBitmap.
        if (size != null) {
            options.outWidth  = (int)size.width;
            options.outHeight = (int)size.height;
            options.inSampleSize = 1;
            options.inBitmap = getReusableBitmap(options);
        }

        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();

        if (bitmap != null) {
            return new BitmapDrawable(BaseKit.getResources(), bitmap);
        } else {
            return null;
        }
    }

    private PapyrusImage loadImageNamed(String imageName, String theme, String group, boolean autoscale) {
        PapyrusImageRegistry imageRegistry = getImageRegistry(theme, group);
        PapyrusImageSpec imageSpec = imageRegistry.selectImage(imageName, autoscale, false);

        if (imageSpec != null) {
            try {
                String filePath = BKString.getStringByAppendingPathComponent(imageRegistry.getBasePath(), imageSpec.fileName);
                // The file is read twice, once for bounds and once for pixels, so that a matching
                // reusable bitmap can be chosen before decoding.
                Size bitmapSize = decodeBitmapSize(filePath);
                BitmapDrawable drawable = loadBitmapDrawable(filePath, bitmapSize, ImageUtils.hasAlphaInImageNamed(imageSpec.fileName));
                // The spec's scale travels with the drawable so later scaling can account for the
                // asset's density.
                return new PapyrusImage(drawable, imageSpec.scale);
            } catch (IOException ex) {
            }
        }

        // An unmatched name or an I/O failure both end here, and getImageNamed then moves on to
        // its next fallback.
        return null;
    }

    private void loadThemeInfo() {
        try {
            BonValue value = BonParser.parse(BKFileManager.getResourceStreamWithName(getFilePathForThemeInfo()));

            if (value != null && value.isMap()) {
                // Any exception during reading or parsing is swallowed, so theme info is simply
                // absent rather than fatal.
                mThemeInfo = (HashMap<String, Object>)value.toNative();
            }
        } catch (Exception ex) {
        }
    }

    public int getBackgroundColorForTheme(String theme) {
        HashMap<String, Object> themeInfo = BKHashMap.getSafeDictionaryForKey(mThemeInfo, theme);
        String colorString = BKHashMap.getStringForKey(themeInfo, "background-color");

        if (colorString != null) {
            return PapyrusUtil.getColorFromString(colorString);
        } else {
            // 0 is also the value for a theme with no entry or no "background-color".
            return 0;
        }
    }

    public int getLabelColorForTheme(int label, String theme) {
        HashMap<String, Object> themeInfo = BKHashMap.getSafeDictionaryForKey(mThemeInfo, theme);
        ArrayList colorList = BKHashMap.getArrayForKey(themeInfo, "label-colors");
        // label is used as an index into the theme's "label-colors" list. A missing list gives a
        // null string, and the method then returns 0.
        String colorString = (colorList != null) ? BKArrayList.getStringAtIndex(colorList, label) : null;

        if (colorString != null) {
            return PapyrusUtil.getColorFromString(colorString);
        } else {
            return 0;
        }
    }

    public int getMenuColorForTheme(int menu, String theme) {
        HashMap<String, Object> themeInfo = BKHashMap.getSafeDictionaryForKey(mThemeInfo, theme);
        ArrayList colorList = BKHashMap.getArrayForKey(themeInfo, "menu-colors");
        // Works the same way as the label colors, but uses the "menu-colors" list.
        String colorString = (colorList != null) ? BKArrayList.getStringAtIndex(colorList, menu) : null;

        if (colorString != null) {
            return PapyrusUtil.getColorFromString(colorString);
        } else {
            return 0;
        }
    }

    public BKViewController.BKStatusBarStyle getStatusBarStyleForTheme(String theme) {
        HashMap<String, Object> themeInfo = BKHashMap.getSafeDictionaryForKey(mThemeInfo, theme);
        String styleString = BKHashMap.getStringForKey(themeInfo, "statusbar-style");

        // Only the exact string "LightContent" selects the light style; any other value or a
        // missing one gives Default.
        if (styleString != null && styleString.equals("LightContent")) {
            return BKViewController.BKStatusBarStyle.LightContent;
        } else {
            return BKViewController.BKStatusBarStyle.Default;
        }
    }

    public int getTextColorForTheme(String theme) {
        HashMap<String, Object> themeInfo = BKHashMap.getSafeDictionaryForKey(mThemeInfo, theme);
        String colorString = BKHashMap.getStringForKey(themeInfo, "text-color");

        if (colorString != null) {
            return PapyrusUtil.getColorFromString(colorString);
        } else {
            return 0;
        }
    }
}
