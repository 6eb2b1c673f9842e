/*
 * Loads resources from a directory, with images found through a PapyrusFileImageRegistry rooted at
 * its "Images" folder. When a cipher key is given, files are read through
 * PapyrusEncryptedInputStream, except those with the "bon" extension, which are read as-is. Image
 * sizes and pixels are decoded by the base class from these streams. discardCaches deletes the
 * image folder and starts a new registry on the same path.
 */
package net.jalsavo.papyrus;

import android.graphics.drawable.BitmapDrawable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.FileUtils;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusFileResourceLoader extends PapyrusResourceLoader {

    private String mBasePath;
    /**
     * A null key means every file is read as plain bytes.
     */
    private byte[] mCipherKey;

    private PapyrusFileImageRegistry mImageRegistry;

    public PapyrusFileResourceLoader(String basePath) {
        this(basePath, null);
    }

    public PapyrusFileResourceLoader(String basePath, byte[] cipherKey) {
        mBasePath = basePath;
        mCipherKey = cipherKey;
        mImageRegistry = new PapyrusFileImageRegistry(getImagePath());
    }

    /**
     * Returns the full path only if a file exists there; otherwise null.
     */
    @Override
    public String getResourcePathWithName(String path) {
        String fullPath = BKString.getStringByAppendingPathComponent(mBasePath, path);
        if (BKFileManager.fileExistsAtPath(fullPath))
            return fullPath;
        return null;
    }

    @Override
    public String getResourcePathWithName(String path, String prefix) {
        String basePath = BKString.getStringByAppendingPathComponent(mBasePath, prefix);
        String fullPath = BKString.getStringByAppendingPathComponent(basePath, path);
        if (BKFileManager.fileExistsAtPath(fullPath))
            return fullPath;
        return null;
    }

    /**
     * If the decrypting wrapper cannot be built, stream still holds the file stream, so the
     * finally block closes it either way.
     */
    private Size decodeBitmapSize(String path) throws IOException {
        InputStream stream = new FileInputStream(path);
        try {
            if (mCipherKey != null)
                stream = new PapyrusEncryptedInputStream(stream, mCipherKey);
            return super.decodeBitmapSize(stream);
        } finally {
            stream.close();
        }
    }

    private String getImagePath() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "Images");
    }

    private BitmapDrawable loadBitmapDrawable(String path, Size size, boolean hasAlpha) throws IOException {
        InputStream stream = new FileInputStream(path);
        try {
            if (mCipherKey != null)
                stream = new PapyrusEncryptedInputStream(stream, mCipherKey);
            return super.loadBitmapDrawable(stream, size, hasAlpha);
        } finally {
            stream.close();
        }
    }

    @Override
    public void discardCaches() {
        String imagePath = mImageRegistry.getBasePath();
        BKFileManager.removeItemAtPath(imagePath);
        // The new registry points at the now-deleted folder, so lookups after this see whatever is
        // written there later.
        mImageRegistry = new PapyrusFileImageRegistry(imagePath);
    }

    @Override
    public PapyrusImageRegistry getImageRegistry() {
        return mImageRegistry;
    }

    @Override
    public Size getSizeForImageNamed(String name, boolean isPortrait, boolean needHalfSize) {
        PapyrusImageSpec spec = mImageRegistry.selectImage(name, isPortrait, needHalfSize);
        if (spec != null) {
            try {
                String path = BKString.getStringByAppendingPathComponent(mImageRegistry.getBasePath(), spec.fileName);
                Size size = decodeBitmapSize(path);
                // Divides the pixel size by the image's scale, e.g. a 200x100 file at scale 2
                // reports 100x50; any read or decryption failure gives null.
                return new Size(size.width / spec.scale, size.height / spec.scale);
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public InputStream getStreamWithContentsOfFile(String path) {
        // If the encrypted header cannot be read, the catch falls through and the same file is
        // returned unencrypted.
        if (mCipherKey != null && !BKString.getPathExtension(path).equals("bon")) {
            try {
                InputStream stream = new FileInputStream(path);
                return new PapyrusEncryptedInputStream(stream, mCipherKey);
            } catch (IOException e) {
                // ignore
            }
        }
        return FileUtils.getInputStream(path);
    }

    @Override
    public String getStringWithContentsOfFile(String path) {
        // Same key and extension rule as getStreamWithContentsOfFile, and the same fallback to
        // reading the file as plain text.
        if (mCipherKey != null && !BKString.getPathExtension(path).equals("bon")) {
            try {
                InputStream stream = new FileInputStream(path);
                return loadString(new PapyrusEncryptedInputStream(stream, mCipherKey));
            } catch (IOException e) {
                // ignore
            }
        }
        return BKString.getStringWithContentsOfFile(path);
    }

    @Override
    public PapyrusImage loadImageNamed(String name, boolean isPortrait, boolean needHalfSize) {
        PapyrusImageSpec spec = mImageRegistry.selectImage(name, isPortrait, needHalfSize);
        if (spec != null) {
            try {
                String path = BKString.getStringByAppendingPathComponent(mImageRegistry.getBasePath(), spec.fileName);
                // The file is opened and decrypted twice, once to read its size and once to load
                // its pixels.
                BitmapDrawable drawable = loadBitmapDrawable(path, decodeBitmapSize(path), ImageUtils.hasAlphaInImageNamed(spec.fileName));
                return new PapyrusImage(drawable, spec.scale);
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public PapyrusImageSpec selectImageNamed(String name, boolean isPortrait, boolean needHalfSize) {
        return mImageRegistry.selectImage(name, isPortrait, needHalfSize);
    }

}
