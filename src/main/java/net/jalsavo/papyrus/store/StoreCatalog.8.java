package net.jalsavo.papyrus.store;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Answers catalog queries from in-memory dictionaries first and falls back to the database only
 * when the in-memory data has no answer. A null result means neither source had the entry.
 */
public class StoreCatalog implements StoreCatalogExport {

    private PapyrusCatalog mCatalog;

    private boolean mUsesDatabase;
    /**
     * Every DAO call below is made while holding this object's monitor, so one DAO is never
     * queried from two threads at once through this class. It is consulted only when mUsesDatabase
     * is true and the DAO is non-null.
     */
    protected CatalogDAO mCatalogDAO;

    // Cache
    protected HashMap<String, StoreProduct> mProducts;      // product-id -> StoreProduct
    protected HashMap<String, StoreItem> mItems;            // item-id -> StoreItem
    protected HashMap<String, StoreApp> mApps;              // app-id -> StoreApp
    protected HashMap<String, StoreAd> mAds;                // ad-id -> StoreAd

    // Config
    private boolean mAdultOnly;
    private String mDefaultStore;
    private String mDefaultLayout;
    private String mDefaultPoints;

    // Data dictionaries
    // categories:      Map<subcatalog, List<category>>
    // panes:           Map<name, List<panes>>
    // banners:         Map<name, List<banner>>
    // categorizedbanners: Map<name, Map<category, List<banner>>>
    protected HashMap<String, Object> mCategories;
    protected HashMap<String, Object> mPanes;
    protected HashMap<String, Object> mBanners;
    protected HashMap<String, Object> mCategorizedBanners;
    protected HashMap<String, Object> mAuxiliary;

    protected HashMap<String, Object> mDisplayUnitCache;

    public void addCategoriesInBannerOfName(ArrayList<String> categoryList, String name) {
        // The banner units come from getDisplayUnitsInBannerOfName, and categories are added to
        // categoryList in the order those units are returned.
        List<DisplayUnit> units = getDisplayUnitsInBannerOfName(name);
        for (DisplayUnit unit : units) {
            addCategoriesInBannersForDisplayUnit(categoryList, unit);
        }
    }

    public void addCategoriesInBannerOfNameForCategory(ArrayList<String> categoryList, String name, String category) {
        List<DisplayUnit> units = getDisplayUnitsInBannerOfNameForCategory(name, category);
        for (DisplayUnit unit : units) {
            addCategoriesInBannersForDisplayUnit(categoryList, unit);
        }
    }

