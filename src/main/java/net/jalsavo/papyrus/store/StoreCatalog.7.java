package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Holds one catalog's store data, read from the PapyrusCatalog data dictionary into the maps
 * below. loadCatalogData empties and refills every map, so a reload replaces the previous state
 * instead of merging with it.
 */
public class StoreCatalog implements StoreCatalogExport {
    private boolean mUsesDatabase;
    private String mDefaultStore;
    private String mDefaultPoints;
    private String mDefaultLayout;
    private boolean mLoginRequired;
    private boolean mAdultOnly;
    private boolean mNeedsNetwork;

    private PapyrusCatalog mCatalog;
    protected CatalogDAO mCatalogDAO;

    protected HashMap<String, StoreProduct> mProducts;
    protected HashMap<String, StoreSeries> mSeries;
    protected HashMap<String, StoreItem> mItems;
    protected HashMap<String, StoreMembership> mMemberships;
    protected HashMap<String, StorePoints> mPoints;
    protected HashMap<String, StoreEvent> mEvents;
    protected HashMap<String, StoreApp> mApps;
    protected HashMap<String, StoreAd> mAds;
    protected HashMap<String, StoreNotification> mNotifications;

    protected HashMap<String, Object> mSubviews;
    protected HashMap<String, Object> mSubcatalogs;

    protected HashMap<String, Object> mCategories;
    
    protected HashMap<String, Object> mPanes; // An associative array.
    
    protected HashMap<String, Object> mCategorizedPanes;
    protected HashMap<String, Object> mBanners; // An associative array.
    
    protected HashMap<String, Object> mCategorizedBanners;
    protected HashMap<String, Object> mShowcases; // An associative array.
    
    protected HashMap<String, Object> mCategorizedShowcases;
    protected HashMap<String, Object> mCollections; // An associative array.
    
    protected HashMap<String, Object> mCategorizedCollections;
    protected HashMap<String, Object> mPurchases; // An associative array.
    protected HashMap<String, Object> mPromos; // An associative array.
    protected HashMap<String, Object> mReadings; // An associative array.
    protected HashMap<String, Object> mAuxiliary; // An associative array.
    protected HashMap<String, Object> mDisplayUnitCache; // An associative array.

    public enum ShowcaseSortType {
        RECOMMEND, RECENT, TITLE, AUTHOR
    }

    public enum ShowcaseSortOrder {
        ASCENDING, DESCENDING, RANDOM, NOORDER
    }

    /**
     * Returns null when the database is off, when no DAO is loaded, or when the DAO returns null.
     * Callers must tell null apart from an empty list. Each returned unit has its auxiliary data
     * merged in before it is handed back.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(Range range, String collectionName, String collectionMode, CatalogSortRule sortRule) {
        if (this.mUsesDatabase && this.mCatalogDAO != null) {
            // The lock stays held while auxiliary data is merged as well. Other callers locking
            // the same DAO wait until the whole list is finished.
            synchronized (this.mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = this.mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, collectionName, collectionMode, sortRule);
                if (displayUnits != null) {
                    Iterator<DisplayUnit> i = displayUnits.iterator();
                    while (i.hasNext()) {
                        DisplayUnit displayUnit = i.next();
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(Range range, String showcaseName, String showcaseMode, CatalogSortRule sortRule) {
        if (this.mUsesDatabase && this.mCatalogDAO != null) {
            synchronized (this.mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = this.mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, showcaseName, showcaseMode, sortRule);
                if (displayUnits != null) {
                    Iterator<DisplayUnit> i = displayUnits.iterator();
                    while (i.hasNext()) {
                        DisplayUnit displayUnit = i.next();
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(Range range, String collectionName, String collectionMode, String category, CatalogSortRule sortRule) {
        if (this.mUsesDatabase && this.mCatalogDAO != null) {
            synchronized (this.mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = this.mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, collectionName, collectionMode, category, sortRule);
                if (displayUnits != null) {
                    Iterator<DisplayUnit> i = displayUnits.iterator();
                    while (i.hasNext()) {
                        DisplayUnit displayUnit = i.next();
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(Range range, String showcaseName, String showcaseMode, String category, CatalogSortRule sortRule) {
        if (this.mUsesDatabase && this.mCatalogDAO != null) {
            synchronized (this.mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = this.mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, showcaseName, showcaseMode, category, sortRule);
                if (displayUnits != null) {
                    Iterator<DisplayUnit> i = displayUnits.iterator();
                    while (i.hasNext()) {
                        DisplayUnit displayUnit = i.next();
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Every map is created before loadCatalogData runs, because that method calls clear() on each
     * one. Moving the load call above these lines would throw a NullPointerException.
     */
    public StoreCatalog(String catalogIdentifier, String baseStore) {
        this.mCatalog = new PapyrusCatalog(catalogIdentifier);
        // This is only the fallback store. A "default-store" entry in the catalog data replaces it
        // during loadCatalogData.
        this.mDefaultStore = baseStore;

        this.mProducts = new HashMap<String, StoreProduct>();
        this.mSeries = new HashMap<String, StoreSeries>();
        this.mItems = new HashMap<String, StoreItem>();
        this.mMemberships = new HashMap<String, StoreMembership>();
        this.mPoints = new HashMap<String, StorePoints>();
        this.mEvents = new HashMap<String, StoreEvent>();
        this.mApps = new HashMap<String, StoreApp>();
        this.mAds = new HashMap<String, StoreAd>();
        this.mNotifications = new HashMap<String, StoreNotification>();

        this.mSubviews = new HashMap<String, Object>();
        this.mSubcatalogs = new HashMap<String, Object>();

        this.mCategories = new HashMap<String, Object>();

        this.mPanes = new HashMap<String, Object>();
        this.mCategorizedPanes = new HashMap<String, Object>();
        this.mBanners = new HashMap<String, Object>();
        this.mCategorizedBanners = new HashMap<String, Object>();
        this.mShowcases = new HashMap<String, Object>();
        this.mCategorizedShowcases = new HashMap<String, Object>();
        this.mCollections = new HashMap<String, Object>();
        this.mCategorizedCollections = new HashMap<String, Object>();
        this.mPurchases = new HashMap<String, Object>();
        this.mPromos = new HashMap<String, Object>();
        this.mReadings = new HashMap<String, Object>();
        this.mAuxiliary = new HashMap<String, Object>();

        this.mDisplayUnitCache = new HashMap<String, Object>();

        this.loadCatalogData();
    }

