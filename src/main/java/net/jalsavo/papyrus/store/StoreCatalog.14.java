package net.jalsavo.papyrus.store;

import android.content.SharedPreferences;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.JSValueUtils;

import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

public class StoreCatalog implements StoreCatalogExport {

    public enum ShowcaseSortType {
        RECOMMEND, RECENT, TITLE, AUTHOR
    }
    public enum ShowcaseSortOrder {
        ASCENDING, DESCENDING, RANDOM, NOORDER
    }

    public enum ShowcaseMode {
        THUMBNAIL, LIST
    }

    public interface Export {
        void categorize(String type, String name, JSValue key, JSValue categories, JSValue values);
        int count(String type, String name, JSValue key, JSValue value);
        ArrayList<String> categories(String type, String name, String key);
        ArrayList<Object> values(String type, String name, JSValue key, JSValue categories, JSValue fields, JSValue values);
        Object value(String type, String name, String key);
        void update(String type, String name, JSValue keyArray);
        void submit(String type, String name, String key, JSValue params);
        void remove(String type, String name, String key);
    }

    /**
     * Exposes the catalog to scripts through the Export interface. Each JSValue argument is
     * converted before it is forwarded, and every call acts on the bridge's own context.
     */
    public static class Bridge extends JSObject implements Export {
        private StoreCatalog mCatalog;

        public Bridge(BKScriptContext ctx, StoreCatalog catalog) {
            super(ctx, Export.class);
            mCatalog = catalog;
        }

        /**
         * Any non-string value becomes null, including numbers and booleans. A numeric key from a
         * script therefore reaches the catalog as null.
         */
        private String toString(JSValue value) {
            return (value != null && value.isString()) ? value.toString() : null;
        }

        /**
         * A null JSValue stays null here. It is never turned into an empty list.
         */
        private ArrayList<Object> toArray(JSValue value) {
            return value != null ? JSValueUtils.toArray(value) : null;
        }

        private HashMap<String, Object> toDictionary(JSValue value) {
            return value != null ? JSValueUtils.toDictionary(value) : null;
        }

        @Override
        public void categorize(String type, String name, JSValue key, JSValue categories, JSValue values) {
            mCatalog.scriptCategorizeForKey((BKScriptContext) context, type, name, toString(key), toArray(categories), toArray(values));
        }

        @Override
        public int count(String type, String name, JSValue key, JSValue value) {
            return mCatalog.scriptCountForKey((BKScriptContext) context, type, name, toString(key), toString(value));
        }

        @Override
        public ArrayList<String> categories(String type, String name, String key) {
            return mCatalog.scriptCategoriesForKey((BKScriptContext)context, type, name, key);
        }

        /**
         * Here categories is converted as a single string, not as an array, while fields and
         * values are converted as arrays.
         */
        @Override
        public ArrayList<Object> values(String type, String name, JSValue key, JSValue categories, JSValue fields, JSValue values) {
            return mCatalog.scriptValuesForKey((BKScriptContext)context, type, name, toString(key), toString(categories), toArray(fields), toArray(values));
        }

        @Override
        public Object value(String type, String name, String key) {
            return mCatalog.scriptValueForKey((BKScriptContext)context, type, name, key);
        }

        @Override
        public void update(String type, String name, JSValue keyArray) {
            mCatalog.scriptUpdateForKey((BKScriptContext)context, type, name, toArray(keyArray));
        }

        @Override
        public void submit(String type, String name, String key, JSValue params) {
            mCatalog.scriptSubmitForKey((BKScriptContext)context, type, name, key, toDictionary(params));
        }

        @Override
        public void remove(String type, String name, String key) {
            mCatalog.scriptRemoveForKey((BKScriptContext)context, type, name, key);
        }
    }

