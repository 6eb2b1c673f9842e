/*
 * Pools soft references to mutable bitmaps handed back for reuse. On request, it returns the first
 * one whose allocation is large enough for the wanted size and config, reconfigured to match and
 * removed from the pool. initialize must run before any other method, because each method locks on
 * the set it creates; BaseKit's constructor calls it.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BitmapCache {

    /**
     * Soft references let the garbage collector reclaim pooled bitmaps under memory pressure;
     * cleared entries are pruned during lookups.
     */
    private static Set<SoftReference<Bitmap>> sReusableBitmaps = null;

    public static void cacheReusableBitmap(Bitmap bitmap) {
        synchronized (sReusableBitmaps) {
            // Only mutable bitmaps can be reconfigured later, so immutable ones are not pooled and
            // no error is raised.
            if (!bitmap.isMutable()) return;
            sReusableBitmaps.add(new SoftReference<Bitmap>(bitmap));
        }
    }

    public static void clear() {
        synchronized (sReusableBitmaps) {
            sReusableBitmaps.clear();
        }
    }

    private static int getBytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        } else if (config == Bitmap.Config.RGB_565) {
            return 2;
        } else if (config == Bitmap.Config.ARGB_4444) {
            return 2;
        } else if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        }
        // Any other config counts as the widest, 8 bytes per pixel.
        return 8;
    }

    /**
     * Scans in HashSet order, which is arbitrary, so the bitmap returned is the first that fits,
     * not necessarily the smallest; returns null when none fits.
     */
    public static Bitmap getReusableBitmap(int width, int height, Bitmap.Config config) {
        Bitmap bitmap = null;
        synchronized (sReusableBitmaps) {
            Iterator<SoftReference<Bitmap>> iterator = sReusableBitmaps.iterator();
            while (iterator.hasNext()) {
                SoftReference<Bitmap> softRef = iterator.next();
                Bitmap item = softRef.get();
                if (item != null) {
                    if (isBitmapSuitable(item, width, height, config)) {
                        reconfigureBitmap(item, width, height, config);
                        bitmap = item;
                        iterator.remove();
                        break;
                    }
                } else {
                    iterator.remove();
                }
            }
        }
        return bitmap;
    }

    public static void initialize() {
        sReusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());
    }

    private static boolean isBitmapSuitable(Bitmap bitmap, int width, int height, Bitmap.Config config) {
        int byteDensity = getBytesPerPixel(config);
        // Example: 100x50 in ARGB_8888 needs 20000 bytes, so any pooled bitmap with at least that
        // allocation qualifies, whatever its current dimensions.
        int spaceRequired = width * height * byteDensity;
        return spaceRequired <= bitmap.getAllocationByteCount();
    }

    private static void reconfigureBitmap(Bitmap bitmap, int width, int height, Bitmap.Config config) {
        bitmap.reconfigure(width, height, config);
    }
}
