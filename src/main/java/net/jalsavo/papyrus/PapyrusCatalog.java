/*
 * Locates, loads and manages one content catalog named by a dotted identifier, whose last segment
 * is the name and whose prefix is the app ID. The constructor derives both and loads catalog.bon.
 * It chooses between the bundled asset copy and a copy unzipped into the library directory by
 * comparing their version strings, and records which one won as the embedded flag. The parsed map
 * backs the title, type, version, items, products and events getters. Resource lookups go through
 * a lazily built PapyrusCatalogResourceLoader, which is reset whenever the catalog data changes so
 * its cache and state are rebuilt.
 */
package net.jalsavo.papyrus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ZipArchive;
import net.jalsavo.papyrus.bon.BonParser;
import net.jalsavo.papyrus.bon.BonValue;

public class PapyrusCatalog {

    // Mark: - Attributes

    private boolean                         mEmbedded;
    private String                          mIdentifier;

    private String                          mName;
    private String                          mAppID;
    private String                          mDataPath;
    private String                          mAssetPath;
    private String                          mResourcePath;

    private PapyrusCatalogResourceLoader    mResourceLoader;

    /**
     * Parsed catalog.bon map; null until a load succeeds, and again after discard or at the start
     * of reloadData.
     */
    private HashMap<String,Object>          mDataDict;


    // Mark: -

    public static String getAppIDForIdentifier(String identifier) {
        // Strips the last dotted segment: "x.y.z" yields "x.y", while an identifier with no dot
        // yields null, meaning no app ID.
        String[] tokens = identifier.split("\\.");

        if (tokens.length > 1) {
            String name = tokens[tokens.length-1];
            return identifier.substring(0, identifier.length()-name.length()-1);
        }

        return null;
    }

    public static String getIdentifierForAppID(String appID, String name) {
        // Reverses the split: app ID "x.y" with name "z" gives "x.y.z", and a null app ID leaves
        // the bare name.
        return appID != null ? String.format("%s.%s", appID, name) : name;
    }

    public static String getNameForIdentifier(String identifier) {
        String[] tokens = identifier.split("\\.");

        if (tokens.length > 1) {
            // Same split as getAppIDForIdentifier: "x.y.z" yields "z", and an undotted identifier
            // is itself the name.
            return tokens[tokens.length-1];
        }

        return identifier;
    }


    // Mark: - Construction

    public PapyrusCatalog(String identifier) {
        mIdentifier = identifier;
        mAppID = getAppIDForIdentifier(identifier);
        mName = getNameForIdentifier(identifier);

        // Loading happens during construction, so the embedded flag and data map are set before
        // any getter runs; a failed load leaves the map null.
        loadCatalogData();
    }


    // Mark: - Resource Loader Shortcuts

    public String getDataPathWithName(String name) {
        return getResourceLoader().getDataPathWithName(name);
    }

    public PapyrusImage getResourceImageNamed(String name) {
        return getResourceLoader().loadImageNamed(name);
    }

    public String getResourcePathWithName(String name) {
        return getResourceLoader().getResourcePathWithName(name);
    }

    public String getDataPathWithName(String name, String section) {
        return getResourceLoader().getDataPathWithName(name, section);
    }

    public PapyrusImage getResourceImageNamed(String name, boolean allowScaled) {
        return getResourceLoader().loadImageNamed(name, allowScaled);
    }

    public String getResourcePathWithName(String name, String section) {
        return getResourceLoader().getResourcePathWithName(name, section);
    }


    // Mark: - File Management

    public void discard() {
        // getResourcePath and getDataPath create their directory when the cached path is null, so
        // this check normally succeeds and the directory is removed; clearing the cached path
        // makes the next getter call recreate an empty directory.
        if (BKFileManager.directoryExistsAtPath(getResourcePath())) {
            BKFileManager.removeItemAtPath(getResourcePath());
            mResourcePath = null;
        }

        if (BKFileManager.directoryExistsAtPath(getDataPath())) {
            BKFileManager.removeItemAtPath(getDataPath());
            mDataPath = null;
        }

        // Dropping the map and loader leaves the catalog empty until reloadData or
        // updateWithZippedFile loads it again.
        mDataDict = null;
        mResourceLoader = null;
    }