    private PapyrusCatalog mCatalog;
    protected CatalogDAO mCatalogDAO;
    private String mDefaultStore;
    private boolean mUsesDatabase;
    private boolean mNeedsToUpdate;
    protected boolean mLocked;
    protected HashMap<String, StoreProduct> mProducts;
    protected HashMap<String, StoreSeries> mSeries;
    protected HashMap<String, StoreItem> mItems;
    protected HashMap<String, StoreMembership> mMemberships;
    protected HashMap<String, StorePoints> mPoints;
    protected HashMap<String, StoreEvent> mEvents;
    protected HashMap<String, StoreApp> mApps;
    protected HashMap<String, StoreAd> mAds;
    protected HashMap<String, StoreNotification> mNotifications;
    protected HashMap<String, Object> mCategories;
    protected HashMap<String, Object> mPanes;
    protected HashMap<String, Object> mCategorizedPanes;
    protected HashMap<String, Object> mBanners;
    protected HashMap<String, Object> mCategorizedBanners;
    protected HashMap<String, Object> mShowcases;
    protected HashMap<String, Object> mCategorizedShowcases;
    protected HashMap<String, Object> mCollections;
    protected HashMap<String, Object> mCategorizedCollections;
    protected HashMap<String, Object> mPurchases;
    protected HashMap<String, Object> mPromos;
    protected HashMap<String, Object> mAuxiliary;
    protected HashMap<String, Object> mDisplayUnitCache;

