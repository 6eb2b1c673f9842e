/*
 * Keeps a registry of reference-counted storages, one per identifier, each rooted at its own base
 * directory, that install, remove and query content packages. A package is first read from a zip
 * by getPackageWithZippedFile, which unzips into a hashed folder under the base path and parses
 * its package.bon. installPackage then moves the archive's catalogs folder into the library
 * catalogs tree, loads each catalog into the MainStore, and records the package and its channel in
 * the PackageDAO. uninstallPackage undoes these steps in reverse. Each DAO call synchronizes on
 * mPackageDAO, and each storage holds a MainStore and a MyBooksStorage for the same identifier
 * until didRelease.
 */
package net.jalsavo.papyrus.app;

import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.basekit.ArrayUtils;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKBonParser;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.ZipArchive;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.MainStore;

public class PackageStorage extends BKSingleInstance {

    /**
     * Maps an identifier, or "__MAIN__" for a null identifier, to its storage; it is created on
     * first lookup, and didRelease removes the entry.
     */
    private static HashMap<String, PackageStorage> sMainStorages;

    protected MyBooksStorage mBooksStorage;
    protected MainStore mMainStore;

    private String mBasePath;
    private String mIdentifier;
    protected PackageDAO mPackageDAO;

    /**
     * Returns null unless the dictionary has an "id" string that is a single path component. The
     * id later becomes a directory name under both catalogs folders, so values like ".." or "a/b"
     * are rejected here.
     */
    private PapyrusPackage createPackageWithDataDict(HashMap<String, Object> dataDict) {
        String identifier = BKHashMap.getStringForKey(dataDict, "id");
        if (identifier != null && isSinglePathComponent(identifier)) {
            return new PapyrusPackage(identifier, dataDict);
        }
        return null;
    }

    /**
     * For example, "com.sample.pack" passes, while "", ".", "..", "a/b", "a\b" or a name holding a
     * NUL character fail.
     */
    private static boolean isSinglePathComponent(String name) {
        return !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    /**
     * Deletes three locations: the unzip folder if one was recorded, the library catalogs/<id>
     * folder and the documents catalogs/<id> folder.
     */
    private void discardCatalogsForPackage(PapyrusPackage papyrusPackage) {
        String resourcePath = getResourcePathForPackage(papyrusPackage);
        String dataPack = getDataPathForPackage(papyrusPackage);
        if (papyrusPackage.getUnzipPath() != null) {
            BKFileManager.removeItemAtPath(papyrusPackage.getUnzipPath());
        }
        BKFileManager.removeItemAtPath(resourcePath);
        BKFileManager.removeItemAtPath(dataPack);
    }

    /**
     * Removes only the database file; the next loadDatabase would copy the bundled asset again.
     */
    private void discardDatabase() {
        String dbPath = BKString.getStringByAppendingPathComponent(mBasePath, "packages.sqlite");
        if (BKFileManager.fileExistsAtPath(dbPath)) {
            BKFileManager.removeItemAtPath(dbPath);
        }
    }

    /**
     * Calls runBlock once per entry of the package's resource folder that is a directory holding
     * catalog.bon, passing an identifier built from the package id and the entry name. Plain files
     * and directories without catalog.bon are skipped.
     */
    private void enumerateCatalogsForPackage(final PapyrusPackage papyrusPackage, RunBlock runBlock) {
        String basePath = getResourcePathForPackage(papyrusPackage);
        String[] contents = BKFileManager.getContentsOfDirectoryAtPath(basePath);
        // Gives ArrayUtils.safeArray an empty array as the fallback for the directory listing, so
        // the loop below may run zero times.
        String[] dirNames = ArrayUtils.safeArray(contents, new String[0]);
        for (String dirName : dirNames) {
            String catDirPath = BKString.getStringByAppendingPathComponent(basePath, dirName);
            String catPList = BKString.getStringByAppendingPathComponent(catDirPath, "catalog.bon");
            if (BKFileManager.directoryExistsAtPath(catDirPath) && BKFileManager.fileExistsAtPath(catPList)) {
                String identifier = PapyrusCatalog.getIdentifierForAppID(papyrusPackage.getIdentifier(), dirName);
                runBlock.run(identifier);
            }
        }
    }

    /**
     * Needs the unzip path set by getPackageWithZippedFile. Any earlier resource folder is deleted
     * first so the move lands on an empty target. Whatever is left of the unzip folder is removed
     * afterwards.
     */
    private void extractCatalogsForPackage(PapyrusPackage papyrusPackage) {
        String catalogPath = getResourcePathForPackage(papyrusPackage);
        String catalogSrcPath = BKString.getStringByAppendingPathComponent(papyrusPackage.getUnzipPath(), "catalogs");
        if (BKFileManager.fileExistsAtPath(catalogPath)) {
            BKFileManager.removeItemAtPath(catalogPath);
        }
        BKFileManager.moveItemAtPath(catalogSrcPath, catalogPath);
        BKFileManager.removeItemAtPath(papyrusPackage.getUnzipPath());
    }

    /**
     * Lies under the documents directory, unlike the resource path under the library directory;
     * only discardCatalogsForPackage uses it.
     */
    private String getDataPathForPackage(PapyrusPackage papyrusPackage) {
        String basePath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForDocumentDirectory(), "catalogs");
        String packagePath = BKString.getStringByAppendingPathComponent(basePath, papyrusPackage.getIdentifier());
        return packagePath;
    }

