package net.jalsavo.papyrus.store;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.payment.PaymentAgent;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashSet;
import net.jalsavo.papyrus.basekit.ThreadUtils;
import android.util.Log;
import java.util.Iterator;
import java.util.Set;
import net.jalsavo.papyrus.basekit.Range;
import android.net.Uri;

/**
 * Acts as the agent's delegate. The agent created in the constructor reports each network result
 * through the storeAgent methods further down, which update local state and relay the result to
 * observers.
 */
public class MainStore extends BKSingleInstance implements
        StoreAgent.Delegate
 {

    /**
     * Per-identifier settings taken in the constructor and handed back in didRelease.
     * getDefaultStore reads Store/DefaultStore from them, and the agent receives them through
     * getSettingsForStoreAgent.
     */
    protected AppSettings mAppSettings;
    /**
     * Registered observers. Every access synchronizes on this list, and each notification loops
     * over a copy, so an observer may add or remove itself inside a callback without disturbing
     * the loop. The lock is still held while the callbacks run.
     */
    protected ArrayList<StoreObserver> mObservers;
    /**
     * Performs all network work; its results come back through the Delegate methods of this class.
     */
    protected StoreAgent mAgent;
    /**
     * In-memory store for fetched objects and objects found in catalogs; every getter asks it
     * before and after the catalogs.
     */
    protected StoreCache mCache;
    /**
     * Per-identifier lists of waiting callbacks. A non-empty list means a request for that
     * identifier is already in flight, so a new caller only adds its callback. The agent's answer
     * runs the whole list and clears it; a failure callback clears it without running it.
     */
    protected StoreDataHandler mDataHandlers;
    protected OperationQueue mOperationQueue;
    /**
     * Batching buffer for product queries. The request that adds the first identifier to an empty
     * buffer waits, then sends everything gathered in one agent call and empties the buffer.
     * Access is synchronized on the buffer itself.
     */
    protected ArrayList<String> mProductsToQuery;
    /**
     * Series batching buffer, with the same rules as mProductsToQuery.
     */
    protected ArrayList<String> mSeriesToQuery;
    /**
     * Item batching buffer, with the same rules as mProductsToQuery.
     */
    protected ArrayList<String> mItemsToQuery;
    /**
     * Identifiers waiting for the batched payment update started by updateProductForPayment;
     * updateDeferredProducts empties it.
     */
    protected ArrayList<String> mProductsToUpdate;
    /**
     * Products handed to the agent for a payment update and not yet answered.
     * updateProductForPayment skips them, and both the success and failure callbacks remove them.
     */
    protected HashMap<String,StoreProduct> mUpdatingProducts;
    /**
     * Null for the main store. It decides the key in sMainStores, the base path, which bundle
     * catalogs are read, whether catalog names are qualified, and whether getDefaultStore
     * overrides the settings.
     */
    private String mIdentifier;
    /**
     * Directory that holds the persisted xml lists; the constructor creates it when missing.
     */
    private String mBasePath;
    /**
     * Loaded catalogs keyed by identifier. reloadCatalogs replaces the map as a whole, and
     * getCatalogForIdentifier and loadCatalogForIdentifier add to it on demand.
     */
    protected HashMap<String,StoreCatalog> mCatalogs;
    /**
     * Points infos received for identifiers that are not in mPointsList. They stay in memory only,
     * and getPointsInfoForPoints reads them first.
     */
    protected HashMap<String,PointsInfo> mPointsCache;
    /**
     * Subscription infos for memberships not in mSubscriptionList. They stay in memory only, and
     * getSubscriptionInfoForMembership reads them first.
     */
    protected HashMap<String,SubscriptionInfo> mSubscriptionCache;
    /**
     * Purchases keyed by product identifier, persisted as a signed dictionary in purchases.xml.
     */
    protected HashMap<String,PurchaseInfo> mPurchaseList;
    /**
     * Points held by the user, keyed by points identifier and persisted in points.xml. amountUsed
     * holds usage that the server has not yet confirmed through storeAgentDidConsumePoints.
     */
    protected HashMap<String,PointsInfo> mPointsList;
    /**
     * Product of the single purchase in progress. It is reported to observers on failure and
     * cleared when the purchase ends either way.
     */
    protected StoreProduct mProductToPurchase;
    /**
     * Pricing of the purchase in progress. Its next-points choice is used to retry the purchase
     * after error 493.
     */
    protected PricingProduct mPricingProduct;
    /**
     * Set while inquireMemberships waits for an answer; the success or failure callback clears it.
     */
    protected boolean mInquiringMemberships;
    /**
     * Set while inquirePoints waits for an answer; the success or failure callback clears it.
     */
    protected boolean mInquiringPoints;
    /**
     * Set by restorePurchases; cleared once restored invoices are processed or the restore fails.
     */
    protected boolean mRestoringPurchases;
    /**
     * True while a single or list purchase waits for its result. hasProcessingPurchases reports
     * false meanwhile.
     */
    protected boolean mPurchasingProduct;
    /**
     * Points whose latest info carries a refill date. The points timer inquires each one once its
     * date has passed.
     */
    protected HashMap<String,PointsInfo> mScheduledPoints;
    protected HashMap<String,SubscriptionInfo> mSubscriptionList;
    /**
     * Usage amounts still to be sent through consumePoints. The list is rebuilt from amountUsed on
     * load, grows on each failed consume, and is drained by the points timer.
     */
    protected ArrayList<PointsUsage> mDeferredPoints;
    /**
     * Product invoices persisted in processing-purchases.xml and picked up by
     * completeProcessingPurchases.
     */
    protected ArrayList<ProductInvoice> mProcessingPurchases;
    /**
     * Events marked done, keyed by identifier. Only their identifiers are persisted, in
     * events.xml.
     */
    protected HashMap<String,StoreEvent> mEventRecords;
    /**
     * Tickets issued per event identifier, persisted without a signature in tickets.xml.
     */
    protected HashMap<String,ArrayList<String>> mEventTickets;
    /**
     * Only stored and returned by the accessors in this class.
     */
    private StoreEvent mDeferredEvent;
    private CloudSession mSession;
    /**
     * Periodic catalog-update timer. It is null once stopped, and that null makes late ticks do
     * nothing.
     */
    protected Timer mUpdateTimer;
    /**
     * Periodic points timer, stopped only in didRelease.
     */
    protected Timer mPointsTimer;

    // ************************************************************************************
    // [MainStore] Miscellaneous
    // ************************************************************************************

    public boolean downloadCoverImageForIdentifier(String identifier) {
        // Asks the default catalog's resource loader to fetch the cover and returns its boolean
        // unchanged. loadCoverImageForIdentifier calls this on the operation queue and looks the
        // cover up again when the result is true.
        if (getDefaultCatalog().getResourceLoader().downloadCoverImageForIdentifier(identifier)) {
            return true;
        }
        return false;
    }

    /**
     * Download through the agent into the given catalog.
     * storeAgentDidDownloadCoverImageForIdentifier and its failure counterpart below relay the
     * outcome to observers.
     */
    public void downloadCoverImageForIdentifier(String identifier, StoreCatalog catalog) {
        mAgent.downloadCoverImageForIdentifier(identifier, catalog);
    }

    public PapyrusImage getCoverImageForIdentifier(String identifier) {
        // The cover file name is the identifier plus a fixed suffix: identifier "abc" looks for
        // "abc_cover.jpg".
        String filename = String.format("%s_cover.jpg", identifier);
        // Catalogs are tried in HashMap order and the first hit is returned. When several catalogs
        // hold the same file, which one wins depends on that order.
        for (StoreCatalog catalog : mCatalogs.values()) {
            PapyrusImage coverImage = catalog.getResourceImageNamed(filename);
            if (coverImage != null) {
                return coverImage;
            }
        }
        // Null when no loaded catalog holds the file; loadCoverImageForIdentifier then tries a
        // download.
        return null;
    }

    public PapyrusImage getCoverImageForIdentifier(String identifier, boolean adult) {
        // Known items use the item's own cover; unknown identifiers fall back to the file-name
        // search.
        StoreItem item = getItemForIdentifier(identifier);
        if (item != null) {
            // An adult-only item gets the shared adult cover only when the caller passes false and
            // the device has no valid adult signature. Either one being true shows the real cover.
            if (item.adultOnly() && (!adult && !this.isAdult())) {
                return getCoverImageForAdult();
            }
            // "normal" skips the preview mask that getCoverImageForItem applies to "preview".
            return getCoverImageForItem(item, "normal");
        } else {
            return getCoverImageForIdentifier(identifier);
        }
    }

    // ************************************************************************************
    // [MainStore] File Management
    // ************************************************************************************

    private String getBundlePathForIdentifier(String identifier) {
        // A non-null identifier maps to a directory on disk: "abc" gives <cache>/Catalogs/abc.
        if (identifier != null) {
            String catalogsPath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Catalogs");
            return BKString.getStringByAppendingPathComponent(catalogsPath, identifier);
        } else {
            // The main store's bundle is the relative path "catalogs", which
            // getBundleCatalogIdentifiers reads from the app assets.
            return "catalogs";
        }
    }

    /**
     * Returns subdirectory names of a bundle, read either from disk or from the app assets. Any
     * exception, such as a missing directory, ends the scan and returns the names gathered so far,
     * possibly none.
     */
    private ArrayList<String> getDirectoriesAtBundlePath(String bundlePath, boolean isBuiltin) {
        ArrayList<String> directories = new ArrayList<>();
        try {
            if (!isBuiltin) {
                // On disk only entries that are directories are kept.
                for (String fileName : BKFileManager.getContentsOfDirectoryAtPath(bundlePath)) {
                    String filePath = BKString.getStringByAppendingPathComponent(bundlePath, fileName);
                    if (BKFileManager.directoryExistsAtPath(filePath)) {
                        directories.add(fileName);
                    }
                }
            } else {
                // Asset listings carry no directory flag, so every listed name is kept;
                // getIdentifiersAtBundlePath then tells catalogs from app folders.
                for (String fileName : BaseKit.getAssetManager().list(bundlePath)) {
                    directories.add(fileName);
                }
            }
        } catch (Exception e) {
            // ignore...
        }
        return directories;
    }

    /**
     * Walks a bundle recursively. A directory that holds catalog.bon is a catalog; one without it
     * is treated as an app folder and searched with its own name as appID. With appID "app1", a
     * catalog folder "shop" is reported as getIdentifierForAppID("app1", "shop"); with a null
     * appID it is reported as "shop".
     */
    private ArrayList<String> getIdentifiersAtBundlePath(String bundlePath, String appID, boolean isBuiltin) {
        ArrayList<String> identifiers = new ArrayList<>();
        for (String directory : getDirectoriesAtBundlePath(bundlePath, isBuiltin)) {
            String directoryTo = BKString.getStringByAppendingPathComponent(bundlePath, directory);
            String catalogTo = BKString.getStringByAppendingPathComponent(directoryTo, "catalog.bon");
            // Built-in bundles pass when either the asset check or the file check finds
            // catalog.bon. On-disk bundles can only pass the file check.
            if ((isBuiltin && BKAssetManager.fileExistsAtPath(catalogTo)) || (BKFileManager.fileExistsAtPath(catalogTo))) {
                // At the top level appID is the store identifier. Catalogs of a non-main store are
                // therefore qualified with it, while the main store keeps bare names.
                if (appID != null) {
                    identifiers.add(PapyrusCatalog.getIdentifierForAppID(appID, directory));
                } else {
                    identifiers.add(directory);
                }
            } else {
                // A directory without a catalog is treated as an app folder holding nested catalogs
                ArrayList<String> result = getIdentifiersAtBundlePath(directoryTo, directory, isBuiltin);
                // An app folder that holds no catalogs adds nothing.
                if (result.size() > 0) {
                    identifiers.addAll(result);
                }
            }
        }
        return identifiers;
    }

    private String getPathForEventRecords() {
        // Signed list of done event identifiers, read by loadEventRecords and written by
        // saveEventRecords.
        return BKString.getStringByAppendingPathComponent(mBasePath, "events.xml");
    }

    private String getPathForEventTickets() {
        // Per-event ticket lists, stored without a signature.
        return BKString.getStringByAppendingPathComponent(mBasePath, "tickets.xml");
    }

    private String getPathForPointsList() {
        // Signed points list, read by loadPointsList and written by savePointsList.
        return BKString.getStringByAppendingPathComponent(mBasePath, "points.xml");
    }

    private String getPathForProcessingPurchases() {
        // Signed invoices waiting to be completed, with the same layout and signature rule as
        // purchases.xml.
        return BKString.getStringByAppendingPathComponent(mBasePath, "processing-purchases.xml");
    }

    private String getPathForPurchaseList() {
        // Signed purchase list, read by loadPurchaseList and repairPurchaseList and written by
        // savePurchaseList.
        return BKString.getStringByAppendingPathComponent(mBasePath, "purchases.xml");
    }

    private String getPathForSubscriptionList() {
        // Signed subscription list, read by loadSubscriptionList and written by
        // saveSubscriptionList.
        return BKString.getStringByAppendingPathComponent(mBasePath, "subscriptions.xml");
    }

    private String getPathToDownloadForCatalog(StoreCatalog catalog) {
        // Target of a catalog download. storeAgentDidFinishDownloadCatalog unzips from this same
        // path and then deletes it, so the two must stay in step; catalog "shop" downloads to
        // <cache>/Downloads/shop.
        String downloadsPath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Downloads");
        return BKString.getStringByAppendingPathComponent(downloadsPath, catalog.getIdentifier());
    }

    // ************************************************************************************
    // [MainStore] Ticket Management
    // ************************************************************************************

    private void loadEventRecords() {
        HashMap<String,Object> data = BKHashMap.getDictionaryWithContentsOfFile(getPathForEventRecords());
        ArrayList<String> identifiers = BKHashMap.getSafeArrayForKey(data, "events");
        // The map is created before any check, so an absent, unsigned or mismatched file still
        // leaves an empty map in place.
        mEventRecords = new HashMap<>(identifiers.size());
        String signature = BKHashMap.getStringForKey(data, "signature");
        // An unsigned file is ignored, and the store starts with no done events.
        if (signature == null) {
            return;
        }
        // The signature is recomputed from the stored identifiers with the device's unique
        // identifier as salt. A file copied from another device or edited by hand does not match
        // and is ignored.
        if (!getSignatureForEventRecords(identifiers, BKDevice.getCurrentDevice().getUniqueIdentifier()).equals(signature)) {
            return;
        }
        for (String identifier : identifiers) {
            // Records are rebuilt as event objects looked up through the cache and the catalogs,
            // which the constructor loads first. Identifiers that no longer resolve are dropped.
            StoreEvent event = getEventForIdentifier(identifier);
            if (event != null) {
                mEventRecords.put(identifier, event);
            }
        }
    }

    private void loadEventTickets() {
        // Each top-level key is an event identifier, and its value is the list of tickets issued
        // for it. The data is copied into a new map that replaces mEventTickets whole.
        HashMap<String,Object> data = BKHashMap.getDictionaryWithContentsOfFile(getPathForEventTickets());
        HashMap<String,ArrayList<String>> eventTickets = new HashMap<>();
        for (String key : data.keySet()) {
            eventTickets.put(key, (ArrayList<String>) data.get(key));
        }
        mEventTickets = eventTickets;
    }

    // ************************************************************************************
    // [MainStore] Signatures
    // ************************************************************************************

    private String getSignatureForEventRecords(ArrayList<String> identifiers, String salt) {
        // Identifiers are sorted first, so the signature does not depend on list or map order.
        // They are concatenated, the salt and device type are appended, and the whole string is
        // hashed; ["b", "a"] with salt S and type T hashes "abST".
        ArrayList sortedIdentifiers = BKArrayList.getSortedArray(identifiers);
        StringBuilder builder = new StringBuilder();
        for (String identifier : (ArrayList<String>) sortedIdentifiers) {
            builder.append(identifier);
        }
        String deviceType = BKDevice.getCurrentDevice().getType();
        return BKString.md5String(builder.append(salt).append(deviceType).toString());
    }

    /**
     * For each key in sorted order, the key, totalAmount and amountUsed are appended in decimal,
     * followed by salt and device type. Only these three values enter the signature; key "p1" with
     * 100 total and 30 used contributes "p110030".
     */
    private String getSignatureForPointsList(HashMap<String,Object> points, String salt) {
        ArrayList sortedKeys = BKArrayList.getSortedArray(points.keySet());
        StringBuilder builder = new StringBuilder();
        for (String key : (ArrayList<String>) sortedKeys) {
            HashMap item = (HashMap) points.get(key);
            Number totalAmount = BKHashMap.getNumberForKey(item, "totalAmount");
            Number amountUsed = BKHashMap.getNumberForKey(item, "amountUsed");
            builder.append(key);
            builder.append(String.format("%d", totalAmount.longValue()));
            builder.append(String.format("%d", amountUsed.longValue()));
        }
        String deviceType = BKDevice.getCurrentDevice().getType();
        return BKString.md5String(builder.append(salt).append(deviceType).toString());
    }

    /**
     * For each sorted key, appends the receipt, the expiry in epoch milliseconds when set, and a
     * marker when usesPoints is true; the key itself is not appended. Receipt "r1" with no expiry
     * and points in use contributes "r1__USES_POINTS__".
     */
    private String getSignatureForPurchaseList(HashMap<String,Object> purchases, String salt) {
        ArrayList sortedKeys = BKArrayList.getSortedArray(purchases.keySet());
        StringBuilder builder = new StringBuilder();
        for (String key : (ArrayList<String>) sortedKeys) {
            HashMap item = BKHashMap.getDictionaryForKey(purchases, key);
            String receipt = BKHashMap.getStringForKey(item, "receipt");
            Date expiredDate = BKHashMap.getDateForKey(item, "expiredDate");
            boolean usesPoints = BKHashMap.getBoolForKey(item, "usesPoints");
            // StringBuilder appends a null receipt as the text "null", both when saving and when
            // checking, so the two still agree.
            builder.append(receipt);
            if (expiredDate != null) {
                builder.append(expiredDate.getTime());
            }
            if (usesPoints) {
                builder.append("__USES_POINTS__");
            }
        }
        String deviceType = BKDevice.getCurrentDevice().getType();
        return BKString.md5String(builder.append(salt).append(deviceType).toString());
    }

    /**
     * For each sorted key, appends the key and, when set, the expiry in epoch milliseconds, then
     * salt and device type.
     */
    private String getSignatureForSubscriptionList(HashMap<String,Object> subscriptions, String salt) {
        ArrayList sortedKeys = BKArrayList.getSortedArray(subscriptions.keySet());
        StringBuilder builder = new StringBuilder();
        for (String key : (ArrayList<String>) sortedKeys) {
            Date expiredDate = BKHashMap.getDateForKey(BKHashMap.getDictionaryForKey(subscriptions, key), "expiredDate");
            builder.append(key);
            if (expiredDate != null) {
                builder.append(expiredDate.getTime());
            }
        }
        String deviceType = BKDevice.getCurrentDevice().getType();
        return BKString.md5String(builder.append(salt).append(deviceType).toString());
    }

    // ************************************************************************************
    // [MainStore] Purchase Management
    // ************************************************************************************

    private void loadPointsList() {
        // Rebuilds points state from points.xml. The deferred usage list is refilled from the
        // stored amounts, while the schedule always starts empty.
        HashMap<String,Object> data = BKHashMap.getDictionaryWithContentsOfFile(getPathForPointsList());
        HashMap<String,Object> points = BKHashMap.getSafeDictionaryForKey(data, "points");
        // All four points collections are created before the signature check, so they exist even
        // when the file is missing or rejected.
        mPointsList = new HashMap<>(points.size());
        mPointsCache = new HashMap<>();
        mDeferredPoints = new ArrayList<>();
        mScheduledPoints = new HashMap<>();
        String signature = BKHashMap.getStringForKey(data, "signature");
        // An unsigned or mismatched file leaves the points list empty.
        if (signature == null) {
            return;
        }
        if (!getSignatureForPointsList(points, BKDevice.getCurrentDevice().getUniqueIdentifier()).equals(signature)) {
            return;
        }
        for (String key : points.keySet()) {
            HashMap<String,Object> item = BKHashMap.getDictionaryForKey(points, key);
            boolean activated = BKHashMap.getBoolForKey(item, "activated");
            // totalAmount and amountUsed are read as numbers and must be present; product and
            // refillDate may be absent.
            Number totalAmount = BKHashMap.getNumberForKey(item, "totalAmount");
            Number amountUsed = BKHashMap.getNumberForKey(item, "amountUsed");
            String product = BKHashMap.getStringForKey(item, "product");
            Date refillDate = BKHashMap.getDateForKey(item, "refillDate");
            PointsInfo pointsInfo = new PointsInfo(key);
            pointsInfo.setActivated(activated);
            pointsInfo.setTotalAmount(totalAmount.longValue());
            pointsInfo.setAmountUsed(amountUsed.longValue());
            pointsInfo.setProduct(product);
            // Refill dates are restored on the info but not put in mScheduledPoints; only inquiry
            // answers schedule refills.
            pointsInfo.setRefillDate(refillDate);
            mPointsList.put(key, pointsInfo);
            // Usage saved but never confirmed is queued again, so the points timer sends it
            // through consumePoints. A stored amountUsed of 30 queues a PointsUsage of 30.
            if (pointsInfo.getAmountUsed() > 0) {
                PointsUsage pointsUsage = new PointsUsage(key);
                pointsUsage.setAmount(pointsInfo.getAmountUsed());
                mDeferredPoints.add(pointsUsage);
            }
        }
    }

    private void cachePointsInfo(PointsInfo pointsInfo) {
        // Points already in the list replace their entry, and the next savePointsList persists
        // them. Other points go to the memory-only cache, which savePointsList does not write.
        if (mPointsList.containsKey(pointsInfo.getIdentifier())) {
            mPointsList.put(pointsInfo.getIdentifier(), pointsInfo);
        } else {
            mPointsCache.put(pointsInfo.getIdentifier(), pointsInfo);
        }
    }

    private void cacheSubscriptionInfo(SubscriptionInfo subscriptionInfo) {
        // Same split for subscriptions: list entries are replaced, and all others are cached in
        // memory only.
        if (mSubscriptionList.containsKey(subscriptionInfo.getIdentifier())) {
            mSubscriptionList.put(subscriptionInfo.getIdentifier(), subscriptionInfo);
        } else {
            mSubscriptionCache.put(subscriptionInfo.getIdentifier(), subscriptionInfo);
        }
    }

    /**
     * Records each received invoice after looking up what it refers to, then runs handler once
     * with the invoices that completed. Each typed invoice starts an asynchronous query. That
     * query's callback records the invoice, adds it to validInvoices and removes it from
     * waitingInvoices, and the callback that empties waitingInvoices runs handler.
     */
    final void didReceiveInvoices(ArrayList<PaymentInvoice> invoices, RunBlock handler) {
        // A copy, so callbacks can remove entries while the loop still walks the original list.
        ArrayList<PaymentInvoice> waitingInvoices = new ArrayList<>(invoices);
        ArrayList<PaymentInvoice> validInvoices = new ArrayList<>();
        for (PaymentInvoice invoice_ : invoices) {
            if (invoice_ instanceof ProductInvoice) {
                ProductInvoice invoice = (ProductInvoice)invoice_;
                // The product's answer records the purchase and has the store's receipt exchanged.
                queryProductForIdentifier(invoice.getIdentifier(), false, new PurchaseSingleTask(this, invoice, validInvoices, waitingInvoices, handler));
            } else if (invoice_ instanceof MembershipInvoice) {
                MembershipInvoice invoice = (MembershipInvoice)invoice_;
                // The membership lookup only delays this step, and its result is not read. The
                // invoice's subscription info is stored and saved under the invoice identifier.
                queryMembershipForIdentifier(invoice.getIdentifier(), new RunBlock() {
                    @Override
                    public void run(Object param) {
                        mSubscriptionList.put(invoice.getIdentifier(), invoice.getSubscriptionInfo());
                        saveSubscriptionList();
                        validInvoices.add(invoice);
                        waitingInvoices.remove(invoice);
                        if (waitingInvoices.size() == 0) {
                            handler.run(validInvoices);
                        }
                    }
                });
            } else if (invoice_ instanceof PointsInvoice) {
                PointsInvoice invoice = (PointsInvoice)invoice_;
                queryPointsForIdentifier(invoice.getIdentifier(), new RunBlock() {
                    @Override
                    public void run(Object param) {
                        StorePoints points = (StorePoints)param;
                        // Local usage is carried over, so a fresh server info does not lose usage
                        // not yet confirmed. A stored amountUsed of 30 is copied onto an invoice
                        // info with total 100, giving 100 total and 30 used.
                        PointsInfo pointsInfo = mPointsList.get(points.getIdentifier());
                        if (pointsInfo != null) {
                            invoice.getPointsInfo().setAmountUsed(pointsInfo.getAmountUsed());
                        }
                        // The info lands in mPointsList only if the identifier is already there.
                        // Otherwise it stays in the memory cache, which savePointsList does not
                        // write.
                        cachePointsInfo(invoice.getPointsInfo());
                        savePointsList();
                        // Points with a refill date are inquired again by the points timer once
                        // that date has passed.
                        if (invoice.getPointsInfo().getRefillDate() != null) {
                            mScheduledPoints.put(points.getIdentifier(), invoice.getPointsInfo());
                        }
                        validInvoices.add(invoice);
                        waitingInvoices.remove(invoice);
                        if (waitingInvoices.size() == 0) {
                            handler.run(validInvoices);
                        }
                    }
                });
            }
        }
        // With no invoices nothing is waiting, so handler runs here with an empty list.
        if (waitingInvoices.size() == 0) {
            handler.run(validInvoices);
        }
    }

    private String getAdultSignature() {
        // Hashes a fixed prefix with the device's unique identifier and type. setAdult stores the
        // result and isAdult compares against it, so a stored value only counts on the device that
        // wrote it.
        return BKString.md5String("ADULT-" + BKDevice.getCurrentDevice().getUniqueIdentifier() + BKDevice.getCurrentDevice().getType());
    }

    /**
     * Returns the discount as a whole percent string. A missing price, or one not above 0, gives
     * "0". If the prices read as 1000 and 750, (1000 − 750) / 1000 = 0.25 rounds to 25 and returns
     * "25"; a sale price above the regular one gives a negative value, 1000 and 1200 giving "-20".
     */
    final String discountRateForProduct(StoreProduct product) {
        float regularPrice = 0;
        if (product.getRegularPrice() != null) {
            regularPrice = BKString.getFloatValue(product.getRegularPrice());
        }
        float salePrice = 0;
        if (product.getSalePrice() != null) {
            salePrice = BKString.getFloatValue(product.getSalePrice());
        }
        float discountRate = 0;
        if (regularPrice > 0 && salePrice > 0) {
            discountRate = (regularPrice - salePrice) / regularPrice;
        }
        int percentage = Math.round(discountRate * 100);
        return String.valueOf(percentage);
    }

    private ArrayList<String> getIdentifiersForProductInvoices(ArrayList<ProductInvoice> invoices) {
        // Collapses invoices that share an identifier, so each product is queried once. The result
        // order follows the HashMap, not the input.
        HashMap<String,ProductInvoice> mapping = new HashMap<>();
        for (ProductInvoice invoice : invoices) {
            mapping.put(invoice.getIdentifier(), invoice);
        }
        return new ArrayList<>(mapping.keySet());
    }

    private ArrayList<String> getBundleCatalogIdentifiers() {
        ArrayList<String> identifiers;
        // The main store, with a null identifier, reads the built-in asset bundle. Other stores
        // read their on-disk bundle and get no catalogs while it does not exist.
        boolean isDefault = (mIdentifier == null);
        String path = getBundlePathForIdentifier(mIdentifier);
        if (isDefault || BKFileManager.directoryExistsAtPath(path)) {
            identifiers = getIdentifiersAtBundlePath(path, mIdentifier, isDefault);
        } else {
            identifiers = new ArrayList<>();
        }
        return identifiers;
    }

    private Date getLastRestoredTime() {
        // Stored as epoch milliseconds by setLastRestoredTime; the default 0 stands for never and
        // gives null.
        long value = BaseKit.getDefaultPreferences().getLong("MainStore:LastRestoredTime", 0);
        return (value > 0) ? new Date(value) : null;
    }

    private void handlePointsTimer() {
        // Nothing is done offline. Pending usage is sent before scheduled refills are inquired.
        if (BKNetwork.isNetworkReachable()) {
            processDeferredPoints();
            processScheduledPoints();
        }
    }

    private void handleUpdateTimer() {
        // Catalogs last updated more than 3,600,000 ms (one hour) ago are downloaded again while
        // the network is reachable, and updateCatalog skips any still locked by a running
        // download. An update 90 minutes ago gives 5,400,000 ms, which passes. Each catalog is
        // expected to carry a last-updated date.
        for (StoreCatalog catalog : mCatalogs.values()) {
            if (((new Date().getTime()) - catalog.getLastUpdatedDate().getTime()) > 3600000 && BKNetwork.isNetworkReachable()) {
                updateCatalog(catalog);
            }
        }
    }

    // ************************************************************************************
    // [MainStore] StoreObserver
    // ************************************************************************************

    private void didCompleteProcessingPurchases(ArrayList<PaymentInvoice> invoices) {
        synchronized (mObservers) {
            // Receives the invoices that the purchase-completion pass accepted.
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidCompleteProcessingPurchases(this, invoices);
            }
        }
    }

    private void didFinishDownloadCatalog(StoreCatalog catalog) {
        // Clears the retry flag and releases the lock taken by updateCatalog before observers hear
        // of the update, so an observer may start another update at once.
        catalog.setNeedsToUpdate(false);
        catalog.unlock();
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidUpdateCatalog(this, catalog);
            }
        }
    }

    // ************************************************************************************
    // [MainStore] Initialize Methods
    // ************************************************************************************

    private static HashMap<String,MainStore> sMainStores = null;

    public static MainStore getMainStore() {
        // The main store is the entry stored under the key "__MAIN__".
        return getMainStoreForIdentifier(null);
    }

    /**
     * Creates each store lazily and counts a reference on every call, so each call must be
     * balanced by releaseMainStore.
     */
    public static MainStore getMainStoreForIdentifier(String identifier) {
        if (sMainStores == null) {
            sMainStores = new HashMap<>();
        }
        // A null identifier maps to "__MAIN__"; any other identifier is its own key.
        String key = (identifier != null ? identifier : "__MAIN__");
        MainStore store =  sMainStores.get(key);
        if (store == null) {
            String libraryPath = BaseKit.getPathForLibraryDirectory();
            // The main store keeps its lists in <library>/Store, while another store uses
            // <library>/<identifier>; "abc" gives <library>/abc.
            String basePath = BKString.getStringByAppendingPathComponent(libraryPath, "Store");
            if (identifier != null) {
                basePath = BKString.getStringByAppendingPathComponent(libraryPath, identifier);
            }
            store = new MainStore(basePath, identifier);
            sMainStores.put(key, store);
        }
        // Counted for new and existing stores alike.
        store.lockRef();
        return store;
    }

    public MainStore(String basePath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        // The lists written later need this directory to exist.
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        // Settings come first because getDefaultStore, used for the agent and the cache below,
        // reads them.
        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier);
        mObservers = new ArrayList<>();
        mAgent = new StoreAgent(this.getDefaultStore(), identifier);
        // The delegate is set right after the agent is built, before anything else can start a
        // request.
        mAgent.setDelegate(this);

        mCache = new StoreCache(mBasePath, this.getDefaultStore());
        mDataHandlers = new StoreDataHandler();
        mOperationQueue = new OperationQueue();
        mProductsToQuery = new ArrayList<>();
        mSeriesToQuery = new ArrayList<>();
        mItemsToQuery = new ArrayList<>();
        mProductsToUpdate = new ArrayList<>();
        mUpdatingProducts = new HashMap<>();

        // Catalogs are loaded first; the stored lists below depend on them.
        reloadCatalogs();

        // Each load creates its collections even when the file is rejected, so the rest of the
        // class can use them without null checks.
        loadPurchaseList();
        loadProcessingPurchases();
        loadSubscriptionList();
        loadPointsList();
        // Event records resolve events through the catalogs loaded just above.
        loadEventRecords();
        loadEventTickets();

        // Timers start last, so their first ticks see fully loaded lists.
        startUpdateTimer();
        startPointsTimer();

    }

	public static void releaseMainStore(MainStore store)
	{
		// Balances one getMainStore or getMainStoreForIdentifier call.
		store.unlockRef();
	}

	@Override
	public void didRelease()
	{
		super.didRelease();

		// Timers are stopped first so no tick runs against caches that are being cleared. release()
		// may have stopped the update timer already.
		if (mUpdateTimer != null) {
			stopUpdateTimer();
		}
		// Only didRelease stops the points timer, so it is still set here.
		stopPointsTimer();

		// Caches are cleared after the timers stop.
		clearAllCache();

		// Hands back the settings taken in the constructor.
		AppSettings.releaseMainSettings(mAppSettings);

		synchronized (MainStore.sMainStores) {
			// Builds the same key that getMainStoreForIdentifier used, so the next lookup creates
			// a fresh store.
			String identifier = (mIdentifier == null) ? "__MAIN__" : mIdentifier;

			MainStore.sMainStores.remove(identifier);
		}
	}

	public void clearAllCache()
	{
		// Asks every catalog and then the store cache to clear; what clearing removes is up to
		// those classes.
		for (StoreCatalog catalog : mCatalogs.values()) {
			catalog.clearCaches();
		}
		mCache.clearAllCache();
	}

	public void discardAllCache()
	{
		// Same walk as clearAllCache, but using the discard operations of the catalogs and the
		// cache.
		for (StoreCatalog catalog : mCatalogs.values()) {
			catalog.discardCache();
		}
		mCache.discardAllCache();
	}

	/**
	 * Lookup pattern shared by every getter for a single object. First the store cache with flag
	 * true, then each catalog, caching a catalog hit with flag false, then the cache with flag
	 * false. Null when all three miss.
	 */
	public StoreAd getAdForIdentifier(String identifier)
	{
		StoreAd ad;

		// First, search my cache.
		ad = mCache.getAdForIdentifier(identifier, true);
		if (ad != null)
			return ad;

		// Second, search catalog caches.
		for (StoreCatalog catalog : mCatalogs.values()) {
			ad = catalog.getAdForIdentifier(identifier);
			if (ad != null)
			{
				// The catalog hit is cached, so the next lookup stops at the cache.
				mCache.cacheAd(ad, false);
				return ad;
			}
		}

		return mCache.getAdForIdentifier(identifier, false);
	}

	/**
	 * These public wrappers cache with flag true, the same flag the agent callbacks use for
	 * fetched objects.
	 */
	public void cacheItem(StoreItem item)
	{
		mCache.cacheItem(item, true);
	}

	public void cacheProduct(StoreProduct product)
	{
		mCache.cacheProduct(product, true);
	}

	public void cacheSeries(StoreSeries series)
	{
		mCache.cacheSeries(series, true);
	}

	public void cacheEvent(StoreEvent event)
	{
		mCache.cacheEvent(event, true);
	}

	public void cachePoints(StorePoints points)
	{
		mCache.cachePoints(points, true);
	}

	public void cacheMembership(StoreMembership membership)
	{
		mCache.cacheMembership(membership, true);
	}

	/**
	 * Keeps one live object per product. A product already known is updated in place with the
	 * fresh data; an unknown one is cached. The result is what the cache then holds under flag
	 * true, so callers and handlers share the cached instance.
	 */
	private StoreProduct updateCachedProduct(StoreProduct product)
	{
		StoreProduct cachedProduct = getProductForIdentifier(product.getIdentifier());
		if (cachedProduct != null) {
			cachedProduct.updateWithProduct(product);
		} else {
			mCache.cacheProduct(product, true);
		}

		return mCache.getProductForIdentifier(product.getIdentifier(), true);
	}

	private ArrayList<StoreProduct> updateCachedProductList(ArrayList<StoreProduct> products)
	{
		// List version of updateCachedProduct; the output follows the input order.
		ArrayList<StoreProduct> cachedProducts = new ArrayList<StoreProduct>(products.size());

		for (StoreProduct product : products) {
			StoreProduct cachedProduct = getProductForIdentifier(product.getIdentifier());
			if (cachedProduct != null) {
				cachedProduct.updateWithProduct(product);
			} else {
				mCache.cacheProduct(product, true);
			}
			cachedProducts.add(mCache.getProductForIdentifier(product.getIdentifier(), true));
		}

		return cachedProducts;
	}

	//--------------------------------------------------------------------------
	// Methods related to display units.
	//--------------------------------------------------------------------------

	/**
	 * Every "<modifier>product", "<modifier>series" and "<modifier>item" entry of the unit is looked
	 * up (from the catalogs, the cache or the server), and its data is prepended to the unit under
	 * "<modifier>product.", "<modifier>series." and "<modifier>item." (an item of a purchased
	 * product also gets "<modifier>item.valid" = "yes"). The block runs on the main thread once
	 * the last lookup is merged, or at once with null when there is none.
	 */
	public void extendDisplayUnit(final DisplayUnit unit, StoreCatalog catalog, final RunBlock block)
	{
		ArrayList<Runnable> tasks = new ArrayList<Runnable>();
		final HashMap<String, String> pendingKeys = new HashMap<String, String>();
		final StoreCatalog targetCatalog;

		// Units of the main app are resolved against the default catalog.
		if (catalog.getIdentifier().equals("MainApp")) {
			targetCatalog = getDefaultCatalog();
		} else {
			targetCatalog = catalog;
		}

		// Every pending key is registered before any task runs, so the task whose removal empties
		// pendingKeys is the last one.
		for (final String key : unit != null ? unit.getDataDict().keySet() : new ArrayList<String>()) {
			// The pattern takes everything before a trailing "product" as the prefix: key
			// "main-product" gives "main-", key "product" gives "", and a key not ending in
			// "product" gives null. The key's value is the identifier to load.
			final String productPrefix = BKString.searchStringWithPattern(key, "(.*\\-?)product$", 1);
			final String productIdentifier = productPrefix != null ? BKHashMap.getStringForKey(unit.getDataDict(), key) : null;
			// An empty or missing value starts no task.
			if (productIdentifier != null && productIdentifier.length() > 0) {
				pendingKeys.put(key, productIdentifier);
				tasks.add(new ProductLoadTask(this, productIdentifier, targetCatalog, productPrefix, unit, pendingKeys, key, block));
			}

			// Same rule for keys ending in "series".
			final String seriesPrefix = BKString.searchStringWithPattern(key, "(.*\\-?)series$", 1);
			final String seriesIdentifier = seriesPrefix != null ? BKHashMap.getStringForKey(unit.getDataDict(), key) : null;
			if (seriesIdentifier != null && seriesIdentifier.length() > 0) {
				pendingKeys.put(key, seriesIdentifier);
				tasks.add(new SeriesLoadTask(this, seriesIdentifier, targetCatalog, seriesPrefix, unit, pendingKeys, key, block));
			}

			// Same rule for keys ending in "item". A key can end in only one of the three words,
			// so it starts at most one task.
			final String itemPrefix = BKString.searchStringWithPattern(key, "(.*\\-?)item$", 1);
			final String itemIdentifier = itemPrefix != null ? BKHashMap.getStringForKey(unit.getDataDict(), key) : null;
			if (itemIdentifier != null && itemIdentifier.length() > 0) {
				pendingKeys.put(key, itemIdentifier);
				tasks.add(new ItemLoadTask(this, itemIdentifier, targetCatalog, itemPrefix, unit, pendingKeys, key, block));
			}
		}

		// Tasks start only after every key is registered, as the note above requires.
		for (Runnable task : tasks) {
			task.run();
		}

		// Unlike the task path, this call runs on the caller's thread.
		if (tasks.size() == 0) {
			block.run(null);
		}
	}

	/**
	 * True if some purchase whose product holds the item still grants it. A points purchase counts
	 * only with checkDate and positive points for that product. Any other purchase counts when the
	 * product is a subscription, has no expiry, or has not expired with checkDate set. A purchase
	 * expiring tomorrow counts with checkDate true but not with false.
	 */
	public boolean containsItemInPurchasedProducts(StoreItem item, boolean checkDate) {
		boolean contains = false;

		for (String identifier : mPurchaseList.keySet()) {
			StoreProduct product = getProductForIdentifier(identifier);
			PurchaseInfo info = mPurchaseList.get(identifier);
			if ((product != null) && product.containsItem(item)) {
				if (info.usesPoints()) {
					if (checkDate && isPointsAvailableForProduct(product)) {
						contains = true;
						break;
					}
				} else if (product.isSubscription() || (info.getExpiredDate() == null) || (checkDate && !info.expired())) {
					contains = true;
					break;
				}
			}
		}

		return contains;
	}

	public boolean containsItemsForProductInPurchasedProducts(StoreProduct product, boolean checkDate) {
		// The product's items are copied and struck off as purchases cover them, with the same
		// grant rules as containsItemInPurchasedProducts. Items [a, b, c]: a purchase with no
		// expiry covering [a, b] leaves [c]; an expired one covering [c] with checkDate true
		// removes nothing, so the result is false.
		ArrayList<String> items = new ArrayList<String>(BKArrayList.safeArray(product.getItems()));

		for (String identifier : mPurchaseList.keySet()) {
			StoreProduct storedProduct = getProductForIdentifier(identifier);
			PurchaseInfo info = mPurchaseList.get(identifier);
			if (storedProduct != null) {
				if (info.usesPoints()) {
					if (checkDate && isPointsAvailableForProduct(storedProduct)) {
						items.removeAll(BKArrayList.safeArray(storedProduct.getItems()));
					}
				} else {
					if (storedProduct.isSubscription() || (info.getExpiredDate() == null)) {
						items.removeAll(BKArrayList.safeArray(storedProduct.getItems()));
					}
					if (checkDate) {
						if (!info.expired()) {
							items.removeAll(BKArrayList.safeArray(storedProduct.getItems()));
						}
					}
				}
			}
			// Checked after each purchase, so the method returns as soon as everything is covered.
			// With an empty purchase list this is never reached, and the result is false even for
			// a product without items.
			if (items.isEmpty()) {
				return true;
			}
		}

		return false;
	}

	private void loadPurchaseList()
	{
		HashMap<String, Object> records = BKHashMap.getDictionaryWithContentsOfFile(getPathForPurchaseList());
		HashMap<String, Object> purchases = BKHashMap.getSafeDictionaryForKey(records, "purchases");

		// Created before the signature check, so a missing, unsigned or altered file yields an
		// empty list.
		mPurchaseList = new HashMap<String, PurchaseInfo>();

		String signature = BKHashMap.getStringForKey(records, "signature");
		if (signature != null) {
			// Salted with the device identifier, so a file from another device is rejected.
			if (!getSignatureForPurchaseList(purchases, BKDevice.getCurrentDevice().getUniqueIdentifier()).equals(signature)) {
				return;
			}
		} else {
			return;
		}

		for (String identifier : purchases.keySet()) {
			HashMap<String, Object> purchaseDict = BKHashMap.getDictionaryForKey(purchases, identifier);

			String receipt = BKHashMap.getStringForKey(purchaseDict, "receipt");
			String type = BKHashMap.getStringForKey(purchaseDict, "type");
			String storeName = BKHashMap.getStringForKey(purchaseDict, "store");
			// Records without a source count as "local".
			String source = BKHashMap.getStringForKey(purchaseDict, "source", "local");
			Date purchaseDate = BKHashMap.getDateForKey(purchaseDict, "purchaseDate");
			Date expiredDate = BKHashMap.getDateForKey(purchaseDict, "expiredDate");
			boolean usesPoints = BKHashMap.getBoolForKey(purchaseDict, "usesPoints");

			PurchaseInfo info = new PurchaseInfo(receipt, type, storeName, source);
			// Dates are set only when stored; absent ones keep whatever PurchaseInfo starts with.
			if (purchaseDate != null)
				info.setPurchaseDate(purchaseDate);
			if (expiredDate != null)
				info.setExpiredDate(expiredDate);
			info.setUsesPoints(usesPoints);

			mPurchaseList.put(identifier, info);
		}
	}

	private void loadSubscriptionList() {
		HashMap<String, Object> records = BKHashMap.getDictionaryWithContentsOfFile(getPathForSubscriptionList());
		HashMap<String, Object> subscriptions = BKHashMap.getSafeDictionaryForKey(records, "subscriptions");

		// Both subscription maps exist even when the file is rejected.
		mSubscriptionList = new HashMap<String, SubscriptionInfo>(subscriptions.size());
		mSubscriptionCache = new HashMap<String, SubscriptionInfo>();

		String signature = BKHashMap.getStringForKey(records, "signature");
		if (signature != null) {
			if (!getSignatureForSubscriptionList(subscriptions, BKDevice.getCurrentDevice().getUniqueIdentifier()).equals(signature)) {
				return;
			}
		} else {
			return;
		}

		for (String identifier : subscriptions.keySet()) {
			HashMap<String, Object> subscriptionDict = BKHashMap.getDictionaryForKey(subscriptions, identifier);

			Date createdDate = BKHashMap.getDateForKey(subscriptionDict, "createdDate");
			Date expiredDate = BKHashMap.getDateForKey(subscriptionDict, "expiredDate");
			// A missing product becomes "", so getProduct() is non-null for loaded entries.
			String product = BKHashMap.getStringForKey(subscriptionDict, "product", "");
			String number = BKHashMap.getStringForKey(subscriptionDict, "number");

			SubscriptionInfo info = new SubscriptionInfo(identifier);
			info.setCreatedDate(createdDate);
			info.setExpiredDate(expiredDate);
			info.setProduct(product);
			info.setNumber(number);

			mSubscriptionList.put(identifier, info);
		}
	}

	/**
	 * Sums totalAmount over the product's points that are in mPointsList; others add nothing.
	 * Points [p1, p2] with totals 100 and 50 give 150. The product's points list must not be null.
	 */
	public long getAmountOfPointsForProduct(StoreProduct product) {
		long amount = 0;

		for (String identifier : product.getPoints()) {
			PointsInfo points = mPointsList.get(identifier);
			if (points != null) {
				amount = amount + points.getTotalAmount();
			}
		}

		return amount;
	}

	/**
	 * Spreads the amount greedily over the product's points in their listed order, each taking up
	 * to its totalAmount. For 120 against p1 = 100 and p2 = 50, p1 takes 100, 20 remain, and p2
	 * takes 20. Each share is added to amountUsed and sent to the server;
	 * storeAgentDidConsumePoints lowers amountUsed again on confirmation. Every points identifier
	 * of the product must be in mPointsList, and any amount beyond all totals is left unconsumed.
	 */
	public void consumePointsForProduct(StoreProduct product, long pointsAmount) {
		for (String pointsIdentifier : product.getPoints()) {
			PointsInfo pointsInfo = mPointsList.get(pointsIdentifier);
			StorePoints points = getPointsForIdentifier(pointsInfo.getIdentifier());

			if (pointsAmount > 0) {
				// Calc points amount to deduct.
				long amountToUse = Math.min(pointsAmount, pointsInfo.getTotalAmount());

				// A points entry with total 0 is skipped.
				if (amountToUse != 0) {
					// Consume (deduct) points amount.
					pointsInfo.setAmountUsed(pointsInfo.getAmountUsed() + amountToUse);
					pointsAmount = pointsAmount - amountToUse;
					// Sent per points entry; a failure queues the amount again in mDeferredPoints.
					consumePoints(points, amountToUse);
				}
			}
		}

		// Saved once after all entries, so the raised amountUsed survives a restart.
		savePointsList();
	}

	// Inquires the points whose refill date has passed and keeps the rest scheduled.
	private void processScheduledPoints() {
		HashMap<String, PointsInfo> pendingPoints = new HashMap<String, PointsInfo>();
		// One timestamp is used for the whole pass, so every entry is judged against the same
		// moment.
		Date now = new Date();

		for (PointsInfo info : mScheduledPoints.values()) {
			// Entries are only added with a refill date set, so getRefillDate() is non-null here.
			if (now.after(info.getRefillDate())) {
				// Due entries are inquired once and dropped. The inquiry answer schedules them
				// again if it carries a new refill date.
				mAgent.inquirePointsForIdentifier(info.getIdentifier());
				continue;
			}
			pendingPoints.put(info.getIdentifier(), info);
		}

		// Rebuilt from the entries not yet due, so due entries leave the schedule.
		mScheduledPoints.clear();
		mScheduledPoints.putAll(pendingPoints);
	}

	public void completeProcessingPurchases() {
		// Combines the invoices the agent still holds with those persisted from earlier runs.
		ArrayList<ProductInvoice> invoices = new ArrayList<ProductInvoice>(mAgent.getProcessingPurchases());
		invoices.addAll(mProcessingPurchases);
		// Cleared before processing, so a second call does not pick the same invoices up again.
		mProcessingPurchases.clear();

		// Observers receive only the invoices whose products could be found.
		processProductInvoices(invoices, new RunBlock() {
			@Override
			public void run(Object argument) {
				ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>) argument;
				didCompleteProcessingPurchases(invoices);
			}
		});
	}

	private void processDeferredPoints() {
		// Each deferred usage is sent again, and the list is emptied whatever the outcome. A
		// failure adds the usage back through storeAgentDidFailToConsumePointsForAmountWithError.
		for (PointsUsage usage : mDeferredPoints) {
			consumePoints(getPointsForIdentifier(usage.getIdentifier()), usage.getAmount());
		}
		mDeferredPoints.clear();
	}

	private void processProductInvoices(final ArrayList<ProductInvoice> productInvoices, final RunBlock handler) {
		// Products are queried once per distinct identifier.
		ArrayList<String> identifiers = getIdentifiersForProductInvoices(productInvoices);
		// Starts with every invoice; entries leave it when their product turns up in the query.
		final ArrayList<ProductInvoice> invoicesForProductsNotFound = new ArrayList<ProductInvoice>(productInvoices);
		final ArrayList<PaymentInvoice> paymentInvoices = new ArrayList<PaymentInvoice>();

		// Products found locally are used without a network call, unless they are itemAddable and
		// the network is reachable.
		queryProductListForIdentifiers(identifiers, false, new RunBlock() {
			@Override
			public void run(Object argument) {
				ArrayList<StoreProduct> products = (ArrayList<StoreProduct>) argument;
				ArrayList<ProductInvoice> foundInvoices = new ArrayList<ProductInvoice>();

				if (products != null) {
					// Invoices whose identifier is missing from the query result are dropped. A
					// null result hands the handler an empty list.
					for (ProductInvoice productInvoice : productInvoices) {
						StoreProduct foundProduct = null;
						for (StoreProduct product : products) {
							if (product.getIdentifier().equals(productInvoice.getIdentifier())) {
								foundProduct = product;
								break;
							}
						}
						if (foundProduct != null) {
							foundInvoices.add(productInvoice);
							invoicesForProductsNotFound.remove(productInvoice);
						}
					}
				}

				if (foundInvoices.size() == 0) {
					handler.run(paymentInvoices);
					return;
				}

				// The found invoices are recorded in the purchase list, exchanged and completed;
				// the handler gets the valid ones once all are done.
				new PurchaseInvoicesTask(MainStore.this, foundInvoices, paymentInvoices, new ArrayList<ProductInvoice>(foundInvoices), handler).run(products);
			}
		});

		// The list starts as a copy of the input, so with no invoices the handler is called here
		// with an empty list.
		if (invoicesForProductsNotFound.size() == 0) {
			handler.run(paymentInvoices);
		}
	}

	final void saveProcessingPurchases() {
		// Writes the persisted invoices in the same layout as savePurchaseList, keyed by product
		// identifier, so two invoices for the same product collapse to the last one.
		HashMap<String, Object> records = new HashMap<String, Object>();
		HashMap<String, Object> purchases = new HashMap<String, Object>(mProcessingPurchases.size());

		for (ProductInvoice invoice : mProcessingPurchases) {
			PurchaseInfo info = invoice.getPurchaseInfo();
			HashMap<String, Object> purchaseDict = new HashMap<String, Object>();

			purchaseDict.put("receipt", info.getReceipt());
			purchaseDict.put("type", info.getType());
			purchaseDict.put("store", info.getStore());
			purchaseDict.put("source", info.getSource());
			if (info.getPurchaseDate() != null)
				purchaseDict.put("purchaseDate", info.getPurchaseDate());
			if (info.getExpiredDate() != null)
				purchaseDict.put("expiredDate", info.getExpiredDate());
			// The points flag is written only when true.
			if (info.usesPoints())
				purchaseDict.put("usesPoints", new Boolean(true));

			purchases.put(invoice.getIdentifier(), purchaseDict);
		}
		// Signed with the purchase-list signature, which loadProcessingPurchases checks.
		records.put("signature", getSignatureForPurchaseList(purchases, BKDevice.getCurrentDevice().getUniqueIdentifier()));
		records.put("purchases", purchases);

		BKHashMap.writeDictionaryToFile(records, getPathForProcessingPurchases());

		purchases.clear();
		records.clear();
	}

	private void loadProcessingPurchases() {
		// Rebuilds the invoices from processing-purchases.xml with the same checks and defaults as
		// loadPurchaseList.
		HashMap<String, Object> records = BKHashMap.getDictionaryWithContentsOfFile(getPathForProcessingPurchases());
		HashMap<String, Object> purchases = BKHashMap.getSafeDictionaryForKey(records, "purchases");

		// Created before the checks, so the list exists even when the file is rejected.
		mProcessingPurchases = new ArrayList<ProductInvoice>(purchases.size());

		String signature = BKHashMap.getStringForKey(records, "signature");
		if (signature != null) {
			if (!getSignatureForPurchaseList(purchases, BKDevice.getCurrentDevice().getUniqueIdentifier()).equals(signature)) {
				return;
			}
		} else {
			return;
		}

		for (String identifier : purchases.keySet()) {
			HashMap<String, Object> purchaseDict = BKHashMap.getDictionaryForKey(purchases, identifier);

			String receipt = BKHashMap.getStringForKey(purchaseDict, "receipt");
			String type = BKHashMap.getStringForKey(purchaseDict, "type");
			String storeName = BKHashMap.getStringForKey(purchaseDict, "store");
			String source = BKHashMap.getStringForKey(purchaseDict, "source", "local");
			Date purchaseDate = BKHashMap.getDateForKey(purchaseDict, "purchaseDate");
			Date expiredDate = BKHashMap.getDateForKey(purchaseDict, "expiredDate");
			boolean usesPoints = BKHashMap.getBoolForKey(purchaseDict, "usesPoints");

			PurchaseInfo info = new PurchaseInfo(receipt, type, storeName, source);
			if (purchaseDate != null)
				info.setPurchaseDate(purchaseDate);
			if (expiredDate != null)
				info.setExpiredDate(expiredDate);
			info.setUsesPoints(usesPoints);

			// Each stored entry becomes a ProductInvoice for its product identifier.
			ProductInvoice invoice = new ProductInvoice(identifier, info);
			mProcessingPurchases.add(invoice);
		}
	}

	private void setLastRestoredTime(Date date) {
		// Stored as epoch milliseconds under the key that getLastRestoredTime reads.
		SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
		editor.putLong("MainStore:LastRestoredTime", date.getTime());
		editor.apply();
	}

	//--------------------------------------------------------------------------
	// Methods related to notifications.
	//--------------------------------------------------------------------------

	/**
	 * Cancels the alarms of every notification scheduled by scheduleNotificationWithDates.
	 */
	public void cancelAllNotifications() {
		SharedPreferences pref = BaseKit.getDefaultPreferences();
		// Walks a copy of the stored set, because cancelNotificationForIdentifier rewrites that
		// set on each call.
		for (String identifier : new ArrayList<String>(pref.getStringSet("MainStore:Notifications", new java.util.HashSet<String>()))) {
			cancelNotificationForIdentifier(identifier);
		}
	}

	public void cancelNotification(StoreNotification notification) {
		cancelNotificationForIdentifier(notification.getIdentifier());
	}

	/**
	 * Cancels an alarm by rebuilding its PendingIntent. The count stored by
	 * scheduleNotificationWithDates gives the indexes: a count of 3 cancels indexes 0, 1 and 2,
	 * and an identifier never scheduled has count 0 and cancels nothing.
	 */
	private void cancelNotificationForIdentifier(String identifier) {
		SharedPreferences pref = BaseKit.getDefaultPreferences();
		String key = String.format("MainStore:Notification:%s", identifier);
		android.app.AlarmManager alarmManager = (android.app.AlarmManager)BaseKit.getApplication().getSystemService(android.content.Context.ALARM_SERVICE);
		int count = pref.getInt(key, 0);

		for (int index = 0; index < count; index++) {
			// Null title and message still match, because PendingIntent matching compares action,
			// data and component, not extras.
			alarmManager.cancel(getPendingIntentForNotification(identifier, index, null, null));
		}

		// Copied because a set returned by getStringSet must not be modified in place.
		java.util.HashSet<String> identifiers = new java.util.HashSet<String>(pref.getStringSet("MainStore:Notifications", new java.util.HashSet<String>()));
		identifiers.remove(identifier);
		// The count and the identifier are dropped in one edit.
		pref.edit().remove(key).putStringSet("MainStore:Notifications", identifiers).apply();
	}

	/**
	 * The alarm of the index-th date of a notification; the same identifier and index give the same
	 * alarm, so it can be replaced and cancelled.
	 */
	private android.app.PendingIntent getPendingIntentForNotification(String identifier, int index, String title, String message) {
		// Every alarm uses request code 0, so the data URI built below is what tells the
		// PendingIntents apart.
		android.content.Intent intent = new android.content.Intent(BaseKit.getApplication(), StoreNotificationReceiver.class);
		intent.setAction(StoreNotificationReceiver.ACTION);
		// Each (identifier, index) pair gets its own URI: identifier "sale 1" with index 2 gives
		// "notification:sale%201#2".
		intent.setData(android.net.Uri.parse(String.format("notification:%s#%d", Uri.encode(identifier), index)));
		intent.putExtra("identifier", identifier);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		// FLAG_UPDATE_CURRENT puts the new title and message into an existing matching
		// PendingIntent instead of keeping the old extras.
		return android.app.PendingIntent.getBroadcast(BaseKit.getApplication(), 0, intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
	}

	//--------------------------------------------------------------------------
	// Methods related to points.
	//--------------------------------------------------------------------------

	public void consumePoints(StorePoints points, long amount)
	{
		// Success is handled by storeAgentDidConsumePoints; failure by
		// storeAgentDidFailToConsumePointsForAmountWithError, which defers the amount.
		mAgent.consumePoints(points, amount);
	}

	private void startUpdateTimer() {
		// The handler is bound to the main looper, so handleUpdateTimer runs on the main thread.
		Handler updateTimerHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A message that arrives after stopUpdateTimer sees a null field and does nothing.
				if (mUpdateTimer != null) {
					MainStore.this.handleUpdateTimer();
				}
			}
		};
		mUpdateTimer = TimerUtils.createScheduledTimer(
			60000L, true, true, updateTimerHandler);
	}

	private void stopUpdateTimer() {
		// Expects the timer to be running; release and didRelease check the field first.
		mUpdateTimer.cancel();
		// Nulling the field makes late messages do nothing and tells release and didRelease that
		// the timer has stopped.
		mUpdateTimer = null;
	}

	private void startPointsTimer() {
		// Same pattern as the update timer: main-looper handler, and the field check discards
		// ticks after stop.
		Handler pointsTimerHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (mPointsTimer != null) {
					MainStore.this.handlePointsTimer();
				}
			}
		};
		mPointsTimer = TimerUtils.createScheduledTimer(
			1000L, true, false, pointsTimerHandler);
	}

	private void stopPointsTimer() {
		// There is no null check; only didRelease calls this.
		mPointsTimer.cancel();
		mPointsTimer = null;
	}

	private void saveEventRecords() {
		// Only identifiers are written; loadEventRecords turns them back into events.
		HashMap<String, Object> records = new HashMap<String, Object>();
		ArrayList<String> identifierList = new ArrayList<String>(mEventRecords.size());

		for (String identifier : mEventRecords.keySet()) {
			identifierList.add(identifier);
		}
		// Signed with the device identifier as salt, as loadEventRecords expects.
		records.put("signature", getSignatureForEventRecords(identifierList, BKDevice.getCurrentDevice().getUniqueIdentifier()));
		records.put("events", identifierList);

		BKHashMap.writeDictionaryToFile(records, getPathForEventRecords());

		identifierList.clear();
		records.clear();
	}

	private void saveEventTickets() {
		// A copy of the ticket map is written without a signature.
		BKHashMap.writeDictionaryToFile(new HashMap<String, Object>(mEventTickets), getPathForEventTickets());
	}

	//--------------------------------------------------------------------------
	// Public methods.
	//--------------------------------------------------------------------------

	public void downloadFile(StoreFile file, String version) {
		// Progress and outcome are handled by the storeAgent file callbacks below, which relay
		// them to observers.
		mAgent.downloadFile(file, version);
	}

	public void cancelDownloadingFile(StoreFile file) {
		mAgent.cancelDownloadingFile(file);
	}

	public void downloadItem(StoreItem item, String version, String productIdentifier, StoreProduct product, PurchaseInfo purchaseInfo) {
		// Item downloads are reported through the storeAgent item callbacks below.
		mAgent.downloadItem(item, version, productIdentifier, product, purchaseInfo);
	}

	public void cancelDownloadingItem(StoreItem item) {
		mAgent.cancelDownloadingItem(item);
	}

	public void downloadImageForName(String name, boolean overwrites, boolean allowsOverHD, StoreCatalog catalog) {
		// The result is handled by storeAgentDidDownloadImageForName or its failure counterpart.
		mAgent.downloadImageForName(name, overwrites, allowsOverHD, catalog);
	}

	public void cancelDownloadingImageForName(String name, StoreCatalog catalog) {
		mAgent.cancelDownloadingImageForName(name, catalog);
	}

	public boolean downloadAppIconForIdentifier(String identifier) {
		// Goes through the default catalog's resource loader and returns its answer;
		// loadAppIconForIdentifier calls this on the operation queue.
		if (getDefaultCatalog().getResourceLoader().downloadAppIconForIdentifier(identifier))
			return true;
		return false;
	}

	public void cancelDownloadingCoverImageForIdentifier(String identifier) {
		mAgent.cancelDownloadingCoverImageForIdentifier(identifier);
	}

	public void exchangeCoupon(StoreCoupon coupon) {
		// A successful exchange arrives as invoices in storeAgentDidExchangeCoupon, which records
		// them before notifying observers.
		mAgent.exchangeCoupon(coupon);
	}

	public void addObserver(StoreObserver observer) {
		synchronized (mObservers) {
			// An observer already in the list, compared by equals, is not added twice.
			if (mObservers.indexOf(observer) < 0)
				mObservers.add(observer);
		}
	}

	public void disablePaymentStore(String storeName) {
		mAgent.disablePaymentStore(storeName);
	}

	public void cancelUpdatingCatalog(StoreCatalog catalog) {
		// Cancels the agent's running download of this catalog.
		mAgent.cancelDownloadingCatalog(catalog);
	}

	public void didFailToPurchaseProduct(StoreProduct product, StorePoints points, int error) {
		// Observers receive the product remembered by purchaseProduct, not the argument.
		StoreProduct lastProduct = mProductToPurchase;

		// Purchase state is cleared before observers run, so one of them may start a new purchase.
		mProductToPurchase = null;
		mPricingProduct = null;
		mPurchasingProduct = false;

		synchronized (mObservers) {
			ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
			for (StoreObserver observer : observers) {
				observer.storeDidFailToPurchaseProductWithError(this, lastProduct, points, error);
			}
		}
	}

    /**
     * Apps use the same three-step lookup as getAdForIdentifier.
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

        // The icon file name is the identifier plus a fixed suffix, so "abc" gives "abc_icon.png";
        // the first catalog holding it wins.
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

    public StoreCatalog getCatalogForIdentifier(String identifier) {
        StoreCatalog catalog;
        String uniqueKey;

        // A bare name without an app ID is qualified with this store's identifier; a qualified
        // name is used as it is.
        if (PapyrusCatalog.getAppIDForIdentifier(identifier) == null) {
            uniqueKey = PapyrusCatalog.getIdentifierForAppID(mIdentifier, identifier);
        } else {
            uniqueKey = identifier;
        }

        catalog = mCatalogs.get(uniqueKey);
        // A missing catalog is created and registered, so the result is never null and asking for
        // a catalog also loads it.
        if (catalog == null) {
            catalog = new StoreCatalog(uniqueKey, this.getDefaultStore());
            mCatalogs.put(uniqueKey, catalog);
        }

        return catalog;
    }

    public HashMap<String, StoreCatalog> getCatalogs() {
        // The live map, not a copy; changes to it affect the store.
        return mCatalogs;
    }

    public StoreCoupon getCouponWithCode(String code) {
        // Builds a new coupon object for the code without any lookup.
        return new StoreCoupon(code);
    }

    public PapyrusImage getCoverImageForAdult() {
        // The adult cover is looked up in the MainApp catalog only.
        StoreCatalog catalog = this.getCatalogForIdentifier("MainApp");
        return catalog.getResourceImageNamed("adult_cover.jpg");
    }

    public PapyrusImage getCoverImageForDisplayUnit(DisplayUnit unit) {
        PapyrusImage image;

        for (var catalog: mCatalogs.values()) {
            // The first catalog holding the unit's cover file wins.
            image = catalog.getResourceImageNamed(unit.getCover());
            if (image != null) {
                return image;
            }
        }

        return null;
    }

    public PapyrusImage getCoverImageForItem(StoreItem item, String coverType) {
        PapyrusImage image;

        for (var catalog: mCatalogs.values()) {
            // Takes the item's cover file from the first catalog that has it. A "preview" cover is
            // blended with the preview mask when that mask exists and is returned unmasked
            // otherwise.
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

    public PapyrusImage getCoverImageForProduct(StoreProduct product) {
        PapyrusImage image;

        for (var catalog: mCatalogs.values()) {
            image = catalog.getResourceImageNamed(product.getCover());
            if (image != null) {
                return image;
            }
        }

        // A product without a cover of its own borrows the normal cover of its main item.
        if (product.getMainItem() != null) {
            StoreItem mainItem = this.getItemForIdentifier(product.getMainItem());
            if (mainItem != null) {
                return this.getCoverImageForItem(mainItem, "normal");
            }
        }

        return null;
    }

    public StoreCatalog getDefaultCatalog() {
        // The default catalog is the first catalog listed as related to MainApp, or MainApp itself
        // when none is listed.
        StoreCatalog rootCatalog = this.getCatalogForIdentifier("MainApp");

        ArrayList<StoreCatalog> catalogs = this.getRelatedCatalogs(rootCatalog);
        if (catalogs.size() > 0) {
            return catalogs.get(0);
        }

        return rootCatalog;
    }

    public StorePoints getDefaultPoints() {
        StoreCatalog rootCatalog = this.getCatalogForIdentifier("MainApp");
        // Null when MainApp names no default points.
        if (rootCatalog.getDefaultPoints() != null) {
            return this.getPointsForIdentifier(rootCatalog.getDefaultPoints());
        }
        return null;
    }

    public PricingProduct getDefaultPricingProductForProduct(StoreProduct product) {
        // A product that names a pricing product is priced through that product and its default
        // store.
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
     * With cacheOnly only the first cache pass is made, and catalogs are not searched.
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
        // Returns the first of the product's points with a positive total. Each identifier must be
        // in mPointsList, because its info is read without a check.
        for (var identifier: product.getPoints()) {
            PointsInfo info = mPointsList.get(identifier);
            if (info.getTotalAmount() > 0) {
                return this.getPointsForIdentifier(info.getIdentifier());
            }
        }
        return null;
    }

    public PointsInfo getPointsInfoForPoints(StorePoints points) {
        PointsInfo info;

        // The memory cache holds answers for points outside the list, so it is read first.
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
        // A new pricing object on every call.
        return new PricingProduct(product, storeName);
    }

    public PricingProduct getPricingProductForQualifiedIdentifier(String qualifiedIdentifier) {
        String productIdentifier;
        String storeName;

        // "book1@store" gives product "book1" and store "store". Without "@" the product's default
        // store is used. A string with more than one "@" splits into more than two parts, so the
        // whole string is taken as the product identifier.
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

        // Null when the product cannot be found.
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
     * The product an item comes with: the purchased product that holds it, else the first product
     * already loaded by a catalog that holds it, else the first product the store has queried
     * (for the units of a catalog's pages) that holds it, else the product of a points purchase
     * that holds it. Null when none does.
     */
    public StoreProduct getProductForItem(StoreItem item) {
        StoreProduct product = this.getPurchasedProductContainsItem(item);
        if (product != null) {
            return product;
        }

        for (var catalog: mCatalogs.values()) {
            // Only products a catalog has already loaded are scanned.
            for (StoreProduct catalogProduct: catalog.getProductList()) {
                if (catalogProduct.containsItem(item)) {
                    return catalogProduct;
                }
            }
        }

        // Next, products cached from earlier queries.
        product = mCache.getProductContainsItem(item);
        if (product != null) {
            return product;
        }

        // Last, the products attached to the user's points.
        return this.getProductForPointsContainsItem(item);
    }

    /**
     * The products of the purchase list that can be found, in the list's order.
     */
    public ArrayList<StoreProduct> getItemsForPurchasedProducts() {
        ArrayList<StoreProduct> products = new ArrayList<>();

        for (var identifier: mPurchaseList.keySet()) {
            StoreProduct product = this.getProductForIdentifier(identifier);
            if (product != null) {
                products.add(product);
            }
        }

        return products;
    }

    /**
     * Products are the same when their identifiers are.
     */
    public boolean containsProductInArray(StoreProduct product, ArrayList<StoreProduct> products) {
        for (StoreProduct other: products) {
            // Identity is by identifier, so a refreshed copy of a product still matches.
            if (other.getIdentifier().equals(product.getIdentifier())) {
                return true;
            }
        }

        return false;
    }

    public StoreProduct getProductForPointsContainsItem(StoreItem item) {
        // Points entries that name a product are checked in HashMap order, and the first product
        // holding the item wins.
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

        // These are the subscription identifiers, which the rest of the class uses as membership
        // identifiers.
        for (var info: mSubscriptionList.values()) {
            identifiers.add(info.getIdentifier());
        }

        return identifiers;
    }

    public PurchaseInfo getPurchaseInfoForProduct(StoreProduct product) {
        // Keyed by product identifier; null when the product was never recorded.
        return mPurchaseList.get(product.getIdentifier());
    }

    public HashMap<String, PurchaseInfo> getPurchaseList() {
        // The live map, not a copy.
        return mPurchaseList;
    }

    public StoreProduct getPurchasedProductContainsItem(StoreItem item) {
        // Picks the purchase that grants the item. A purchase with no expiry, or of a subscription
        // product, wins at once. Among expiring purchases, the unexpired one with the latest
        // expiry wins, so purchases expiring in 2 and 5 days give the 5-day one. A points purchase
        // is taken only while nothing else is chosen, and a later match can replace it.
        StoreProduct selectedProduct = null;
        // Starts at now, so an expiring purchase is chosen only if it expires later than now.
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

    public ArrayList<StoreCatalog> getRelatedCatalogs(StoreCatalog catalog) {
        var relatedCatalogs = new ArrayList<StoreCatalog>();

        // Related names are qualified with the catalog's app ID when it has one, then resolved
        // through getCatalogForIdentifier, which creates any missing catalog.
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

        // Series use the same three-step lookup as getAdForIdentifier.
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

        // The memory cache is read first because it holds infos for memberships outside the list.
        info = mSubscriptionCache.get(membership.getIdentifier());
        if (info != null)  {
            return info;
        }

        return mSubscriptionList.get(membership.getIdentifier());
    }

    public SubscriptionInfo getSubscriptionInfoForProduct(StoreProduct product) {
        // Matches on the product recorded in each info, cache first, then list. Every info must
        // carry a non-null product.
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
            // An event counts as done once its identifier is in mEventRecords.
            if (mEventRecords.containsKey(identifier)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAnyPurchasedProduct(ArrayList<String> identifiers) {
        for (var identifier: identifiers) {
            PurchaseInfo info = mPurchaseList.get(identifier);
            // Expired purchases do not count; PurchaseInfo.expired() decides expiry.
            if (info != null && !info.expired()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAnyUsablePoints(ArrayList<String> identifiers) {
        for (var identifier: identifiers) {
            PointsInfo info = mPointsList.get(identifier);
            // Points count when their total is positive.
            if (info != null && info.getTotalAmount() > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAnyValidMembership(ArrayList<String> identifiers) {
        for (var identifier: identifiers) {
            SubscriptionInfo info = mSubscriptionList.get(identifier);
            // SubscriptionInfo.isValid() decides validity.
            if (info != null && info.isValid()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasExpiryPurchases() {
        for (var info: mPurchaseList.values()) {
            // True if any purchase has an expiry that has not passed yet.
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
        // The snooze flag is kept per catalog unique key and set by snoozeNewNoticesForCatalog.
        String prefKey = String.format("MainStore:SnoozeNewNotices:%s", catalog.getUniqueKey());
        return (catalog.hasNewNotices() && !defaultPreferences.getBoolean(prefKey, false));
    }

    public boolean hasPoints() {
        return mPointsList.size() > 0;
    }

    public boolean hasProcessingPurchases() {
        // While a purchase is in progress this reports false, even if invoices are pending.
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
        // A missing or empty privacy version records nothing.
        if (privacyVersion != null && privacyVersion.length() > 0) {
            SharedPreferences defaultPrefs = BaseKit.getDefaultPreferences();
            SharedPreferences.Editor editor = defaultPrefs.edit();
            // The key carries the privacy version, so a new version shows the notice again;
            // version "3" sets MainStore:IgnorePrivacyNotice:3.
            String prefId = String.format("MainStore:IgnorePrivacyNotice:%s", privacyVersion);
            editor.putBoolean(prefId, true);
            editor.apply();
        }
    }

    public void inquireAdult() {
        // storeAgentDidInquireAdult stores the answer through setAdult.
        mAgent.inquireAdult();
    }

    public void inquireMembershipForIdentifier(String identifier, RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // Only the first waiting caller asks the agent. Later callers wait for
                // storeAgentDidInquireMembershipForIdentifier to run them, and a failure drops
                // them without calling them.
                boolean needsInquiry = !mDataHandlers.hasSubscriptionInfoHandlersForIdentifier(identifier);
                mDataHandlers.setSubscriptionInfoHandler(handler, identifier);
                if (needsInquiry) {
                    mAgent.inquireMembershipForIdentifier(identifier);
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void inquireMemberships() {
        mAgent.inquireMemberships();
        // Cached infos that the list also holds are dropped, so reads fall back to the list, which
        // the inquiry answer then replaces.
        BKHashMap.removeObjectsForKeys(mSubscriptionCache, mSubscriptionList.keySet());
        // Cleared by storeAgentDidInquireMemberships or its failure callback.
        mInquiringMemberships = true;
    }

    public void inquirePoints() {
        mAgent.inquirePoints();
        // Same for points: cache entries that shadow list entries are dropped.
        BKHashMap.removeObjectsForKeys(mPointsCache, mPointsList.keySet());
        mInquiringPoints = true;
    }

    public void inquirePointsForIdentifier(String identifier, RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // Callers are merged per identifier, as for memberships;
                // storeAgentDidInquirePointsForIdentifier runs and clears them.
                boolean needsInquiry = !mDataHandlers.hasPointsInfoHandlersForIdentifier(identifier);
                mDataHandlers.setPointsInfoHandler(handler, identifier);
                if (needsInquiry) {
                    mAgent.inquirePointsForIdentifier(identifier);
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public boolean isAdult() {
        String adultSignature;

        SharedPreferences defaultPreferences = BaseKit.getDefaultPreferences();
        // Valid only if the stored value equals the signature computed on this device; a missing
        // value means not adult.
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
        // An event is done once it has a record; the submit and token-exchange callbacks add
        // records.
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

    public boolean isPointsAvailableForProduct(StoreProduct product) {
        for (var identifier: BKArrayList.safeArray(product.getPoints())) {
            PointsInfo info = mPointsList.get(identifier);
            if (info != null && info.getTotalAmount() > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isProductPurchased(StoreProduct product) {
        PurchaseInfo info = this.getPurchaseInfoForProduct(product);
        return (info != null && !info.expired());
    }

    public boolean isTicketValid(StoreEvent event, String ticket) {
        ArrayList<String> tickets = mEventTickets.get(event.getIdentifier());
        // Valid only if issueTicketForEvent issued exactly this string for the event.
        return (tickets != null && tickets.contains(ticket));
    }

    public boolean isUpdatingCatalog(StoreCatalog catalog) {
        return mAgent.isDownloadingCatalog(catalog);
    }

    public String issueTicketForEvent(StoreEvent event) {
        // Creates the event's ticket list on first use.
        ArrayList<String> tickets = mEventTickets.get(event.getIdentifier());
        if (tickets == null) {
            tickets = new ArrayList<String>();
            mEventTickets.put(event.getIdentifier(), tickets);
        }

        // issueTicket
        byte[] seed = new byte[16];
        // 16 random bytes, that is 128 bits.
        new SecureRandom().nextBytes(seed);
        // The bytes are read as a positive number, written in hex without leading zeros, and
        // hashed to give the ticket string.
        String ticket = BKString.md5String(new BigInteger(1, seed).toString(16));
        tickets.add(ticket);
        // Saved at once, so the ticket stays valid after a restart.
        saveEventTickets();

        return ticket;
    }

    public boolean itemAddableInPurchasedProducts() {
        // True if any purchased product that can be resolved is itemAddable.
        for (String identifier : mPurchaseList.keySet()) {
            StoreProduct product = getProductForIdentifier(identifier);
            if (product != null && product.itemAddable()) {
                return true;
            }
        }
        return false;
    }

    public void loadAppIconForIdentifier(final String identifier, final RunBlock done) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // Looks locally first, then downloads and looks again. done is posted only when an
                // image is found, so it is never called on failure.
                PapyrusImage image = getAppIconForIdentifier(identifier);
                if (image == null && downloadAppIconForIdentifier(identifier) == true)
                    image = getAppIconForIdentifier(identifier);
                if (image != null) {
                    final PapyrusImage finalImage = image;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            done.run(finalImage);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void loadCatalogForIdentifier(String identifier) {
        // Builds a fresh catalog object every time, replacing any loaded under the same
        // identifier.
        String catalogIdentifier = identifier;
        if (PapyrusCatalog.getAppIDForIdentifier(identifier) == null) // identifier is an app ID.
            catalogIdentifier = PapyrusCatalog.getIdentifierForAppID(mIdentifier, identifier);

        StoreCatalog catalog = new StoreCatalog(catalogIdentifier, getDefaultStore());
        mCatalogs.put(catalogIdentifier, catalog);
    }

    public void loadCoverImageForIdentifier(final String identifier, final boolean onlyClean, final RunBlock done) {
        // onlyClean is passed on as the adult flag of getCoverImageForIdentifier. As with app
        // icons, done is posted only when an image is found.
        final Runnable operation = new Runnable() {
            @Override
            public void run() {
                PapyrusImage image = getCoverImageForIdentifier(identifier, onlyClean);
                if (image == null && downloadCoverImageForIdentifier(identifier) == true)
                    image = getCoverImageForIdentifier(identifier, onlyClean);
                if (image != null) {
                    final PapyrusImage finalImage = image;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            done.run(finalImage);
                        }
                    });
                }
            }
        };
        // For item identifiers the item is queried first, so the adult-only check can see it; the
        // lookup is queued once that query answers.
        if (StoreItem.isItemIdentifier(identifier)) {
            queryItemForIdentifier(identifier, false, new RunBlock() {
                @Override
                public void run(Object n) {
                    mOperationQueue.addOperation(operation);
                }
            });
        } else {
            mOperationQueue.addOperation(operation);
        }
    }

    public void processInvoice(final PaymentInvoice invoice) {
        // Runs a single invoice through didReceiveInvoices. Observers get the original invoice and
        // the invoices that passed.
        didReceiveInvoices(BKArrayList.getArrayWithObjects(new PaymentInvoice[]{invoice}), new RunBlock() {
            @Override
            public void run(Object obj) {
                ArrayList<PaymentInvoice> processedInvoices = (ArrayList<PaymentInvoice>) obj;

                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidProcessInvoiceWithInvoices(MainStore.this, invoice, processedInvoices);
                    }
                }
            }
        });
    }

    public void processToken(final StoreToken token) {
        // Observers receive the invoices the agent returned for the token, not the list filtered
        // by didReceiveInvoices.
        mAgent.processToken(token, new RunBlock() {
            @Override
            public void run(Object obj) {
                final ArrayList<PaymentInvoice> processedInvoices = (ArrayList<PaymentInvoice>) obj;
                didReceiveInvoices(processedInvoices, new RunBlock() {
                    @Override
                    public void run(Object obj) {
                        ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>) obj;

                        synchronized (mObservers) {
                            for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                                observer.storeDidProcessTokenWithInvoices(MainStore.this, token, processedInvoices);
                            }
                        }
                    }
                });
            }
        });
    }

    public void purchaseProduct(StoreProduct product, PricingProduct pricingProduct) {
        // The agent gets the pricing product's product, store and points. The state set here is
        // used for the 493 retry and for failure reports.
        mAgent.purchaseProduct(pricingProduct.getProduct(), pricingProduct.getStore(), pricingProduct.getPoints());
        mProductToPurchase = product;
        mPricingProduct = pricingProduct;
        mPurchasingProduct = true;
    }

    public void purchaseProductList(ArrayList<StoreProduct> productList, String store, StorePoints points) {
        // List purchases set only the in-progress flag, so the 493 retry does not apply to them.
        mAgent.purchaseProductList(productList, store, points);
        mPurchasingProduct = true;
    }

    public void queryAdForIdentifier(final String identifier, final boolean reload, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // reload skips the local lookup. On a miss, only the first waiting caller sends
                // the agent query, and its answer runs every waiting handler and clears them. On a
                // hit, the handler is posted with performBlockOnMainThread.
                StoreAd ad = reload ? null : getAdForIdentifier(identifier);
                if (ad == null) {
                    boolean initialize = mDataHandlers.hasAdHandlersForIdentifier(identifier) == false;
                    mDataHandlers.setAdHandler(handler, identifier);
                    if (initialize) {
                        mAgent.queryAdForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object obj) {
                                StoreAd ad = (StoreAd) obj;
                                for (RunBlock block : mDataHandlers.getAdHandlersForIdentifier(identifier)) {
                                    block.run(ad);
                                }
                                mDataHandlers.resetAdHandlersForIdentifier(identifier);
                            }
                        });
                    }
                } else {
                    final StoreAd finalAd = ad;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(finalAd);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryAppForIdentifier(final String identifier, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // Apps follow the same single-request pattern, without a reload option.
                final StoreApp app = getAppForIdentifier(identifier);
                if (app == null) {
                    boolean initialize = mDataHandlers.hasAppHandlersForIdentifier(identifier) == false;
                    mDataHandlers.setAppHandler(handler, identifier);
                    if (initialize) {
                        mAgent.queryAppForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object obj) {
                                StoreApp app = (StoreApp) obj;
                                for (RunBlock block : mDataHandlers.getAppHandlersForIdentifier(identifier)) {
                                    block.run(app);
                                }
                                mDataHandlers.resetAppHandlersForIdentifier(identifier);
                            }
                        });
                    }
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(app);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryAppListForIdentifiers(final ArrayList<String> identifiers, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // Apps found locally are kept, and the rest go to the agent in one call and are
                // appended after them, so the handler's list holds local results first. Concurrent
                // calls are not merged.
                final ArrayList<StoreApp> appList = new ArrayList<StoreApp>();
                ArrayList<String> handledIdentifiers = new ArrayList<String>();

                for (String identifier : identifiers) {
                    StoreApp app = getAppForIdentifier(identifier);
                    if (app == null) {
                        handledIdentifiers.add(identifier);
                    } else {
                        appList.add(app);
                    }
                }

                if (handledIdentifiers.size() > 0) {
                    mAgent.queryAppListForIdentifiers(handledIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object obj) {
                            ArrayList<StoreApp> apps = (ArrayList<StoreApp>) obj;
                            appList.addAll(apps);
                            handler.run(appList);
                        }
                    });
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(appList);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryCurrentDate() {
        mAgent.queryCurrentDate();
    }

    public void queryDisplayUnitForIdentifierOfCatalog(String identifier, StoreCatalog catalog, RunBlock handler) {
        mAgent.queryDisplayUnitForIdentifierOfCatalog(identifier, catalog, handler);
    }

    public void queryEventForIdentifier(final String identifier, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // Events follow the same single-request pattern as apps.
                final StoreEvent event = getEventForIdentifier(identifier);
                if (event == null) {
                    boolean initialize = mDataHandlers.hasEventHandlersForIdentifier(identifier) == false;
                    mDataHandlers.setEventHandler(handler, identifier);
                    if (initialize) {
                        mAgent.queryEventForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object obj) {
                                StoreEvent event = (StoreEvent) obj;
                                for (RunBlock block : mDataHandlers.getEventHandlersForIdentifier(identifier)) {
                                    block.run(event);
                                }
                                mDataHandlers.resetEventHandlersForIdentifier(identifier);
                            }
                        });
                    }
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(event);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryItemForIdentifier(final String identifier, final boolean reload, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // On a miss the caller joins the item batch. The first identifier added to an
                // empty mItemsToQuery makes this thread the sender, and identifiers added during
                // its pause go out with it. A, B and C requested together go out as one query [A,
                // B, C], and each handler runs with its own item.
                StoreItem item = reload ? null : getItemForIdentifier(identifier);
                if (item == null) {
                    boolean requestItemList = mDataHandlers.hasItemHandlersForIdentifier(identifier) == false;
                    mDataHandlers.setItemHandler(handler, identifier);
                    if (requestItemList == true) {
                        synchronized (mItemsToQuery) {
                            mItemsToQuery.add(identifier);
                            // More than one entry means another thread is already waiting to send.
                            requestItemList = mItemsToQuery.size() > 1 ? false : true;
                        }
                    }
                    if (requestItemList == true) {
                        // Wait briefly so that concurrent requests are batched into one query.
                        ThreadUtils.sleep(200);
                        synchronized (mItemsToQuery) {
                            // Copied and cleared under the same lock, so identifiers added
                            // afterwards start the next batch.
                            ArrayList<String> identifiers = new ArrayList<String>(mItemsToQuery);
                            mAgent.queryItemListForIdentifiers(identifiers, new RunBlock() {
                                @Override
                                public void run(Object obj) {
                                    ArrayList<StoreItem> items = (ArrayList<StoreItem>) obj;
                                    for (StoreItem updatedItem : items) {
                                        // Handlers are found by the identifier of each returned
                                        // item, then cleared.
                                        for (RunBlock block : mDataHandlers.getItemHandlersForIdentifier(updatedItem.getIdentifier())) {
                                            block.run(updatedItem);
                                        }
                                        mDataHandlers.resetItemHandlersForIdentifier(updatedItem.getIdentifier());
                                    }
                                }
                            });
                            mItemsToQuery.clear();
                        }
                    }
                } else {
                    final StoreItem finalItem = item;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(finalItem);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryItemListForIdentifiers(final ArrayList<String> identifiers, final boolean reload, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // List query without batching: local items first, the rest in one agent call.
                final ArrayList<StoreItem> itemList = new ArrayList<StoreItem>();
                ArrayList<String> handledIdentifiers = new ArrayList<String>();

                for (String identifier : identifiers) {
                    StoreItem item = reload ? null : getItemForIdentifier(identifier);
                    if (item == null) {
                        handledIdentifiers.add(identifier);
                    } else {
                        itemList.add(item);
                    }
                }

                if (handledIdentifiers.size() > 0) {
                    mAgent.queryItemListForIdentifiers(handledIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object obj) {
                            ArrayList<StoreItem> items = (ArrayList<StoreItem>) obj;
                            itemList.addAll(items);
                            handler.run(itemList);
                        }
                    });
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(itemList);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryItemListForProductIdentifier(final String identifier, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // The agent's answer also reaches
                // storeAgentDidReceiveItemListForProductIdentifier, which caches the items and
                // rewrites the product's item list.
                mAgent.queryItemListForProductIdentifier(identifier, new RunBlock() {
                    @Override
                    public void run(Object obj) {
                        ArrayList<StoreItem> itemList = (ArrayList<StoreItem>) obj;
                        handler.run(itemList);
                    }
                });
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryItemListForProductInvoices(final ArrayList<ProductInvoice> invoices, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // Invoices are mapped to their products, with duplicates collapsing in the set;
                // invoices whose product is unknown are skipped.
                HashSet<StoreProduct> products = new HashSet<StoreProduct>();
                for (ProductInvoice invoice : invoices) {
                    StoreProduct product = getProductForIdentifier(invoice.getIdentifier());
                    if (product != null)
                        products.add(product);
                }

                queryItemListForProducts(new ArrayList<StoreProduct>(products), new RunBlock() {
                    @Override
                    public void run(Object obj) {
                        ArrayList<StoreItem> itemList = (ArrayList<StoreItem>) obj;
                        handler.run(itemList);
                    }
                });
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryItemListForProducts(final ArrayList<StoreProduct> products, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // Collects item identifiers: purchased subscription products first refresh their
                // item list from the server, and the others use the items they already list. The
                // items are then loaded, then their series, and handler receives the items.
                final ArrayList<StoreProduct> subscribedProducts = new ArrayList<StoreProduct>();
                final HashSet<String> identifiers = new HashSet<String>();

                for (StoreProduct product : products) {
                    // Only subscriptions with a purchase record take the refresh path.
                    if (product.isSubscription() == true && getPurchaseInfoForProduct(product) != null) {
                        subscribedProducts.add(product);
                    } else {
                        identifiers.addAll(BKArrayList.safeArray(product.getItems()));
                    }
                }

                if (subscribedProducts.size() > 0) {
                    final ArrayList<StoreProduct> waitingProducts = new ArrayList<StoreProduct>(subscribedProducts);
                    for (final StoreProduct product : subscribedProducts) {
                        queryItemListForProductIdentifier(product.getIdentifier(), new RunBlock() {
                            @Override
                            public void run(Object obj) {
                                // The product's item list is read when its refresh completes.
                                identifiers.addAll(BKArrayList.safeArray(product.getItems()));
                                waitingProducts.remove(product);
                                // The last refresh to finish starts the item query.
                                if (waitingProducts.size() == 0) {
                                    queryItemListForIdentifiers(new ArrayList<String>(identifiers), false, new RunBlock() {
                                        @Override
                                        public void run(Object obj) {
                                            final ArrayList<StoreItem> itemList = (ArrayList<StoreItem>) obj;
                                            querySeriesListForItems(itemList, new RunBlock() {
                                                @Override
                                                public void run(Object obj) {
                                                    handler.run(itemList);
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }
                } else {
                    // Without subscriptions the items are queried straight away.
                    queryItemListForIdentifiers(new ArrayList<String>(identifiers), false, new RunBlock() {
                        @Override
                        public void run(Object obj) {
                            final ArrayList<StoreItem> itemList = (ArrayList<StoreItem>) obj;
                            querySeriesListForItems(itemList, new RunBlock() {
                                @Override
                                public void run(Object obj) {
                                    handler.run(itemList);
                                }
                            });
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryMembershipForIdentifier(final String identifier, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // Memberships follow the single-request pattern.
                final StoreMembership membership = getMembershipForIdentifier(identifier);
                if (membership == null) {
                    boolean initialize = mDataHandlers.hasMembershipHandlersForIdentifier(identifier) == false;
                    mDataHandlers.setMembershipHandler(handler, identifier);
                    if (initialize == true) {
                        mAgent.queryMembershipForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object obj) {
                                StoreMembership membership = (StoreMembership) obj;
                                for (RunBlock block : mDataHandlers.getMembershipHandlersForIdentifier(identifier)) {
                                    block.run(membership);
                                }
                                mDataHandlers.resetMembershipHandlersForIdentifier(identifier);
                            }
                        });
                    }
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(membership);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryMembershipListForIdentifiers(final ArrayList<String> identifiers, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // Local memberships first, the rest fetched in one call.
                final ArrayList<StoreMembership> membershipList = new ArrayList<StoreMembership>();
                ArrayList<String> handledIdentifiers = new ArrayList<String>();

                for (String identifier : identifiers) {
                    StoreMembership membership = getMembershipForIdentifier(identifier);
                    if (membership == null) {
                        handledIdentifiers.add(identifier);
                    } else {
                        membershipList.add(membership);
                    }
                }

                if (handledIdentifiers.size() > 0) {
                    mAgent.queryMembershipListForIdentifiers(handledIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object obj) {
                            ArrayList<StoreMembership> memberships = (ArrayList<StoreMembership>) obj;
                            membershipList.addAll(memberships);
                            handler.run(membershipList);
                        }
                    });
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(membershipList);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryMembershipListForSubscriptions(final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // Uses the identifiers of the current subscription list.
                queryMembershipListForIdentifiers(new ArrayList<String>(mSubscriptionList.keySet()), new RunBlock() {
                    @Override
                    public void run(Object obj) {
                        ArrayList<StoreMembership> memberships = (ArrayList<StoreMembership>)obj;
                        handler.run(memberships);
                    }
                });
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryNotificationForIdentifier(final String identifier, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // Notifications follow the single-request pattern.
                final StoreNotification notification = getNotificationForIdentifier(identifier);
                if (notification == null) {
                    boolean initialize = mDataHandlers.hasNotificationHandlersForIdentifier(identifier) == false;
                    mDataHandlers.setNotificationHandler(handler, identifier);
                    if (initialize) {
                        mAgent.queryNotificationForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object obj) {
                                StoreNotification notification = (StoreNotification) obj;
                                for (RunBlock block : mDataHandlers.getNotificationHandlersForIdentifier(identifier)) {
                                    block.run(notification);
                                }
                                mDataHandlers.resetNotificationHandlersForIdentifier(identifier);
                            }
                        });
                    }
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(notification);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    // / @name Querying Items

    public void queryPointsForIdentifier(final String identifier, final RunBlock handler)
    {
        // Points follow the single-request pattern; the agent's answer runs every waiting handler,
        // then clears them.
        Runnable opHandler = new Runnable() {
            @Override
            public void run() {
                final StorePoints points = getPointsForIdentifier(identifier);
                if (points == null) {
                    boolean first = !mDataHandlers.hasPointsHandlersForIdentifier(identifier);
                    mDataHandlers.setPointsHandler(handler, identifier);
                    if (first) {
                        RunBlock complete = new RunBlock() {
                            public void run(Object context) {
                                StorePoints newPoints = (StorePoints) context;
                                ArrayList<RunBlock> pointsHandlers = mDataHandlers.getPointsHandlersForIdentifier(identifier);
                                for (RunBlock completion : pointsHandlers) {
                                    completion.run(newPoints);
                                }
                                mDataHandlers.resetPointsHandlersForIdentifier(identifier);
                            }
                        };
                        mAgent.queryPointsForIdentifier(identifier, complete);
                    }
                }
                else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(points);
                        }
                    });
                }
            }
        };

        // queue operation
        mOperationQueue.addOperation(opHandler);
    }

    public void queryPointsListForIdentifiers(final ArrayList<String> identifiers, final RunBlock handler)
    {
        Runnable opHandler = new Runnable() {
            @Override
            public void run() {
                // Local points first, the rest fetched in one call.
                final ArrayList<StorePoints> pointsList = new ArrayList<StorePoints>();
                final ArrayList<String> identifiersToQuery = new ArrayList<String>();
                for (String identifier : identifiers) {
                    StorePoints points = getPointsForIdentifier(identifier);
                    if (points == null) {
                        identifiersToQuery.add(identifier);
                    }
                    else {
                        pointsList.add(points);
                    }
                }
                if (identifiersToQuery.size() > 0) {
                    RunBlock complete = new RunBlock() {
                        public void run(Object context) {
                            ArrayList<StorePoints> newPointsList = (ArrayList<StorePoints>) context;
                            pointsList.addAll(newPointsList);
                            handler.run(pointsList);
                        }
                    };

                    // query identifiers
                    mAgent.queryPointsListForIdentifiers(identifiersToQuery, complete);
                }
                else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(pointsList);
                        }
                    });
                }
            }
        };

        // queue operation
        mOperationQueue.addOperation(opHandler);
    }

    /**
     * Products batch like items, with two additions. A locally found product that is itemAddable
     * is fetched again while the network is reachable. Each delivered product flagged
     * needsUpdatingForPayment starts a batched payment update.
     */
    public void queryProductForIdentifier(final String identifier, final boolean forceUpdate, final RunBlock handler)
    {
        Runnable opHandler = new Runnable() {
            @Override
            public void run() {
                StoreProduct tempProduct = null;
                if (!forceUpdate) {
                    tempProduct = getProductForIdentifier(identifier);
                }
                // forceUpdate skips the local lookup entirely.
                if (tempProduct == null || (tempProduct.itemAddable() && BKNetwork.isNetworkReachable())) {

                    // Handler 설정
                    boolean first = !mDataHandlers.hasProductHandlersForIdentifier(identifier);
                    mDataHandlers.setProductHandler(handler, identifier);

                    if (first) {

                        boolean addIdentifier = false;
                        synchronized (mProductsToQuery) {
                            mProductsToQuery.add(identifier);
                            // The identifier that enters an empty buffer makes this thread the
                            // sender.
                            if (mProductsToQuery.size() == 1) {
                                addIdentifier = true;
                            }
                        }

                        if (addIdentifier) {

                            // Waiting for others..
                            ThreadUtils.sleep(200);

                            // Waiting queue
                            synchronized (mProductsToQuery) {
                                // Copied and cleared under the lock, so later identifiers form the
                                // next batch.
                                final ArrayList<String> identifiers = new ArrayList<String>(mProductsToQuery);

                                // Responder
                                RunBlock complete = new RunBlock() {
                                    public void run(Object context) {
                                        ArrayList<StoreProduct> products = (ArrayList<StoreProduct>) context;
                                        // Merged into the cached objects, so handlers receive the
                                        // shared instances.
                                        products = updateCachedProductList(products);
                                        for (StoreProduct product : products) {
                                            ArrayList<RunBlock> productHandlers = mDataHandlers.getProductHandlersForIdentifier(product.getIdentifier());
                                            for (RunBlock completion : productHandlers) {
                                                completion.run(product);
                                            }
                                            mDataHandlers.resetProductHandlersForIdentifier(product.getIdentifier());
                                            // Flagged products get their payment data through
                                            // updateProductForPayment, which batches and skips
                                            // duplicates.
                                            if (product.needsUpdatingForPayment()) {
                                                updateProductForPayment(product);
                                            }
                                        }
                                    }
                                };
                                mAgent.queryProductListForIdentifiers(identifiers, complete);

                                // Clear the queue
                                mProductsToQuery.clear();
                            }
                        }
                    }
                }
                else {
                    final StoreProduct product = tempProduct;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(product);
                            // On a local hit the payment check runs after the handler.
                            if (product.needsUpdatingForPayment()) {
                                updateProductForPayment(product);
                            }
                        }
                    });
                }
            }
        };

        // queue operation
        mOperationQueue.addOperation(opHandler);
    }

    public void queryProductListForIdentifiers(final ArrayList<String> identifiers, final boolean forceUpdate, final RunBlock handler)
    {
        Runnable opHandler = new Runnable() {
            @Override
            public void run() {
                // List version: local products first, and the rest fetched in one call and merged
                // into the cache. The payment check then covers every product in the list.
                final ArrayList<StoreProduct> productList = new ArrayList<StoreProduct>();
                final ArrayList<String> identifiersToQuery = new ArrayList<String>();
                for (String identifier : identifiers) {
                    StoreProduct tempProduct = null;
                    if (!forceUpdate) {
                        tempProduct = getProductForIdentifier(identifier);
                    }
                    if (tempProduct == null || (tempProduct.itemAddable() && BKNetwork.isNetworkReachable())) {
                        identifiersToQuery.add(identifier);
                    }
                    else {
                        productList.add(tempProduct);
                    }
                }

                if (identifiersToQuery.size() > 0) {

                    RunBlock complete = new RunBlock() {
                        public void run(Object context) {
                            ArrayList<StoreProduct> products = (ArrayList<StoreProduct>) context;
                            products = updateCachedProductList(products);
                            productList.addAll(products);
                            handler.run(productList);

                            for (StoreProduct product : productList) {
                                if (product.needsUpdatingForPayment()) {
                                    updateProductForPayment(product);
                                }
                            }
                        }
                    };
                    mAgent.queryProductListForIdentifiers(identifiersToQuery, complete);
                }
                else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(productList);

                            for (StoreProduct product : productList) {
                                if (product.needsUpdatingForPayment()) {
                                    updateProductForPayment(product);
                                }
                            }
                        }
                    });
                }
            }
        };

        // queue operation
        mOperationQueue.addOperation(opHandler);
    }

    public void queryProductListForPurchases(final RunBlock handler)
    {
        Runnable opHandler = new Runnable() {
            @Override
            public void run() {
                // Loads the purchased products, then their items and series; handler gets the
                // products once the items are in.
                final RunBlock cont = new RunBlock() {
                    public void run(Object context) {
                        final ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>) context;
                        RunBlock compl = new RunBlock() {
                            public void run(Object context) {
                                handler.run(productList);
                            }
                        };
                        queryItemListForProducts(productList, compl);
                    }
                };

                // query products
                final ArrayList<String> purchasedProductIdentifiers = new ArrayList<String>(mPurchaseList.keySet());
                queryProductListForIdentifiers(purchasedProductIdentifiers, false, cont);
            }
        };

        // queue operation
        mOperationQueue.addOperation(opHandler);
    }

    public void querySeriesForIdentifier(final String identifier, final boolean forceUpdate, final RunBlock handler)
    {
        Runnable opHandler = new Runnable() {
            @Override
            public void run() {
                // Series batch like items. A locally found series is never fetched again unless
                // forceUpdate is set.
                StoreSeries tempSeries = null;
                if (!forceUpdate) {
                    tempSeries = getSeriesForIdentifier(identifier);
                }
                if (tempSeries == null) {
                    boolean first = !mDataHandlers.hasSeriesHandlersForIdentifier(identifier);
                    mDataHandlers.setSeriesHandler(handler, identifier);

                    if (first) {

                        boolean addIdentifier = false;
                        synchronized (mSeriesToQuery) {
                            mSeriesToQuery.add(identifier);
                            if (mSeriesToQuery.size() == 1) {
                                addIdentifier = true;
                            }
                        }

                        if (addIdentifier) {

                            // Waiting for others..
                            ThreadUtils.sleep(200);

                            // Waiting queue
                            synchronized (mSeriesToQuery) {
                                final ArrayList<String> identifiers = new ArrayList<String>(mSeriesToQuery);

                                // Responder
                                RunBlock complete = new RunBlock() {
                                    public void run(Object context) {
                                        ArrayList<StoreSeries> series = (ArrayList<StoreSeries>) context;
                                        for (StoreSeries newSeries : series) {
                                            ArrayList<RunBlock> seriesHandlers = mDataHandlers.getSeriesHandlersForIdentifier(newSeries.getIdentifier());
                                            for (RunBlock completion : seriesHandlers) {
                                                completion.run(newSeries);
                                            }
                                            mDataHandlers.resetSeriesHandlersForIdentifier(newSeries.getIdentifier());
                                        }
                                    }
                                };
                                mAgent.querySeriesListForIdentifiers(identifiers, complete);

                                mSeriesToQuery.clear();
                            }
                        }

                    }
                }
                else {
                    final StoreSeries series = tempSeries;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(series);
                        }
                    });
                }
            }
        };

        // Queuing operation
        mOperationQueue.addOperation(opHandler);
    }

    public void querySeriesListForIdentifiers(final ArrayList<String> identifiers, final boolean forceUpdate, final RunBlock handler)
    {
        Runnable opHandler = new Runnable() {
            @Override
            public void run() {
                // Local series first, the rest fetched in one call.
                final ArrayList<StoreSeries> seriesList = new ArrayList<StoreSeries>();
                final ArrayList<String> identifiersToQuery = new ArrayList<String>();
                for (String identifier : identifiers) {
                    StoreSeries tempSeries = null;
                    if (!forceUpdate) {
                        tempSeries = getSeriesForIdentifier(identifier);
                    }
                    if (tempSeries == null) {
                        identifiersToQuery.add(identifier);
                    }
                    else {
                        seriesList.add(tempSeries);
                    }
                }

                if (identifiersToQuery.size() > 0) {

                    RunBlock complete = new RunBlock() {
                        public void run(Object context) {
                            ArrayList<StoreSeries> newSeries = (ArrayList<StoreSeries>) context;
                            seriesList.addAll(newSeries);
                            handler.run(seriesList);
                        }
                    };
                    mAgent.querySeriesListForIdentifiers(identifiersToQuery, complete);
                }
                else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(seriesList);
                        }
                    });
                }
            }
        };

        // queue operation
        mOperationQueue.addOperation(opHandler);
    }

    public void querySeriesListForItems(final ArrayList<StoreItem> items, final RunBlock handler)
    {
        Runnable opHandler = new Runnable() {
            @Override
            public void run() {
                // Series identifiers of all the items, deduplicated.
                HashSet<String> seriesIdentifiers = new HashSet<String>();
                for (StoreItem item : items) {
                    seriesIdentifiers.addAll(BKArrayList.safeArray(item.getSeries()));
                }
                querySeriesListForIdentifiers(new ArrayList<String>(seriesIdentifiers), false, new RunBlock() {
                    @Override
                    public void run(Object context) {
                        ArrayList<StoreSeries> seriesList = (ArrayList<StoreSeries>) context;
                        handler.run(seriesList);
                    }
                });
            }
        };

        // queue operation
        mOperationQueue.addOperation(opHandler);
    }

    public void registerCoupon(StoreCoupon coupon) {
        // The result is handled by storeAgentDidRegisterCoupon or its failure counterpart.
        mAgent.registerCoupon(coupon);
    }

    public void registerDeviceToken(String deviceToken) {
        // The result is handled by storeAgentDidRegisterDeviceToken or its failure counterpart.
        mAgent.registerDeviceToken(deviceToken);
    }

    public void release() {
        // Stops only the update timer; the points timer and the caches stay until didRelease.
        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }
    }

    public void reloadCatalogs() {
        // A new map drops catalogs added through loadCatalogForIdentifier or
        // getCatalogForIdentifier; only bundle catalogs are loaded again.
        mCatalogs = new HashMap<String, StoreCatalog>();
        for (String identifier : getBundleCatalogIdentifiers()) {
            StoreCatalog catalog = new StoreCatalog(identifier, getDefaultStore());
            Log.d("MainStore", String.format("Catalog: %s, Version %s", catalog.getTitle(), catalog.getVersion()));
            mCatalogs.put(catalog.getIdentifier(), catalog);
        }
    }

    public void removeAllPointsInfos() {
        // Clearing and then saving writes an empty signed list.
        mPointsList.clear();
        savePointsList();
    }

    public void removeAllPurchaseInfos() {
        // Clearing and then saving writes an empty signed purchase list.
        mPurchaseList.clear();
        savePurchaseList();
    }

    public void removeAllSubscriptionInfos() {
        // Clearing and then saving writes an empty signed subscription list.
        mSubscriptionList.clear();
        saveSubscriptionList();
    }

    public void removeObserver(StoreObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    public void removePointsInfoForPoints(StorePoints points) {
        // Each removal is saved at once.
        mPointsList.remove(points.getIdentifier());
        savePointsList();
    }

	
    public void removePurchaseInfoForProduct(StoreProduct product) {
        mPurchaseList.remove(product.getIdentifier());
        savePurchaseList();
    }

    public void removePurchaseInfoForProducts(ArrayList<StoreProduct> products) {
        for (StoreProduct product : products) {
            mPurchaseList.remove(product.getIdentifier());
        }
        savePurchaseList();
    }

    public void removeSubscriptionInfoForMembership(StoreMembership membership) {
        mSubscriptionList.remove(membership.getIdentifier());
        saveSubscriptionList();
    }

	
    public void repairDeviceWithOldIdentifier(String oldIdentifier) {
        mAgent.repairDeviceWithOldIdentifier(oldIdentifier);
    }

    public void repairPurchaseList() {

        // load old data
        String path = getPathForPurchaseList();
        // Reads purchases.xml again without checking its signature and restores entries whose
        // store matches the fixed name checked below. Only receipt, type, store and source are
        // kept, so dates and the points flag are dropped. Matching keys replace current entries,
        // the list is saved with a fresh signature, and every stored entry must carry a store
        // value.
        HashMap<String, Object> root = BKHashMap.getDictionaryWithContentsOfFile(path);
        HashMap<String, Object> list = BKHashMap.getSafeDictionaryForKey(root, "purchases");
        Set<String> productIds = list.keySet();

        // restore items of the jalsavo store
        for (String key : productIds) {
            HashMap<String, Object> value = BKHashMap.getDictionaryForKey(list, key);
            String receipt = BKHashMap.getStringForKey(value, "receipt");
            String type = BKHashMap.getStringForKey(value, "type");
            String store = BKHashMap.getStringForKey(value, "store");
            String source = BKHashMap.getStringForKey(value, "source", "local");
            // Entries of any other store are skipped.
            if (!store.equals("jalsavo")) {
                continue;
            }
            PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, store, source);
            mPurchaseList.put(key, purchaseInfo);
        }

        savePurchaseList();
    }

    public void requestRewardForAd(StoreAd ad) {
        mAgent.requestingRewardForAd(ad);
    }

    public void resetAdult() {
        // Removing the signature makes isAdult report false.
        SharedPreferences pref = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("MainStore:AdultSignature");
        editor.apply();
    }

    public void resetAllStateParams() {
        for (StoreCatalog catalog : mCatalogs.values()) {
            catalog.resetAllStateParams();
        }
    }

    public void resetCatalogResources() {
        for (StoreCatalog catalog : mCatalogs.values()) {
            catalog.resetResourceLoader();
        }
    }

    public void resetCatalogs() {
        for (StoreCatalog catalog : mCatalogs.values()) {
            // Each catalog is discarded before the map is rebuilt from the bundle.
            catalog.discard();
        }
        reloadCatalogs();
    }

	public void restorePurchases() {
        // mRestoringPurchases is cleared when the restored invoices have been processed or the
        // restore fails.
        mAgent.restorePurchases();
        mRestoringPurchases = true;
    }

    public void savePointsList() {
        // Writes only mPointsList, not the memory cache. Amounts are stored as longs, as
        // getSignatureForPointsList formats them, and the signature covers the same map that is
        // written, which loadPointsList checks.
        HashMap<String, Object> root = new HashMap<String, Object>();
        HashMap<String, Object> data = new HashMap<String, Object>(mPointsList.size());
        Set<String> identifiers = mPointsList.keySet();

        // create POJO data
        for (String identifier : identifiers) {
            PointsInfo pointsInfo = mPointsList.get(identifier);
            HashMap<String, Object> value = new HashMap<String, Object>();
            value.put("activated", pointsInfo.isActivated());
            value.put("totalAmount", pointsInfo.getTotalAmount());
            value.put("amountUsed", pointsInfo.getAmountUsed());
            if (pointsInfo.getProduct() != null) {
                value.put("product", pointsInfo.getProduct());
            }
            if (pointsInfo.getRefillDate() != null) {
                value.put("refillDate", pointsInfo.getRefillDate());
            }
            data.put(identifier, value);
        }

        String deviceIdentifier = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String signature = getSignatureForPointsList(data, deviceIdentifier);
        root.put("signature", signature);
        root.put("points", data);

        // write to file
        String path = getPathForPointsList();
        BKHashMap.writeDictionaryToFile(root, path);
    }

    public void savePurchaseList() {
        // Serializes mPurchaseList. The signature is computed over the same map that is written,
        // with the device identifier as salt, so loadPurchaseList can recompute it.
        HashMap<String, Object> root = new HashMap<String, Object>();
        HashMap<String, Object> data = new HashMap<String, Object>();
        Set<String> identifiers = mPurchaseList.keySet();

        // create POJO data
        for (String identifier : identifiers) {
            PurchaseInfo purchaseInfo = mPurchaseList.get(identifier);
            HashMap<String, Object> value = new HashMap<String, Object>();
            value.put("receipt", purchaseInfo.getReceipt());
            value.put("type", purchaseInfo.getType());
            value.put("store", purchaseInfo.getStore());
            value.put("source", purchaseInfo.getSource());
            if (purchaseInfo.getPurchaseDate() != null) {
                value.put("purchaseDate", purchaseInfo.getPurchaseDate());
            }
            if (purchaseInfo.getExpiredDate() != null) {
                value.put("expiredDate", purchaseInfo.getExpiredDate());
            }
            if (purchaseInfo.usesPoints()) {
                value.put("usesPoints", new Boolean(true));
            }
            data.put(identifier, value);
        }

        String deviceIdentifier = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String signature = getSignatureForPurchaseList(data, deviceIdentifier);
        root.put("signature", signature);
        root.put("purchases", data);

        // write to file
        String path = getPathForPurchaseList();
        BKHashMap.writeDictionaryToFile(root, path);

        data.clear();
        root.clear();
    }

    public void saveSubscriptionList() {
        // createdDate is written for every subscription, and expiredDate and number only when set.
        // The signature uses the keys and expiry dates of the map written.
        HashMap<String, Object> root = new HashMap<String, Object>();
        HashMap<String, Object> data = new HashMap<String, Object>(mSubscriptionList.size());
        Set<String> identifiers = mSubscriptionList.keySet();

        // create POJO data
        for (Iterator<String> iterator = identifiers.iterator(); iterator.hasNext(); ) {
            String identifier = iterator.next();
            SubscriptionInfo subscription = mSubscriptionList.get(identifier);
            HashMap<String, Object> value = new HashMap<String, Object>();
            value.put("createdDate", subscription.getCreatedDate());
            value.put("product", subscription.getNumber());
            if (subscription.getExpiredDate() != null) {
                value.put("expiredDate", subscription.getExpiredDate());
            }
            if (subscription.getNumber() != null) {
                value.put("number", subscription.getNumber());
            }
            data.put(identifier, value);
        }

        String deviceIdentifier = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String signature = getSignatureForSubscriptionList(data, deviceIdentifier);
        root.put("signature", signature);
        root.put("subscriptions", data);

        // write to file
        String path = getPathForSubscriptionList();
        BKHashMap.writeDictionaryToFile(root, path);
    }

    /**
     * Sets an alarm for each date (repeating every repeat interval, in seconds, when that is not
     * 0) that shows the notification's title and message. Earlier alarms of the notification are
     * cancelled first.
     */
    public void scheduleNotificationWithDates(StoreNotification notification, ArrayList<NotificationDate> dates) {
        SharedPreferences pref = BaseKit.getDefaultPreferences();
        android.app.AlarmManager alarmManager = (android.app.AlarmManager)BaseKit.getApplication().getSystemService(android.content.Context.ALARM_SERVICE);
        String identifier = notification.getIdentifier();

        // Earlier alarms are cancelled first, so a shorter new schedule leaves none of the old
        // indexes behind; 5 old dates followed by 2 new ones would otherwise keep indexes 2 to 4.
        cancelNotificationForIdentifier(identifier);

        for (int index = 0; index < dates.size(); index++) {
            NotificationDate date = dates.get(index);
            android.app.PendingIntent intent = getPendingIntentForNotification(identifier, index, notification.getTitle(), notification.getMessage());
            // The repeat interval is in seconds and AlarmManager takes milliseconds, so 86,400
            // becomes 86,400,000. RTC_WAKEUP uses wall-clock time and wakes the device.
            if (date.getRepeatInterval() > 0) {
                alarmManager.setRepeating(android.app.AlarmManager.RTC_WAKEUP, date.getFireDate().getTime(), date.getRepeatInterval() * 1000L, intent);
            } else {
                alarmManager.set(android.app.AlarmManager.RTC_WAKEUP, date.getFireDate().getTime(), intent);
            }
        }

        java.util.HashSet<String> identifiers = new java.util.HashSet<String>(pref.getStringSet("MainStore:Notifications", new java.util.HashSet<String>()));
        identifiers.add(identifier);
        // The date count is stored so cancelNotificationForIdentifier can rebuild every index.
        pref.edit().putInt(String.format("MainStore:Notification:%s", identifier), dates.size()).putStringSet("MainStore:Notifications", identifiers).apply();
    }

    public void searchCollectionOfName(final String keyword, String prev, String next, Range range, CatalogSortRule sorter, StoreCatalog catalog, RunBlock handler) {
        mAgent.searchCollectionOfName(keyword, prev, next, range, sorter, catalog, handler);
    }

    public void searchShowcaseOfName(final String keyword, String prev, String next, Range range, CatalogSortRule sorter, StoreCatalog catalog, RunBlock handler) {
        mAgent.searchShowcaseOfName(keyword, prev, next, range, sorter, catalog, handler);
    }

    public void setAdult(boolean adult) {
        // The stored value is the device-bound signature rather than a flag, so a preferences file
        // copied to another device does not carry the setting.
        SharedPreferences pref = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = pref.edit();
        if (adult) {
            editor.putString("MainStore:AdultSignature", getAdultSignature());
        }
        else {
            editor.remove("MainStore:AdultSignature");
        }
        editor.apply();
    }

    public void setBgmDisabled(boolean disabled, StoreCatalog catalog) {
        SharedPreferences pref = BaseKit.getDefaultPreferences();
        // Per-catalog key, read by shouldPlayBGMForCatalog.
        String key = String.format("MainStore:BgmDisabled:%s", catalog.getUniqueKey());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, disabled);
        editor.apply();
    }

    public void setDeferredEvent(StoreEvent event) {
        mDeferredEvent = event;
    }

    public void setPointsInfoForPoints(PointsInfo pointsInfo, StorePoints points) {
        // Replaces the entry and saves at once.
        mPointsList.put(points.getIdentifier(), pointsInfo);
        savePointsList();
    }

    public void setPurchaseInfoForProduct(PurchaseInfo purchaseInfo, StoreProduct product) {
        mPurchaseList.put(product.getIdentifier(), purchaseInfo);
        savePurchaseList();
    }

    public void setSession(CloudSession obj) {
        mSession = obj;
    }

    public void setSubscriptionInfoForMembership(SubscriptionInfo subscriptionInfo, StoreMembership membership) {
        mSubscriptionList.put(membership.getIdentifier(), subscriptionInfo);
        saveSubscriptionList();
    }

    public boolean shouldAutorunForCatalog(StoreCatalog catalog) {
        // Autorun happens when the catalog names one and it has not been snoozed for this catalog.
        SharedPreferences pref = BaseKit.getDefaultPreferences();
        String key = String.format("MainStore:SnoozeAutorun:%s", catalog.getUniqueKey());
        boolean disabled = pref.getBoolean(key, false);
        if (catalog.getAutorun() != null && !disabled) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean shouldInformPrivacyNotice() {
        // True when MainApp has a privacy version that ignorePrivacyNotice has not dismissed.
        StoreCatalog catalog = getCatalogForIdentifier("MainApp");
        String privacyVersion = catalog.getPrivacyVersion();
        if (privacyVersion != null && privacyVersion.length() > 0) {
            SharedPreferences pref = BaseKit.getDefaultPreferences();
            String key = String.format("MainStore:IgnorePrivacyNotice:%s", privacyVersion);
            boolean ignorePrivacyNotice = pref.getBoolean(key, false);
            if (!ignorePrivacyNotice) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    public boolean shouldPlayBGMForCatalog(StoreCatalog catalog) {
        // BGM plays when the catalog has a URL and the user has not disabled it for this catalog.
        SharedPreferences pref = BaseKit.getDefaultPreferences();
        String key = String.format("MainStore:BgmDisabled:%s", catalog.getUniqueKey());
        boolean disabled = pref.getBoolean(key, false);
        if (catalog.getBgmURL() != null && !disabled) {
            return true;
        }
        else {
            return false;
        }
    }

    public void snoozeAutorunForCatalog(StoreCatalog catalog) {
        SharedPreferences pref = BaseKit.getDefaultPreferences();
        String key = String.format("MainStore:SnoozeAutorun:%s", catalog.getUniqueKey());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, true);
        editor.apply();
    }

    public void snoozeNewNoticesForCatalog(StoreCatalog catalog) {
        SharedPreferences prefs = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        String key = String.format("MainStore:SnoozeNewNotices:%s", catalog.getUniqueKey());
        editor.putBoolean(key, true);
        editor.apply();
    }

    @Override
    public void storeAgentDidConsumePoints(StoreAgent agent, StorePoints point, PointsInvoice invoice) {
        // Confirms a consume. The total is taken from the server's info and amountUsed is reduced
        // by the confirmed amount, leaving only unconfirmed usage. 30 used locally, an invoice for
        // 30 and a server total of 70 give 70 total and 0 used. The points must be in mPointsList.
        PointsInfo myInfo = mPointsList.get(point.getIdentifier());

        PointsInfo invoiceInfo = invoice.getPointsInfo();
        myInfo.setTotalAmount(invoiceInfo.getTotalAmount());
        myInfo.setAmountUsed(myInfo.getAmountUsed() - invoice.getAmount());

        savePointsList();

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidConsumePoints(this, point, invoice);
            }
        }
    }

    /**
     * App icon downloads from the agent produce no observer call.
     */
    @Override
    public void storeAgentDidDownloadAppIconForIdentifier(StoreAgent agent, final String identifier) {

    }

    @Override
    public void storeAgentDidDownloadCoverImageForIdentifier(StoreAgent agent, final String identifier) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidDownloadCoverImageForIdentifier(this, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidDownloadImageForName(StoreAgent agent, final StoreCatalog catalog, final String name) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidDownloadImageForName(this, catalog, name);
            }
        }
    }

    @Override
    public void storeAgentDidExchangeCoupon(StoreAgent agent, final StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        // Invoices are checked and recorded before observers hear of the exchange.
        didReceiveInvoices(invoices, new RunBlock() {
            @Override
            public void run(Object value) {
                ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>) value;
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidExchangeCoupon(MainStore.this, coupon, invoices);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidExchangeToken(StoreAgent agent, final StoreToken token, ArrayList<PaymentInvoice> invoices) {
        didReceiveInvoices(invoices, new RunBlock() {
            @Override
            public void run(Object value) {
                ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>) value;

                // Only event tokens mark their owner event as done and notify observers; other
                // token types have their invoices processed with no notice here.
                if (token.getType().equals("event")) {
                    StoreEvent event = (StoreEvent) token.getOwner();

                    mEventRecords.put(event.getIdentifier(), event);
                    saveEventRecords();

                    synchronized (mObservers) {
                        ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
                        for (StoreObserver observer : observers) {
                            observer.storeDidSubmitEvent(MainStore.this, event, invoices);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToConsumePointsForAmountWithError(StoreAgent agent, StorePoints points, long amount, int error) {
        // The amount is queued for the points timer to retry.
        PointsUsage usage = new PointsUsage(points.getIdentifier());
        usage.setAmount(amount);
        mDeferredPoints.add(usage);

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToConsumePointsWithError(this, points, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToDownloadAppIconForIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    @Override
    public void storeAgentDidFailToDownloadCatalogWithError(StoreAgent agent, final StoreCatalog catalog, final int error) {
        // Reads the retry flag before clearing it. storeAgentWillStartDownloadCatalog sets the
        // flag, so a failure after the download started is retried, while one before it is not.
        boolean needsToUpdate = catalog.needsToUpdate();
        catalog.setNeedsToUpdate(false);
        // Unlocked first, so the retry's updateCatalog is not skipped.
        catalog.unlock();

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToUpdateCatalogWithError(this, catalog, error);
            }
        }

        if (needsToUpdate) {
            // The retry runs after a short delay through performBlockAfterDelay.
            BaseKit.performBlockAfterDelay(100L, new Runnable() {
                @Override
                public void run() {
                    updateCatalog(catalog);
                }
            });
        }
    }

    @Override
    public void storeAgentDidFailToDownloadCoverImageForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToDownloadCoverImageForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToDownloadFileWithError(StoreAgent agent, StoreFile file, int error) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToDownloadFileWithError(this, file, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToDownloadImageForNameWithError(StoreAgent agent, StoreCatalog catalog, String name, int error) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToDownloadImageForNameWithError(this, catalog, name, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToDownloadItemWithError(StoreAgent agent, StoreItem item, int error) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToDownloadItemWithError(this, item, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToExchangeCouponWithError(StoreAgent agent, StoreCoupon coupon, int error) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToExchangeCouponWithError(this, coupon, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToExchangeTokenWithError(StoreAgent agent, StoreToken token, int error) {
        // Failures of tokens that are not event tokens are not reported.
        if (token.getType().equals("event")) {
            StoreEvent event = (StoreEvent) token.getOwner();

            synchronized (mObservers) {
                ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
                for (StoreObserver observer : observers) {
                    observer.storeDidFailToSubmitEvent(this, event, error);
                }
            }
        }
    }

    @Override
    public void storeAgentDidFailToInquireAdultWithError(StoreAgent agent, int error) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToInquireAdultWithError(this, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToInquireMembershipForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // Waiting callbacks are dropped without being called, so the next inquiry starts a new
        // request.
        mDataHandlers.resetSubscriptionInfoHandlersForIdentifier(identifier);

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToInquireMembershipForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToInquireMembershipsWithError(StoreAgent agent, int error) {
        // Ends the inquiry, so isInquiringMemberships reports false.
        mInquiringMemberships = false;

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToInquireMembershipsWithError(this, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToInquirePointsForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // Waiting points-info callbacks are dropped uncalled, so the next inquiry starts a new
        // request.
        mDataHandlers.resetPointsInfoHandlersForIdentifier(identifier);

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToInquirePointsForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToInquirePointsWithError(StoreAgent agent, int error) {
        // Ends the inquiry, so isInquiringPoints reports false.
        mInquiringPoints = false;

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToInquirePointsWithError(this, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToPurchaseProductListWithError(StoreAgent agent, ArrayList<StoreProduct> products, StorePoints points, int error) {
        // Only the flag is cleared; list purchases keep no product state.
        mPurchasingProduct = false;

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToPurchaseProductListWithError(this, products, points, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToPurchaseProductWithError(StoreAgent agent, StoreProduct product, StorePoints points, int error) {
        // On error 493, retry the purchase with the next available points
        if (error == 493 && mPricingProduct.hasNextPoints()) {
            // Moves to the next points and repeats the purchase with the same product and store.
            // Observers hear nothing until a final result.
            mPricingProduct.useNextPoints();
            mAgent.purchaseProduct(mPricingProduct.getProduct(), mPricingProduct.getStore(), mPricingProduct.getPoints());
            return;
        }

        // Any other error, or no points left to try, ends the purchase.
        didFailToPurchaseProduct(product, points, error);
    }

    @Override
    public void storeAgentDidFailToReceiveAdForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // Waiting ad callbacks are dropped without being called, so the next query starts a new
        // request.
        mDataHandlers.resetAdHandlersForIdentifier(identifier);

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToReceiveAdForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveAppForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // Waiting app callbacks are dropped uncalled; the next query asks again.
        mDataHandlers.resetAppHandlersForIdentifier(identifier);

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToReceiveAppForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveAppListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) {
        // Every identifier of the failed list has its app callbacks dropped.
        for (String identifier : identifiers) {
            mDataHandlers.resetAppHandlersForIdentifier(identifier);
        }

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToReceiveAppListForIdentifiersWithError(this, identifiers, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveCurrentDateWithError(StoreAgent agent, int error) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToReceiveCurrentDateWithError(this, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveEventForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // Waiting event callbacks are dropped uncalled; the next query asks again.
        mDataHandlers.resetEventHandlersForIdentifier(identifier);

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToReceiveEventForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveItemForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // Waiting item callbacks are dropped uncalled, which also frees the identifier for the
        // next batch.
        mDataHandlers.resetItemHandlersForIdentifier(identifier);

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToReceiveItemForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveItemListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) {
        // Every identifier of the failed batch has its item callbacks dropped.
        for (String identifier : identifiers) {
            mDataHandlers.resetItemHandlersForIdentifier(identifier);
        }

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToReceiveItemListForIdentifiersWithError(this, identifiers, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveItemListForProductIdentifierWithError(StoreAgent agent, String identifier, int error) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToReceiveItemListForProductIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveMembershipForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // Waiting membership callbacks are dropped uncalled.
        mDataHandlers.resetMembershipHandlersForIdentifier(identifier);

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToReceiveMembershipForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveMembershipListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) {
        // Every identifier of the failed list has its membership callbacks dropped.
        for (String identifier : identifiers) {
            mDataHandlers.resetMembershipHandlersForIdentifier(identifier);
        }

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToReceiveMembershipListForIdentifiersWithError(this, identifiers, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveNotificationForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // Waiting notification callbacks are dropped uncalled.
        mDataHandlers.resetNotificationHandlersForIdentifier(identifier);

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToReceiveNotificationForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceivePointsForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // Waiting points callbacks are dropped uncalled.
        mDataHandlers.resetPointsHandlersForIdentifier(identifier);

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToReceivePointsForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceivePointsListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) {
        // Every identifier of the failed list has its points callbacks dropped.
        for (String identifier : identifiers) {
            mDataHandlers.resetPointsHandlersForIdentifier(identifier);
        }

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToReceivePointsListForIdentifiersWithError(this, identifiers, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveProductForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // Waiting product callbacks are dropped uncalled, which also frees the identifier for the
        // next batch.
        mDataHandlers.resetProductHandlersForIdentifier(identifier);

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToReceiveProductForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveProductListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) {
        // Every identifier of the failed batch has its product callbacks dropped.
        for (String identifier : identifiers) {
            mDataHandlers.resetProductHandlersForIdentifier(identifier);
        }

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToReceiveProductListForIdentifiersWithError(this, identifiers, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveRewardForAdWithError(StoreAgent agent, StoreAd ad, int error) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToReceiveRewardForAdWithError(this, ad, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveSeriesForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // Waiting series callbacks are dropped uncalled.
        mDataHandlers.resetSeriesHandlersForIdentifier(identifier);

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToReceiveSeriesForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveSeriesListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) {
        // Every identifier of the failed batch has its series callbacks dropped.
        for (String identifier : identifiers) {
            mDataHandlers.resetSeriesHandlersForIdentifier(identifier);
        }

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToReceiveSeriesListForIdentifiersWithError(this, identifiers, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToRegisterCouponWithError(StoreAgent agent, StoreCoupon coupon, int error) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToRegisterCouponWithError(this, coupon, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToRegisterDeviceTokenWithError(StoreAgent agent, String deviceToken, int error) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToRegisterDeviceTokenWithError(this, deviceToken, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToRepairDeviceForOldIdentifierWithError(StoreAgent agent, String oldIdentifier, int error) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToRepairDeviceForOldIdentifierWithError(this, oldIdentifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToRestoreProductsWithError(StoreAgent agent, int error) {
        // Ends the restore, so a new restore can be started.
        mRestoringPurchases = false;

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToRestoreProductsWithError(this, error);
            }
        }
    }

    //--------------------------------------------------------------------------

    @Override
    public void storeAgentDidFailToSubmitDataToURL(StoreAgent storeAgent, HashMap<String,Object> data, Uri url, int statusCode) {
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidFailToSubmitDataToURL(this, data, url, statusCode);
            }
        }
    }

    @Override
    public void storeAgentDidFailToSubmitEventWithError(StoreAgent storeAgent, StoreEvent event, int statusCode) {
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                // A failed submission adds no event record; mEventRecords changes only on the
                // success paths.
                observer.storeDidFailToSubmitEvent(this, event, statusCode);
            }
        }
    }

    @Override
    public void storeAgentDidFailToUnregisterDeviceTokenWithError(StoreAgent storeAgent, String currentToken, int statusCode) {
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidFailToUnregisterDeviceTokenWithError(this, currentToken, statusCode);
            }
        }
    }

    @Override
    public void storeAgentDidFailToUpdateBannerOfNameWithError(StoreAgent storeAgent, StoreCatalog catalog, String identifier, int statusCode) {
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidFailToUpdateBannerOfNameWithError(this, catalog, identifier, statusCode);
            }
        }
    }

    @Override
    public void storeAgentDidFailToUpdateCollectionOfNameWithError(StoreAgent storeAgent, StoreCatalog catalog, String identifier, int statusCode) {
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidFailToUpdateCollectionOfNameWithError(this, catalog, identifier, statusCode);
            }
        }
    }

    @Override
    public void storeAgentDidFailToUpdateProductsForPaymentWithError(StoreAgent storeAgent, HashMap<String,StoreProduct> productList, int statusCode) {
        // Failed products leave the in-flight map, so a later updateProductForPayment can queue
        // them again.
        for (String identifier : productList.keySet()) {
            mUpdatingProducts.remove(identifier);
        }
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidFailToUpdateProductsForPaymentWithError(this, productList, statusCode);
            }
        }
    }

    @Override
    public void storeAgentDidFailToUpdateShowcaseOfNameWithError(StoreAgent storeAgent, StoreCatalog catalog, String identifier, int statusCode) {
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidFailToUpdateShowcaseOfNameWithError(this, catalog, identifier, statusCode);
            }
        }
    }

    @Override
    public void storeAgentDidFinishDownloadCatalog(final StoreAgent storeAgent, final StoreCatalog catalog) {
        // Unzipping runs on the operation queue. The downloaded file is then deleted, and the
        // finish step, which unlocks the catalog and notifies observers, is posted with
        // performBlockOnMainThread.
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                String path = getPathToDownloadForCatalog(catalog);
                catalog.updateWithZippedFile(path);
                BKFileManager.removeItemAtPath(path);
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didFinishDownloadCatalog(catalog);
                    }
                });
            }
        };
        mOperationQueue.addOperation(operation);
    }

    @Override
    public void storeAgentDidFinishDownloadFile(StoreAgent storeAgent, StoreFile file, String path) {
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidFinishDownloadFile(this, file, path);
            }
        }
    }

    @Override
    public void storeAgentDidFinishDownloadItem(StoreAgent storeAgent, StoreItem item) {
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidFinishDownloadItem(this, item);
            }
        }
    }

    @Override
    public void storeAgentDidInquireAdult(StoreAgent storeAgent, boolean isAdult) {
        // The answer is stored before observers hear it, so isAdult already reflects it.
        setAdult(isAdult);
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidInquireAdult(this, isAdult);
            }
        }
    }

    @Override
    public void storeAgentDidInquireMembershipForIdentifier(StoreAgent storeAgent, String identifier, MembershipInvoice invoice) {
        // The info is cached before the waiting callbacks run, so they can read it back through
        // getSubscriptionInfoForMembership.
        cacheSubscriptionInfo(invoice.getSubscriptionInfo());
        for (RunBlock handler : mDataHandlers.getSubscriptionInfoHandlersForIdentifier(identifier)) {
            handler.run(invoice.getSubscriptionInfo());
        }
        mDataHandlers.resetSubscriptionInfoHandlersForIdentifier(identifier);
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidInquireMembershipForIdentifier(this, identifier, invoice);
            }
        }
    }

    @Override
    public void storeAgentDidInquireMemberships(StoreAgent storeAgent, final ArrayList<MembershipInvoice> invoiceList) {
        // Replaces the subscription list with the inquiry result. Invoices are keyed by
        // identifier, so duplicates collapse, and only memberships that resolve locally or from
        // the server are kept, each with its invoice's info.
        final HashMap<String,MembershipInvoice> membershipInvoices = new HashMap<>();
        for (MembershipInvoice invoice : invoiceList) {
            membershipInvoices.put(invoice.getIdentifier(), invoice);
        }

        if (membershipInvoices.size() > 0) {
            ArrayList<String> identifiers = new ArrayList<>(membershipInvoices.keySet());
            queryMembershipListForIdentifiers(identifiers, new RunBlock() {
                @Override
                public void run(Object data) {
                    ArrayList<StoreMembership> membershipList = (ArrayList<StoreMembership>)data;
                    HashMap<String,SubscriptionInfo> subscriptionList = new HashMap<>();
                    for (StoreMembership membership : membershipList) {
                        MembershipInvoice invoice = membershipInvoices.get(membership.getIdentifier());
                        // Each returned membership is matched back to its invoice by identifier.
                        subscriptionList.put(membership.getIdentifier(), invoice.getSubscriptionInfo());
                    }
                    // The list is replaced whole and saved, then the inquiry is marked finished.
                    mSubscriptionList.clear();
                    mSubscriptionList.putAll(subscriptionList);
                    saveSubscriptionList();
                    mInquiringMemberships = false;

                    synchronized (mObservers) {
                        for (StoreObserver observer : new ArrayList<>(mObservers)) {
                            observer.storeDidInquireMemberships(MainStore.this, invoiceList);
                        }
                    }
                }
            });
        }
        else {
            // An empty answer clears the saved subscriptions.
            mSubscriptionList.clear();
            saveSubscriptionList();
            mInquiringMemberships = false;

            synchronized (mObservers) {
                for (StoreObserver observer : new ArrayList<>(mObservers)) {
                    observer.storeDidInquireMemberships(this, invoiceList);
                }
            }
        }
    }

    @Override
    public void storeAgentDidInquirePoints(StoreAgent storeAgent, final ArrayList<PointsInvoice> invoiceList) {
        // Points are handled like memberships, and matching cache entries are also dropped so
        // reads see the new list.
        final HashMap<String,PointsInvoice> pointsInvoices = new HashMap<>();
        for (PointsInvoice invoice : invoiceList) {
            pointsInvoices.put(invoice.getIdentifier(), invoice);
        }

        if (pointsInvoices.size() > 0) {
            ArrayList<String> identifiers = new ArrayList<>(pointsInvoices.keySet());
            queryPointsListForIdentifiers(identifiers, new RunBlock() {
                @Override
                public void run(Object data) {
                    ArrayList<StorePoints> pointsList = (ArrayList<StorePoints>)data;
                    HashMap<String,PointsInfo> pointsMap = new HashMap<>();
                    for (StorePoints points : pointsList) {
                        PointsInvoice invoice = pointsInvoices.get(points.getIdentifier());
                        pointsMap.put(points.getIdentifier(), invoice.getPointsInfo());
                    }
                    // Drops cached infos that the new list now holds, so getPointsInfoForPoints
                    // reads the list.
                    BKHashMap.removeObjectsForKeys(mPointsCache, pointsMap.keySet());
                    mPointsList.clear();
                    mPointsList.putAll(pointsMap);
                    savePointsList();
                    mInquiringPoints = false;

                    synchronized (mObservers) {
                        for (StoreObserver observer : new ArrayList<>(mObservers)) {
                            observer.storeDidInquirePoints(MainStore.this, invoiceList);
                        }
                    }
                }
            });
        }
        else {
            // An empty answer clears the saved points.
            mPointsList.clear();
            savePointsList();
            mInquiringPoints = false;

            synchronized (mObservers) {
                for (StoreObserver observer : new ArrayList<>(mObservers)) {
                    observer.storeDidInquirePoints(this, invoiceList);
                }
            }
        }
    }

    @Override
    public void storeAgentDidInquirePointsForIdentifier(StoreAgent storeAgent, String identifier, PointsInvoice invoice) {
        // The info is stored by the cachePointsInfo rule, scheduled if it has a refill date, then
        // given to every waiting callback.
        cachePointsInfo(invoice.getPointsInfo());
        if (invoice.getPointsInfo().getRefillDate() != null) {
            mScheduledPoints.put(identifier, invoice.getPointsInfo());
        }
        // BKArrayList.safeArray lets this loop run when no callback is waiting.
        for (RunBlock handler : BKArrayList.safeArray(mDataHandlers.getPointsInfoHandlersForIdentifier(identifier))) {
            handler.run(invoice.getPointsInfo());
        }
        mDataHandlers.resetPointsInfoHandlersForIdentifier(identifier);
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidInquirePointsForIdentifier(this, identifier, invoice);
            }
        }
    }

    @Override
    public void storeAgentDidPurchaseProduct(StoreAgent storeAgent, final StoreProduct product, final StorePoints points, final ArrayList<PaymentInvoice> invoiceList) {
        // Invoices are checked and recorded first, and the purchase state is cleared only
        // afterwards, so hasProcessingPurchases stays false until the records are in.
        didReceiveInvoices(invoiceList, new RunBlock() {
            @Override
            public void run(Object data) {
                ArrayList<PaymentInvoice> paymentInvoiceList = (ArrayList<PaymentInvoice>)data;
                mProductToPurchase = null;
                mPricingProduct = null;
                mPurchasingProduct = false;
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<>(mObservers)) {
                        observer.storeDidPurchaseProduct(MainStore.this, product, points, paymentInvoiceList);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidPurchaseProductList(StoreAgent storeAgent, final ArrayList<StoreProduct> productList, final StorePoints points, final ArrayList<PaymentInvoice> invoiceList) {
        didReceiveInvoices(invoiceList, new RunBlock() {
            @Override
            public void run(Object data) {
                ArrayList<PaymentInvoice> paymentInvoiceList = (ArrayList<PaymentInvoice>)data;
                // Only the flag is cleared for list purchases.
                mPurchasingProduct = false;
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<>(mObservers)) {
                        observer.storeDidPurchaseProductList(MainStore.this, productList, points, paymentInvoiceList);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveAdForIdentifier(StoreAgent storeAgent, StoreAd ad, String identifier) {
        // Fetched objects are cached with flag true before observers are told, so observers can
        // read them back; the receive callbacks below follow the same order.
        mCache.cacheAd(ad, true);
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidReceiveAdForIdentifier(this, ad, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveAppForIdentifier(StoreAgent storeAgent, StoreApp app, String identifier) {
        mCache.cacheApp(app, true);
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidReceiveAppForIdentifier(this, app, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveAppListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreApp> appList, ArrayList<String> identifiers) {
        for (StoreApp app : appList) {
            mCache.cacheApp(app, true);
        }
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidReceiveAppListForIdentifiers(this, appList, identifiers);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveCurrentDate(StoreAgent storeAgent, Date currentDate) {
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidReceiveCurrentDate(this, currentDate);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveEventForIdentifier(StoreAgent storeAgent, StoreEvent event, String identifier) {
        mCache.cacheEvent(event, true);
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidReceiveEventForIdentifier(this, event, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveItemForIdentifier(StoreAgent storeAgent, StoreItem item, String identifier) {
        mCache.cacheItem(item, true);
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidReceiveItemForIdentifier(this, item, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveItemListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreItem> itemList, ArrayList<String> identifiers) {
        for (StoreItem item : itemList) {
            mCache.cacheItem(item, true);
        }
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidReceiveItemListForIdentifiers(this, itemList, identifiers);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveItemListForProductIdentifier(StoreAgent storeAgent, ArrayList<StoreItem> itemList, String identifier) {
        // Rewrites the product's item list with the returned items in their returned order and
        // caches the product again; returned items x and y give items [x, y]. If the product is
        // unknown, the items are not cached here.
        StoreProduct product = getProductForIdentifier(identifier);
        if (product != null) {
            ArrayList<String> itemIdentifiers = new ArrayList<>();
            for (StoreItem item : itemList) {
                mCache.cacheItem(item, true);
                itemIdentifiers.add(item.getIdentifier());
            }
            product.setItems(itemIdentifiers);
            mCache.cacheProduct(product, true);
        }
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidReceiveItemListForProductIdentifier(this, itemList, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveMembershipForIdentifier(StoreAgent storeAgent, StoreMembership membership, String identifier) {
        mCache.cacheMembership(membership, true);
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidReceiveMembershipForIdentifier(this, membership, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveMembershipListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreMembership> membershipList, ArrayList<String> identifiers) {
        for (StoreMembership membership : membershipList) {
            mCache.cacheMembership(membership, true);
        }
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidReceiveMembershipListForIdentifiers(this, membershipList, identifiers);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveNotificationForIdentifier(StoreAgent storeAgent, StoreNotification notification, String identifier) {
        mCache.cacheNotification(notification, true);
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidReceiveNotificationForIdentifier(this, notification, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidReceivePointsForIdentifier(StoreAgent storeAgent, StorePoints points, String identifier) {
        mCache.cachePoints(points, true);
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidReceivePointsForIdentifier(this, points, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidReceivePointsListForIdentifiers(StoreAgent storeAgent, ArrayList<StorePoints> pointsList, ArrayList<String> identifiers) {
        for (StorePoints points : pointsList) {
            mCache.cachePoints(points, true);
        }
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidReceivePointsListForIdentifiers(this, pointsList, identifiers);
            }
        }
    }

    @Override
    public void storeAgentDidReceivePortionOfCatalog(StoreAgent storeAgent, StoreCatalog catalog, long receivedBytes) {
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidReceivePortionOfCatalog(this, catalog, receivedBytes);
            }
        }
    }

    @Override
    public void storeAgentDidReceivePortionOfFile(StoreAgent storeAgent, StoreFile file, long receivedBytes) {
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidReceivePortionOfFile(this, file, receivedBytes);
            }
        }
    }

    @Override
    public void storeAgentDidReceivePortionOfItem(StoreAgent storeAgent, StoreItem item, long receivedBytes) {
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidReceivePortionOfItem(this, item, receivedBytes);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveProductForIdentifier(StoreAgent storeAgent, StoreProduct product, String identifier) {
        // Merged into the cached product, so observers get the shared instance.
        product = updateCachedProduct(product);
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidReceiveProductForIdentifier(this, product, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveProductListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreProduct> productList, ArrayList<String> identifiers) {
        // Each product is merged into its cached instance before observers see the list.
        productList = updateCachedProductList(productList);
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidReceiveProductListForIdentifiers(this, productList, identifiers);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // StoreObserver Interface
    ///////////////////////////////////////////////////////////////////////////////

    public interface StoreObserver {
        // Catalog update
        void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long totalBytes);
        /**
         * req carries the receivedBytes value from storeAgentDidReceivePortionOfCatalog.
         */
        void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long req);
        /**
         * Called after the zip is unpacked and the catalog unlocked.
         */
        void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog);
        /**
         * The catalog is already unlocked here; a retry may follow if the download had started.
         */
        void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int resultCode);
        // Shelf Update
        void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String collectionName);
        void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String collectionName, int resultCode);
        void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String bannerName);
        void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String bannerName, int resultCode);
        void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String showcaseName);
        void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String showcaseName, int resultCode);
        // File download
        void storeWillStartDownloadFile(MainStore store, StoreFile file, long totalBytes);
        /**
         * req carries the receivedBytes value from the agent.
         */
        void storeDidReceivePortionOfFile(MainStore store, StoreFile file, long req);
        void storeDidFinishDownloadFile(MainStore store, StoreFile file, String path);
        void storeDidFailToDownloadFileWithError(MainStore store, StoreFile file, int resultCode);
        // Item download
        void storeWillStartDownloadItem(MainStore store, StoreItem item, long req);
        /**
         * req carries the receivedBytes value from the agent.
         */
        void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long req);
        void storeDidFinishDownloadItem(MainStore store, StoreItem item);
        void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int resultCode);
        // Cover Image download
        void storeDidDownloadCoverImageForIdentifier(MainStore store, String identifier);
        void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String identifier, int resultCode);
        // Image download
        void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String imageName);
        void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String imageName, int resultCode);
        // App Icon download
        void storeDidDownloadAppIconForIdentifier(MainStore store, String identifier);
        void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String identifier, int resultCode);
        // Payments
        void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> products);
        void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> products, int resultCode);
        void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> invoices);
        /**
         * product is the one remembered by purchaseProduct.
         */
        void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints points, int resultCode);
        void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> products, StorePoints points, ArrayList<PaymentInvoice> invoices);
        void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> products, StorePoints points, int resultCode);
        /**
         * invoices are those whose products were found and processed.
         */
        void storeDidCompleteProcessingPurchases(MainStore store, ArrayList<PaymentInvoice> invoices);
        void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int resultCode);
        void storeDidRestoreProducts(MainStore store, ArrayList<PaymentInvoice> invoices);
        void storeDidFailToRestoreProductsWithError(MainStore store, int resultCode);
        // Coupons
        void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices);
        void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int resultCode);
        void storeDidExchangeCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices);
        void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon coupon, int resultCode);
        // Points
        void storeDidConsumePoints(MainStore store, StorePoints points, PointsInvoice invoice);
        void storeDidFailToConsumePointsWithError(MainStore store, StorePoints points, int resultCode);
        void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String identifier);
        void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> pointsList, ArrayList<String> identifiers);
        void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String identifier, int resultCode);
        void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int resultCode);
        /**
         * Sent after mPointsList has been replaced with the inquiry result and saved.
         */
        void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> invoices);
        void storeDidFailToInquirePointsWithError(MainStore store, int resultCode);
        void storeDidInquirePointsForIdentifier(MainStore store, String identifier, PointsInvoice invoice);
        void storeDidFailToInquirePointsForIdentifierWithError(MainStore store, String identifier, int resultCode);
        void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> invoices);
        void storeDidFailToInquireMembershipsWithError(MainStore store, int resultCode);
        void storeDidInquireMembershipForIdentifier(MainStore store, String identifier, MembershipInvoice invoice);
        void storeDidFailToInquireMembershipForIdentifierWithError(MainStore store, String identifier, int resultCode);
        void storeDidInquireAdult(MainStore store, boolean adult);
        void storeDidFailToInquireAdultWithError(MainStore store, int resultCode);
        // ProductList
        void storeDidReceiveProductListForIdentifiers(MainStore store, ArrayList<StoreProduct> products, ArrayList<String> identifiers);
        void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int resultCode);
        void storeDidReceiveProductForIdentifier(MainStore store, StoreProduct product, String identifier);
        void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String identifier, int resultCode);
        void storeDidReceiveItemListForProductIdentifier(MainStore store, ArrayList<StoreItem> items, String productIdentifier);
        void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String productIdentifier, int resultCode);
        // Device
        void storeDidRepairDeviceForOldIdentifier(MainStore store, String oldIdentifier);
        void storeDidFailToRepairDeviceForOldIdentifierWithError(MainStore store, String oldIdentifier, int resultCode);
        // Items
        void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> items, ArrayList<String> identifiers);
        void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int resultCode);
        void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String identifier);
        void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String identifier, int resultCode);
        // Memberships
        void storeDidReceiveMembershipListForIdentifiers(MainStore store, ArrayList<StoreMembership> memberships, ArrayList<String> identifiers);
        void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int resultCode);
        void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership membership, String identifier);
        void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String identifier, int resultCode);
        // Apps
        void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> apps, ArrayList<String> identifiers);
        void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int resultCode);
        void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String identifier);
        void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String identifier, int resultCode);
        // Series
        void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers);
        void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int resultCode);
        void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String identifier);
        void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String identifier, int resultCode);
        // Invoice
        void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice invoice, ArrayList<PaymentInvoice> allInvoices);
        /**
         * allInvoices are the invoices the agent returned for the token.
         */
        void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, ArrayList<PaymentInvoice> allInvoices);
        // Notifications
        void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String identifier);
        void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String identifier, int resultCode);
        void storeDidRegisterDeviceToken(MainStore store, String deviceToken);
        void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String deviceToken, int resultCode);
        void storeDidUnregisterDeviceToken(MainStore store, String deviceToken);
        void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String deviceToken, int resultCode);
        // Ads
        void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String system);
        void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String system, int resultCode);
        void storeDidReceiveRewardForAd(MainStore store, StoreAd ad, ArrayList<PaymentInvoice> invoices);
        void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd ad, int resultCode);
        // Date
        void storeDidReceiveCurrentDate(MainStore store, Date currentDate);
        void storeDidFailToReceiveCurrentDateWithError(MainStore store, int resultCode);
        // Events
        void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String identifier);
        void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String identifier, int resultCode);
        /**
         * invoices is empty when the event was submitted without a token.
         */
        void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> invoices);
        /**
         * Sent both for a failed token exchange of an event token and for a failed submission.
         */
        void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int resultCode);
        // Data
        void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> data, Uri url, HashMap<String, Object> result);
        void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> data, Uri url, int resultCode);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // StoreAgent.Delegate Methods
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public void storeAgentDidReceiveRewardForAd(StoreAgent agent, final StoreAd ad, ArrayList<PaymentInvoice> invoices) {
        // Reward invoices are checked and recorded before observers hear of the reward.
        didReceiveInvoices(invoices, new RunBlock() {
            @Override
            public void run(Object o) {
                ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>)o;
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidReceiveRewardForAd(MainStore.this, ad, invoices);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveSeriesForIdentifier(StoreAgent agent, StoreSeries series, String identifier) {
        // Cached with flag true before observers are told.
        mCache.cacheSeries(series, true);
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidReceiveSeriesForIdentifier(MainStore.this, series, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveSeriesListForIdentifiers(StoreAgent agent, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {
        for (StoreSeries series : seriesList) {
            mCache.cacheSeries(series, true);
        }
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidReceiveSeriesListForIdentifiers(MainStore.this, seriesList, identifiers);
            }
        }
    }

    @Override
    public void storeAgentDidRegisterCoupon(StoreAgent agent, final StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        // Coupon invoices are recorded before observers hear of the registration.
        didReceiveInvoices(invoices, new RunBlock() {
            @Override
            public void run(Object o) {
                ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>)o;
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidRegisterCoupon(MainStore.this, coupon, invoices);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidRegisterDeviceToken(StoreAgent agent, String deviceToken) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidRegisterDeviceToken(MainStore.this, deviceToken);
            }
        }
    }

    @Override
    public void storeAgentDidRepairDeviceForOldIdentifier(StoreAgent agent, String oldIdentifier) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidRepairDeviceForOldIdentifier(MainStore.this, oldIdentifier);
            }
        }
    }

    @Override
    public void storeAgentDidRequestToCompletePurchasesWithInvoices(StoreAgent agent, ArrayList<ProductInvoice> invoices) {
        processProductInvoices(invoices, new RunBlock() {
            @Override
            public void run(Object o) {
                ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>)o;
                didCompleteProcessingPurchases(invoices);
            }
        });
    }

    @Override
    public void storeAgentDidRestoreProducts(StoreAgent agent, ArrayList<ProductInvoice> invoices) {
        // Restored purchases are recorded before mRestoringPurchases is cleared and observers are
        // told.
        processProductInvoices(invoices, new RunBlock() {
            @Override
            public void run(Object o) {
                ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>)o;
                mRestoringPurchases = false;
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidRestoreProducts(MainStore.this, invoices);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidSubmitDataToURL(StoreAgent agent, HashMap<String, Object> data, Uri url, HashMap<String, Object> results) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidSubmitDataToURL(MainStore.this, data, url, results);
            }
        }
    }

    @Override
    public void storeAgentDidSubmitEvent(StoreAgent agent, StoreEvent event, StoreToken token) {
        // With a token, the event is exchanged first and recorded in storeAgentDidExchangeToken.
        // Without one, it is recorded and reported here with no invoices.
        if (token != null) {
            mAgent.exchangeToken(token);
        } else {
            mEventRecords.put(event.getIdentifier(), event);
            saveEventRecords();
            synchronized (mObservers) {
                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                for (StoreObserver observer : observers) {
                    observer.storeDidSubmitEvent(MainStore.this, event, new ArrayList<PaymentInvoice>());
                }
            }
        }
    }

    @Override
    public void storeAgentDidUnregisterDeviceToken(StoreAgent agent, String deviceToken) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidUnregisterDeviceToken(MainStore.this, deviceToken);
            }
        }
    }

    @Override
    public void storeAgentDidUpdateBannerOfName(StoreAgent agent, StoreCatalog catalog, String bannerName) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidUpdateBannerOfName(MainStore.this, catalog, bannerName);
            }
        }
    }

    @Override
    public void storeAgentDidUpdateCollectionOfName(StoreAgent agent, StoreCatalog catalog, String collectionName) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidUpdateCollectionOfName(MainStore.this, catalog, collectionName);
            }
        }
    }

    @Override
    public void storeAgentDidUpdateProductsForPayment(StoreAgent agent, HashMap<String, StoreProduct> products) {
        // Updated products leave the in-flight map so later changes can be queued.
        for (String identifier : products.keySet()) {
            mUpdatingProducts.remove(identifier);
        }
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidUpdateProductsForPayment(MainStore.this, products);
            }
        }
    }

    @Override
    public void storeAgentDidUpdateShowcaseOfName(StoreAgent agent, StoreCatalog catalog, String showcaseName) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidUpdateShowcaseOfName(MainStore.this, catalog, showcaseName);
            }
        }
    }

    @Override
    public void storeAgentWillStartDownloadCatalog(StoreAgent agent, StoreCatalog catalog, long totalBytes) {
        // Marks the catalog, so a failure from here on triggers a retry.
        catalog.setNeedsToUpdate(true);
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeWillUpdateCatalog(MainStore.this, catalog, totalBytes);
            }
        }
    }

    @Override
    public void storeAgentWillStartDownloadFile(StoreAgent agent, StoreFile file, long totalBytes) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeWillStartDownloadFile(MainStore.this, file, totalBytes);
            }
        }
    }

    @Override
    public void storeAgentWillStartDownloadItem(StoreAgent agent, StoreItem item, long totalBytes) {
        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeWillStartDownloadItem(MainStore.this, item, totalBytes);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////////

    public void unloadCatalogForIdentifier(String identifier) {
        // Uses the same naming rule as loadCatalogForIdentifier; nothing happens if no catalog is
        // loaded under the name.
        String catalogIdentifier = identifier;
        if (PapyrusCatalog.getAppIDForIdentifier(identifier) == null) {
            catalogIdentifier = PapyrusCatalog.getIdentifierForAppID(mIdentifier, identifier);
        }
        mCatalogs.remove(catalogIdentifier);
    }

    public void updateCatalog(StoreCatalog catalog) {
        // The lock stops a second download of the same catalog from starting; the finish or
        // failure path releases it.
        if (!catalog.isLocked()) {
            String dstPath = getPathToDownloadForCatalog(catalog);
            mAgent.downloadCatalog(catalog, dstPath);
            // The date is set when the download is requested, so the hourly check does not request
            // it again while it runs.
            catalog.setLastUpdatedDate(new Date());
            catalog.lock();
        }
    }

    public void updateBundleCatalogs() {
        // Only bundle catalogs that are already loaded are updated.
        ArrayList<String> catalogs = getBundleCatalogIdentifiers();
        for (String identifier : catalogs) {
            StoreCatalog catalog = mCatalogs.get(identifier);
            if (catalog != null) {
                this.updateCatalog(catalog);
            }
        }
    }

    public void updateCollectionOfName(String identifier, String collectionName, Range range, CatalogSortRule sortRule, StoreCatalog catalog, RunBlock cb) {
        mAgent.updateCollectionOfName(identifier, collectionName, range, sortRule, catalog, cb);
    }

    public void updateBannerOfName(String identifier, String bannerName, StoreCatalog catalog, RunBlock cb) {
        mAgent.updateBannerOfName(identifier, bannerName, catalog, cb);
    }

    public void updateShowcaseOfName(String identifier, String showcaseName, Range range, CatalogSortRule sortRule, StoreCatalog catalog, RunBlock cb) {
        mAgent.updateShowcaseOfName(identifier, showcaseName, range, sortRule, catalog, cb);
    }

    public void updateProductForPayment(StoreProduct product) {
        // Skips products already queued or in flight. The first product added to an empty queue
        // schedules updateDeferredProducts after a delay, and products added meanwhile join it; A,
        // B and C added in a row make one update of A, B and C.
        if (mProductsToUpdate.contains(product.getIdentifier())) return;
        if (mUpdatingProducts.get(product.getIdentifier()) != null) return;
        mProductsToUpdate.add(product.getIdentifier());
        // The first queued product schedules one batched update for all products queued meanwhile
        if (mProductsToUpdate.size() == 1) {
            BaseKit.performBlockAfterDelay(200L, new Runnable() {
                @Override
                public void run() {
                    updateDeferredProducts();
                }
            });
        }
    }

    public void updateDeferredProducts() {
        // Products that no longer resolve are dropped. The rest move from the queue to the
        // in-flight map before the agent call, and the success or failure callback removes them.
        HashMap<String, StoreProduct> products = new HashMap<>();
        for (String identifier : mProductsToUpdate) {
            StoreProduct product = getProductForIdentifier(identifier);
            if (product != null) {
                products.put(identifier, product);
            }
        }
        mProductsToUpdate.clear();
        mUpdatingProducts.putAll(products);
        mAgent.updateProductsForPayment(products);
    }

    public void submitDataToURL(HashMap<String, Object> data, Uri url) {
        mAgent.submitDataToURL(data, url);
    }

    public void submitEvent(StoreEvent event) {
        mAgent.submitEvent(event);
    }

    public void unregisterDeviceToken(String deviceToken) {
        mAgent.unregisterDeviceToken(deviceToken);
    }
}