    /**
     * Removes only the data directory; the library resources, parsed map and loader are kept.
     */
    public void discardData() {
        if (BKFileManager.directoryExistsAtPath(getDataPath())) {
            BKFileManager.removeItemAtPath(getDataPath());
            mDataPath = null;
        }
    }

    public String getAppID() {
        return mAppID;
    }

    public String getAssetPath() {
        if (mAssetPath == null) {
            // Asset-relative path "catalogs/<appID>/<name>", or "catalogs/<name>" without an app
            // ID, computed once and cached; no directory is created because assets are read-only.
            String path = mAppID != null
                            ? BKString.getStringByAppendingPathComponent("catalogs", mAppID)
                            : "catalogs";

            mAssetPath = path;

            path = BKString.getStringByAppendingPathComponent(mAssetPath, mName);

            mAssetPath = path;
        }

        return mAssetPath;
    }

    public HashMap<String,Object> getDataDict() {
        return mDataDict;
    }

    public String getDataPath() {
        if (mDataPath == null) {
            String path;

            // Built as <documents>/catalogs[/<appID>]/<name> and cached; the directory is created
            // on first access, so callers can write into the returned path at once.
            path = BKString.getStringByAppendingPathComponent(BaseKit.getPathForDocumentDirectory(), "catalogs");
            mDataPath = path;

            if (mAppID != null) {
                path = BKString.getStringByAppendingPathComponent(mDataPath, mAppID);
                mDataPath = path;
            }

            path = BKString.getStringByAppendingPathComponent(mDataPath, mName);
            mDataPath = path;

            // create catalog data directory if it doesn't exist
            if (!BKFileManager.directoryExistsAtPath(mDataPath)) {
                BKFileManager.createDirectoryAtPath(mDataPath, true);
            }
        }

        return mDataPath;
    }

    public HashMap<String,Object> getEvents() {
        // Events, items and products are sections of the parsed catalog map, looked up by key on
        // each call.
        return BKHashMap.getDictionaryForKey(mDataDict, "events");
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public HashMap<String,Object> getItems() {
        return BKHashMap.getDictionaryForKey(mDataDict, "items");
    }

    public int getMajorVersion() {
        String version = getVersion();
        // The major part is parsed only when the version has at least two dot-separated parts:
        // "2.5" gives 2, while "2" keeps the default.
        String[] tokens = version.split("\\.");
        int majorVersion = Integer.MAX_VALUE ^ 1;

        if (tokens.length > 1) {
            majorVersion = BKString.getIntegerValue(tokens[0]);
        }

        return majorVersion;
    }

    public int getMinorVersion() {
        int minorVersion = Integer.MAX_VALUE ^ 1;
        String version = getVersion();
        // The minor part needs at least three parts: "2.5.1" gives 5, while "2.5" keeps the
        // default.
        String[] tokens = version.split("\\.");

        if (tokens.length > 2) {
            minorVersion = BKString.getIntegerValue(tokens[1]);
        }

        return minorVersion;
    }

    public String getName() {
        return mName;
    }

    public HashMap<String,Object> getProducts() {
        return BKHashMap.getDictionaryForKey(mDataDict, "products");
    }

    public PapyrusCatalogResourceLoader getResourceLoader() {
        if (mResourceLoader == null) {
            // Created on first use with no section, so it reflects the embedded flag set at that
            // moment; resetResourceLoader forces a rebuild.
            mResourceLoader = new PapyrusCatalogResourceLoader(this, null);
        }

        return mResourceLoader;
    }

    public String getResourcePath() {
        if (mResourcePath == null) {
            String path;

            // Same layout as getDataPath, but under the library directory; this is where
            // updateWithZippedFile unpacks zipped catalog files.
            path = BKString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "catalogs");
            mResourcePath = path;

            if (mAppID != null) {
                path = BKString.getStringByAppendingPathComponent(mResourcePath, mAppID);
                mResourcePath = path;
            }

            path = BKString.getStringByAppendingPathComponent(mResourcePath, mName);
            mResourcePath = path;

            // create catalog resource directory if it doesn't exist
            if (!BKFileManager.directoryExistsAtPath(mResourcePath)) {
                BKFileManager.createDirectoryAtPath(mResourcePath, true);
            }
        }

        return mResourcePath;
    }