    public static PackageStorage getMainStorage() {
        return getMainStorageForIdentifier(null);
    }

    /**
     * A null identifier gives base path Library/Packages. An identifier such as "kids" gives
     * Library/kids. Every call takes a reference through lockRef, so it must be matched by one
     * releaseMainStorage call.
     */
    public static PackageStorage getMainStorageForIdentifier(String identifier) {
        if (sMainStorages == null) {
            sMainStorages = new HashMap<>();
        }
        PackageStorage mainStorage;
        String key = identifier != null ? identifier : "__MAIN__";
        mainStorage = sMainStorages.get(key);
        if (mainStorage == null) {
            String documentPath = BaseKit.getPathForLibraryDirectory();
            String mainPath = BKString.getStringByAppendingPathComponent(documentPath, "Packages");
            String basePath = identifier != null ? BKString.getStringByAppendingPathComponent(documentPath, identifier) : mainPath;
            mainStorage = new PackageStorage(basePath, identifier);
            sMainStorages.put(key, mainStorage);
        }
        mainStorage.lockRef();
        return mainStorage;
    }

    private String getResourcePathForPackage(PapyrusPackage papyrusPackage) {
        String basePath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "catalogs");
        String packagePath = BKString.getStringByAppendingPathComponent(basePath, papyrusPackage.getIdentifier());
        return packagePath;
    }

    /**
     * The folder name is the MD5 of the zip path, so the same zip path always unpacks into the
     * same .pkg/<hash> folder under the base path.
     */
    private String getUnzipPathForZippedFile(String zippedFilePath) {
        String unzipBase = BKString.getStringByAppendingPathComponent(mBasePath, ".pkg");
        if (!BKFileManager.directoryExistsAtPath(unzipBase)) {
            BKFileManager.createDirectoryAtPath(unzipBase, true);
        }
        String md5 = BKString.md5String(zippedFilePath);
        String unzipPath = BKString.getStringByAppendingPathComponent(unzipBase, md5).toString();
        return unzipPath;
    }

    /**
     * On first use for a base path the bundled Papyrus/packages.sqlite asset is copied in; later
     * loads open the existing copy, keeping prior records.
     */
    private void loadDatabase() {
        String dbPath = BKString.getStringByAppendingPathComponent(mBasePath, "packages.sqlite");
        if (!BKFileManager.fileExistsAtPath(dbPath)) {
            BKAssetManager.copyFileAtPath("Papyrus/packages.sqlite", dbPath);
        }
        mPackageDAO = PackageDAO.initWithResourcePath(dbPath);
    }

    /**
     * Matches one lockRef taken by getMainStorageForIdentifier.
     */
    public static void releaseMainStorage(PackageStorage mainStorage) {
        mainStorage.unlockRef();
    }

    // overrides

    @Override
    public void didRelease() {
        // Hands back the MainStore and MyBooksStorage taken in the constructor, then drops the
        // registry entry so the next lookup builds a fresh storage.
        super.didRelease();
        MainStore.releaseMainStore(mMainStore);
        MyBooksStorage.releaseMainStorage(mBooksStorage);
        synchronized (sMainStorages) {
            String key = mIdentifier != null ? mIdentifier : "__MAIN__";
            sMainStorages.remove(key);
        }
    }

    // constructors

    public PackageStorage(String basePath, String identifier) {
        // The base directory is created before loadDatabase, which writes packages.sqlite into it.
        // mPackageDAO stays null until loadDatabase runs, and every synchronized method locks on
        // it.
        mBasePath = basePath;
        mIdentifier = identifier;
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }
        mMainStore = MainStore.getMainStoreForIdentifier(identifier);
        mBooksStorage = MyBooksStorage.getMainStorageForIdentifier(identifier);
        loadDatabase();
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public int getNumberOfPackages() {
        int retval;
        synchronized (mPackageDAO) {
            retval = mPackageDAO.getNumberOfPackages();
            // The DAO signals BaseKit.NotFound for no result; it is mapped to 0 so callers always
            // get a count.
            if (retval == BaseKit.NotFound)
                retval = 0;
        }
        return retval;
    }

    public int getNumberOfPackagesForCategory(String category) {
        int retval;
        synchronized (mPackageDAO) {
            retval = mPackageDAO.getNumberOfPackagesForCategory(category);
            if (retval == BaseKit.NotFound)
                retval = 0;
        }
        return retval;
    }

    public int getNumberOfPackagesForChannel(String channelId) {
        int retval;
        synchronized (mPackageDAO) {
            retval = mPackageDAO.getNumberOfPackagesForChannel(channelId);
            if (retval == BaseKit.NotFound)
                retval = 0;
        }
        return retval;
    }

    /**
     * This and the other lookup methods return null when the DAO has no package for the given
     * index or identifier.
     */
    public PapyrusPackage getPackageAtIndex(int index) {
        PapyrusPackage retval;
        synchronized (mPackageDAO) {
            retval = mPackageDAO.getPackageAtIndex(index);
            if (retval == null)
                return null;
        }
        return retval;
    }

    public PapyrusPackage getPackageAtIndexForCategory(int index, String category) {
        PapyrusPackage retval;
        synchronized (mPackageDAO) {
            retval = mPackageDAO.getPackageAtIndexForCategory(index, category);
            if (retval == null)
                return null;
        }
        return retval;
    }

    public PapyrusPackage getPackageAtIndexForCategoryWithSortRule(int index, String category, PackageSortRule rule) {
        PapyrusPackage retval;
        synchronized (mPackageDAO) {
            retval = mPackageDAO.getPackageAtIndexForCategoryWithSortRule(index, category, rule);
            if (retval == null)
                return null;
        }
        return retval;
    }

    public PapyrusPackage getPackageAtIndexForChannel(int index, String channelId) {
        PapyrusPackage retval;
        synchronized (mPackageDAO) {
            retval = mPackageDAO.getPackageAtIndexForChannel(index, channelId);
            if (retval == null)
                return null;
        }
        return retval;
    }

    public PapyrusPackage getPackageAtIndexForChannelWithSortRule(int index, String channelId, PackageSortRule rule) {
        PapyrusPackage retval;
        synchronized (mPackageDAO) {
            retval = mPackageDAO.getPackageAtIndexForChannelWithSortRule(index, channelId, rule);
            if (retval == null)
                return null;
        }
        return retval;
    }

    public PapyrusPackage getPackageAtIndexWithSortRule(int index, PackageSortRule rule) {
        PapyrusPackage retval;
        synchronized (mPackageDAO) {
            retval = mPackageDAO.getPackageAtIndexWithSortRule(index, rule);
            if (retval == null)
                return null;
        }
        return retval;
    }

    public PapyrusPackage getPackageForIdentifier(String identifier) {
        PapyrusPackage retval;
        synchronized (mPackageDAO) {
            retval = mPackageDAO.getPackageForIdentifier(identifier);
            if (retval == null)
                return null;
        }
        return retval;
    }

    /**
     * If the archive has no top-level package.bon but has exactly one entry, a directory, that
     * directory's contents are moved up a level. For example, a zip holding Book/package.bon ends
     * up with unzipPath/package.bon. A null parse result or an invalid id gives a null package.
     */
    public PapyrusPackage getPackageWithZippedFile(String zippedFilePath) {
        String unzipPath = getUnzipPathForZippedFile(zippedFilePath);
        ZipArchive.unzipFileAtPath(zippedFilePath, unzipPath);
        String packagePlist = BKString.getStringByAppendingPathComponent(unzipPath, "package.bon");
        if (!BKFileManager.fileExistsAtPath(packagePlist)) {
            String[] subpaths = BKFileManager.getContentsOfDirectoryAtPath(unzipPath);
            String subpath = (subpaths != null && subpaths.length == 1) ? BKString.getStringByAppendingPathComponent(unzipPath, subpaths[0]) : null;
            if (subpath != null && BKFileManager.directoryExistsAtPath(subpath)) {
                BKFileManager.moveItemsAtPath(subpath, unzipPath);
                BKFileManager.removeItemAtPath(subpath);
            }
        }
        HashMap<String, Object> dataDict = (HashMap<String, Object>) BKBonParser.parseContentsOfFile(packagePlist);
        PapyrusPackage papyrusPackage = dataDict == null ? null : createPackageWithDataDict(dataDict);
        if (papyrusPackage != null) {
            // Recording the unzip path lets extractCatalogsForPackage find the catalogs and lets
            // both it and discardCatalogsForPackage delete the folder.
            papyrusPackage.setUnzipPath(unzipPath);
        }
        return papyrusPackage;
    }

    public long getStorageSizeForPackage(PapyrusPackage papyrusPackage) {
        return 0;
    }

    /**
     * Catalogs are extracted before enumeration, because enumeration reads the resource folder
     * that extraction fills.
     */
    public void installPackage(final PapyrusPackage papyrusPackage) {
        extractCatalogsForPackage(papyrusPackage);
        enumerateCatalogsForPackage(papyrusPackage, new RunBlock() {
            @Override
            public void run(Object catalogId) {
                String identifier = (String) catalogId;
                mMainStore.loadCatalogForIdentifier(identifier);
            }
        });
        synchronized (mPackageDAO) {
            // The channel record is added only if the DAO does not already contain it, so packages
            // sharing a channel leave one channel record. It is added before the package itself.
            PapyrusPackage channel = papyrusPackage.getChannel();
            if (channel != null && !mPackageDAO.containsPackageForIdentifier(channel.getIdentifier())) {
                mPackageDAO.addPackage(channel);
            }
            mPackageDAO.addPackage(papyrusPackage);
        }
    }

    public boolean isPackageInstalled(PapyrusPackage papyrusPackage) {
        synchronized (mPackageDAO) {
            return mPackageDAO.containsPackageForIdentifier(papyrusPackage.getIdentifier());
        }
    }

    public void resetPasswordForPackage(PapyrusPackage papyrusPackage) {
        synchronized (mPackageDAO) {
            mPackageDAO.resetPasswordForPackage(papyrusPackage);
        }
    }

    public void setPasswordForPackage(PapyrusPackage papyrusPackage, String password) {
        synchronized (mPackageDAO) {
            mPackageDAO.setPasswordForPackage(papyrusPackage, password);
        }
    }

    public void setPinningForPackage(PapyrusPackage papyrusPackage, boolean isPinned) {
        synchronized (mPackageDAO) {
            mPackageDAO.setPinningForPackage(papyrusPackage, isPinned);
        }
    }

    /**
     * Catalogs are unloaded before their files are deleted, because enumeration lists the resource
     * folder that discardCatalogsForPackage removes.
     */
    public void uninstallPackage(final PapyrusPackage papyrusPackage) {
        enumerateCatalogsForPackage(papyrusPackage, new RunBlock() {
            @Override
            public void run(Object catalogId) {
                String identifier = (String) catalogId;
                mMainStore.unloadCatalogForIdentifier(identifier);
            }
        });
        discardCatalogsForPackage(papyrusPackage);
        synchronized (mPackageDAO) {
            mPackageDAO.removePackage(papyrusPackage);
        }
    }

    public void updateOpenedDateForPackage(PapyrusPackage papyrusPackage, Date date) {
        synchronized (mPackageDAO) {
            // The DAO is written first and the in-memory package is updated under the same lock,
            // so readers holding the lock see both values agree.
            mPackageDAO.updateOpenedDataForPackage(papyrusPackage, date);
            papyrusPackage.setOpenedDate(date);
        }
    }

    public void updateSizeForPackage(PapyrusPackage papyrusPackage, int size) {
        synchronized (mPackageDAO) {
            // As with the opened date, the stored size and the object's size are changed together
            // under the lock.
            mPackageDAO.updateSizeForPackage(papyrusPackage, size);
            papyrusPackage.setSize(size);
        }
    }

}
