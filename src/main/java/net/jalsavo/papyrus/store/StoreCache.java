/*
 * Keeps nine in-memory maps of store objects (products, series, items, memberships, points,
 * events, apps, ads, notifications), each keyed by identifier and each backed by one XML file per
 * object in its own subdirectory of the base path. The getters check memory first and, on a miss,
 * read the file, build the object and store it in the map. The cache methods put an object in its
 * map and can also hand its data dictionary to the shared BKAsyncWriter. Each map is its own lock.
 * clearAllCache empties only memory, and discardAllCache deletes only the directories, so the two
 * are independent.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAsyncWriter;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.payment.PaymentProduct;

public class StoreCache {
    /**
     * Fallback store name given to a loaded product whose file lists no stores and is not free of
     * charge.
     */
    protected String mDefaultStore;

    /**
     * Root for all kinds; each kind's subdirectory is created under it the first time a path for
     * that kind is built.
     */
    private String mBasePath;
    /**
     * Every map is keyed by the object's getIdentifier() and is also the monitor that guards its
     * own reads and writes, so work on different kinds never blocks each other.
     */
    protected HashMap<String, StoreProduct> mProductCache;
    protected HashMap<String, StoreSeries> mSeriesCache;
    protected HashMap<String, StoreItem> mItemCache;
    protected HashMap<String, StoreMembership> mMembershipCache;
    protected HashMap<String, StorePoints> mPointsCache;
    protected HashMap<String, StoreEvent> mEventCache;
    protected HashMap<String, StoreApp> mAppCache;
    protected HashMap<String, StoreAd> mAdCache;
    protected HashMap<String, StoreNotification> mNotificationCache;

    /**
     * Only the base directory is created here. The maps start empty, and nothing is read from disk
     * until a getter misses.
     */
    public StoreCache(String basePath, String defaultStore) {
        mBasePath = basePath;
        mDefaultStore = defaultStore;
        // Checked first so an existing directory is left as it is.
        if (!BKFileManager.directoryExistsAtPath(mBasePath)) {
            BKFileManager.createDirectoryAtPath(mBasePath, true);
        }

        mProductCache = new HashMap<>();
        mSeriesCache = new HashMap<>();
        mItemCache = new HashMap<>();
        mMembershipCache = new HashMap<>();
        mPointsCache = new HashMap<>();
        mEventCache = new HashMap<>();
        mAppCache = new HashMap<>();
        mAdCache = new HashMap<>();
        mNotificationCache = new HashMap<>();
    }

    /**
     * The clear methods drop only in-memory entries; files stay on disk, so the next getter call
     * for a cleared identifier reloads it from its file.
     */
    private void clearAdCache() {
        synchronized (mAdCache) {
            mAdCache.clear();
        }
    }

    private void clearAppCache() {
        synchronized (mAppCache) {
            mAppCache.clear();
        }
    }

    private void clearEventCache() {
        synchronized (mEventCache) {
            mEventCache.clear();
        }
    }

    private void clearItemCache() {
        synchronized (mItemCache) {
            mItemCache.clear();
        }
    }

    private void clearMembershipCache() {
        synchronized (mMembershipCache) {
            mMembershipCache.clear();
        }
    }

    private void clearNotificationCache() {
        synchronized (mNotificationCache) {
            mNotificationCache.clear();
        }
    }

    private void clearPointsCache() {
        synchronized (mPointsCache) {
            mPointsCache.clear();
        }
    }

    private void clearProductCache() {
        synchronized (mProductCache) {
            mProductCache.clear();
        }
    }

    private void clearSeriesCache() {
        synchronized (mSeriesCache) {
            mSeriesCache.clear();
        }
    }

    /**
     * Builds "<base>/ads/<identifier>.xml". For example, base "/data/store" and identifier "a1"
     * give "/data/store/ads/a1.xml". The directory is created on every call where it is missing,
     * so both load and save can rely on it.
     */
    private String getPathForAdWithIdentifier(String identifier) {
        String dirPath = BKString.getStringByAppendingPathComponent(mBasePath, "ads");
        String filename = String.format("%s.xml", identifier);
        // The directory is recreated here after discardAllCache has removed it.
        if (!BKFileManager.directoryExistsAtPath(dirPath)) {
            BKFileManager.createDirectoryAtPath(dirPath, true);
        }
        return BKString.getStringByAppendingPathComponent(dirPath, filename);
    }

    /**
     * Same layout as the ad path, under "apps". The directory names in these helpers must match
     * the list in discardAllCache, or discarding leaves files behind.
     */
    private String getPathForAppWithIdentifier(String identifier) {
        String dirPath = BKString.getStringByAppendingPathComponent(mBasePath, "apps");
        String filename = String.format("%s.xml", identifier);
        if (!BKFileManager.directoryExistsAtPath(dirPath)) {
            BKFileManager.createDirectoryAtPath(dirPath, true);
        }
        return BKString.getStringByAppendingPathComponent(dirPath, filename);
    }

    private String getPathForEventWithIdentifier(String identifier) {
        String dirPath = BKString.getStringByAppendingPathComponent(mBasePath, "events");
        String filename = String.format("%s.xml", identifier);
        if (!BKFileManager.directoryExistsAtPath(dirPath)) {
            BKFileManager.createDirectoryAtPath(dirPath, true);
        }
        return BKString.getStringByAppendingPathComponent(dirPath, filename);
    }

    /**
     * Same layout under "items".
     */
    private String getPathForItemWithIdentifier(String identifier) {
        String dirPath = BKString.getStringByAppendingPathComponent(mBasePath, "items");
        String filename = String.format("%s.xml", identifier);
        if (!BKFileManager.directoryExistsAtPath(dirPath)) {
            BKFileManager.createDirectoryAtPath(dirPath, true);
        }
        return BKString.getStringByAppendingPathComponent(dirPath, filename);
    }

    private String getPathForMembershipWithIdentifier(String identifier) {
        String dirPath = BKString.getStringByAppendingPathComponent(mBasePath, "memberships");
        String filename = String.format("%s.xml", identifier);
        if (!BKFileManager.directoryExistsAtPath(dirPath)) {
            BKFileManager.createDirectoryAtPath(dirPath, true);
        }
        return BKString.getStringByAppendingPathComponent(dirPath, filename);
    }

    private String getPathForNotificationWithIdentifier(String identifier) {
        String dirPath = BKString.getStringByAppendingPathComponent(mBasePath, "notifications");
        String filename = String.format("%s.xml", identifier);
        if (!BKFileManager.directoryExistsAtPath(dirPath)) {
            BKFileManager.createDirectoryAtPath(dirPath, true);
        }
        return BKString.getStringByAppendingPathComponent(dirPath, filename);
    }

    private String getPathForPointsWithIdentifier(String identifier) {
        String dirPath = BKString.getStringByAppendingPathComponent(mBasePath, "points");
        String filename = String.format("%s.xml", identifier);
        if (!BKFileManager.directoryExistsAtPath(dirPath)) {
            BKFileManager.createDirectoryAtPath(dirPath, true);
        }
        return BKString.getStringByAppendingPathComponent(dirPath, filename);
    }

    /**
     * Same layout under "products".
     */
    private String getPathForProductWithIdentifier(String identifier) {
        String dirPath = BKString.getStringByAppendingPathComponent(mBasePath, "products");
        String filename = String.format("%s.xml", identifier);
        if (!BKFileManager.directoryExistsAtPath(dirPath)) {
            BKFileManager.createDirectoryAtPath(dirPath, true);
        }
        return BKString.getStringByAppendingPathComponent(dirPath, filename);
    }

    private String getPathForSeriesWithIdentifier(String identifier) {
        String dirPath = BKString.getStringByAppendingPathComponent(mBasePath, "series");
        String filename = String.format("%s.xml", identifier);
        if (!BKFileManager.directoryExistsAtPath(dirPath)) {
            BKFileManager.createDirectoryAtPath(dirPath, true);
        }
        return BKString.getStringByAppendingPathComponent(dirPath, filename);
    }

    /**
     * Returns null when no file exists for the identifier. Otherwise it reads the file into a
     * dictionary, takes "title" from it and keeps the whole dictionary in the object. It does not
     * touch the map; getAdForIdentifier stores the result.
     */
    private StoreAd loadAdForIdentifier(String identifier) {
        StoreAd ad = null;
        String path = getPathForAdWithIdentifier(identifier);
        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap dataDict = BKHashMap.getDictionaryWithContentsOfFile(path);
            String title = (String)dataDict.get("title");
            ad = new StoreAd(identifier, title, dataDict);
        }
        return ad;
    }

    private StoreApp loadAppForIdentifier(String identifier) {
        StoreApp app = null;
        String path = getPathForAppWithIdentifier(identifier);
        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap dataDict = BKHashMap.getDictionaryWithContentsOfFile(path);
            String title = (String)dataDict.get("title");
            app = new StoreApp(identifier, title, dataDict);
        }
        return app;
    }

    private StoreEvent loadEventForIdentifier(String identifier) {
        StoreEvent event = null;
        String path = getPathForEventWithIdentifier(identifier);
        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap dataDict = BKHashMap.getDictionaryWithContentsOfFile(path);
            String title = (String)dataDict.get("title");
            event = new StoreEvent(identifier, title, dataDict);
        }
        return event;
    }

    private StoreItem loadItemForIdentifier(String identifier) {
        StoreItem item = null;
        String path = getPathForItemWithIdentifier(identifier);
        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap dataDict = BKHashMap.getDictionaryWithContentsOfFile(path);
            String title = (String)dataDict.get("title");
            // Items alone also carry the list under "series", passed as it is, which may be null
            // when the key is absent.
            ArrayList seriesNames = (ArrayList)dataDict.get("series");
            item = new StoreItem(identifier, title, seriesNames, dataDict);
        }
        return item;
    }

    private StoreMembership loadMembershipForIdentifier(String identifier) {
        StoreMembership membership = null;
        String path = getPathForMembershipWithIdentifier(identifier);
        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap dataDict = BKHashMap.getDictionaryWithContentsOfFile(path);
            String title = (String)dataDict.get("title");
            membership = new StoreMembership(identifier, title, dataDict);
        }
        return membership;
    }

    private StoreNotification loadNotificationForIdentifier(String identifier) {
        StoreNotification notification = null;
        String path = getPathForNotificationWithIdentifier(identifier);
        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap dataDict = BKHashMap.getDictionaryWithContentsOfFile(path);
            String title = (String)dataDict.get("title");
            notification = new StoreNotification(identifier, title, dataDict);
        }
        return notification;
    }

    private StorePoints loadPointsForIdentifier(String identifier) {
        StorePoints points = null;
        String path = getPathForPointsWithIdentifier(identifier);
        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap dataDict = BKHashMap.getDictionaryWithContentsOfFile(path);
            String title = (String)dataDict.get("title");
            points = new StorePoints(identifier, title, dataDict);
        }
        return points;
    }

    /**
     * Products read no title. They take "stores", the "free-of-charge" flag and "items" through
     * the BKHashMap helpers and keep the full dictionary.
     */
    private StoreProduct loadProductForIdentifier(String identifier) {
        StoreProduct product = null;
        String path = getPathForProductWithIdentifier(identifier);
        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap dataDict = BKHashMap.getDictionaryWithContentsOfFile(path);
            ArrayList stores = BKHashMap.getArrayForKey(dataDict, "stores");
            boolean freeOfCharge = BKHashMap.getBoolForKey(dataDict, "free-of-charge");
            ArrayList<String> allItems = BKHashMap.getArrayForKey(dataDict, "items");
            // A missing or empty store list is replaced by a single store. For example, a file
            // without "stores" and with "free-of-charge" true gives ["jalsavo"], and with false
            // gives [mDefaultStore].
            if (stores == null || stores.size() == 0) {
                stores = BKArrayList.getArrayWithObjects(new String[]{freeOfCharge ? "jalsavo" : mDefaultStore});
            }
            product = new StoreProduct(identifier, stores, freeOfCharge, allItems, dataDict);
        }
        return product;
    }

    private StoreSeries loadSeriesForIdentifier(String identifier) {
        StoreSeries series = null;
        String path = getPathForSeriesWithIdentifier(identifier);
        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap dataDict = BKHashMap.getDictionaryWithContentsOfFile(path);
            String title = (String)dataDict.get("title");
            series = new StoreSeries(identifier, title, dataDict);
        }
        return series;
    }

    /**
     * Passes the object's data dictionary, the same structure the load methods read back, to the
     * shared writer at the identifier's path. This also recreates the kind's directory if it is
     * missing.
     */
    private void saveAd(StoreAd ad) {
        BKAsyncWriter writer = BKAsyncWriter.getSharedWriter();
        writer.writeToFileWithObject(getPathForAdWithIdentifier(ad.getIdentifier()), ad.getDataDict());
    }

    private void saveApp(StoreApp app) {
        BKAsyncWriter writer = BKAsyncWriter.getSharedWriter();
        writer.writeToFileWithObject(getPathForAppWithIdentifier(app.getIdentifier()), app.getDataDict());
    }

    private void saveEvent(StoreEvent event) {
        BKAsyncWriter writer = BKAsyncWriter.getSharedWriter();
        writer.writeToFileWithObject(getPathForEventWithIdentifier(event.getIdentifier()), event.getDataDict());
    }

    private void saveItem(StoreItem item) {
        BKAsyncWriter writer = BKAsyncWriter.getSharedWriter();
        writer.writeToFileWithObject(getPathForItemWithIdentifier(item.getIdentifier()), item.getDataDict());
    }

    private void saveMembership(StoreMembership membership) {
        BKAsyncWriter writer = BKAsyncWriter.getSharedWriter();
        writer.writeToFileWithObject(getPathForMembershipWithIdentifier(membership.getIdentifier()), membership.getDataDict());
    }

    private void saveNotification(StoreNotification notification) {
        BKAsyncWriter writer = BKAsyncWriter.getSharedWriter();
        writer.writeToFileWithObject(getPathForNotificationWithIdentifier(notification.getIdentifier()), notification.getDataDict());
    }

    private void savePoints(StorePoints points) {
        BKAsyncWriter writer = BKAsyncWriter.getSharedWriter();
        writer.writeToFileWithObject(getPathForPointsWithIdentifier(points.getIdentifier()), points.getDataDict());
    }

    /**
     * Writes only the data dictionary, so PaymentProduct references set on the product are not
     * written to the file.
     */
    private void saveProduct(StoreProduct product) {
        BKAsyncWriter writer = BKAsyncWriter.getSharedWriter();
        writer.writeToFileWithObject(getPathForProductWithIdentifier(product.getIdentifier()), product.getDataDict());
    }

    private void saveSeries(StoreSeries series) {
        BKAsyncWriter writer = BKAsyncWriter.getSharedWriter();
        writer.writeToFileWithObject(getPathForSeriesWithIdentifier(series.getIdentifier()), series.getDataDict());
    }

    /**
     * Replaces any entry with the same identifier. The save is issued while the map's lock is
     * held, so a concurrent cache or get of the same kind waits for it.
     */
    public void cacheAd(StoreAd ad, boolean saveToFile) {
        synchronized (mAdCache) {
            mAdCache.put(ad.getIdentifier(), ad);
            if (saveToFile) {
                saveAd(ad);
            }
        }
    }

    public void cacheApp(StoreApp app, boolean saveToFile) {
        synchronized (mAppCache) {
            mAppCache.put(app.getIdentifier(), app);
            if (saveToFile) {
                saveApp(app);
            }
        }
    }

    public void cacheEvent(StoreEvent event, boolean saveToFile) {
        synchronized (mEventCache) {
            mEventCache.put(event.getIdentifier(), event);
            if (saveToFile) {
                saveEvent(event);
            }
        }
    }

    public void cacheItem(StoreItem item, boolean saveToFile) {
        synchronized (mItemCache) {
            mItemCache.put(item.getIdentifier(), item);
            if (saveToFile) {
                saveItem(item);
            }
        }
    }

    public void cacheMembership(StoreMembership membership, boolean saveToFile) {
        synchronized (mMembershipCache) {
            mMembershipCache.put(membership.getIdentifier(), membership);
            if (saveToFile) {
                saveMembership(membership);
            }
        }
    }

    public void cacheNotification(StoreNotification notification, boolean saveToFile) {
        synchronized (mNotificationCache) {
            mNotificationCache.put(notification.getIdentifier(), notification);
            if (saveToFile) {
                saveNotification(notification);
            }
        }
    }

    public void cachePoints(StorePoints points, boolean saveToFile) {
        synchronized (mPointsCache) {
            mPointsCache.put(points.getIdentifier(), points);
            if (saveToFile) {
                savePoints(points);
            }
        }
    }

    /**
     * Unlike the other cache methods, this one keeps payment state from the product it replaces
     * before storing the new one.
     */
    public void cacheProduct(StoreProduct product, boolean saveToFile) {
        synchronized (mProductCache) {
            // Must be read before the put below, which discards the previous entry.
            StoreProduct cachedProduct = mProductCache.get(product.getIdentifier());
            if (cachedProduct != null) {
                // 이전 값에서 PaymentProduct 참조만 가져온다.
                for (String store : cachedProduct.getStores()) {
                    PaymentProduct paymentProduct = cachedProduct.getPaymentProductForStore(store);
                    if (paymentProduct != null) {
                        product.setPaymentProduct(paymentProduct, store);
                    }
                }
            }
            mProductCache.put(product.getIdentifier(), product);
            if (saveToFile) {
                saveProduct(product);
            }
        }
    }

    public void cacheSeries(StoreSeries series, boolean saveToFile) {
        synchronized (mSeriesCache) {
            mSeriesCache.put(series.getIdentifier(), series);
            if (saveToFile) {
                saveSeries(series);
            }
        }
    }

    /**
     * Each map is cleared under its own lock, one after another, so a reader on another thread can
     * see some kinds emptied and others not yet.
     */
    public void clearAllCache() {
        clearProductCache();
        clearSeriesCache();
        clearItemCache();
        clearMembershipCache();
        clearPointsCache();
        clearEventCache();
        clearAppCache();
        clearAdCache();
        clearNotificationCache();
    }

    /**
     * Deletes the per-kind directories but not the maps. Entries already in memory keep being
     * returned by the getters, so pair this with clearAllCache to drop both.
     */
    public void discardAllCache() {
        String[] names = {
                "products",
                "series",
                "items",
                "memberships",
                "points",
                "events",
                "apps",
                "ads",
                "notifications",
        };
        for (String name : names) {
            String path = BKString.getStringByAppendingPathComponent(mBasePath, name);
            BKFileManager.removeItemAtPath(path);
        }
    }

    /**
     * On a hit, returns the cached object. On a miss with disableLoad false, it loads from the
     * file and memoizes a non-null result. With disableLoad true, it answers from memory only. A
     * missing file is not remembered, so later calls check the disk again. The file is read while
     * the lock is held.
     */
    public StoreAd getAdForIdentifier(String identifier, boolean disableLoad) {
        StoreAd ad = null;
        synchronized (mAdCache) {
            ad = mAdCache.get(identifier);
            if (ad == null && !disableLoad) {
                ad = loadAdForIdentifier(identifier);
                if (ad != null) {
                    mAdCache.put(identifier, ad);
                }
            }
        }
        return ad;
    }

    /**
     * Same memory-then-file lookup as getAdForIdentifier, for apps.
     */
    public StoreApp getAppForIdentifier(String identifier, boolean disableLoad) {
        StoreApp app = null;
        synchronized (mAppCache) {
            app = mAppCache.get(identifier);
            if (app == null && !disableLoad) {
                app = loadAppForIdentifier(identifier);
                if (app != null) {
                    mAppCache.put(identifier, app);
                }
            }
        }
        return app;
    }

    public StoreEvent getEventForIdentifier(String identifier, boolean disableLoad) {
        StoreEvent event = null;
        synchronized (mEventCache) {
            event = mEventCache.get(identifier);
            if (event == null && !disableLoad) {
                event = loadEventForIdentifier(identifier);
                if (event != null) {
                    mEventCache.put(identifier, event);
                }
            }
        }
        return event;
    }

    /**
     * Same lookup for items; the series names come from the file on a miss.
     */
    public StoreItem getItemForIdentifier(String identifier, boolean disableLoad) {
        StoreItem item = null;
        synchronized (mItemCache) {
            item = mItemCache.get(identifier);
            if (item == null && !disableLoad) {
                item = loadItemForIdentifier(identifier);
                if (item != null) {
                    mItemCache.put(identifier, item);
                }
            }
        }
        return item;
    }

    public StoreMembership getMembershipForIdentifier(String identifier, boolean disableLoad) {
        StoreMembership membership = null;
        synchronized (mMembershipCache) {
            membership = mMembershipCache.get(identifier);
            if (membership == null && !disableLoad) {
                membership = loadMembershipForIdentifier(identifier);
                if (membership != null) {
                    mMembershipCache.put(identifier, membership);
                }
            }
        }
        return membership;
    }

    public StoreNotification getNotificationForIdentifier(String identifier, boolean disableLoad) {
        StoreNotification notification = null;
        synchronized (mNotificationCache) {
            notification = mNotificationCache.get(identifier);
            if (notification == null && !disableLoad) {
                notification = loadNotificationForIdentifier(identifier);
                if (notification != null) {
                    mNotificationCache.put(identifier, notification);
                }
            }
        }
        return notification;
    }

    public StorePoints getPointsForIdentifier(String identifier, boolean disableLoad) {
        StorePoints points = null;
        synchronized (mPointsCache) {
            points = mPointsCache.get(identifier);
            if (points == null && !disableLoad) {
                points = loadPointsForIdentifier(identifier);
                if (points != null) {
                    mPointsCache.put(identifier, points);
                }
            }
        }
        return points;
    }

    /**
     * A product loaded here already has its fallback store applied but no PaymentProduct
     * references, since loading reads only the file.
     */
    public StoreProduct getProductForIdentifier(String identifier, boolean disableLoad) {
        StoreProduct product = null;
        synchronized (mProductCache) {
            product = mProductCache.get(identifier);
            if (product == null && !disableLoad) {
                product = loadProductForIdentifier(identifier);
                if (product != null) {
                    mProductCache.put(identifier, product);
                }
            }
        }
        return product;
    }

    /**
     * The first product in the cache (not on disk) that holds the item, or null.
     */
    public StoreProduct getProductContainsItem(StoreItem item) {
        synchronized (mProductCache) {
            // HashMap iteration order is not defined, so when several cached products contain the
            // item, which one is returned is not fixed.
            for (StoreProduct product : mProductCache.values()) {
                if (product.containsItem(item)) {
                    return product;
                }
            }
        }
        return null;
    }

    /**
     * Same memory-then-file lookup for series.
     */
    public StoreSeries getSeriesForIdentifier(String identifier, boolean disableLoad) {
        StoreSeries series = null;
        synchronized (mSeriesCache) {
            series = mSeriesCache.get(identifier);
            if (series == null && !disableLoad) {
                series = loadSeriesForIdentifier(identifier);
                if (series != null) {
                    mSeriesCache.put(identifier, series);
                }
            }
        }
        return series;
    }
}
