/*
 * Keeps resized copies of images as files in a thumbnail directory and serves them from disk.
 * getThumbnailImageNamed maps a name to "thumbnail_<name>" under the base path. If that file does
 * not exist yet, it writes an aspect-fill resized copy of the given image there. It then decodes
 * the file and returns it at scale 1.0.
 */
package net.jalsavo.papyrus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusThumbnailStorage {

    /**
     * Created on the first getDefaultStorage call and points at a "Thumbnails" folder inside the
     * cache directory.
     */
    private static PapyrusThumbnailStorage sDefaultStore;

    private String mBasePath;

    private PapyrusImage generateThumbnailWithImage(PapyrusImage image, Size size) {
        // Aspect fill makes the result at least as large as the target in both dimensions, so the
        // image is never stretched.
        return image.getResizedImageWithSize(sizeAspectFill(size, image.getSize()));
    }

    public static PapyrusThumbnailStorage getDefaultStorage() {
        if (sDefaultStore == null) {
            String basePath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Thumbnails");
            sDefaultStore = new PapyrusThumbnailStorage(basePath);
        }

        return sDefaultStore;
    }

    private void saveThumbnailToPath(String filePath, PapyrusImage image, Size size) {
        PapyrusImage thumbnail = generateThumbnailWithImage(image, size);
        // The dot is escaped because split takes a regular expression.
        String[] fnComponent = filePath.split("\\.");
        // The extension is everything after the last dot: "a.b.png" gives "png".
        String extension = (fnComponent.length > 1) ? fnComponent[fnComponent.length - 1] : "";

        // Only a "png" extension produces PNG output; "jpg" and every other extension, or none,
        // are written as JPEG.
        if (extension.equals("png")) {
            Bitmap bitmap = ((BitmapDrawable)thumbnail.getDrawable()).getBitmap();
            if (bitmap != null) ImageUtils.writeImageToFile(bitmap, filePath, Bitmap.CompressFormat.PNG);
        } else if (extension.equals("jpg")) {
            Bitmap bitmap = ((BitmapDrawable)thumbnail.getDrawable()).getBitmap();
            if (bitmap != null) ImageUtils.writeImageToFile(bitmap, filePath, Bitmap.CompressFormat.JPEG);
        } else {
            Bitmap bitmap = ((BitmapDrawable)thumbnail.getDrawable()).getBitmap();
            if (bitmap != null) ImageUtils.writeImageToFile(bitmap, filePath, Bitmap.CompressFormat.JPEG);
        }
    }

    public PapyrusThumbnailStorage(String basePath) {
        String thumbnailPath = basePath;
        mBasePath = basePath;
        if (!BKFileManager.directoryExistsAtPath(thumbnailPath)) BKFileManager.createDirectoryAtPath(thumbnailPath, true);
    }

    /**
     * With original 200x100 (aspect 2) and container 50x50, the width from height is 100, which is
     * at least 50, so the result is 100x50. With original 100x200 (aspect 0.5), the width is 25,
     * which is below 50, so the result becomes 50x100.
     */
    public static Size sizeAspectFill(Size containerSize, Size originalSize) {
        float aspect = originalSize.width / originalSize.height;
        float width = containerSize.height * aspect;
        float height = containerSize.height;

        if (width < containerSize.width) {
            width = containerSize.width;
            height = containerSize.width / aspect;
        }

        return new Size(width, height);
    }

    public PapyrusImage getThumbnailImageNamed(String imageName, PapyrusImage image, Size size) {
        String thumbnailName = String.format("thumbnail_%s", imageName);
        String thumbnailPath = BKString.getStringByAppendingPathComponent(mBasePath, thumbnailName);
        // A thumbnail is generated only when its file is missing. Later calls with the same name
        // reuse that file whatever image or size they pass.
        if (!BKFileManager.fileExistsAtPath(thumbnailPath)) saveThumbnailToPath(thumbnailPath, image, size);
        // The result is always decoded from disk, so a freshly written thumbnail and a cached one
        // come back the same way.
        Bitmap bitmap = BitmapFactory.decodeFile(thumbnailPath);
        BitmapDrawable thumbnail = new BitmapDrawable(BaseKit.getResources(), bitmap);
        return new PapyrusImage(thumbnail, 1.0f);
    }
}
