/*
 * Resource loader for one book that puts a writable data-directory loader in front of a read-only
 * bundle loader, which reads either app assets or a resource folder. Every lookup asks mDataLoader
 * first and falls back to mResourceLoader, so files in the data directory override the bundled
 * ones. The constructor order matters: migrate, derive the cipher key, build both loaders with
 * that key, read the imap.bon size table, then create the relay server table. When a cipher key
 * exists, getURLForFileAtPath serves files through one PapyrusMediaRelayServer per directory
 * instead of plain file URLs.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.bon.BonParser;
import net.jalsavo.papyrus.bon.BonValue;
import net.jalsavo.papyrus.errs.KeyGenerator;
import net.jalsavo.papyrus.sbml.Size;

/**
 * PapyrusBookResourceLoader
 */

public class PapyrusBookResourceLoader extends PapyrusResourceLoader {

    public PapyrusBookResourceLoader(PapyrusBook book) {
        mBook = book;
        // Migration runs first so that the imap.bon read by initImageSizeMap already uses the
        // renamed image names; the key comes before the loaders because both loaders take it as an
        // argument.
        this.migrateBookIfNeeded();
        this.initCipherKey();
        this.initResourceLoaders();
        this.initImageSizeMap();
        this.initMediaRelayServers();
    }

    public byte[] getCipherKey() {
        return mCipherKey;
    }

    @Override
    public String getUniqueKey() {
        return mBook.getIdentifier();
    }

    //--------------------------------------------------------------------------------

    @Override
    public InputStream getStreamWithContentsOfFile(String fileName) {
        // A stream from the data directory wins; the bundle is read only when the data loader
        // returns null.
        InputStream stream = mDataLoader.getStreamWithContentsOfFile(fileName);
        return (stream != null) ? stream : mResourceLoader.getStreamWithContentsOfFile(fileName);
    }

    @Override
    public String getStringWithContentsOfFile(String fileName) {
        String value = mDataLoader.getStringWithContentsOfFile(fileName);
        return (value != null) ? value : mResourceLoader.getStringWithContentsOfFile(fileName);
    }

    //--------------------------------------------------------------------------------

    @Override
    public PapyrusImageRegistry getImageRegistry() {
        return mDataLoader.getImageRegistry();
    }

    @Override
    public PapyrusImageSpec selectImageNamed(String aName, boolean shouldSearchVariants, boolean shouldCheckOtherScales) {
        PapyrusImageSpec spec = mDataLoader.selectImageNamed(aName, shouldSearchVariants, shouldCheckOtherScales);
        return (spec != null) ? spec : mResourceLoader.selectImageNamed(aName, shouldSearchVariants, shouldCheckOtherScales);
    }

    @Override
    public PapyrusImage loadImageNamed(String aName, boolean shouldSearchVariants, boolean shouldCheckOtherScales) {
        PapyrusImage image = mDataLoader.loadImageNamed(aName, shouldSearchVariants, shouldCheckOtherScales);
        return (image != null) ? image : mResourceLoader.loadImageNamed(aName, shouldSearchVariants, shouldCheckOtherScales);
    }

    @Override
    public Size getSizeForImageNamed(String aName, boolean shouldSearchVariants, boolean shouldCheckOtherScales) {
        // Size lookup order: the data loader first, then the imap.bon table keyed by the bundle
        // spec's file name, then the bundle loader itself.
        Size size = mDataLoader.getSizeForImageNamed(aName, shouldSearchVariants, shouldCheckOtherScales);
        if (size == null) {
            PapyrusImageSpec spec = mResourceLoader.selectImageNamed(aName, shouldSearchVariants, shouldCheckOtherScales);
            if (spec != null && mImageSizeMap != null) {
                ArrayList pair = BKHashMap.getArrayForKey(mImageSizeMap, spec.fileName);
                if (pair != null && pair.size() == 2) {
                    // Table values are pixel sizes divided by the spec's scale; for example, the
                    // entry ["200","100"] with scale 2 gives a size of 100 by 50. Entries that
                    // don't hold exactly two items are ignored.
                    float w = BKString.getFloatValue(BKArrayList.getStringAtIndex(pair, 0)) / spec.scale;
                    float h = BKString.getFloatValue(BKArrayList.getStringAtIndex(pair, 1)) / spec.scale;
                    size = new Size(w, h);
                }
            }
        }
        return (size != null) ? size : mResourceLoader.getSizeForImageNamed(aName, shouldSearchVariants, shouldCheckOtherScales);
    }

    @Override
    public String getResourcePathWithName(String fileName, String extension) {
        String path = mDataLoader.getResourcePathWithName(fileName, extension);
        return (path != null) ? path : mResourceLoader.getResourcePathWithName(fileName, extension);
    }