    protected InputStream getStreamForCatalogData() throws IOException {
        InputStream inputStream = null;

        String resourcePath = BKString.getStringByAppendingPathComponent(getResourcePath(), "catalog.bon");
        // Each version lookup parses its whole file and yields null if the file is missing or
        // unreadable.
        String resourceCatalogVersion = getVersionForCatalogDataAtPath(resourcePath, false);
        String assetPath = BKString.getStringByAppendingPathComponent(getAssetPath(), "catalog.bon");
        String assetCatalogVersion = getVersionForCatalogDataAtPath(assetPath, true);

        if (resourceCatalogVersion != null) {
            // If assetCatalog is not newer, loads from resourceCatalog
            boolean shouldUseResourceCatalog = ( assetCatalogVersion == null || BKString.compareVersion(assetCatalogVersion, resourceCatalogVersion) <= 0 );

            // Ties go to the library copy: library 1.2 with asset 1.2 loads the library file,
            // while asset 1.3 against library 1.2 falls through to the asset.
            if (shouldUseResourceCatalog) {
                inputStream = new FileInputStream(new File(resourcePath));
                mEmbedded = false;
            }
        }

        // Fallback when no readable library copy exists or the asset copy is newer; opening the
        // asset can throw IOException, which loadCatalogData swallows.
        if (inputStream == null) {
            inputStream = BaseKit.getAssetManager().open(assetPath);
            mEmbedded = true;
        }

        return inputStream;
    }

    protected InputStream getStreamForCatalogDataAtPath(String path, boolean isAsset) throws IOException {
        return isAsset ?
                    BaseKit.getAssetManager().open(path)
            :       new FileInputStream(new File(path));
    }

    public String getTitle() {
        return BKHashMap.getStringForKey(mDataDict, "title");
    }

    public String getType() {
        return BKHashMap.getStringForKey(mDataDict, "type");
    }

    public String getVersion() {
        return BKHashMap.getStringForKey(mDataDict, "version");
    }

    protected String getVersionForCatalogDataAtPath(String path, boolean isAsset) {
        String version = null;

        // Any failure, such as a missing file or a parse error, is caught and reported as a null
        // version, which getStreamForCatalogData treats as that copy being absent.
        try {
            InputStream inputStream = getStreamForCatalogDataAtPath(path, isAsset);

            BonValue value = BonParser.parse(inputStream);

            if (value != null && value.isMap()) {
                version = BKHashMap.getStringForKey((HashMap<String,Object>)value.toNative(), "version");
            }
        } catch (Exception e) {
        }

        return version;
    }

    public boolean isEmbedded() {
        return mEmbedded;
    }

    protected void loadCatalogData() {
        try {
            InputStream inputStream = getStreamForCatalogData();

            // Only a top-level map is accepted; any other parse result leaves mDataDict unchanged.
            BonValue value = BonParser.parse(inputStream);

            if (value != null && value.isMap()) {
                mDataDict = (HashMap<String,Object>)value.toNative();
            }

            // An exception also skips the assignment, so a failed load keeps the previous map,
            // except in reloadData, which clears it first.
            inputStream.close();
        } catch (Exception e) {
        }
    }

    public void reloadData() {
        mDataDict = null;
        loadCatalogData();
        // The loader is reset after loading because the embedded flag may have changed and its
        // cached text may come from the old files.
        resetResourceLoader();
    }

    public void resetResourceLoader() {
        if (mResourceLoader != null) {
            mResourceLoader.clearCache();
        }

        mResourceLoader = null;
    }

    public void updateWithZippedFile(String path) {
        // Unpacks into the library resource directory and reloads, so a newer version there takes
        // precedence over the bundled asset; a failed load keeps the previous map.
        ZipArchive.unzipFileAtPath(path, getResourcePath());
        loadCatalogData();
        resetResourceLoader();
    }

}
