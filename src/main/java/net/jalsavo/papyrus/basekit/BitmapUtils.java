/*
 * Creates a bitmap sized from a drawable, bitmap, rect, size or view, clamping each dimension to
 * at least 1, and routes every overload through the int version. That version reuses a pooled
 * bitmap from BitmapCache when one fits and allocates a new one otherwise. Only the size is taken
 * from the source; no pixels are copied.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BitmapUtils {

    public static Bitmap createBitmap(Drawable drawable, Bitmap.Config config) {
        return BitmapUtils.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
                Math.max(drawable.getIntrinsicHeight(), 1), config);
    }

    public static Bitmap createBitmap(Bitmap bitmap, Bitmap.Config config) {
        return BitmapUtils.createBitmap(Math.max(bitmap.getWidth(), 1),
                Math.max(bitmap.getHeight(), 1), config);
    }

    public static Bitmap createBitmap(Rect rect, Bitmap.Config config) {
        // Float sizes are truncated, so 0.8 becomes 0 and is then clamped to 1.
        return BitmapUtils.createBitmap(Math.max((int) rect.width, 1),
                Math.max((int) rect.height, 1), config);
    }

    public static Bitmap createBitmap(Size size, Bitmap.Config config) {
        return BitmapUtils.createBitmap(Math.max((int) size.width, 1),
                Math.max((int) size.height, 1), config);
    }

    public static Bitmap createBitmap(View view, Bitmap.Config config) {
        return BitmapUtils.createBitmap(Math.max(view.getWidth(), 1),
                Math.max(view.getHeight(), 1), config);
    }

    /**
     * Dimensions are not clamped in this overload, and a reused bitmap is not cleared here, so it
     * may still hold its earlier pixels.
     */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        Bitmap bitmap = BitmapCache.getReusableBitmap(width, height, config);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, config);
        }
        return bitmap;
    }
}
