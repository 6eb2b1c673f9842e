/*
 * Wraps a Drawable and a scale factor and derives new images by redrawing the drawable into fresh
 * ARGB_8888 bitmaps. The derived forms are tinted, overlaid, cropped, mirrored, resized, rotated
 * and density-scaled. Each transform returns a new PapyrusImage over a BitmapDrawable; along the
 * way it resets the bounds of this image's drawable. Reported width and height are intrinsic
 * pixels times display density divided by the scale. The nested Suffix class reduces a display to
 * one-character codes for screen size, aspect ratio, orientation, page side count and density.
 */
package net.jalsavo.papyrus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BitmapUtils;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusImage {
    private Drawable mDrawable;
    /**
     * Divisor applied to the display density in getWidth and getHeight. Images built from
     * resources, the cache and the resized or scaled transforms use 1.0.
     */
    private float mScale;

    public PapyrusImage getBlendedImage(int color, PorterDuff.Mode mode) {
        Bitmap shrinkedBitmap = BitmapUtils.createBitmap(mDrawable, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shrinkedBitmap);
        mDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        mDrawable.draw(canvas);

        // The color is painted over the whole redrawn bitmap with the given Porter-Duff mode. With
        // MULTIPLY, transparent pixels stay transparent and white pixels become the color.
        canvas.drawColor(color, mode);
        Drawable drawable = new BitmapDrawable(BaseKit.getResources(), shrinkedBitmap);
        return new PapyrusImage(drawable, mScale);
    }

    public PapyrusImage getBlendedImage(PapyrusImage other) {
        Bitmap shrinkedBitmap = BitmapUtils.createBitmap(mDrawable, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shrinkedBitmap);
        mDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        mDrawable.draw(canvas);

        // The other image is stretched over the full bitmap and drawn on top of this one.
        other.getDrawable().setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        other.getDrawable().draw(canvas);
        Drawable drawable = new BitmapDrawable(BaseKit.getResources(), shrinkedBitmap);
        return new PapyrusImage(drawable, mScale);
    }

    public PapyrusImage(Drawable drawable, float scale) {
        mDrawable = drawable;
        mScale = scale;
    }

    public PapyrusImage getCroppedImage(Rect webReaderFrame) {
        Bitmap croppedBitmap = BitmapUtils.createBitmap(webReaderFrame, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(croppedBitmap);
        // The translation moves the crop rectangle's top-left corner to the bitmap origin, e.g. a
        // crop at (10,20) puts that point at (0,0). The drawable is drawn at its intrinsic size
        // (at least 1 px), so crop coordinates are in intrinsic pixels.
        canvas.translate(-webReaderFrame.x, -webReaderFrame.y);
        mDrawable.setBounds(0, 0, Math.max(mDrawable.getIntrinsicWidth(), 1), Math.max(mDrawable.getIntrinsicHeight(), 1));
        mDrawable.draw(canvas);
        Drawable drawable = new BitmapDrawable(BaseKit.getResources(), croppedBitmap);
        return new PapyrusImage(drawable, mScale);
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public PapyrusImage getHalfImageWithGravity(BKGeometry.BKGravity gravity) {
        return this;
    }

    public float getHeight() {
        float heightPixels = Math.max(mDrawable.getIntrinsicHeight(), 1);
        // An intrinsic size of zero or less counts as 1 px. Adding 0.5 before the int cast rounds
        // to the nearest pixel, e.g. 30 px at density 2.0 and scale 1.0 gives 60.5, which becomes
        // 60.
        return (int)((heightPixels * (DisplayUtils.getDensity() / mScale)) + 0.5);
    }

    public PapyrusImage getMirroredImage() {
        Bitmap mirroredBitmap = BitmapUtils.createBitmap(mDrawable, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mirroredBitmap);
        // Scaling x by -1 about the centre flips the image left to right inside the same-size
        // bitmap.
        canvas.scale(-1, 1, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        mDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        mDrawable.draw(canvas);
        Drawable drawable = new BitmapDrawable(BaseKit.getResources(), mirroredBitmap);
        return new PapyrusImage(drawable, mScale);
    }

    public PapyrusImage getResizedImageWithSize(Size size) {
        Bitmap resizedBitmap = BitmapUtils.createBitmap((int)size.width, (int)size.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resizedBitmap);
        mDrawable.setBounds(0, 0, (int)size.width, (int)size.height);
        mDrawable.draw(canvas);
        Drawable drawable = new BitmapDrawable(BaseKit.getResources(), resizedBitmap);
        // The size is given directly in bitmap pixels, so the result uses scale 1.
        return new PapyrusImage(drawable, 1.0f);
    }

    public PapyrusImage getRotatedImage(float degrees) {
        int width = Math.max(mDrawable.getIntrinsicWidth(), 1);
        int height = Math.max(mDrawable.getIntrinsicHeight(), 1);
        // A quarter turn swaps width and height.
        boolean quarterTurn = Math.abs(degrees) % 180 == 90;
        // Only odd multiples of 90 swap the sides: -90 and 270 both give 90 here, while 0 and 180
        // keep the original shape.
        Bitmap rotatedBitmap = quarterTurn ? BitmapUtils.createBitmap(height, width, Bitmap.Config.ARGB_8888)
                : BitmapUtils.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rotatedBitmap);

        // Rotating about the bitmap centre and then translating centres the unrotated drawable on
        // that point. For a 10x40 drawable turned 90 degrees, the bitmap is 40x10 and the
        // translation is (15,-15), so the drawable's centre (5,20) lands on (20,5).
        canvas.rotate(degrees, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        canvas.translate((canvas.getWidth() - width) / 2f, (canvas.getHeight() - height) / 2f);

        mDrawable.setBounds(0, 0, width, height);
        mDrawable.draw(canvas);
        Drawable drawable = new BitmapDrawable(BaseKit.getResources(), rotatedBitmap);
        return new PapyrusImage(drawable, mScale);
    }

    public float getScale() {
        return mScale;
    }

    public PapyrusImage getScaledImage() {
        // The bitmap size comes from getWidth and getHeight, so the density and scale are baked
        // into pixels and the result uses scale 1.
        Bitmap shrinkedBitmap = BitmapUtils.createBitmap((int)this.getWidth(), (int)this.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shrinkedBitmap);
        mDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        mDrawable.draw(canvas);
        Drawable drawable = new BitmapDrawable(BaseKit.getResources(), shrinkedBitmap);
        return new PapyrusImage(drawable, 1.0f);
    }

    public Size getSize() {
        return new Size(this.getWidth(), this.getHeight());
    }

    public float getWidth() {
        float widthPixels = Math.max(mDrawable.getIntrinsicWidth(), 1);
        return (int)((widthPixels * (DisplayUtils.getDensity() / mScale)) + 0.5);
    }

    public boolean isBitmapDrawable() {
        if (mDrawable instanceof BitmapDrawable)
            return true;
        return false;
    }

    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
    }

    /**
     * Holds five one-character codes, either derived from DisplayMetrics or passed in directly.
     */
    public static class Suffix
    {
        // ScreenSize
        public static final char SCREEN_SIZE_PHONE 	= 'f';
        public static final char SCREEN_SIZE_TABLET 	= 'p';
        public static final char SCREEN_SIZE_UNIVERSAL = 'u';

        // AspectRatio
        public static final char ASPECT_RATIO_16_9     = 'h';
        public static final char ASPECT_RATIO_UNIVERSAL= 'u';
        public static final char ASPECT_RATIO_3_2  	= 'v';
        public static final char ASPECT_RATIO_5_3  	= 'w';
        public static final char ASPECT_RATIO_4_3  	= 'x';

        // Orientation
        public static final char ORIENTATION_LANDSCAPE	= 'l';
        public static final char ORIENTATION_PORTRAIT 	= 'p';
        public static final char ORIENTATION_UNIVERSAL   = 'u';

        // PageSideCount
        public static final char PAGE_SIDE_COUNT_2 			= '2';
        public static final char PAGE_SIDE_COUNT_1 			= '1';
        public static final char PAGE_SIDE_COUNT_UNIVERSAL 	= '0';

        // DisplayDensity
        public static final char DISPLAY_DENSITY_LDPI   = 'l';
        public static final char DISPLAY_DENSITY_MDPI   = 'm';
        public static final char DISPLAY_DENSITY_HDPI   = 'h';
        public static final char DISPLAY_DENSITY_XHDPI  = 'x';
        public static final char DISPLAY_DENSITY_UHDPI  = 'u';
        /**
         * The null character marks an unknown density.
         */
        public static final char DISPLAY_DENSITY_UNDEFINED = 0;

        public final char screenSize;
        public final char aspectRatio;
        public final char orientation;
        public final char pageSideCount;
        public final char displayDensity;

        public Suffix(DisplayMetrics metrics) {
            // Passes 'p' as the orientation, the same character as ORIENTATION_PORTRAIT, and a
            // page side count of 1.
            this(metrics, SCREEN_SIZE_TABLET, PAGE_SIDE_COUNT_1);
        }

        public Suffix(DisplayMetrics metrics, char orientation, char pageSideCount) {
            this.screenSize = calcScreenSizeChar(metrics);
            this.aspectRatio = calcAspectRatioChar(metrics);
            this.orientation = orientation;
            this.pageSideCount = pageSideCount;
            // The density is bucketed by dpi: up to 120 'l', up to 160 'm', up to 240 'h', up to
            // 320 'x', and above that 'u', e.g. 213 gives 'h' and 480 gives 'u'.
            if (metrics.densityDpi <= 120) {
                this.displayDensity = DISPLAY_DENSITY_LDPI;
            }
            else if (metrics.densityDpi <= 160) {
                this.displayDensity = DISPLAY_DENSITY_MDPI;
            }
            else if (metrics.densityDpi <= 240) {
                this.displayDensity = DISPLAY_DENSITY_HDPI;
            }
            else if (metrics.densityDpi <= 320) {
                this.displayDensity = DISPLAY_DENSITY_XHDPI;
            }
            else {
                this.displayDensity = DISPLAY_DENSITY_UHDPI;
            }
        }

        public Suffix(char screenSize, char aspectRatio, char orientation, char pageSideCount, char displayDensity) {
            this.screenSize = screenSize;
            this.aspectRatio = aspectRatio;
            this.orientation = orientation;
            this.pageSideCount = pageSideCount;
            // Only 'h', 'm', 'u' and 'x' are kept; any other character, including LDPI's 'l',
            // becomes DISPLAY_DENSITY_UNDEFINED.
            switch (displayDensity) {
                case DISPLAY_DENSITY_HDPI:
                case DISPLAY_DENSITY_MDPI:
                case DISPLAY_DENSITY_UHDPI:
                case DISPLAY_DENSITY_XHDPI:
                    this.displayDensity = displayDensity;
                    break;
                default:
                    this.displayDensity = DISPLAY_DENSITY_UNDEFINED;
            }
        }

        public static double calcAspectRatio(DisplayMetrics metrics) {
            double aspectRatio;

            double width = metrics.widthPixels;
            double height = metrics.heightPixels;

            // Dividing the short side by the long side makes the result at most 1 in either
            // orientation, e.g. 1920x1080 gives 0.5625.
            if (width > height) {
                double temp = width;
                width = height;
                height = temp;
            }

            aspectRatio = (width / height);
            return aspectRatio;
        }

        public static char calcAspectRatioChar(DisplayMetrics metrics) {
            char[] chars = new char[] {
                    ASPECT_RATIO_16_9, ASPECT_RATIO_5_3, ASPECT_RATIO_3_2, ASPECT_RATIO_4_3,
            };

            double[] levels = new double[] {
                    (9.0 / 16.0), // 0.5625
                    (3.0 / 5.0), // 0.6
                    (2.0 / 3.0), // 0.666666667
                    (3.0 / 4.0), // 0.75
            };

            // The nearest level wins, and a tie keeps the earlier entry. For example, 1280x800 is
            // 0.625, which lies 0.025 from 0.6, so the result is 'w'. ASPECT_RATIO_UNIVERSAL is
            // never returned.
            char ratio = 0;
            double hint = Double.MAX_VALUE;
            double myAspectRatio = calcAspectRatio(metrics);
            for (int i = 0;i < levels.length;i++) {
                double level = levels[i];
                double diff = Math.abs(myAspectRatio - level);

                if (hint > diff) {
                    ratio = chars[i];
                    hint = diff;

                    if (diff == 0.0)
                        break;
                }
            }
            return ratio;
        }

        public static char calcScreenSizeChar(DisplayMetrics metrics) {
            // Pixels divided by dpi give physical inches. Only a short side strictly over 5 inches
            // counts as a tablet, e.g. 1200 px at 240 dpi is exactly 5.0 and gives phone.
            double width = metrics.widthPixels / metrics.xdpi;
            double height = metrics.heightPixels / metrics.ydpi;

            char screenSizeChar;

            double shortSide = Math.min(width, height);
            if (shortSide > 5.0) {
                screenSizeChar = SCREEN_SIZE_TABLET;
            }
            else {
                screenSizeChar = SCREEN_SIZE_PHONE;
            }
            return screenSizeChar;
        }
    }
}