    /**
     * Merges into the stored event when one exists, so references to it stay valid. The argument
     * is then written to the DAO only when the database is in use.
     */
    public void setEvent(StoreEvent event) {
        StoreEvent storedEvent = mEvents.get(event.getIdentifier());
        if (storedEvent != null) {
            storedEvent.updateWithEvent(event);
        } else {
            mEvents.put(event.getIdentifier(), event);
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setEvent(event);
            }
        }
    }

    public void setItem(StoreItem item) {
        StoreItem storedItem = mItems.get(item.getIdentifier());
        if (storedItem != null) {
            storedItem.updateWithItem(item);
        } else {
            mItems.put(item.getIdentifier(), item);
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setItem(item);
            }
        }
    }

    public void setLastUpdatedDate(Date date) {
        SharedPreferences preferences = BaseKit.getSharedPreferences("StoreCatalog");
        // The key is scoped per catalog. For example, identifier "main" gives
        // "StoreCatalog:main:LastUpdatedDate".
        String key = String.format("StoreCatalog:%s:LastUpdatedDate", mCatalog.getIdentifier());
        SharedPreferences.Editor editor = preferences.edit();
        // Stored as milliseconds since the epoch, as returned by Date.getTime().
        editor.putLong(key, date.getTime());
        // apply() writes to disk asynchronously, so the value is visible in memory at once but may
        // not be on disk yet.
        editor.apply();
    }

    public void setMembership(StoreMembership membership) {
        StoreMembership storedMembership = mMemberships.get(membership.getIdentifier());
        if (storedMembership != null) {
            storedMembership.updateWithMembership(membership);
        } else {
            mMemberships.put(membership.getIdentifier(), membership);
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setMembership(membership);
            }
        }
    }

    public void setNeedsToUpdate(boolean needsToUpdate) {
        mNeedsToUpdate = needsToUpdate;
    }

    public void setNotification(StoreNotification notification) {
        StoreNotification storedNotification = mNotifications.get(notification.getIdentifier());
        if (storedNotification != null) {
            storedNotification.updateWithNotification(notification);
        } else {
            mNotifications.put(notification.getIdentifier(), notification);
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setNotification(notification);
            }
        }
    }

    public void setPoints(StorePoints points) {
        StorePoints storedPoints = mPoints.get(points.getIdentifier());
        if (storedPoints != null) {
            storedPoints.updateWithPoints(points);
        } else {
            mPoints.put(points.getIdentifier(), points);
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setPoints(points);
            }
        }
    }

    /**
     * Keeps the stored instance when one exists and merges the new values into it, so holders of
     * that object see the update. The DAO is given the argument as passed, not the merged object.
     */
    public void setProduct(StoreProduct product) {
        StoreProduct storedProduct = mProducts.get(product.getIdentifier());
        if (storedProduct != null) {
            storedProduct.updateWithProduct(product);
        } else {
            mProducts.put(product.getIdentifier(), product);
        }

        // Writes to the DAO only when the database is in use. Each write holds the DAO's lock,
        // which serialises it with any other code that locks the same DAO.
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setProduct(product);
            }
        }
    }

    public void setSeries(StoreSeries series) {
        StoreSeries storedSeries = mSeries.get(series.getIdentifier());
        if (storedSeries != null) {
            storedSeries.updateWithSeries(series);
        } else {
            mSeries.put(series.getIdentifier(), series);
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setSeries(series);
            }
        }
    }

    /**
     * Has no in-memory effect. Nothing happens unless the database is in use and a DAO exists.
     */
    public void setStateParamsForIdentifier(HashMap<String, Object> params, String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setStateParamsForIdentifier(params, identifier);
            }
        }
    }

    /**
     * Removes the unit by identifier only. Removing a unit that is not cached does nothing.
     */
    public void uncacheDisplayUnit(DisplayUnit unit) {
        mDisplayUnitCache.remove(unit.getIdentifier());
    }

    /**
     * Only clears the flag and runs no other step.
     */
    public void unlock() {
        mLocked = false;
    }

    /**
     * Each identifier maps to a fresh StoreAd built from its sub-dictionary. An existing ad under
     * that identifier is replaced, not merged.
     */
    public void updateAdsWithData(HashMap<String, Object> data) {
        for (String identifier : data.keySet()) {
            HashMap<String, Object> adData = BKHashMap.getDictionaryForKey(data, identifier);
            String title = BKHashMap.getStringForKey(adData, "title");
            StoreAd storeAd = new StoreAd(identifier, title, adData);
            mAds.put(identifier, storeAd);
        }
    }

    public void updateAppsWithData(HashMap<String, Object> data) {
        for (String identifier : data.keySet()) {
            HashMap<String, Object> appData = BKHashMap.getDictionaryForKey(data, identifier);
            String title = BKHashMap.getStringForKey(appData, "title");
            StoreApp storeApp = new StoreApp(identifier, title, appData);
            mApps.put(identifier, storeApp);
        }
    }

    /**
     * Merges only into a type that mAuxiliary already holds, and an existing key takes the
     * incoming value. An unknown type is ignored.
     */
    public void updateAuxiliaryForTypeWithData(String type, HashMap<String, Object> data) {
        HashMap<String, Object> dict = (HashMap<String, Object>)mAuxiliary.get(type);
        if (dict != null) {
            dict.putAll(data);
        }
    }

    /**
     * Appends rather than replaces, so calling this twice with the same data leaves each entry in
     * the list twice. A null list for data throws from addAll.
     */
    public void updateBannerOfNameWithData(String name, ArrayList<Object> data) {
        ArrayList<Object> dst = (ArrayList<Object>)mBanners.get(name);
        if (dst == null) {
            dst = new ArrayList<>();
            mBanners.put(name, dst);
        }
        dst.addAll(data);
    }

    public void updateCategoriesWithData(Object data) {
        // A plain list is stored as the default category set
        if (data instanceof ArrayList<?>) {
            mCategories.put("__DEFAULT__", data);
        } else if (data instanceof HashMap<?, ?>) {
            HashMap<String, Object> hash = (HashMap<String, Object>)data;
            for (String key : hash.keySet()) {
                mCategories.put(key, hash.get(key));
            }
        }
    }

    /**
     * Builds both levels on demand, name and then category. The new data is appended to whatever
     * that category already holds.
     */
    public void updateCategorizedBannerOfNameWithData(String name, String category, ArrayList<Object> data) {
        HashMap<String, Object> dict = (HashMap<String, Object>)mCategorizedBanners.get(name);
        if (dict == null) {
            dict = new HashMap<>();
            mCategorizedBanners.put(name, dict);
        }
        ArrayList<Object> dst = (ArrayList<Object>)dict.get(category);
        if (dst == null) {
            dst = new ArrayList<>();
            dict.put(category, dst);
        }
        dst.addAll(data);
    }

    public void updateCategorizedCollectionOfNameWithData(String name, String category, ArrayList<Object> data) {
        HashMap<String, Object> dict = (HashMap<String, Object>)mCategorizedCollections.get(name);
        if (dict == null) {
            dict = new HashMap<>();
            mCategorizedCollections.put(name, dict);
        }
        ArrayList<Object> dst = (ArrayList<Object>)dict.get(category);
        if (dst == null) {
            dst = new ArrayList<>();
            dict.put(category, dst);
        }
        dst.addAll(data);
    }

    public void updateCategorizedPanesOfNameWithData(String name, String category, ArrayList<Object> data) {
        HashMap<String, Object> dict = (HashMap<String, Object>)mCategorizedPanes.get(name);
        if (dict == null) {
            dict = new HashMap<>();
            mCategorizedPanes.put(name, dict);
        }
        ArrayList<Object> dst = (ArrayList<Object>)dict.get(category);
        if (dst == null) {
            dst = new ArrayList<>();
            dict.put(category, dst);
        }
        dst.addAll(data);
    }

    public void updateCategorizedShowcaseOfNameWithData(String name, String category, ArrayList<Object> data) {
        HashMap<String, Object> dict = (HashMap<String, Object>)mCategorizedShowcases.get(name);
        if (dict == null) {
            dict = new HashMap<>();
            mCategorizedShowcases.put(name, dict);
        }
        ArrayList<Object> dst = (ArrayList<Object>)dict.get(category);
        if (dst == null) {
            dst = new ArrayList<>();
            dict.put(category, dst);
        }
        dst.addAll(data);
    }

    // Groups each unit's data under its "categories" entries, then strips that key from the data
    public void updateCategoryForBannerOfName(String name) {
        HashMap<String, Object> categorizedBanners = (HashMap<String, Object>)mCategorizedBanners.get(name);
        if (categorizedBanners == null) {
            categorizedBanners = new HashMap<>();
            mCategorizedBanners.put(name, categorizedBanners);
        }

        int displayUnitCount = getNumberOfDisplayUnitsInBannerOfName(name);
        for (int idx = 0; idx < displayUnitCount; ++idx) {
            DisplayUnit displayUnit = getDisplayUnitAtIndexInBannerOfName(idx, name);
            HashMap<String, Object> unitData = displayUnit.getDataDict();
            ArrayList<String> unitCategories = BKHashMap.getSafeArrayForKey(unitData, "categories");
            for(String unitCategory : unitCategories) {
                ArrayList<Object> categorizedBanner = (ArrayList<Object>) categorizedBanners.get(unitCategory);
                if (categorizedBanner == null) {
                    categorizedBanner = new ArrayList<>();
                    categorizedBanners.put(unitCategory, categorizedBanner);
                }
                // The same unitData map is added to every category it lists, so one unit may
                // appear in several category lists as a single shared object. A later change to it
                // shows up in all of them.
                categorizedBanner.add(unitData);
            }
            // The categories must be read above before this key is removed. Once it is removed, a
            // second run over the same units finds no categories and adds nothing more, though
            // lists from the first run stay as they are.
            unitData.remove("categories");
        }
    }

    /**
     * Same grouping as the banner version, applied to the collection of this name. It also removes
     * "categories" from each unit's data.
     */
    public void updateCategoryForCollectionOfName(String name) {
        HashMap<String, Object> categorizedCollections = (HashMap<String, Object>)mCategorizedCollections.get(name);
        if (categorizedCollections == null) {
            categorizedCollections = new HashMap<>();
            mCategorizedCollections.put(name, categorizedCollections);
        }

        int displayUnitCount = getNumberOfDisplayUnitsInCollectionOfName(name);
        for (int idx = 0; idx < displayUnitCount; ++idx) {
            DisplayUnit displayUnit = getDisplayUnitAtIndexInCollectionOfName(idx, name);
            HashMap<String, Object> unitData = displayUnit.getDataDict();
            ArrayList<String> unitCategories = BKHashMap.getSafeArrayForKey(unitData, "categories");
            for(String unitCategory : unitCategories) {
                ArrayList<Object> categorizedBanner = (ArrayList<Object>)categorizedCollections.get(unitCategory);
                if (categorizedBanner == null) {
                    categorizedBanner = new ArrayList<>();
                    categorizedCollections.put(unitCategory, categorizedBanner);
                }
                categorizedBanner.add(unitData);
            }
            unitData.remove("categories");
        }
    }

    /**
     * Same grouping as the banner version, applied to the panes of this name.
     */
    public void updateCategoryForPanesOfName(String name) {
        HashMap<String, Object> categorizedPanes = (HashMap<String, Object>)mCategorizedPanes.get(name);
        if (categorizedPanes == null) {
            categorizedPanes = new HashMap<>();
            mCategorizedPanes.put(name, categorizedPanes);
        }

        int displayUnitCount = getNumberOfDisplayUnitsInPanesOfName(name);
        for (int idx = 0; idx < displayUnitCount; ++idx) {
            DisplayUnit displayUnit = getDisplayUnitAtIndexInPanesOfName(idx, name);
            HashMap<String, Object> unitData = displayUnit.getDataDict();
            ArrayList<String> unitCategories = BKHashMap.getSafeArrayForKey(unitData, "categories");
            for(String unitCategory : unitCategories) {
                ArrayList<Object> categorizedPane = (ArrayList<Object>)categorizedPanes.get(unitCategory);
                if (categorizedPane == null) {
                    categorizedPane = new ArrayList<>();
                    categorizedPanes.put(unitCategory, categorizedPane);
                }
                categorizedPane.add(unitData);
            }
            unitData.remove("categories");
        }
    }

    /**
     * Same grouping as the banner version, applied to the showcase of this name.
     */
    public void updateCategoryForShowcaseOfName(String name) {
        HashMap<String, Object> categorizedShowcases = (HashMap<String, Object>)mCategorizedShowcases.get(name);
        if (categorizedShowcases == null) {
            categorizedShowcases = new HashMap<>();
            mCategorizedShowcases.put(name, categorizedShowcases);
        }

        int displayUnitCount = getNumberOfDisplayUnitsInShowcaseOfName(name);
        for (int idx = 0; idx < displayUnitCount; ++idx) {
            DisplayUnit displayUnit = getDisplayUnitAtIndexInShowcaseOfName(idx, name);
            HashMap<String, Object> unitData = displayUnit.getDataDict();
            ArrayList<String> unitCategories = BKHashMap.getSafeArrayForKey(unitData, "categories");
            for(String unitCategory : unitCategories) {
                ArrayList<Object> categorizedShowcase = (ArrayList<Object>)categorizedShowcases.get(unitCategory);
                if (categorizedShowcase == null) {
                    categorizedShowcase = new ArrayList<>();
                    categorizedShowcases.put(unitCategory, categorizedShowcase);
                }
                categorizedShowcase.add(unitData);
            }
            unitData.remove("categories");
        }
    }

    /**
     * Appends to the named collection and creates it on first use. Repeated data is kept twice.
     */
    public void updateCollectionOfNameWithData(String name, ArrayList<Object> data) {
        ArrayList<Object> dst = (ArrayList<Object>)mCollections.get(name);
        if (dst == null) {
            dst = new ArrayList<>();
            mCollections.put(name, dst);
        }
        dst.addAll(data);
    }

    public void updateEventsWithData(HashMap<String, Object> data) {
        for (String identifier : data.keySet()) {
            HashMap<String, Object> eventData = BKHashMap.getDictionaryForKey(data, identifier);
            String title = BKHashMap.getStringForKey(eventData, "title");
            StoreEvent storeEvent = new StoreEvent(identifier, title, eventData);
            mEvents.put(identifier, storeEvent);
        }
    }

    /**
     * Replaces entries outright. The "series" list is passed through as read, and it may be null
     * when the key is absent.
     */
    public void updateItemsWithData(HashMap<String, Object> data) {
        for (String identifier : data.keySet()) {
            HashMap<String, Object> itemData = BKHashMap.getDictionaryForKey(data, identifier);
            String title = BKHashMap.getStringForKey(itemData, "title");
            ArrayList<String> series = BKHashMap.getArrayForKey(itemData, "series");
            StoreItem storeItem = new StoreItem(identifier, title, series, itemData);
            mItems.put(identifier, storeItem);
        }
    }

    /**
     * Entries are keyed by plan name, and a plan that already exists is replaced.
     */
    public void updateMembershipsWithData(HashMap<String, Object> data) {
        for (String planName : data.keySet()) {
            HashMap<String, Object> planData = BKHashMap.getDictionaryForKey(data, planName);
            String title = BKHashMap.getStringForKey(planData, "title");
            StoreMembership storeMembership = new StoreMembership(planName, title, planData);
            mMemberships.put(planName, storeMembership);
        }
    }

    /**
     * The notification message is taken from the "title" field of its data.
     */
    public void updateNotificationsWithData(HashMap<String, Object> data) {
        for (String identifier : data.keySet()) {
            HashMap<String, Object> notificationData = BKHashMap.getDictionaryForKey(data, identifier);
            String message = BKHashMap.getStringForKey(notificationData, "title");
            StoreNotification storeNotification = new StoreNotification(identifier, message, notificationData);
            mNotifications.put(identifier, storeNotification);
        }
    }

    /**
     * Appends to the named panes and creates the list on first use.
     */
    public void updatePanesOfNameWithData(String name, ArrayList<Object> data) {
        ArrayList<Object> dst = (ArrayList<Object>)mPanes.get(name);
        if (dst == null) {
            dst = new ArrayList<>();
            mPanes.put(name, dst);
        }
        dst.addAll(data);
    }

    /**
     * The points name is taken from the "title" field of its data.
     */
    public void updatePointsWithData(HashMap<String, Object> data) {
        for (String identifier : data.keySet()) {
            HashMap<String, Object> pointsData = BKHashMap.getDictionaryForKey(data, identifier);
            String name = BKHashMap.getStringForKey(pointsData, "title");
            StorePoints storePoints = new StorePoints(identifier, name, pointsData);
            mPoints.put(identifier, storePoints);
        }
    }

    /**
     * Replaces each product wholesale, unlike setProduct, which merges into the stored instance.
     */
    public void updateProductsWithData(HashMap<String, Object> data) {
        for (String identifier : data.keySet()) {
            HashMap<String, Object> productData = BKHashMap.getDictionaryForKey(data, identifier);

            ArrayList<String> stores = BKHashMap.getArrayForKey(productData, "stores");
            boolean freeOfCharge = BKHashMap.getBoolForKey(productData, "free-of-charge");
            ArrayList<String> items = BKHashMap.getArrayForKey(productData, "items");

            // A product with no "stores" list, or an empty one, gets exactly one store. A free
            // product gets the fixed name below, and any other gets mDefaultStore.
            if (stores == null || stores.size() == 0) {
                String defaultStore = freeOfCharge ? "jalsavo" : mDefaultStore;
                stores = BKArrayList.getArrayWithObjects(new String[]{defaultStore});
            }

            StoreProduct storeProduct = new StoreProduct(identifier, stores, freeOfCharge, items, productData);
            mProducts.put(identifier, storeProduct);
        }
    }

    /**
     * Merges only into a type that is already present in mPromos. Data for any other type is
     * dropped silently, and no entry is created.
     */
    public void updatePromosForTypeWithData(String type, HashMap<String, Object> data) {
        HashMap<String, Object> dst = (HashMap<String, Object>)mPromos.get(type);
        if (dst != null) {
            dst.putAll(data);
        }
    }

    /**
     * Merges only when mPurchases already holds this type. Otherwise the data is ignored.
     */
    public void updatePurchasesForTypeWithData(String type, HashMap<String, Object> data) {
        HashMap<String, Object> dst = (HashMap<String, Object>)mPurchases.get(type);
        if (dst != null) {
            dst.putAll(data);
        }
    }

    /**
     * Merges only when mPurchases already holds this type. Otherwise the data is ignored.
     */
    public void updateReadingsForTypeWithData(String type, HashMap<String, Object> data) {
        HashMap<String, Object> dst = (HashMap<String, Object>)mPurchases.get(type);
        if (dst != null) {
            dst.putAll(data);
        }
    }

    public void updateSeriesWithData(HashMap<String, Object> data) {
        for (String identifier : data.keySet()) {
            HashMap<String, Object> seriesData = BKHashMap.getDictionaryForKey(data, identifier);
            String title = BKHashMap.getStringForKey(seriesData, "title");
            StoreSeries storeSeries = new StoreSeries(identifier, title, seriesData);
            mSeries.put(identifier, storeSeries);
        }
    }

    /**
     * Appends to the named showcase and creates the list on first use.
     */
    public void updateShowcaseOfNameWithData(String name, ArrayList<Object> data) {
        ArrayList<Object> dst = (ArrayList<Object>)mShowcases.get(name);
        if (dst == null) {
            dst = new ArrayList<>();
            mShowcases.put(name, dst);
        }
        dst.addAll(data);
    }

    /**
     * Replaces the catalog's files from a zip. The steps run in a fixed order: the database is
     * unloaded before the files change, the old one is discarded once they have changed, the data
     * is loaded from the new files, and only then is the resource loader reset.
     */
    public void updateWithZippedFile(String tempFile) {
        unloadDatabase();
        mCatalog.updateWithZippedFile(tempFile);
        discardDatabase();
        loadCatalogData();
        resetResourceLoader();
    }

    public boolean usesDatabase() {
        return mUsesDatabase;
    }
}
