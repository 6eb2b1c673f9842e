package net.jalsavo.papyrus.store;

import android.content.SharedPreferences;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.payment.PaymentAgent;
import net.jalsavo.papyrus.payment.ProductInvoice;

/**
 * Store front that resolves apps, items, products, events and other store objects across every
 * registered catalog and holds the user's purchase, points, subscription and event state. As the
 * StoreAgent delegate it hands the agent this store's cloud session and app settings.
 */
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {

    private String mIdentifier;
    private String mBasePath;
    protected AppSettings mAppSettings;
    protected StoreCache mCache;
    protected HashMap<String, StoreCatalog> mCatalogs;
    protected HashMap<String, StoreEvent> mEventRecords;
    protected HashMap<String, ArrayList<String>> mEventTickets;
    protected boolean mInquiringMemberships;
    protected boolean mInquiringPoints;
    protected HashMap<String, PointsInfo> mPointsCache;
    protected HashMap<String, PointsInfo> mPointsList;
    protected ArrayList<ProductInvoice> mProcessingPurchases;
    protected HashMap<String, PurchaseInfo> mPurchaseList;
    protected boolean mPurchasingProduct;
    protected HashMap<String, SubscriptionInfo> mSubscriptionCache;
    protected HashMap<String, SubscriptionInfo> mSubscriptionList;
    protected OperationQueue mOperationQueue;
    protected StoreAgent mAgent;
    protected StoreDataHandler mDataHandlers;
    private StoreEvent mDeferredEvent;
    private CloudSession mSession;

    /**
     * Lookup order: the cache is queried with true first, then each catalog is searched, then the
     * cache is queried again with false. A catalog hit is stored in the cache, so the next call
     * for the same identifier returns at the first step. mCatalogs is a HashMap, so if two
     * catalogs hold the same identifier, which one wins is not defined.
     */
    public StoreApp getAppForIdentifier(String identifier) {
        StoreApp app;

        app = mCache.getAppForIdentifier(identifier, true);
        if (app != null) {
            return app;
        }

        for (var catalog: mCatalogs.values()) {
            app = catalog.getAppForIdentifier(identifier);
            if (app != null) {
                mCache.cacheApp(app, false);
                return app;
            }
        }

        return mCache.getAppForIdentifier(identifier, false);
    }

    public PapyrusImage getAppIconForIdentifier(String identifier) {
        PapyrusImage image;
        String normalName;

        normalName = String.format("%s_icon.png", identifier);
        for (var catalog: mCatalogs.values()) {
            image = catalog.getResourceImageNamed(normalName);
            if (image != null) {
                return image;
            }
        }

        return null;
    }

    public String getBasePath() {
        return mBasePath;
    }

    /**
     * Never returns null. An identifier that carries no app ID is first qualified with this
     * store's identifier. An unknown key creates an empty catalog and registers it in mCatalogs,
     * so every lookup that walks mCatalogs will also search it from then on.
     */
    public StoreCatalog getCatalogForIdentifier(String identifier) {
        StoreCatalog catalog;
        String uniqueKey;

        if (PapyrusCatalog.getAppIDForIdentifier(identifier) == null) {
            uniqueKey = PapyrusCatalog.getIdentifierForAppID(mIdentifier, identifier);
        } else {
            uniqueKey = identifier;
        }

        catalog = mCatalogs.get(uniqueKey);
        if (catalog == null) {
            catalog = new StoreCatalog(uniqueKey, this.getDefaultStore());
            mCatalogs.put(uniqueKey, catalog);
        }

        return catalog;
    }

    public HashMap<String, StoreCatalog> getCatalogs() {
        return mCatalogs;
    }

    public StoreCoupon getCouponWithCode(String code) {
        return new StoreCoupon(code);
    }

    public PapyrusImage getCoverImageForAdult() {
        StoreCatalog catalog = this.getCatalogForIdentifier("MainApp");
        return catalog.getResourceImageNamed("adult_cover.jpg");
    }

    public PapyrusImage getCoverImageForDisplayUnit(DisplayUnit unit) {
        PapyrusImage image;

        for (var catalog: mCatalogs.values()) {
            image = catalog.getResourceImageNamed(unit.getCover());
            if (image != null) {
                return image;
            }
        }

        return null;
    }

    /**
     * coverType must not be null because equals is called on it. Only "preview" applies the
     * preview mask, and only when the root catalog has the mask image. Any other value returns the
     * plain cover.
     */
    public PapyrusImage getCoverImageForItem(StoreItem item, String coverType) {
        PapyrusImage image;

        for (var catalog: mCatalogs.values()) {
            image = catalog.getResourceImageNamed(item.getCover());
            if (image != null) {
                if (coverType.equals("preview")) {
                    var mask = this.getPreviewMask();
                    if (mask != null) {
                        image = image.getBlendedImage(mask);
                    }
                }
                return image;
            }
        }

        return null;
    }

    /**
     * When no catalog holds the product's own cover, the main item's cover is used, always in its
     * "normal" form and never masked.
     */
    public PapyrusImage getCoverImageForProduct(StoreProduct product) {
        PapyrusImage image;

        for (var catalog: mCatalogs.values()) {
            image = catalog.getResourceImageNamed(product.getCover());
            if (image != null) {
                return image;
            }
        }

        if (product.getMainItem() != null) {
            StoreItem mainItem = this.getItemForIdentifier(product.getMainItem());
            if (mainItem != null) {
                return this.getCoverImageForItem(mainItem, "normal");
            }
        }

        return null;
    }

    /**
     * The first related catalog of the root catalog counts as the default. The root catalog is
     * used only when it lists no related catalogs.
     */
    public StoreCatalog getDefaultCatalog() {
        StoreCatalog rootCatalog = this.getCatalogForIdentifier("MainApp");

        ArrayList<StoreCatalog> catalogs = this.getRelatedCatalogs(rootCatalog);
        if (catalogs.size() > 0) {
            return catalogs.get(0);
        }

        return rootCatalog;
    }

    public StorePoints getDefaultPoints() {
        StoreCatalog rootCatalog = this.getCatalogForIdentifier("MainApp");
        if (rootCatalog.getDefaultPoints() != null) {
            return this.getPointsForIdentifier(rootCatalog.getDefaultPoints());
        }
        return null;
    }

    /**
     * When the product names a separate pricing product, the price comes from that product and
     * from that product's own default store.
     */
    public PricingProduct getDefaultPricingProductForProduct(StoreProduct product) {
        if (product.getPricingProduct() != null) {
            product = this.getProductForIdentifier(product.getPricingProduct());
        }

        return this.getPricingProductForProduct(product, product.getDefaultStore());
    }

    /**
     * A non-null store identifier always yields "jalsavo", whatever the settings hold. Without
     * one, the Store/DefaultStore setting is used, falling back to "google".
     */
    public String getDefaultStore() {
        String value;

        value = mAppSettings.getStringAtPath("Store/DefaultStore");
        if (value == null) {
            value = "google";
        }

        if (mIdentifier != null) {
            value = "jalsavo";
        }

        return value;
    }

    public StoreEvent getDeferredEvent() {
        return mDeferredEvent;
    }

    public StoreEvent getEventForIdentifier(String identifier) {
        StoreEvent event;

        event = mCache.getEventForIdentifier(identifier, true);
        if (event != null) {
            return event;
        }

        for (var catalog: mCatalogs.values()) {
            event = catalog.getEventForIdentifier(identifier);
            if (event != null) {
                mCache.cacheEvent(event, false);
                return event;
            }
        }

        return mCache.getEventForIdentifier(identifier, false);
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public StoreItem getItemForIdentifier(String identifier) {
        StoreItem item;

        item = mCache.getItemForIdentifier(identifier, true);
        if (item != null) {
            return item;
        }

        for (var catalog: mCatalogs.values()) {
            item = catalog.getItemForIdentifier(identifier);
            if (item != null) {
                mCache.cacheItem(item, false);
                return item;
            }
        }

        return mCache.getItemForIdentifier(identifier, false);
    }

    /**
     * With cacheOnly set, only the cache is queried with true. The catalogs are not searched and
     * nothing new is cached.
     */
    public StoreItem getItemForIdentifierWithCache(String identifier, boolean cacheOnly) {
        if (cacheOnly) {
            return mCache.getItemForIdentifier(identifier, true);
        } else {
            return this.getItemForIdentifier(identifier);
        }
    }

    public StoreMembership getMembershipForIdentifier(String identifier) {
        StoreMembership membership;

        membership = mCache.getMembershipForIdentifier(identifier, true);
        if (membership != null) {
            return membership;
        }

        for (var catalog: mCatalogs.values()) {
            membership = catalog.getMembershipForIdentifier(identifier);
            if (membership != null) {
                mCache.cacheMembership(membership, false);
                return membership;
            }
        }

        return mCache.getMembershipForIdentifier(identifier, false);
    }

    public StoreNotification getNotificationForIdentifier(String identifier) {
        StoreNotification notification;

        notification = mCache.getNotificationForIdentifier(identifier, true);
        if (notification != null) {
            return notification;
        }

        for (var catalog: mCatalogs.values()) {
            notification = catalog.getNotificationForIdentifier(identifier);
            if (notification != null) {
                mCache.cacheNotification(notification, false);
                return notification;
            }
        }

        return mCache.getNotificationForIdentifier(identifier, false);
    }

    public ArrayList<PaymentAgent> getPaymentAgents() {
        return mAgent.getPaymentAgents();
    }

    public StorePoints getPointsForIdentifier(String identifier) {
        StorePoints points;

        points = mCache.getPointsForIdentifier(identifier, true);
        if (points != null) {
            return points;
        }

        for (var catalog: mCatalogs.values()) {
            points = catalog.getPointsForIdentifier(identifier);
            if (points != null) {
                mCache.cachePoints(points, false);
                return points;
            }
        }

        return mCache.getPointsForIdentifier(identifier, false);
    }

    public StorePoints getPointsForProduct(StoreProduct product) {
        for (var identifier: product.getPoints()) {
            PointsInfo info = mPointsList.get(identifier);
            if (info.getTotalAmount() > 0) {
                return this.getPointsForIdentifier(info.getIdentifier());
            }
        }
        return null;
    }

    /**
     * A cached PointsInfo takes precedence over the one in mPointsList. inquirePoints drops cached
     * entries for known identifiers so that a fresh answer can replace them.
     */
    public PointsInfo getPointsInfoForPoints(StorePoints points) {
        PointsInfo info;

        info = mPointsCache.get(points.getIdentifier());
        if (info != null) return info;

        return mPointsList.get(points.getIdentifier());
    }

    public HashMap<String, PointsInfo> getPointsList() {
        return mPointsList;
    }

    public PapyrusImage getPreviewMask() {
        StoreCatalog catalog = this.getCatalogForIdentifier("MainApp");
        return catalog.getResourceImageNamed("item_preview_mask.png");
    }

    public PricingProduct getPricingProductForProduct(StoreProduct product, String storeName) {
        return new PricingProduct(product, storeName);
    }

    /**
     * The format is "product@store". For example, "abc@google" gives product "abc" and store
     * "google", while "abc" alone uses the product's default store. Any other number of parts uses
     * the whole string as the product identifier, so "a@b@c" looks up "a@b@c". Because split drops
     * trailing empty strings, "abc@" also looks up "abc@".
     */
    public PricingProduct getPricingProductForQualifiedIdentifier(String qualifiedIdentifier) {
        String productIdentifier;
        String storeName;

        var components = qualifiedIdentifier.split("@");

        if (components.length == 2) {
            productIdentifier = components[0];
        } else {
            productIdentifier = qualifiedIdentifier;
        }

        StoreProduct product = this.getProductForIdentifier(productIdentifier);
        if (product != null) {
            String defaultStore = product.getDefaultStore();
            if (components.length == 2) {
                storeName = components[1];
            } else {
                storeName = defaultStore;
            }
            return this.getPricingProductForProduct(product, storeName);
        }

        return null;
    }

    public StoreProduct getProductForIdentifier(String identifier) {
        StoreProduct product;

        product = mCache.getProductForIdentifier(identifier, true);
        if (product != null) {
            return product;
        }

        for (var catalog: mCatalogs.values()) {
            product = catalog.getProductForIdentifier(identifier);
            if (product != null) {
                mCache.cacheProduct(product, false);
                return product;
            }
        }

        return mCache.getProductForIdentifier(identifier, false);
    }

    public StoreProduct getProductForIdentifierWithCache(String identifier, boolean cacheOnly) {
        if (cacheOnly) {
            return mCache.getProductForIdentifier(identifier, true);
        } else {
            return this.getProductForIdentifier(identifier);
        }
    }

    /**
     * Only points entries that name a product are considered. The first such product containing
     * the item is returned, in HashMap order.
     */
    public StoreProduct getProductForPointsContainsItem(StoreItem item) {
        for (var info: mPointsList.values()) {
            StoreProduct product;
            if (info.getProduct() != null) {
                product = this.getProductForIdentifier(info.getProduct());
                if (product != null) {
                    if (product.containsItem(item)) {
                        return product;
                    }
                }
            }
        }
        return null;
    }

    public ArrayList<String> getProductIdentifiersForMemberships() {
        ArrayList<String> identifiers = new ArrayList<>();

        for (var info: mSubscriptionList.values()) {
            identifiers.add(info.getIdentifier());
        }

        return identifiers;
    }

    public PurchaseInfo getPurchaseInfoForProduct(StoreProduct product) {
        return mPurchaseList.get(product.getIdentifier());
    }

    public HashMap<String, PurchaseInfo> getPurchaseList() {
        return mPurchaseList;
    }

    /**
     * Selection rules, among purchased products that contain the item. A purchase with no expiry
     * date, or any subscription, wins immediately and ends the loop. Among dated non-subscription
     * purchases, the unexpired one with the latest expiry after now wins. A points-based purchase
     * is taken only while nothing else is selected and its points still have a positive total, so
     * a later dated purchase can replace it.
     */
    public StoreProduct getPurchasedProductContainsItem(StoreItem item) {
        StoreProduct selectedProduct = null;
        // Starts at the current time, so a dated purchase expiring before now is never chosen.
        Date nearestDate = new Date();
        for (var identifier: mPurchaseList.keySet()) {
            StoreProduct product = this.getProductForIdentifier(identifier);
            PurchaseInfo info = mPurchaseList.get(identifier);
            if (product != null && product.containsItem(item)) {
                if (info.usesPoints()) {
                    if (selectedProduct == null && this.isPointsAvailableForProduct(product)) {
                        selectedProduct = product;
                    }
                } else {
                    if (info.getExpiredDate() != null && !product.isSubscription()) {
                        if (!info.expired() && info.getExpiredDate().after(nearestDate)) {
                            nearestDate = info.getExpiredDate();
                            selectedProduct = product;
                        }
                    } else {
                        selectedProduct = product;
                        break;
                    }
                }
            }
        }
        return selectedProduct;
    }

    /**
     * Related identifiers are qualified with this catalog's app ID when it has one. Each is
     * resolved through getCatalogForIdentifier, so catalogs that are not yet known get created and
     * registered.
     */
    public ArrayList<StoreCatalog> getRelatedCatalogs(StoreCatalog catalog) {
        var relatedCatalogs = new ArrayList<StoreCatalog>();

        var identifiers = BKArrayList.safeArray(catalog.getRelatedCatalogs());
        for (String identifier: identifiers) {
            if (catalog.getAppID() != null) {
                identifier = PapyrusCatalog.getIdentifierForAppID(catalog.getAppID(), identifier);
            }
            relatedCatalogs.add(this.getCatalogForIdentifier(identifier));
        }

        return relatedCatalogs;
    }

    public StoreSeries getSeriesForIdentifier(String identifier) {
        StoreSeries series;

        series = mCache.getSeriesForIdentifier(identifier, true);
        if (series != null) {
            return series;
        }

        for (var catalog: mCatalogs.values()) {
            series = catalog.getSeriesForIdentifier(identifier);
            if (series != null) {
                mCache.cacheSeries(series, false);
                return series;
            }
        }

        return mCache.getSeriesForIdentifier(identifier, false);
    }

    public StoreSeries getSeriesForIdentifierWithCache(String identifier, boolean cacheOnly) {
        if (cacheOnly) {
            return mCache.getSeriesForIdentifier(identifier, true);
        } else {
            return this.getSeriesForIdentifier(identifier);
        }
    }

    public CloudSession getSession() {
        return mSession;
    }

    @Override
    public CloudSession getSessionForStoreAgent(StoreAgent agent) {
        return mSession;
    }

    @Override
    public AppSettings getSettingsForStoreAgent(StoreAgent agent) {
        return mAppSettings;
    }

    public SubscriptionInfo getSubscriptionInfoForMembership(StoreMembership membership) {
        SubscriptionInfo info;

        info = mSubscriptionCache.get(membership.getIdentifier());
        if (info != null)  {
            return info;
        }

        return mSubscriptionList.get(membership.getIdentifier());
    }

    /**
     * Searches cached subscription info before mSubscriptionList and matches on the product
     * identifier, not the membership key. Every info must have a non-null product.
     */
    public SubscriptionInfo getSubscriptionInfoForProduct(StoreProduct product) {
        for (var info: mSubscriptionCache.values()) {
            if (info.getProduct().equals(product.getIdentifier())) {
                return info;
            }
        }

        for (var info: mSubscriptionList.values()) {
            if (info.getProduct().equals(product.getIdentifier())) {
                return info;
            }
        }

        return null;
    }

    public HashMap<String, SubscriptionInfo> getSubscriptionList() {
        return mSubscriptionList;
    }

    public boolean hasAnyDoneEvent(ArrayList<String> identifiers) {
        for (var identifier: identifiers) {
            if (mEventRecords.containsKey(identifier)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAnyPurchasedProduct(ArrayList<String> identifiers) {
        for (var identifier: identifiers) {
            PurchaseInfo info = mPurchaseList.get(identifier);
            if (info != null && !info.expired()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAnyUsablePoints(ArrayList<String> identifiers) {
        for (var identifier: identifiers) {
            PointsInfo info = mPointsList.get(identifier);
            if (info != null && info.getTotalAmount() > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAnyValidMembership(ArrayList<String> identifiers) {
        for (var identifier: identifiers) {
            SubscriptionInfo info = mSubscriptionList.get(identifier);
            if (info != null && info.isValid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts only purchases that carry an expiry date and have not yet expired. Purchases without
     * a date never count.
     */
    public boolean hasExpiryPurchases() {
        for (var info: mPurchaseList.values()) {
            if (info.getExpiredDate() != null && !info.expired())
                return true;
        }
        return false;
    }

    public boolean hasMemberships() {
        return mSubscriptionList.size() > 0;
    }

    public boolean hasNewNoticesForCatalog(StoreCatalog catalog) {
        SharedPreferences defaultPreferences = BaseKit.getDefaultPreferences();
        String prefKey = defaultPreferences.getString("MainStore:SnoozeNewNotices:%s", catalog.getUniqueKey());
        return (catalog.hasNewNotices() && !defaultPreferences.getBoolean(prefKey, false));
    }

    public boolean hasPoints() {
        return mPointsList.size() > 0;
    }

    /**
     * Always false while a product purchase is in progress. Otherwise true when either this store
     * or the agent still has purchases being processed.
     */
    public boolean hasProcessingPurchases() {
        if (!mPurchasingProduct) {
            if (mProcessingPurchases.size() > 0) {
                return true;
            }
            if (mAgent.hasProcessingPurchases()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSubscriptionInPurchasedProducts() {
        for (var identifier: mPurchaseList.keySet()) {
            StoreProduct product = this.getProductForIdentifier(identifier);
            if (product != null && product.isSubscription()) return true;
        }
        return false;
    }

    public void ignorePrivacyNotice() {
        StoreCatalog rootCatalog = this.getCatalogForIdentifier("MainApp");
        String privacyVersion = rootCatalog.getPrivacyVersion();
        if (privacyVersion != null && privacyVersion.length() > 0) {
            SharedPreferences defaultPrefs = BaseKit.getDefaultPreferences();
            SharedPreferences.Editor editor = defaultPrefs.edit();
            String prefId = defaultPrefs.getString("MainStore:IgnorePrivacyNotice:%s", privacyVersion);
            editor.putBoolean(prefId, true);
            editor.apply();
        }
    }

    public void inquireAdult() {
        mAgent.inquireAdult();
    }

    /**
     * Runs on the operation queue. The check comes before the handler is registered so the new
     * handler is not counted. Only the first handler for an identifier starts an agent inquiry,
     * and later callers just wait on the same answer.
     */
    public void inquireMembershipForIdentifier(String identifier, RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                boolean needsInquiry = !mDataHandlers.hasSubscriptionInfoHandlersForIdentifier(identifier);
                mDataHandlers.setSubscriptionInfoHandler(handler, identifier);
                if (needsInquiry) {
                    mAgent.inquireMembershipForIdentifier(identifier);
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Cached entries whose keys are already in mSubscriptionList are dropped, so
     * getSubscriptionInfoForMembership falls back to the list until new answers arrive.
     */
    public void inquireMemberships() {
        mAgent.inquireMemberships();
        BKHashMap.removeObjectsForKeys(mSubscriptionCache, mSubscriptionList.keySet());
        mInquiringMemberships = true;
    }

    public void inquirePoints() {
        mAgent.inquirePoints();
        BKHashMap.removeObjectsForKeys(mPointsCache, mPointsList.keySet());
        mInquiringPoints = true;
    }

    /**
     * Same rule as inquireMembershipForIdentifier: one agent inquiry per identifier, no matter how
     * many handlers are queued.
     */
    public void inquirePointsForIdentifier(String identifier, RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                boolean needsInquiry = !mDataHandlers.hasPointsInfoHandlersForIdentifier(identifier);
                mDataHandlers.setPointsInfoHandler(handler, identifier);
                if (needsInquiry) {
                    mAgent.inquirePointsForIdentifier(identifier);
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * True only when a stored signature exists and equals the signature computed now. A missing
     * preference always means not adult.
     */
    public boolean isAdult() {
        String adultSignature;

        SharedPreferences defaultPreferences = BaseKit.getDefaultPreferences();
        adultSignature = defaultPreferences.getString("MainStore:AdultSignature", null);
        if (adultSignature != null) {
            final String signature = getAdultSignature();
            return adultSignature.equals(signature);
        }

        return false;
    }

    public boolean isDownloadingCoverImageForIdentifier(String identifier) {
        return mAgent.isDownloadingCoverImageForIdentifier(identifier);
    }

    public boolean isDownloadingFile(StoreFile file) {
        return mAgent.isDownloadingFile(file);
    }

    public boolean isDownloadingImageForName(String name, StoreCatalog catalog) {
        return mAgent.isDownloadingImageForName(name, catalog);
    }

    public boolean isDownloadingItem(StoreItem item) {
        return mAgent.isDownloadingItem(item);
    }

    public boolean isEventDone(StoreEvent event) {
        return mEventRecords.get(event.getIdentifier()) != null;
    }

    public boolean isInquiringMemberships() {
        return mInquiringMemberships;
    }

    public boolean isInquiringPoints() {
        return mInquiringPoints;
    }

    public boolean isMembershipValid(StoreMembership membership) {
        SubscriptionInfo info = mSubscriptionList.get(membership.getIdentifier());
        return (info != null && info.isValid());
    }

    public boolean isPointsActivated(StorePoints points) {
        PointsInfo info = mPointsList.get(points.getIdentifier());
        return (info != null && info.isActivated());
    }

    /**
     * A product with no points list yields false. Any listed points with a positive total make it
     * available.
     */
    public boolean isPointsAvailableForProduct(StoreProduct product) {
        for (var identifier: BKArrayList.safeArray(product.getPoints())) {
            PointsInfo info = mPointsList.get(identifier);
            if (info != null && info.getTotalAmount() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A purchase that has expired counts as not purchased.
     */
    public boolean isProductPurchased(StoreProduct product) {
        PurchaseInfo info = this.getPurchaseInfoForProduct(product);
        return (info != null && !info.expired());
    }

    /**
     * False when the event has no ticket list at all.
     */
    public boolean isTicketValid(StoreEvent event, String ticket) {
        ArrayList<String> tickets = mEventTickets.get(event.getIdentifier());
        return (tickets != null && tickets.contains(ticket));
    }
}
