/*
 * Loads book resources from the app's Android assets under a base folder, wrapping each opened
 * asset stream in a decrypting stream when a cipher key was given. Image requests go through an
 * asset image registry rooted at the base path joined with "Images": the registry picks a file
 * name and scale, then the file is opened once to read its size and a second time to decode the
 * drawable. Raw streams and text for arbitrary asset paths use the same open-then-wrap step. Open
 * and read failures are swallowed and reported to the caller as null.
 */
package net.jalsavo.papyrus;

import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusAssetResourceLoader extends PapyrusResourceLoader {

    private AssetManager mAssetManager;
    private String mBasePath;
    /**
     * When non-null, every asset stream opened by this loader is wrapped in
     * PapyrusEncryptedInputStream with this key; null means assets are read as stored.
     */
    private byte[] mCipherKey;
    private PapyrusAssetImageRegistry mImageRegistry;

    public PapyrusAssetResourceLoader(String basePath) {
        // A null key means assets are read without decryption.
        this(basePath, null);
    }

    public PapyrusAssetResourceLoader(String basePath, byte[] cipherkey) {
        super();
        mAssetManager = BaseKit.getAssetManager();
        mBasePath = basePath;
        mCipherKey = cipherkey;
        // Must come after mBasePath is assigned, because getImagePath builds the registry root
        // from it.
        mImageRegistry = new PapyrusAssetImageRegistry(getImagePath());
    }

    @Override
    public PapyrusImageRegistry getImageRegistry() {
        return mImageRegistry;
    }

    @Override
    public PapyrusImageSpec selectImageNamed(String imageName, boolean shouldPreferLowerScaledItem,
                                             boolean shouldUseAccurateScaleSelection) {
        return mImageRegistry.selectImage(imageName, shouldPreferLowerScaledItem,
                                          shouldUseAccurateScaleSelection);
    }

    @Override
    public PapyrusImage loadImageNamed(String imageName, boolean preferLowerScaledImage,
                                       boolean shouldUseAccurateScaleSelection) {
        PapyrusImageSpec imageSpec = mImageRegistry.selectImage(imageName, preferLowerScaledImage,
                                                                shouldUseAccurateScaleSelection);
        // A null spec means the registry found no match, and the method returns null without
        // touching the assets.
        if (imageSpec != null) {
            try {
                String imagePath = BKString.getStringByAppendingPathComponent(
                                        mImageRegistry.getBasePath(), imageSpec.fileName);
                // The size is decoded from its own stream before the full decode, so the asset is
                // opened, and decrypted if keyed, twice per load.
                Size size = decodeBitmapSize(imagePath);
                // Only the file name is passed here, so whether alpha is kept does not depend on
                // the decoded pixels.
                boolean hasAlpha = ImageUtils.hasAlphaInImageNamed(imageSpec.fileName);
                BitmapDrawable drawable = loadBitmapDrawable(imagePath, size, hasAlpha);
                return new PapyrusImage(drawable, imageSpec.scale);
            } catch (IOException exception) {
            }
        }
        // Reached both when no image matched and when opening or decoding threw IOException.
        return null;
    }

    @Override
    public Size getSizeForImageNamed(String imageName, boolean preferLowerScaledImage,
                                     boolean shouldUseAccurateScaleSelection) {
        PapyrusImageSpec imageSpec = mImageRegistry.selectImage(imageName, preferLowerScaledImage,
                                                                shouldUseAccurateScaleSelection);
        if (imageSpec != null) {
            try {
                String imagePath = BKString.getStringByAppendingPathComponent(
                                        mImageRegistry.getBasePath(), imageSpec.fileName);
                Size size = decodeBitmapSize(imagePath);
                float width = size.width;
                float height = size.height;
                // Returns the logical size, which is the pixel size divided by the spec's scale;
                // for example, a 200x100 file picked at scale 2 gives 100x50.
                return new Size(width / imageSpec.scale, height / imageSpec.scale);
            } catch (IOException exception) {
            }
        }
        return null;
    }

    @Override
    public String getResourcePathWithName(String assetName) {
        String assetPath =
            BKString.getStringByAppendingPathComponent(mBasePath, assetName);
        // When the asset is missing under the base path, the lookup falls back to the superclass.
        if (BKAssetManager.fileExistsAtPath(assetPath)) {
            return assetPath;
        }
        return super.getResourcePathWithName(assetName);
    }

    @Override
    public String getResourcePathWithName(String assetName, String assetType) {
        // Looks for base path, then type folder, then name. Unlike the one-argument overload, a
        // missing file gives null with no superclass fallback.
        String assetPath =
            BKString.getStringByAppendingPathComponent(BKString.getStringByAppendingPathComponent(mBasePath, assetType), assetName);
        if (BKAssetManager.fileExistsAtPath(assetPath)) {
            return assetPath;
        }
        return null;
    }

    @Override
    public InputStream getStreamWithContentsOfFile(String filePath) {
        try {
            // The caller owns the returned stream and must close it. Null means the asset could
            // not be opened.
            InputStream inputStream = mAssetManager.open(filePath);
            if (mCipherKey != null) {
                inputStream = new PapyrusEncryptedInputStream(inputStream, mCipherKey);
            }
            return inputStream;
        } catch (IOException exception) {
        }
        return null;
    }

    @Override
    public String getStringWithContentsOfFile(String filePath) {
        try {
            InputStream inputStream = mAssetManager.open(filePath);
            if (mCipherKey != null) {
                inputStream = new PapyrusEncryptedInputStream(inputStream, mCipherKey);
            }
            return loadString(inputStream);
        } catch (IOException exception) {
        }
        return null;
    }

    /**
     * IOException from opening the asset reaches the caller. Once the stream is open, it is closed
     * in the finally block even if decoding throws.
     */
    private Size decodeBitmapSize(String filePath) throws IOException {
        InputStream inputStream = mAssetManager.open(filePath);
        if (mCipherKey != null) {
            inputStream = new PapyrusEncryptedInputStream(inputStream, mCipherKey);
        }
        try {
            return decodeBitmapSize(inputStream);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Uses the same open, wrap and close pattern as decodeBitmapSize. The size passed in comes
     * from that earlier separate read.
     */
    private BitmapDrawable loadBitmapDrawable(String filePath, Size size, boolean hasAlpha)
                                                                        throws IOException {
        InputStream inputStream = mAssetManager.open(filePath);
        if (mCipherKey != null) {
            inputStream = new PapyrusEncryptedInputStream(inputStream, mCipherKey);
        }
        try {
            return loadBitmapDrawable(inputStream, size, hasAlpha);
        } finally {
            inputStream.close();
        }
    }

    private String getImagePath() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "Images");
    }
}
