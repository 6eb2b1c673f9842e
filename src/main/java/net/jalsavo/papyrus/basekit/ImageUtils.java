/*
 * Builds Drawables for the toolkit: a solid colour or a view snapshot drawn into a new ARGB_8888
 * bitmap, a drawable found by resource name, and stretchable nine-patch versions of a bitmap.
 * drawInRect and getBoundingSize both use getScaledSize, which turns a frame size, an image's
 * intrinsic size and a BKContentMode into the size the image takes up. drawInRect then maps that
 * size onto the canvas with a translate and scale inside save and restore. Nine-patch drawables
 * get their chunk bytes from getNinePatchChunk.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class ImageUtils {

    public static Drawable getImageWithColor(int color, Size size) {
        Bitmap image = BitmapUtils.createBitmap(size, Bitmap.Config.ARGB_8888);
        Canvas context = new Canvas(image);

        context.drawColor(color);

        return new BitmapDrawable(BaseKit.getResources(), image);
    }

    public static Drawable getImageWithView(BKView view) {
        // Measure specs of 0 mean UNSPECIFIED with size 0, so the view measures itself at its
        // preferred size before the bitmap is made from it.
        view.measure(0, 0);

        Bitmap image = BitmapUtils.createBitmap(view, Bitmap.Config.ARGB_8888);
        Canvas context = new Canvas(image);

        // The background, when set, is painted first so the view's own drawing lands on top of it.
        Drawable backgroundDrawable = view.getBackground();

        if(backgroundDrawable != null)
            backgroundDrawable.draw(context);

        view.draw(context);

        return new BitmapDrawable(BaseKit.getResources(), image);
    }

    /**
     * Decides by file extension alone, ignoring case: "Icon.PNG" gives true and "photo.jpg" gives
     * false.
     */
    public static boolean hasAlphaInImageNamed(String imageName) {
        return imageName.toLowerCase().endsWith(".png");
    }

    public static Drawable getResourceImageNamed(String imageName) {
        Drawable image = null;

        Context applicationContext = BaseKit.getApplication();
        Resources res = applicationContext.getResources();
        String packageName= applicationContext.getPackageName();
        int resId = res.getIdentifier(imageName, "drawable", packageName);

        // getIdentifier returns 0 for a name with no drawable resource, so that case skips the
        // lookup and null is returned.
        if(resId > 0) {
            image = res.getDrawable(resId);
        }

        return image;
    }

    public static Drawable getResizableImage(Drawable image) {
        if(image instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)image;
            // Makes the middle pixel row and column the only stretchable area: a 20x10 bitmap
            // gives top = 9 / 2 = 4 and left = 19 / 2 = 9, so the caps are 4, 9, 5, 10. Drawables
            // other than BitmapDrawable are returned as given.
            int top = (int)Math.floor((bitmapDrawable.getIntrinsicHeight() - 1) / 2);
            int left = (int)Math.floor((bitmapDrawable.getIntrinsicWidth() - 1) / 2);

            image = getNinePatchDrawableWithCapInsets(
                bitmapDrawable.getBitmap(),
                top,
                left,
                top + 1,
                left + 1
            );
        }

        return image;
    }

    public static Drawable getResizableImageNamed(String imageName) {
        Drawable imageData = getResourceImageNamed(imageName);
        return imageData != null? getResizableImage(imageData) : null;
    }

    public static NinePatchDrawable getNinePatchDrawableWithCapInsets(
        Bitmap imageData,
        int capTop,
        int capLeft,
        int capBottom,
        int capRight
    ) {
        ByteBuffer ninePatchChunk = getNinePatchChunk(
            capTop,
            capLeft,
            capBottom,
            capRight
        );

        // The padding rectangle is empty and no source name is given.
        return new NinePatchDrawable(
            BaseKit.getResources(),
            imageData,
            ninePatchChunk.array(),
            new android.graphics.Rect(),
            null
        );
    }

    public static Size getImageSize(Drawable image) {
        // A null drawable measures 0 by 0 instead of throwing.
        float intrinsicWidth = image != null? image.getIntrinsicWidth() : 0;
        float intrinsicHeight = image != null? image.getIntrinsicHeight() : 0;
        return new Size(intrinsicWidth, intrinsicHeight);
    }

    public static Size getBoundingSize(Drawable image, Rect frame, BKView.BKContentMode contentMode, boolean limitContentsAspectFill) {
        Size imageSize = getImageSize(image);
        return getScaledSize(frame.size(), imageSize, contentMode, limitContentsAspectFill);
    }

    public static void drawInRect(Drawable image, Canvas canvas, Rect frame, BKView.BKContentMode contentMode, boolean limitContentsAspectFill) {
        Size imageSize =  getImageSize(image);
        Size scaledSize = getScaledSize(frame.size(), imageSize, contentMode, limitContentsAspectFill);

        // Scale factors map the frame onto the scaled size, and the offsets centre it: a 200x100
        // frame with a 100x100 image in FIT mode gives a scaled size of 100x100, so scaleX = 0.5,
        // scaleY = 1, offsetX = 50 and offsetY = 0.
        float scaleX = scaledSize.width / frame.width;
        float scaleY = scaledSize.height / frame.height;
        float offsetX = (frame.width - scaledSize.width) / 2;
        float offsetY = (frame.height - scaledSize.height) / 2;

        // CENTER draws at the image's own size, with its top-left at the frame origin moved by the
        // centring offsets, and applies no scaling.
        if(contentMode == BKView.BKContentMode.CENTER) {
            float frameX = frame.x;
            float frameY = frame.y;
            float frameWidth = scaledSize.width;
            float frameHeight = scaledSize.height;

            canvas.save();
            canvas.translate(offsetX, offsetY);
            image.setBounds(
                (int)frameX,
                (int)frameY,
                (int)(frameX + frameWidth),
                (int)(frameY + frameHeight)
            );
        }
        else {
            float frameX = frame.x;
            float frameY = frame.y;
            float frameWidth = frame.width;
            float frameHeight = frame.height;

            canvas.save();
            // Canvas.scale works about (0, 0), so the translate subtracts frame.x * scaleX and
            // adds frame.x back, which keeps the frame origin in place. With the example above and
            // a frame at (10, 20), x runs from 60 to 160 and y from 20 to 120.
            canvas.translate(offsetX + frameX - frameX * scaleX, offsetY + frameY - frameY * scaleY);
            canvas.scale(scaleX, scaleY);
            image.setBounds(
                (int)frameX,
                (int)frameY,
                (int)(frameX + frameWidth),
                (int)(frameY + frameHeight)
            );
        }

        image.draw(canvas);
        // This restore pairs with the save in either branch, so the translate and scale don't
        // carry over to later drawing.
        canvas.restore();
    }

    private static Size getScaledSize(Size boundingSize, Size imageSize, BKView.BKContentMode contentMode, boolean limitContentsAspectFill) {
        if(contentMode == BKView.BKContentMode.FIT)
        return getSizeAspectFit(boundingSize, imageSize, limitContentsAspectFill);
        else if(contentMode == BKView.BKContentMode.FILL)
            return getSizeAspectFill(boundingSize, imageSize, limitContentsAspectFill);
        else if(contentMode == BKView.BKContentMode.SCALE)
            return getSizeScale(boundingSize, imageSize, limitContentsAspectFill);
        else if(contentMode == BKView.BKContentMode.CENTER)
            return getSizeCenter(boundingSize, imageSize, limitContentsAspectFill);

        // Any other mode, null included, returns the bounding size unchanged.
        return boundingSize;
    }

    private static Size getSizeAspectFit(Size boundingSize, Size imageSize, boolean limitContentsAspectFill) {
        // Matches the bounding height first and narrows to the bounding width only when the image
        // would be too wide. A 100x50 image in 400x400 bounds gives width 800, cut to 400 by 200;
        // limitContentsAspectFill then caps each side at the image's own size, giving 100x50.
        float aspectRatio = imageSize.width / imageSize.height;
        float scaledWidth = boundingSize.height * aspectRatio;
        float scaledHeight = boundingSize.height;

        if(scaledWidth > boundingSize.width) {
            scaledWidth = boundingSize.width;
            scaledHeight = scaledWidth / aspectRatio;
        }

        if(limitContentsAspectFill) {
            scaledWidth = Math.min(scaledWidth, imageSize.width);
            scaledHeight = Math.min(scaledHeight, imageSize.height);
        }

        return new Size(scaledWidth, scaledHeight);
    }

    private static Size getSizeAspectFill(Size boundingSize, Size imageSize, boolean limitContentsAspectFill) {
        // Widens to the bounding width when the image would be too narrow, so the result covers
        // the bounds and may overflow them: a 50x100 image in 300x300 bounds gives width 150,
        // raised to 300, so 300x600.
        float aspectRatio = imageSize.width / imageSize.height;
        float scaledWidth = boundingSize.height * aspectRatio;
        float scaledHeight = boundingSize.height;

        if(scaledWidth < boundingSize.width) {
            scaledWidth = boundingSize.width;
            scaledHeight = scaledWidth / aspectRatio;
        }

        if(limitContentsAspectFill) {
            scaledWidth = Math.min(scaledWidth, imageSize.width);
            scaledHeight = Math.min(scaledHeight, imageSize.height);
        }

        return new Size(scaledWidth, scaledHeight);
    }

    private static Size getSizeScale(Size boundingSize, Size imageSize, boolean limitContentsAspectFill) {
        return boundingSize;
    }

    private static Size getSizeCenter(Size boundingSize, Size imageSize, boolean limitContentsAspectFill) {
        return imageSize;
    }

    private static ByteBuffer getNinePatchChunk(int capTop, int capLeft, int capBottom, int capRight) {
        // The 84 bytes are filled exactly: 4 single bytes, then 7 zero ints, 4 cap ints and 9 ints
        // of 1, which is 4 + 28 + 16 + 36. Every int is written in native byte order.
        ByteBuffer buffer = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());

        buffer.put((byte)0x01);
        buffer.put((byte)0x02);
        buffer.put((byte)0x02);
        buffer.put((byte)0x09);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(0);

        // The insets go in as left, right, top, bottom, unlike the parameter order top, left,
        // bottom, right.
        buffer.putInt(capLeft);
        buffer.putInt(capRight);
        buffer.putInt(capTop);
        buffer.putInt(capBottom);

        buffer.putInt(1);
        buffer.putInt(1);
        buffer.putInt(1);
        buffer.putInt(1);
        buffer.putInt(1);
        buffer.putInt(1);
        buffer.putInt(1);
        buffer.putInt(1);
        buffer.putInt(1);

        return buffer;
    }

    public static boolean writeImageToFile(Bitmap bitmap, String filename, Bitmap.CompressFormat format) {
        try {
            FileOutputStream fos = new FileOutputStream(filename);
            // Compresses at quality 100 and returns compress's own result. Any exception, such as
            // a file that can't be opened, gives false.
            boolean compressed = bitmap.compress(format, 100, fos);
            fos.close();
            return compressed;
        }
        catch (Exception e) {
            return false;
        }
    }
}
