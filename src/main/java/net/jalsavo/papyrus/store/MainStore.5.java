package net.jalsavo.papyrus.store;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.ThreadUtils;
import net.jalsavo.papyrus.cloud.CloudSession;

public class MainStore extends    BKSingleInstance
                       implements StoreAgent.Delegate {

    protected ArrayList<StoreObserver> mObservers;

    protected StoreAgent       mAgent;
    protected boolean          mRestoringPurchases;
    protected OperationQueue   mOperationQueue;

    protected StoreDataHandler    mDataHandlers;
    protected Timer               mUpdateTimer;
    protected HashMap<String, StoreCatalog>      mCatalogs;
    protected HashMap<String, PurchaseInfo> mPurchaseList;
    protected HashMap<String, SubscriptionInfo>  mSubscriptionList;
    protected HashMap<String, PointsInfo>        mPointsList;
    protected ArrayList<String>                  mProductsToQuery;
    protected ArrayList<String>                  mSeriesToQuery;

    private StoreEvent mDeferredEvent;
    private CloudSession mSession;

    // / @name Querying Items

    public void queryPointsForIdentifier(final String identifier, final RunBlock handler)
    {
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

    public void queryProductForIdentifier(final String identifier, final boolean forceUpdate, final RunBlock handler)
    {
        Runnable opHandler = new Runnable() {
            @Override
            public void run() {
                StoreProduct tempProduct = null;
                if (!forceUpdate) {
                    tempProduct = getProductForIdentifier(identifier);
                }
                if (tempProduct == null || (tempProduct.itemAddable() && BKNetwork.isNetworkReachable())) {

                    // Handler 설정
                    boolean first = !mDataHandlers.hasProductHandlersForIdentifier(identifier);
                    mDataHandlers.setProductHandler(handler, identifier);

                    if (first) {

                        boolean addIdentifier = false;
                        synchronized (mProductsToQuery) {
                            mProductsToQuery.add(identifier);
                            if (mProductsToQuery.size() == 1) {
                                addIdentifier = true;
                            }
                        }

                        if (addIdentifier) {

                            // Waiting for others..
                            ThreadUtils.sleep(200);

                            // Waiting queue
                            synchronized (mProductsToQuery) {
                                final ArrayList<String> identifiers = new ArrayList<String>(mProductsToQuery);

                                // Responder
                                RunBlock complete = new RunBlock() {
                                    public void run(Object context) {
                                        ArrayList<StoreProduct> products = (ArrayList<StoreProduct>) context;
                                        products = updateCachedProductList(products);
                                        for (StoreProduct product : products) {
                                            ArrayList<RunBlock> productHandlers = mDataHandlers.getProductHandlersForIdentifier(product.getIdentifier());
                                            for (RunBlock completion : productHandlers) {
                                                completion.run(product);
                                            }
                                            mDataHandlers.resetProductHandlersForIdentifier(product.getIdentifier());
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
        mAgent.registerCoupon(coupon);
    }

    public void registerDeviceToken(String deviceToken) {
        mAgent.registerDeviceToken(deviceToken);
    }

    public void release() {
        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }
    }

    public void reloadCatalogs() {
        mCatalogs = new HashMap<String, StoreCatalog>();
        for (String identifier : getBundleCatalogIdentifiers()) {
            StoreCatalog catalog = new StoreCatalog(identifier, getDefaultStore());
            Log.d("MainStore", String.format("Catalog: %s, Version %s", catalog.getTitle(), catalog.getVersion()));
            mCatalogs.put(catalog.getIdentifier(), catalog);
        }
    }

    public void removeAllPointsInfos() {
        mPointsList.clear();
        savePointsList();
    }

    public void removeAllPurchaseInfos() {
        mPurchaseList.clear();
        savePurchaseList();
    }

    public void removeAllSubscriptionInfos() {
        mSubscriptionList.clear();
        saveSubscriptionList();
    }

    public void removeObserver(StoreObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    public void removePointsInfoForPoints(StorePoints points) {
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
            catalog.discard();
        }
        reloadCatalogs();
    }

	public void restorePurchases() {
        mAgent.restorePurchases();
        mRestoringPurchases = true;
    }

    public void savePointsList() {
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

    public void scheduleNotificationWithDates(StoreNotification notification, ArrayList<NotificationDate> dates) {
    }

    public void searchCollectionOfName(final String keyword, String prev, String next, Range range, CatalogSortRule sorter, StoreCatalog catalog, RunBlock handler) {
        mAgent.searchCollectionOfName(keyword, prev, next, range, sorter, catalog, handler);
    }

    public void searchShowcaseOfName(final String keyword, String prev, String next, Range range, CatalogSortRule sorter, StoreCatalog catalog, RunBlock handler) {
        mAgent.searchShowcaseOfName(keyword, prev, next, range, sorter, catalog, handler);
    }

    public void setAdult(boolean adult) {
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
        String key = pref.getString("MainStore:BgmDisabled:%s", catalog.getUniqueKey());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, disabled);
        editor.apply();
    }

    public void setDeferredEvent(StoreEvent event) {
        mDeferredEvent = event;
    }

    public void setPointsInfoForPoints(PointsInfo pointsInfo, StorePoints points) {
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
        SharedPreferences pref = BaseKit.getDefaultPreferences();
        String key = pref.getString("MainStore:SnoozeAutorun:%s", catalog.getUniqueKey());
        boolean disabled = pref.getBoolean(key, false);
        if (catalog.getAutorun() != null && !disabled) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean shouldInformPrivacyNotice() {
        StoreCatalog catalog = getCatalogForIdentifier("MainApp");
        String privacyVersion = catalog.getPrivacyVersion();
        if (privacyVersion != null && privacyVersion.length() > 0) {
            SharedPreferences pref = BaseKit.getDefaultPreferences();
            String key = pref.getString("MainStore:IgnorePrivacyNotice:%s", privacyVersion);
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
        SharedPreferences pref = BaseKit.getDefaultPreferences();
        String key = pref.getString("MainStore:BgmDisabled:%s", catalog.getUniqueKey());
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
        String key = pref.getString("MainStore:SnoozeNewNotices:%s", catalog.getUniqueKey());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, true);
        editor.apply();
    }
}