    /**
     * A unit whose data has an "auxiliary" key gets the data dictionary of the unit with that
     * identifier appended to its own. If the key is missing or names no unit, the unit is left
     * unchanged.
     */
    private void appendAuxiliaryForDisplayUnit(DisplayUnit displayUnit) {
        String auxiliaryIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "auxiliary");
        if (auxiliaryIdentifier != null) {
            DisplayUnit display = this.getDisplayUnitForIdentifier(auxiliaryIdentifier);
            if (display != null) {
                displayUnit.appendDataDict(display.getDataDict());
            }
        }
    }

    /**
     * Only the copy under the data path is removed. The next loadDatabase then copies a fresh file
     * from the assets.
     */
    private void discardDatabase() {
        String dbPath = this.mCatalog.getDataPathWithName("catalog.sqlite");
        if (BKFileManager.fileExistsAtPath(dbPath)) {
            BKFileManager.removeItemAtPath(dbPath);
        }
    }

    /**
     * Boolean flags are true only when the value is exactly "yes" (case-sensitive). Any other
     * value, or a missing one, gives false.
     */
    private void loadCatalogData() {

        String defaultStore = BKHashMap.getStringForKey(this.mCatalog.getDataDict(), "default-store");
        if (defaultStore != null) this.mDefaultStore = defaultStore;

        String defaultPoints = BKHashMap.getStringForKey(this.mCatalog.getDataDict(), "default-points");
        if (defaultPoints != null) this.mDefaultPoints = defaultPoints;

        String defaultLayout = BKHashMap.getStringForKey(this.mCatalog.getDataDict(), "default-layout");
        // Older catalog data may use "showcase-mode" for this, so it is used when "default-layout"
        // is absent.
        if (defaultLayout == null) {
            defaultLayout = BKHashMap.getStringForKey(this.mCatalog.getDataDict(), "showcase-mode");
        }
        if (defaultLayout != null) this.mDefaultLayout = defaultLayout;
        
        String value = BKHashMap.getStringForKey(this.mCatalog.getDataDict(), "uses-database");
        if (value != null && value.equals("yes"))
            this.mUsesDatabase = true;
        else
            this.mUsesDatabase = false;

        // mDefaultStore must already be resolved at this point, because loadDatabase passes it to
        // the DAO. The previous DAO is released first, so it is also dropped when the database is
        // turned off on reload.
        this.unloadDatabase();
        if (this.mUsesDatabase) {
            this.loadDatabase();
        }

        value = BKHashMap.getStringForKey(this.mCatalog.getDataDict(), "login-required");
        if (value != null && value.equals("yes"))
            this.mLoginRequired = true;
        else
            this.mLoginRequired = false;

        value = BKHashMap.getStringForKey(this.mCatalog.getDataDict(), "adult-only");
        if (value != null && value.equals("yes"))
            this.mAdultOnly = true;
        else
            this.mAdultOnly = false;

        value = BKHashMap.getStringForKey(this.mCatalog.getDataDict(), "needs-network");
        if (value != null && value.equals("yes"))
            this.mNeedsNetwork = true;
        else
            this.mNeedsNetwork = false;

        HashMap<String, Object> seriesData = BKHashMap.getDictionaryForKey(this.mCatalog.getDataDict(), "series");
        // Each map is cleared before it is refilled, so identifiers missing from the new data do
        // not survive a reload.
        this.mSeries.clear();
        if (seriesData != null) this.updateSeriesWithData(seriesData);

        HashMap<String, Object> itemsData = BKHashMap.getDictionaryForKey(this.mCatalog.getDataDict(), "items");
        this.mItems.clear();
        if (itemsData != null) this.updateItemsWithData(itemsData);

        HashMap<String, Object> productsData = BKHashMap.getDictionaryForKey(this.mCatalog.getDataDict(), "products");
        this.mProducts.clear();
        if (productsData != null) this.updateProductsWithData(productsData);

        HashMap<String, Object> membershipsData = BKHashMap.getDictionaryForKey(this.mCatalog.getDataDict(), "memberships");
        this.mMemberships.clear();
        if (membershipsData != null) this.updateMembershipsWithData(membershipsData);

        HashMap<String, Object> pointsData = BKHashMap.getDictionaryForKey(this.mCatalog.getDataDict(), "points");
        this.mPoints.clear();
        if (pointsData != null) this.updatePointsWithData(pointsData);

        HashMap<String, Object> eventsData = BKHashMap.getDictionaryForKey(this.mCatalog.getDataDict(), "events");
        this.mEvents.clear();
        if (eventsData != null) this.updateEventsWithData(eventsData);

        HashMap<String, Object> appsData = BKHashMap.getDictionaryForKey(this.mCatalog.getDataDict(), "apps");
        this.mApps.clear();
        if (appsData != null) this.updateAppsWithData(appsData);

        HashMap<String, Object> adsData = BKHashMap.getDictionaryForKey(this.mCatalog.getDataDict(), "ads");
        this.mAds.clear();
        if (adsData != null) this.updateAdsWithData(adsData);

        HashMap<String, Object> notificationsData = BKHashMap.getDictionaryForKey(this.mCatalog.getDataDict(), "notifications");
        this.mNotifications.clear();
        if (notificationsData != null) this.updateNotificationsWithData(notificationsData);

        HashMap<String, Object> subviewsData = BKHashMap.getDictionaryForKey(this.mCatalog.getDataDict(), "subviews");
        this.mSubviews.clear();
        // putAll copies only the top level. Nested values stay shared with the catalog data
        // dictionary.
        if (subviewsData != null) this.mSubviews.putAll(subviewsData);

        HashMap<String, Object> subcatalogsData = BKHashMap.getDictionaryForKey(this.mCatalog.getDataDict(), "subcatalogs");
        this.mSubcatalogs.clear();
        if (subcatalogsData != null) this.mSubcatalogs.putAll(subcatalogsData);

        Object categoriesData = (Object) BKHashMap.getObjectForKey(this.mCatalog.getDataDict(), "categories");
        this.mCategories.clear();
        if (categoriesData != null) this.updateCategoriesWithData(categoriesData);

        ArrayList<Object> data;
        // The loop uses the result directly, so it relies on the safe lookup giving a map even
        // when the key is absent.
        HashMap<String, Object> paneData = BKHashMap.getSafeDictionaryForKey(this.mCatalog.getDataDict(), "panes");
        this.mPanes.clear();
        this.mCategorizedPanes.clear();
        for (String key : paneData.keySet()) {
            data = BKHashMap.getArrayForKey(paneData, key);
            // The list is copied so later changes to mPanes do not reach the catalog data
            // dictionary. If the lookup yields null for a key, this copy throws.
            data = new ArrayList(data);
            this.mPanes.put(key, data);
            // Called after the put so the category update can use the pane list just stored.
            this.updateCategoryForPanesOfName(key);
        }

        HashMap<String, Object> bannerData = BKHashMap.getSafeDictionaryForKey(this.mCatalog.getDataDict(), "banners");
        this.mBanners.clear();
        this.mCategorizedBanners.clear();
        for (String key : bannerData.keySet()) {
            data = BKHashMap.getArrayForKey(bannerData, key);
            data = new ArrayList(data);
            this.mBanners.put(key, data);
            this.updateCategoryForBannerOfName(key);
        }

        HashMap<String, Object> showcaseData = BKHashMap.getSafeDictionaryForKey(this.mCatalog.getDataDict(), "showcases");
        this.mShowcases.clear();
        this.mCategorizedShowcases.clear();
        for (String key : showcaseData.keySet()) {
            data = BKHashMap.getArrayForKey(showcaseData, key);
            data = new ArrayList(data);
            this.mShowcases.put(key, data);
            this.updateCategoryForShowcaseOfName(key);
        }

        // The single "showcase" array is stored under "__DEFAULT__". It runs after the named
        // showcases, so it replaces any showcase literally named "__DEFAULT__".
        data = BKHashMap.getArrayForKey(this.mCatalog.getDataDict(), "showcase");
        if (data != null) {
            data = new ArrayList(data);
            this.mShowcases.put("__DEFAULT__", data);
            this.updateCategoryForShowcaseOfName("__DEFAULT__");
        }

        HashMap<String, Object> collectionData = BKHashMap.getSafeDictionaryForKey(this.mCatalog.getDataDict(), "collections");
        this.mCollections.clear();
        this.mCategorizedCollections.clear();
        for (String key : collectionData.keySet()) {
            data = BKHashMap.getArrayForKey(collectionData, key);
            data = new ArrayList(data);
            this.mCollections.put(key, data);
            this.updateCategoryForCollectionOfName(key);
        }

        HashMap<String, Object> purchaseData = BKHashMap.getSafeDictionaryForKey(this.mCatalog.getDataDict(), "purchases");
        this.mPurchases.clear();
        for (String key : purchaseData.keySet()) {
            HashMap<String, Object> items = BKHashMap.getDictionaryForKey(purchaseData, key);
            // Each entry must be a dictionary. If the lookup yields null, the HashMap copy
            // constructor throws.
            items = new HashMap<String, Object>(items);
            this.mPurchases.put(key, items);
        }

        HashMap<String, Object> promoData = BKHashMap.getSafeDictionaryForKey(this.mCatalog.getDataDict(), "promos");
        this.mPromos.clear();
        for (String key : promoData.keySet()) {
            HashMap<String, Object> items = BKHashMap.getDictionaryForKey(promoData, key);
            items = new HashMap<String, Object>(items);
            this.mPromos.put(key, items);
        }

        HashMap<String, Object> readingData = BKHashMap.getSafeDictionaryForKey(this.mCatalog.getDataDict(), "readings");
        this.mReadings.clear();
        for (String key : readingData.keySet()) {
            HashMap<String, Object> items = BKHashMap.getDictionaryForKey(readingData, key);
            items = new HashMap<String, Object>(items);
            this.mReadings.put(key, items);
        }

        HashMap<String, Object> auxiliaryData = BKHashMap.getSafeDictionaryForKey(this.mCatalog.getDataDict(), "auxiliary");
        this.mAuxiliary.clear();
        for (String key : auxiliaryData.keySet()) {
            HashMap<String, Object> items = BKHashMap.getDictionaryForKey(auxiliaryData, key);
            items = new HashMap<String, Object>(items);
            mAuxiliary.put(key, items);
        }

        // Cleared last, so display units cached from the previous data are never returned after a
        // reload.
        this.mDisplayUnitCache.clear();
    }

    /**
     * A database bundled under the asset path is copied once to the data path and opened from
     * there. An existing copy is never overwritten, so a newer bundled file is used only after
     * discardDatabase removes the old copy.
     */
    private void loadDatabase() {
        String catalogPath = this.mCatalog.getResourcePathWithName("catalog.sqlite");

        String auxiliaryPath = this.mCatalog.getDataPathWithName("auxiliary.sqlite");

        if (catalogPath == null) {
            catalogPath = this.mCatalog.getDataPathWithName("catalog.sqlite");
            if (!BKFileManager.fileExistsAtPath(catalogPath)) {
                BKAssetManager.copyFileAtPath("Papyrus/auxiliary.sqlite", catalogPath);
            }
        }
        if (catalogPath.startsWith(this.mCatalog.getAssetPath())) {
            catalogPath = this.mCatalog.getDataPathWithName("catalog.sqlite");
            if (!BKFileManager.fileExistsAtPath(catalogPath)) {
                String assetPath = String.format("catalogs/%s/catalog.sqlite", this.getIdentifier());
                BKAssetManager.copyFileAtPath(assetPath, catalogPath);
            }
        }

        // The auxiliary database lives only under the data path. It is created from the template
        // the first time and kept across reloads.
        if (!BKFileManager.fileExistsAtPath(auxiliaryPath))
            BKAssetManager.copyFileAtPath("Papyrus/auxiliary.sqlite", auxiliaryPath);

        // The DAO receives the store as resolved by loadCatalogData, not necessarily the baseStore
        // given to the constructor.
        this.mCatalogDAO = CatalogDAO.initWithResourcePath(catalogPath, auxiliaryPath, this.mDefaultStore);
    }

    /**
     * Calling this when no DAO is held does nothing. After it returns, mCatalogDAO is always null.
     */
    private void unloadDatabase() {
        if (this.mCatalogDAO != null) {
            this.mCatalogDAO.release();
        }
        this.mCatalogDAO = null;
    }

    /**
     * Add all category list which a specified display unit(collection, showcase, pane or banner) is belonged to.
     * @param categories
     * @param identifier
     */
    public void addCategoriesForIdentifier(ArrayList<String> categories, String identifier) {
        // Lookup order is collections, showcases, panes, then banners. Only the first group that
        // holds the identifier adds categories, and they are appended to the caller's list. An
        // unknown identifier leaves the list unchanged.
        DisplayUnit displayUnit;
        displayUnit = this.getDisplayUnitInCollectionsForIdentifier(identifier);
        if (displayUnit != null) {
            this.addCategoriesInCollectionsForDisplayUnit(categories, displayUnit);
            return;
        }
        displayUnit = this.getDisplayUnitInShowcasesForIdentifier(identifier);
        if (displayUnit != null) {
            this.addCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
            return;
        }
        displayUnit = this.getDisplayUnitInPanesForIdentifier(identifier);
        if (displayUnit != null) {
            this.addCategoriesInPanesForDisplayUnit(categories, displayUnit);
            return;
        }
        displayUnit = this.getDisplayUnitInBannersForIdentifier(identifier);
        if (displayUnit != null) {
            this.addCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
    }

    /**
     * 주어진 정렬 대상에 대하여, 정렬 Comparator를 구한다.
     */
    public static Comparator<HashMap<String, Object>> getComparatorForSortKey(final String key, final ShowcaseSortOrder sortOrder) {
        final Comparator<HashMap<String, Object>> comparator = null;
        // NOORDER sorts the same way as ASCENDING. Values are compared as the strings stored under
        // key.
        if (sortOrder == ShowcaseSortOrder.ASCENDING || sortOrder == ShowcaseSortOrder.NOORDER) {
            return new Comparator<HashMap<String, Object>>() {
                @Override
                public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
                    String a = BKHashMap.getStringForKey(o1, key);
                    String b = BKHashMap.getStringForKey(o2, key);
                    return BKString.compareTo(a, b);
                }
            };
        } else if (sortOrder == ShowcaseSortOrder.DESCENDING) {
            return new Comparator<HashMap<String, Object>>() {
                @Override
                public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
                    String a = BKHashMap.getStringForKey(o1, key);
                    String b = BKHashMap.getStringForKey(o2, key);
                    // The arguments are swapped to give the descending order.
                    return BKString.compareTo(b, a);
                }
            };
        } else if (sortOrder == ShowcaseSortOrder.RANDOM) {
            return new Comparator<HashMap<String, Object>>() {
                @Override
                public int compare(HashMap<String, Object> a, HashMap<String, Object> b) {
                    Random random = new Random();
                    int allowenceIndex = 0;
                    int count = 2;
                    allowenceIndex = (random.nextInt(count) + 1) % count;
                    if(allowenceIndex == 0) {
                        // 순서 유지
                        return -1;
                    } else {
                        // 순서 반전
                        return  1;
                    }
                }
            };

        }
        // Reached only when sortOrder is null, and then returns null.
        return comparator;
    }

    /**
     * 정렬 시 사용될 컬럼 값을 구한다.
     */
    public static String getSortKeyForSortType(ShowcaseSortType sortType) {
        // RECOMMEND, RECENT and a null sortType all sort by "id".
        if (sortType == ShowcaseSortType.TITLE) {
            return "title";
        } else if (sortType == ShowcaseSortType.AUTHOR) {
            return "author";
        } else {
            return "id";
        }
    }
}
