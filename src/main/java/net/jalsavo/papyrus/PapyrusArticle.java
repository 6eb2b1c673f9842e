/*
 * Article variant of a book whose files all live in Articles/<identifier> under the app cache
 * directory. The data and resource paths are that same folder, and the cache path is its Cache
 * subfolder. Each path is built on first request, its folder is created if missing, and the string
 * is kept in the inherited field for later calls. discardAllCache removes the folders of all
 * articles at once.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusArticle extends PapyrusBook
{
    public PapyrusArticle(String identifier)
    {
        super(identifier);
    }

    public static void discardAllCache()
    {
        // Removes each entry directly under Articles, that is, each article's own folder, not only
        // its Cache subfolder.
        String cachePath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Articles");
        String contents[] = BKFileManager.getContentsOfDirectoryAtPath(cachePath);
        // Null until the first article is cached.
        if (contents != null)
            for (String path : contents)
                BKFileManager.removeItemAtPath(BKString.getStringByAppendingPathComponent(cachePath, path));
    }

    public String getCachePath()
    {
        if (mCachePath == null) {
            mCachePath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Articles");
            // For identifier a1 this builds <cache>/Articles/a1/Cache, and the Cache folder is
            // created together with any missing parents.
            mCachePath = BKString.getStringByAppendingPathComponent(mCachePath, getIdentifier());
            mCachePath = BKString.getStringByAppendingPathComponent(mCachePath, "Cache");
            if (!BKFileManager.directoryExistsAtPath(mCachePath))
                BKFileManager.createDirectoryAtPath(mCachePath, true);
        }
        return mCachePath;
    }

    public String getDataPath()
    {
        if (mDataPath == null) {
            mDataPath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Articles");
            mDataPath = BKString.getStringByAppendingPathComponent(mDataPath, getIdentifier());
            if (!BKFileManager.directoryExistsAtPath(mDataPath))
                BKFileManager.createDirectoryAtPath(mDataPath, true);
        }
        return mDataPath;
    }

    public String getResourcePath()
    {
        if (mResourcePath == null) {
            mResourcePath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Articles");
            mResourcePath = BKString.getStringByAppendingPathComponent(mResourcePath, getIdentifier());
            if (!BKFileManager.directoryExistsAtPath(mResourcePath))
                BKFileManager.createDirectoryAtPath(mResourcePath, true);
        }
        return mResourcePath;
    }
}