    @Override
    public String getResourcePathWithName(String fileName) {
        String path = mDataLoader.getResourcePathWithName(fileName);
        return (path != null) ? path : mResourceLoader.getResourcePathWithName(fileName);
    }

    @Override
    public String getDataPathWithName(String fileName, String extension) {
        // The extension is used as a subdirectory name, not as a suffix, so ("notes", "json")
        // gives <data>/json/notes. The subdirectory is created when it is missing, but the file
        // itself is not.
        String basePath = BKString.getStringByAppendingPathComponent(mBook.getDataPath(), extension);
        String dataPath = BKString.getStringByAppendingPathComponent(basePath,fileName);
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }
        return dataPath;
    }

    @Override
    public String getDataPathWithName(String fileName) {
        // Unlike the two-argument form, this creates no directory.
        return BKString.getStringByAppendingPathComponent(mBook.getDataPath(), fileName);
    }

    @Override
    public Uri getURLForFileAtPath(String path) {
        // Without a key, or when no relay server can be started for the file's directory, the
        // result is a plain file URL.
        if (mCipherKey != null) {
            String base = BKString.getStringByDeletingLastPathComponent(path);
            PapyrusMediaRelayServer ms = this.getMediaRelayServerForBasePath(base);
            if (ms != null) {
                String fileName = BKString.getLastPathComponent(path);
                return ms.getURLWithFilename(fileName);
            }
        }
        return URLUtils.getFileURLWithPath(path);
    }

    //--------------------------------------------------------------------------------

    private void migrateBookIfNeeded() {
        // Only non-embedded books are migrated, since the migrator works on a resource folder on
        // disk.
        if (!mBook.isEmbedded()) {
            String resourcePath = mBook.getResourcePath();
            if (PapyrusBookMigrator.isMigrationRequiredForBookAtPath(resourcePath)) {
                PapyrusBookMigrator.migrateBookDataAtPath(resourcePath);
            }
        }
    }

    private void initCipherKey() {
        HashMap<String, Object> info = mBook.getInfoDict();
        // A key is derived only when the info dictionary has "p-code"; otherwise mCipherKey stays
        // null, both loaders get a null key and no relay servers are used.
        if (info.containsKey("p-code")) {
            KeyGenerator generator = new KeyGenerator(mBook.getIdentifier());
            HashMap<String, String> dict = new HashMap<>();
            for (String key : info.keySet()) {
                Object nativeValue = info.get(key);
                // Only String-valued entries are passed to the generator, which is seeded with the
                // book identifier; values of any other type are dropped.
                if (nativeValue instanceof String) {
                    dict.put(key, (String)nativeValue);
                }
            }
            mCipherKey = generator.generateKey(dict);
        }
    }

    private void initResourceLoaders() {
        if (mBook.isEmbedded()) {
            mResourceLoader = new PapyrusAssetResourceLoader(mBook.getAssetPath(), mCipherKey);
        }
        else {
            mResourceLoader = new PapyrusFileResourceLoader(mBook.getResourcePath(), mCipherKey);
        }
        // The data loader always reads files from the book's data path, even for embedded books.
        mDataLoader = new PapyrusFileResourceLoader(mBook.getDataPath(), mCipherKey);
    }

    private void initImageSizeMap() {
        // imap.bon is looked up only in the bundle, so a copy in the data directory is not used
        // for this table.
        String path = mResourceLoader.getResourcePathWithName("imap.bon");
        if (path != null) {
            String text = mResourceLoader.getStringWithContentsOfFile(path);
            BonValue value = BonParser.parse(text);
            if (value != null) {
                // The cast assumes that the top level of imap.bon is a dictionary.
                mImageSizeMap = (HashMap<String, Object>) value.toNative();
            }
        }
    }

    private void initMediaRelayServers() {
        if (mCipherKey != null) {
            // The table exists only when there is a key, and getURLForFileAtPath calls
            // getMediaRelayServerForBasePath only under that same condition.
            mMediaRelayServers = new HashMap<>();
        }
    }

    /**
     * Started servers are cached per directory; a server that fails to start is not cached, so the
     * next request for that directory tries again.
     */
    private PapyrusMediaRelayServer getMediaRelayServerForBasePath(String basePath) {
        PapyrusMediaRelayServer ms = mMediaRelayServers.get(basePath);
        if (ms == null) {
            ms = new PapyrusMediaRelayServer(basePath, mCipherKey);
            if (ms.start()) {
                mMediaRelayServers.put(basePath, ms);
            }
            else {
                ms = null;
            }
        }
        return ms;
    }

    //--------------------------------------------------------------------------------

    protected PapyrusBook mBook;
    protected PapyrusResourceLoader mResourceLoader;
    protected PapyrusResourceLoader mDataLoader;
    protected HashMap<String, PapyrusMediaRelayServer> mMediaRelayServers;
    private byte[] mCipherKey;
    private HashMap<String, Object> mImageSizeMap;
}
