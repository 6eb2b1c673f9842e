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

public class MainStore extends BKSingleInstance implements
        StoreAgent.Delegate
 {

    protected AppSettings mAppSettings;
    protected ArrayList<StoreObserver> mObservers;
    protected StoreAgent mAgent;
    protected StoreCache mCache;
    protected StoreDataHandler mDataHandlers;
    protected OperationQueue mOperationQueue;
    protected ArrayList<String> mProductsToQuery;
    protected ArrayList<String> mSeriesToQuery;
    protected ArrayList<String> mItemsToQuery;
    protected ArrayList<String> mProductsToUpdate;
    protected HashMap<String,StoreProduct> mUpdatingProducts;
    private String mIdentifier;
    private String mBasePath;
    protected HashMap<String,StoreCatalog> mCatalogs;
    protected HashMap<String,PointsInfo> mPointsCache;
    protected HashMap<String,SubscriptionInfo> mSubscriptionCache;
    protected HashMap<String,PurchaseInfo> mPurchaseList;
    protected HashMap<String,PointsInfo> mPointsList;
    protected StoreProduct mProductToPurchase;
    protected PricingProduct mPricingProduct;
    protected boolean mInquiringMemberships;
    protected boolean mInquiringPoints;
    protected boolean mRestoringPurchases;
    protected boolean mPurchasingProduct;
    protected HashMap<String,PointsInfo> mScheduledPoints;
    protected HashMap<String,SubscriptionInfo> mSubscriptionList;
    protected ArrayList<PointsUsage> mDeferredPoints;
    protected ArrayList<ProductInvoice> mProcessingPurchases;
    protected HashMap<String,StoreEvent> mEventRecords;
    protected HashMap<String,ArrayList<String>> mEventTickets;
    private StoreEvent mDeferredEvent;
    private CloudSession mSession;
    protected Timer mUpdateTimer;
    protected Timer mPointsTimer;

    // ************************************************************************************
    // [MainStore] Miscellaneous
    // ************************************************************************************

    public boolean downloadCoverImageForIdentifier(String identifier) {
        if (getDefaultCatalog().getResourceLoader().downloadCoverImageForIdentifier(identifier)) {
            return true;
        }
        return false;
    }

    public void downloadCoverImageForIdentifier(String identifier, StoreCatalog catalog) {
        mAgent.downloadCoverImageForIdentifier(identifier, catalog);
    }

    public PapyrusImage getCoverImageForIdentifier(String identifier) {
        String filename = String.format("%s_cover.jpg", identifier);
        for (StoreCatalog catalog : mCatalogs.values()) {
            PapyrusImage coverImage = catalog.getResourceImageNamed(filename);
            if (coverImage != null) {
                return coverImage;
            }
        }
        return null;
    }

    public PapyrusImage getCoverImageForIdentifier(String identifier, boolean adult) {
        StoreItem item = getItemForIdentifier(identifier);
        if (item != null) {
            if (item.adultOnly() && (!adult && !this.isAdult())) {
                return getCoverImageForAdult();
            }
            return getCoverImageForItem(item, "normal");
        } else {
            return getCoverImageForIdentifier(identifier);
        }
    }

    // ************************************************************************************
    // [MainStore] File Management
    // ************************************************************************************

    private String getBundlePathForIdentifier(String identifier) {
        if (identifier != null) {
            String catalogsPath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Catalogs");
            return BKString.getStringByAppendingPathComponent(catalogsPath, identifier);
        } else {
            return "catalogs";
        }
    }

    private ArrayList<String> getDirectoriesAtBundlePath(String bundlePath, boolean isBuiltin) {
        ArrayList<String> directories = new ArrayList<>();
        try {
            if (!isBuiltin) {
                for (String fileName : BKFileManager.getContentsOfDirectoryAtPath(bundlePath)) {
                    String filePath = BKString.getStringByAppendingPathComponent(bundlePath, fileName);
                    if (BKFileManager.directoryExistsAtPath(filePath)) {
                        directories.add(fileName);
                    }
                }
            } else {
                for (String fileName : BaseKit.getAssetManager().list(bundlePath)) {
                    directories.add(fileName);
                }
            }
        } catch (Exception e) {
            // ignore...
        }
        return directories;
    }

    private ArrayList<String> getIdentifiersAtBundlePath(String bundlePath, String appID, boolean isBuiltin) {
        ArrayList<String> identifiers = new ArrayList<>();
        for (String directory : getDirectoriesAtBundlePath(bundlePath, isBuiltin)) {
            String directoryTo = BKString.getStringByAppendingPathComponent(bundlePath, directory);
            String catalogTo = BKString.getStringByAppendingPathComponent(directoryTo, "catalog.bon");
            if ((isBuiltin && BKAssetManager.fileExistsAtPath(catalogTo)) || (BKFileManager.fileExistsAtPath(catalogTo))) {
                if (appID != null) {
                    identifiers.add(PapyrusCatalog.getIdentifierForAppID(appID, directory));
                } else {
                    identifiers.add(directory);
                }
            } else {
                // A directory without a catalog is treated as an app folder holding nested catalogs
                ArrayList<String> result = getIdentifiersAtBundlePath(directoryTo, directory, isBuiltin);
                if (result.size() > 0) {
                    identifiers.addAll(result);
                }
            }
        }
        return identifiers;
    }

    private String getPathForEventRecords() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "events.xml");
    }

    private String getPathForEventTickets() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "tickets.xml");
    }

    private String getPathForPointsList() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "points.xml");
    }

    private String getPathForProcessingPurchases() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "processing-purchases.xml");
    }

    private String getPathForPurchaseList() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "purchases.xml");
    }

    private String getPathForSubscriptionList() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "subscriptions.xml");
    }

    private String getPathToDownloadForCatalog(StoreCatalog catalog) {
        String downloadsPath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Downloads");
        return BKString.getStringByAppendingPathComponent(downloadsPath, catalog.getIdentifier());
    }

    // ************************************************************************************
    // [MainStore] Ticket Management
    // ************************************************************************************

    private void loadEventRecords() {
        HashMap<String,Object> data = BKHashMap.getDictionaryWithContentsOfFile(getPathForEventRecords());
        ArrayList<String> identifiers = BKHashMap.getSafeArrayForKey(data, "events");
        mEventRecords = new HashMap<>(identifiers.size());
        String signature = BKHashMap.getStringForKey(data, "signature");
        if (signature == null) {
            return;
        }
        if (!getSignatureForEventRecords(identifiers, BKDevice.getCurrentDevice().getUniqueIdentifier()).equals(signature)) {
            return;
        }
        for (String identifier : identifiers) {
            StoreEvent event = getEventForIdentifier(identifier);
            if (event != null) {
                mEventRecords.put(identifier, event);
            }
        }
    }

    private void loadEventTickets() {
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
        ArrayList sortedIdentifiers = BKArrayList.getSortedArray(identifiers);
        StringBuilder builder = new StringBuilder();
        for (String identifier : (ArrayList<String>) sortedIdentifiers) {
            builder.append(identifier);
        }
        String deviceType = BKDevice.getCurrentDevice().getType();
        return BKString.md5String(builder.append(salt).append(deviceType).toString());
    }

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

    private String getSignatureForPurchaseList(HashMap<String,Object> purchases, String salt) {
        ArrayList sortedKeys = BKArrayList.getSortedArray(purchases.keySet());
        StringBuilder builder = new StringBuilder();
        for (String key : (ArrayList<String>) sortedKeys) {
            HashMap item = BKHashMap.getDictionaryForKey(purchases, key);
            String receipt = BKHashMap.getStringForKey(item, "receipt");
            Date expiredDate = BKHashMap.getDateForKey(item, "expiredDate");
            boolean usesPoints = BKHashMap.getBoolForKey(item, "usesPoints");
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
        HashMap<String,Object> data = BKHashMap.getDictionaryWithContentsOfFile(getPathForPointsList());
        HashMap<String,Object> points = BKHashMap.getSafeDictionaryForKey(data, "points");
        mPointsList = new HashMap<>(points.size());
        mPointsCache = new HashMap<>();
        mDeferredPoints = new ArrayList<>();
        mScheduledPoints = new HashMap<>();
        String signature = BKHashMap.getStringForKey(data, "signature");
        if (signature == null) {
            return;
        }
        if (!getSignatureForPointsList(points, BKDevice.getCurrentDevice().getUniqueIdentifier()).equals(signature)) {
            return;
        }
        for (String key : points.keySet()) {
            HashMap<String,Object> item = BKHashMap.getDictionaryForKey(points, key);
            boolean activated = BKHashMap.getBoolForKey(item, "activated");
            Number totalAmount = BKHashMap.getNumberForKey(item, "totalAmount");
            Number amountUsed = BKHashMap.getNumberForKey(item, "amountUsed");
            String product = BKHashMap.getStringForKey(item, "product");
            Date refillDate = BKHashMap.getDateForKey(item, "refillDate");
            PointsInfo pointsInfo = new PointsInfo(key);
            pointsInfo.setActivated(activated);
            pointsInfo.setTotalAmount(totalAmount.longValue());
            pointsInfo.setAmountUsed(amountUsed.longValue());
            pointsInfo.setProduct(product);
            pointsInfo.setRefillDate(refillDate);
            mPointsList.put(key, pointsInfo);
            if (pointsInfo.getAmountUsed() > 0) {
                PointsUsage pointsUsage = new PointsUsage(key);
                pointsUsage.setAmount(pointsInfo.getAmountUsed());
                mDeferredPoints.add(pointsUsage);
            }
        }
    }

    private void cachePointsInfo(PointsInfo pointsInfo) {
        if (mPointsList.containsKey(pointsInfo.getIdentifier())) {
            mPointsList.put(pointsInfo.getIdentifier(), pointsInfo);
        } else {
            mPointsCache.put(pointsInfo.getIdentifier(), pointsInfo);
        }
    }

    private void cacheSubscriptionInfo(SubscriptionInfo subscriptionInfo) {
        if (mSubscriptionList.containsKey(subscriptionInfo.getIdentifier())) {
            mSubscriptionList.put(subscriptionInfo.getIdentifier(), subscriptionInfo);
        } else {
            mSubscriptionCache.put(subscriptionInfo.getIdentifier(), subscriptionInfo);
        }
    }

    final void didReceiveInvoices(ArrayList<PaymentInvoice> invoices, RunBlock handler) {
        ArrayList<PaymentInvoice> waitingInvoices = new ArrayList<>(invoices);
        ArrayList<PaymentInvoice> validInvoices = new ArrayList<>();
        for (PaymentInvoice invoice_ : invoices) {
            if (invoice_ instanceof ProductInvoice) {
                ProductInvoice invoice = (ProductInvoice)invoice_;
                queryProductForIdentifier(invoice.getIdentifier(), false, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        validInvoices.add(invoice);
                        waitingInvoices.remove(invoice);
                        if (waitingInvoices.size() == 0) {
                            handler.run(validInvoices);
                        }
                    }
                });
            } else if (invoice_ instanceof MembershipInvoice) {
                MembershipInvoice invoice = (MembershipInvoice)invoice_;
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
                        PointsInfo pointsInfo = mPointsList.get(points.getIdentifier());
                        if (pointsInfo != null) {
                            invoice.getPointsInfo().setAmountUsed(pointsInfo.getAmountUsed());
                        }
                        cachePointsInfo(invoice.getPointsInfo());
                        savePointsList();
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
        if (waitingInvoices.size() == 0) {
            handler.run(validInvoices);
        }
    }

    private String getAdultSignature() {
        return BKString.md5String("ADULT-" + BKDevice.getCurrentDevice().getUniqueIdentifier() + BKDevice.getCurrentDevice().getType());
    }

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
        HashMap<String,ProductInvoice> mapping = new HashMap<>();
        for (ProductInvoice invoice : invoices) {
            mapping.put(invoice.getIdentifier(), invoice);
        }
        return new ArrayList<>(mapping.keySet());
    }

    private ArrayList<String> getBundleCatalogIdentifiers() {
        ArrayList<String> identifiers;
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
        long value = BaseKit.getDefaultPreferences().getLong("MainStore:LastRestoredTime", 0);
        return (value > 0) ? new Date(value) : null;
    }

    private void handlePointsTimer() {
        if (BKNetwork.isNetworkReachable()) {
            processDeferredPoints();
            processScheduledPoints();
        }
    }

    private void handleUpdateTimer() {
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
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidCompleteProcessingPurchases(this, invoices);
            }
        }
    }

    private void didFinishDownloadCatalog(StoreCatalog catalog) {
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
        return getMainStoreForIdentifier(null);
    }

    public static MainStore getMainStoreForIdentifier(String identifier) {
        if (sMainStores == null) {
            sMainStores = new HashMap<>();
        }
        String key = (identifier != null ? identifier : "__MAIN__");
        MainStore store =  sMainStores.get(key);
        if (store == null) {
            String libraryPath = BaseKit.getPathForLibraryDirectory();
            String basePath = BKString.getStringByAppendingPathComponent(libraryPath, "Store");
            if (identifier != null) {
                basePath = BKString.getStringByAppendingPathComponent(libraryPath, identifier);
            }
            store = new MainStore(basePath, identifier);
            sMainStores.put(key, store);
        }
        store.lockRef();
        return store;
    }

    public MainStore(String basePath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier);
        mObservers = new ArrayList<>();
        mAgent = new StoreAgent(this.getDefaultStore(), identifier);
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

        loadPurchaseList();
        loadProcessingPurchases();
        loadSubscriptionList();
        loadPointsList();
        loadEventRecords();
        loadEventTickets();

        startUpdateTimer();
        startPointsTimer();

    }

}