    public void addCategoriesInBannersForDisplayUnit(ArrayList<String> categoryList, DisplayUnit displayUnit) {
        // Appends into the caller's list and does nothing without a database. Any deduplication is
        // left to the DAO.
        if (mUsesDatabase  && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.addCategoriesInBannersForDisplayUnit(categoryList, displayUnit);
            }
        }
    }

    public void addCategoriesInCollectionOfName(ArrayList<String> categoryList, String name) {
        // The range starts at 0 and uses the reported count, so every unit in the collection is
        // visited. A count of 0 visits none.
        int count = getNumberOfDisplayUnitsInCollectionOfName(name);
        Range range = new Range(0, count);
        List<DisplayUnit> units = getDisplayUnitsAtRangeInCollectionOfName(range, name);
        for (DisplayUnit unit : units) {
            addCategoriesInCollectionsForDisplayUnit(categoryList, unit);
        }
    }

    public void addCategoriesInCollectionOfNameForCategory(ArrayList<String> categoryList, String name, String category) {
        int count = getNumberOfDisplayUnitsInShowcaseOfNameForCategory(name, category);
        Range range = new Range(0, count);
        List<DisplayUnit> units = getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, name, category);
        for (DisplayUnit unit : units) {
            addCategoriesInCollectionsForDisplayUnit(categoryList, unit);
        }
    }

    public void addCategoriesInCollectionsForDisplayUnit(ArrayList<String> categoryList, DisplayUnit displayUnit) {
        if (mUsesDatabase  && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.addCategoriesInCollectionsForDisplayUnit(categoryList, displayUnit);
            }
        }
    }

    public void addCategoriesInPanesForDisplayUnit(ArrayList<String> categoryList, DisplayUnit displayUnit) {
        if (mUsesDatabase  && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.addCategoriesInPanesForDisplayUnit(categoryList, displayUnit);
            }
        }
    }

    public void addCategoriesInPanesOfName(ArrayList<String> categoryList, String name) {
        // The category lists for these panes are merged into the caller's list one unit at a time.
        List<DisplayUnit> units = getDisplayUnitsInPanesOfName(name);
        for (DisplayUnit unit : units) {
            addCategoriesInPanesForDisplayUnit(categoryList, unit);
        }
    }

    public void addCategoriesInPanesOfNameForCategory(ArrayList<String> categoryList, String name, String category) {
        List<DisplayUnit> units = getDisplayUnitsInPanesOfNameForCategory(name, category);
        for (DisplayUnit unit : units) {
            addCategoriesInPanesForDisplayUnit(categoryList, unit);
        }
    }

    public void addCategoriesInShowcaseOfName(ArrayList<String> categoryList, String name) {
        // The range starts at 0 and uses the reported count, so every unit in the showcase is
        // visited.
        int count = getNumberOfDisplayUnitsInShowcaseOfName(name);
        Range range = new Range(0, count);
        List<DisplayUnit> units = getDisplayUnitsAtRangeInShowcaseOfName(range, name);
        for (DisplayUnit unit : units) {
            addCategoriesInShowcasesForDisplayUnit(categoryList, unit);
        }
    }

    public void addCategoriesInShowcaseOfNameForCategory(ArrayList<String> categoryList, String name, String category) {
        int count = getNumberOfDisplayUnitsInShowcaseOfNameForCategory(name, category);
        Range range = new Range(0, count);
        List<DisplayUnit> units = getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, name, category);
        for (DisplayUnit unit : units) {
            addCategoriesInShowcasesForDisplayUnit(categoryList, unit);
        }
    }

    public void addCategoriesInShowcasesForDisplayUnit(ArrayList<String> categoryList, DisplayUnit displayUnit) {
        if (mUsesDatabase  && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.addCategoriesInShowcasesForDisplayUnit(categoryList, displayUnit);
            }
        }
    }

    public boolean adultOnly() {
        return mAdultOnly;
    }

    public void cacheDisplayUnit(DisplayUnit displayUnit) {
        // Keyed by unit identifier, so caching a second unit with the same id replaces the first.
        mDisplayUnitCache.put(displayUnit.getIdentifier(), displayUnit);
    }

    public void clearCaches() {
        // Delegates to the resource loader. The DAO and the entity maps here are left as they are.
        getResourceLoader().clearCaches();
    }

    public boolean containsItem(StoreItem item) {
        // A cached identifier answers true without touching the database. The DAO is consulted
        // only on a cache miss.
        if (mItems.containsKey(item.getIdentifier())) {
            return true;
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                if (mCatalogDAO.containsItem(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean containsProduct(StoreProduct product) {
        // A cached identifier answers true without touching the database. The DAO is consulted
        // only on a cache miss.
        if (mProducts.containsKey(product.getIdentifier())) {
            return true;
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                if (mCatalogDAO.containsProduct(product)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void discard() {
        // Step 1. Discard the catalog
        mCatalog.discard();

        // Step 2. Discard the database
        discardDatabase();

        // Step 3. Discard the resource loader
        resetResourceLoader();
    }

    public void discardCache() {
        getResourceLoader().discardCaches();
    }

    @Override
    public boolean equals(Object object) {
        // Two catalogs are equal when their identifiers are equal. Any other kind of object falls
        // back to identity comparison.
        if (object instanceof StoreCatalog) {
            String catalogID1 = ((StoreCatalog)object).getIdentifier();
            String catalogID2 = getIdentifier();
            return catalogID1.equals(catalogID2);
        }
        else {
            return super.equals(object);
        }
    }

    public StoreAd getAdForIdentifier(String adID) {
        // Only hits from the DAO are stored in mAds. A missing ad is not remembered, so each later
        // lookup for the same id queries the database again.
        StoreAd ad = mAds.get(adID);
        if (ad == null) {
            if (mUsesDatabase && mCatalogDAO != null) {
                synchronized (mCatalogDAO) {
                    ad = mCatalogDAO.getAdForIdentifier(adID);
                    if (ad != null) {
                        mAds.put(adID, ad);
                    }
                }
            }
        }
        return ad;
    }

    public ArrayList<StoreAd> getAdList() {
        // Returns a fresh list of the ads cached so far, so it can be shorter than the database's
        // contents. Changing the returned list does not change the cache.
        return new ArrayList<StoreAd>(mAds.values());
    }

    public StoreApp getAppForIdentifier(String appID) {
        StoreApp app = mApps.get(appID);
        if (app == null) {
            if (mUsesDatabase && mCatalogDAO != null) {
                synchronized (mCatalogDAO) {
                    app = mCatalogDAO.getAppForIdentifier(appID);
                    if (app != null) {
                        mApps.put(appID, app);
                    }
                }
            }
        }
        return app;
    }

    public String getAppID() {
        return mCatalog.getAppID();
    }

    public ArrayList<StoreApp> getAppList() {
        return new ArrayList<StoreApp>(mApps.values());
    }

    public String getAssetPath() {
        return mCatalog.getAssetPath();
    }

    public DisplayUnit getAutorun() {
        HashMap<String, Object> catalogDataDict = mCatalog.getDataDict();
        // Autorun exists only when the catalog data has an "autorun" dictionary. It is then
        // wrapped as a unit with the fixed id "__AUTORUN__", type "catalog" and the catalog id as
        // its owner.
        HashMap<String, Object> autorunDataDict = BKHashMap.getDictionaryForKey(catalogDataDict, "autorun");
        if (autorunDataDict != null) {
            String catalogID = mCatalog.getIdentifier();
            return new DisplayUnit("__AUTORUN__", "catalog", catalogID, autorunDataDict);
        }
        return null;
    }

    public Uri getBgmURL() {
        HashMap<String, Object> catalogDataDict = mCatalog.getDataDict();
        // The "bgm" value is a resource name looked up among "Audios". Returns null when the name
        // is absent or no path resolves.
        String bgmName = BKHashMap.getStringForKey(catalogDataDict, "bgm");
        if (bgmName != null) {
            String path = mCatalog.getResourcePathWithName(bgmName, "Audios");
            if (path != null) return Uri.fromFile(new File(path));
        }
        return null;
    }

    public PapyrusCatalog getCatalog() {
        return mCatalog;
    }

    public ArrayList<String> getCategoriesInBannersForDisplayUnit(DisplayUnit displayUnit) {
        // Returns null rather than an empty list when there is no database, so callers must check
        // for null.
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.getCategoriesInBannersForDisplayUnit(displayUnit);
            }
        }
        return null;
    }

    public ArrayList<String> getCategoriesInCollectionsForDisplayUnit(DisplayUnit displayUnit) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.getCategoriesInCollectionsForDisplayUnit(displayUnit);
            }
        }
        return null;
    }

    public ArrayList<String> getCategoriesInPanesForDisplayUnit(DisplayUnit displayUnit) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.getCategoriesInPanesForDisplayUnit(displayUnit);
            }
        }
        return null;
    }

    public ArrayList<String> getCategoriesInShowcasesForDisplayUnit(DisplayUnit displayUnit) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.getCategoriesInShowcasesForDisplayUnit(displayUnit);
            }
        }
        return null;
    }

    public DisplayUnit getCategoryAtIndex(int index) {
        // "__DEFAULT__" is the subcatalog key used when none is given.
        return getCategoryAtIndexInSubcatalog(index, "__DEFAULT__");
    }

    public DisplayUnit getCategoryAtIndexInSubcatalog(int index, String subcatalog) {
        ArrayList<Object> categories = (ArrayList<Object>)mCategories.get(subcatalog);
        // The DAO is asked only when this subcatalog has no in-memory list or the index is past
        // its end. The same index is passed through unchanged, for example index 7 with 5
        // in-memory categories asks the DAO for index 7.
        if (categories != null && index < categories.size()) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> categoryDataDict = (HashMap<String, Object>)categories.get(index);
            String categoryID = BKHashMap.getStringForKey(categoryDataDict, "id");
            // Category units take the subcatalog name as their owner, which keeps the same
            // category id in different subcatalogs apart.
            DisplayUnit displayUnit = new DisplayUnit(categoryID, "category", subcatalog, categoryDataDict);
            appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        } else {
            if (mUsesDatabase && mCatalogDAO != null) {
                synchronized (mCatalogDAO) {
                    DisplayUnit displayUnit = mCatalogDAO.getCategoryAtIndexInSubcatalog(index, subcatalog);
                    if (displayUnit != null) {
                        // Auxiliary data is attached to database results too, so both sources
                        // yield units in the same shape.
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }
        return null;
    }

    public DisplayUnit getCategoryForIdentifier(String categoryID) {
        // Looks up the category in the "__DEFAULT__" subcatalog.
        return getCategoryForIdentifierInSubcatalog(categoryID, "__DEFAULT__");
    }

    public DisplayUnit getCategoryForIdentifierInSubcatalog(String categoryID, String subcatalog) {
        ArrayList<Object> categories = (ArrayList<Object>)mCategories.get(subcatalog);
        if (categories != null) {
            // Returns the first in-memory entry whose "id" matches, so a duplicate id later in the
            // list is never reached. The database is searched only if no entry matches.
            for (Object object : categories) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> categoryDataDict = (HashMap<String, Object>)object;
                if (categoryID.equals(BKHashMap.getStringForKey(categoryDataDict, "id"))) {
                    DisplayUnit displayUnit = new DisplayUnit(categoryID, "category", subcatalog, categoryDataDict);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getCategoryForIdentifierInSubcatalog(categoryID, subcatalog);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    protected ArrayList<Object> getDataArrayFromDisplayUnits(ArrayList<DisplayUnit> displayUnits) {
        int count = displayUnits.size();
        // The array is pre-sized to the unit count and keeps the units' order, holding each unit's
        // data dictionary as it is returned.
        ArrayList<Object> dataArray = new ArrayList<Object>(count);
        for (DisplayUnit displayUnit : displayUnits) {
            HashMap<String, Object> itemDataDict = displayUnit.getDataDict();
            dataArray.add(itemDataDict);
        }
        return dataArray;
    }

    public HashMap<String, Object> getDataDict() {
        return mCatalog.getDataDict();
    }

    public HashMap<String, Object> getDataDictForAuxiliaryOfItem(StoreItem item) {
        // Per-item auxiliary data sits under "items" and is keyed by item identifier. The
        // in-memory entry wins over the database.
        HashMap<String, Object> dataDictsForItems = BKHashMap.getDictionaryForKey(mAuxiliary, "items");
        if (dataDictsForItems != null) {
            HashMap<String, Object> dataDictForItem = BKHashMap.getDictionaryForKey(dataDictsForItems, item.getIdentifier());
            if (dataDictForItem != null) {
                return dataDictForItem;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                HashMap<String, Object> dataDictForItem = mCatalogDAO.getDataDictForAuxiliaryOfItem(item);
                if (dataDictForItem != null) {
                    return dataDictForItem;
                }
            }
        }
        return null;
    }

    public HashMap<String, Object> getDataDictForAuxiliaryOfProduct(StoreProduct product) {
        // Per-product auxiliary data sits under "products" and is keyed by product identifier. The
        // in-memory entry wins over the database.
        HashMap<String, Object> dataDictsForProducts = BKHashMap.getDictionaryForKey(mAuxiliary, "products");
        if (dataDictsForProducts != null) {
            HashMap<String, Object> dataDictForProduct = BKHashMap.getDictionaryForKey(dataDictsForProducts, product.getIdentifier());
            if (dataDictForProduct != null) {
                return dataDictForProduct;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                HashMap<String, Object> dataDictForProduct = mCatalogDAO.getDataDictForAuxiliaryOfProduct(product);
                if (dataDictForProduct != null) {
                    return dataDictForProduct;
                }
            }
        }
        return null;
    }

    public HashMap<String, Object> getDataDictForAuxiliaryOfSeries(StoreSeries series) {
        // Per-series auxiliary data sits under "series" and is keyed by series identifier. The
        // in-memory entry wins over the database.
        HashMap<String, Object> dataDictsForSeries = BKHashMap.getDictionaryForKey(mAuxiliary, "series");
        if (dataDictsForSeries != null) {
            HashMap<String, Object> dataDictForSeries = BKHashMap.getDictionaryForKey(dataDictsForSeries, series.getIdentifier());
            if (dataDictForSeries != null) {
                return dataDictForSeries;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                HashMap<String, Object> dataDictForSeries = mCatalogDAO.getDataDictForAuxiliaryOfSeries(series);
                if (dataDictForSeries != null) {
                    return dataDictForSeries;
                }
            }
        }
        return null;
    }

    public String getDataPath() {
        return mCatalog.getDataPath();
    }

    public String getDefaultLayout() {
        return mDefaultLayout;
    }

    public String getDefaultPoints() {
        return mDefaultPoints;
    }

    public String getDefaultStore() {
        return mDefaultStore;
    }

    public DisplayUnit getDisplayUnitAtIndexInBannerOfName(int index, String bannerName) {
        // Units built here carry the type "banner" with the banner name as their owner.
        ArrayList<Object> dataArray = (ArrayList<Object>)mBanners.get(bannerName);
        if (dataArray != null && index < dataArray.size()) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> bannerDataDict = (HashMap<String, Object>)dataArray.get(index);
            String bannerItemId = BKHashMap.getStringForKey(bannerDataDict, "id");
            DisplayUnit displayUnit = new DisplayUnit(bannerItemId, "banner", bannerName, bannerDataDict);
            appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        } else {
            if (mUsesDatabase && mCatalogDAO != null) {
                synchronized (mCatalogDAO) {
                    DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInBannerOfName(index, bannerName);
                    if (displayUnit != null) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInBannerOfNameForCategory(int index, String bannerName, String category) {
        // Categorized banners are two levels deep, banner name then category, with a list of
        // banner dictionaries at the leaf. A missing name, missing category or short list falls
        // through to the DAO.
        HashMap<String, Object> bannerDataDict = (HashMap<String, Object>)mCategorizedBanners.get(bannerName);
        if (bannerDataDict != null) {
            ArrayList<Object> dataArray = (ArrayList<Object>)bannerDataDict.get(category);
            if (dataArray != null && index < dataArray.size()) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> bannerItemDataDict = (HashMap<String, Object>)dataArray.get(index);
                String bannerItemId = BKHashMap.getStringForKey(bannerItemDataDict, "id");
                DisplayUnit displayUnit = new DisplayUnit(bannerItemId, "banner", bannerName, bannerItemDataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInBannerOfNameForCategory(index, bannerName, category);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategories(int index, String collectionName, ArrayList<String> categories) {
        // These collection lookups exist only in the database. Without one they always return
        // null.
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategories(index, collectionName, categories);
            if (displayUnit != null) {
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoriesWithSortRule(int index, String collectionName, ArrayList<String> categories, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoriesWithSortRule(index, collectionName, categories, sortRule);
            if (displayUnit != null) {
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInPanesOfName(int index, String panesName) {
        ArrayList<Object> dataArray = (ArrayList<Object>)mPanes.get(panesName);
        // The panes list is read here and each unit is created with the type "panes" and the panes
        // name as its owner. An index past the end falls through to the DAO.
        if (dataArray != null) {
            if (index < dataArray.size()) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> paneDataDict = (HashMap<String, Object>)dataArray.get(index);
                String paneID = BKHashMap.getStringForKey(paneDataDict, "id");
                DisplayUnit displayUnit = new DisplayUnit(paneID, "panes", panesName, paneDataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInPanesOfName(index, panesName);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

}
