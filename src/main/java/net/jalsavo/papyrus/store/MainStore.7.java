package net.jalsavo.papyrus.store;

import android.net.Uri;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;

/**
 * Singleton store that receives StoreAgent callbacks. Each callback first updates local state and
 * caches, then relays the event to every registered StoreObserver, so observers always see the
 * updated state.
 */
public class MainStore
    extends BKSingleInstance
        implements StoreAgent.Delegate
{
    /**
     * Guarded by its own monitor. Callbacks iterate over a copy, so an observer can add or remove
     * observers during a callback without a ConcurrentModificationException.
     */
    protected ArrayList<StoreObserver> mObservers;

    protected OperationQueue mOperationQueue;

    protected StoreCache mCache;

    /**
     * Products whose payment update is in flight, keyed by product identifier. An entry is removed
     * when the update fails.
     */
    protected HashMap<String,StoreProduct> mUpdatingProducts;
    protected StoreProduct mProductToPurchase;
    protected PricingProduct mPricingProduct;
    protected boolean mPurchasingProduct;

    protected boolean mInquiringMemberships;
    protected HashMap<String,SubscriptionInfo> mSubscriptionList;

    protected boolean mInquiringPoints;
    protected HashMap<String,PointsInfo> mPointsList;
    /**
     * Per-identifier points filled by single inquiries. Entries are dropped when a full points
     * inquiry returns newer info for the same identifier.
     */
    protected HashMap<String, PointsInfo> mPointsCache;

    /**
     * Points whose info carries a refill date, keyed by identifier. Only a single-identifier
     * inquiry adds to it.
     */
    protected HashMap<String,PointsInfo> mScheduledPoints;

    protected StoreDataHandler mDataHandlers;

    //--------------------------------------------------------------------------

    @Override
    public void storeAgentDidFailToSubmitDataToURL(StoreAgent storeAgent, HashMap<String,Object> data, Uri url, int statusCode) {
        synchronized (mObservers) {
            // The copy is taken under the lock. The monitor is reentrant, so an observer that
            // changes mObservers on this thread would otherwise break the iteration.
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidFailToSubmitDataToURL(this, data, url, statusCode);
            }
        }
    }

    @Override
    public void storeAgentDidFailToSubmitEventWithError(StoreAgent storeAgent, StoreEvent event, int statusCode) {
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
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
        // Clear the in-flight marks before notifying, so observers reacting to the failure can
        // request these products again.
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
        // Unzipping can be slow, so it runs on the operation queue rather than the calling thread.
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                String path = getPathToDownloadForCatalog(catalog);
                // The catalog must be updated from the zip before the zip is deleted. The file is
                // deleted even if the update used only part of it.
                catalog.updateWithZippedFile(path);
                BKFileManager.removeItemAtPath(path);
                // Completion is reported on the main thread, after the catalog has been updated
                // and the zip deleted.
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
        // Store the flag before notifying, so observers that read it get the new value.
        setAdult(isAdult);
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidInquireAdult(this, isAdult);
            }
        }
    }

    @Override
    public void storeAgentDidInquireMembershipForIdentifier(StoreAgent storeAgent, String identifier, MembershipInvoice invoice) {
        // Cache first, then run the waiting handlers once each. Resetting afterwards means a later
        // inquiry for this identifier starts with no handlers.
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
        // Keyed by identifier. If two invoices share an identifier, the later one in the list
        // wins.
        final HashMap<String,MembershipInvoice> membershipInvoices = new HashMap<>();
        for (MembershipInvoice invoice : invoiceList) {
            membershipInvoices.put(invoice.getIdentifier(), invoice);
        }

        // The whole subscription list is replaced, not merged. An empty answer clears and saves it
        // directly, with no membership query.
        if (membershipInvoices.size() > 0) {
            ArrayList<String> identifiers = new ArrayList<>(membershipInvoices.keySet());
            queryMembershipListForIdentifiers(identifiers, new RunBlock() {
                @Override
                public void run(Object data) {
                    ArrayList<StoreMembership> membershipList = (ArrayList<StoreMembership>)data;
                    HashMap<String,SubscriptionInfo> subscriptionList = new HashMap<>();
                    // Only identifiers that come back as memberships keep a subscription entry.
                    // Invoices whose membership is not returned are dropped.
                    for (StoreMembership membership : membershipList) {
                        MembershipInvoice invoice = membershipInvoices.get(membership.getIdentifier());
                        subscriptionList.put(membership.getIdentifier(), invoice.getSubscriptionInfo());
                    }
                    mSubscriptionList.clear();
                    mSubscriptionList.putAll(subscriptionList);
                    saveSubscriptionList();
                    // The inquiring flag is cleared only inside this callback, after the list is
                    // saved, so it stays set until the membership query answers.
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
        // Keyed by identifier. If two invoices share an identifier, the later one in the list
        // wins.
        final HashMap<String,PointsInvoice> pointsInvoices = new HashMap<>();
        for (PointsInvoice invoice : invoiceList) {
            pointsInvoices.put(invoice.getIdentifier(), invoice);
        }

        // As with memberships, the points list is replaced wholesale. An empty answer clears it
        // and leaves mPointsCache untouched.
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
                    // Drop older per-identifier cache entries for the identifiers being refreshed,
                    // so the cache holds nothing older than mPointsList.
                    BKHashMap.removeObjectsForKeys(mPointsCache, pointsMap.keySet());
                    mPointsList.clear();
                    mPointsList.putAll(pointsMap);
                    savePointsList();
                    // The inquiring flag is cleared only after the list is saved, just before
                    // observers are notified.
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
        cachePointsInfo(invoice.getPointsInfo());
        // Only points with a refill date are scheduled. An entry already there for this identifier
        // is replaced, but one is never removed here.
        if (invoice.getPointsInfo().getRefillDate() != null) {
            mScheduledPoints.put(identifier, invoice.getPointsInfo());
        }
        // A null handler list counts as empty. Handlers run before observers and are reset
        // afterwards, so each one is called at most once.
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
        // Purchase state is reset only after the invoices have been processed. Observers get the
        // processed invoice list, not the raw one.
        didReceiveInvoices(invoiceList, new RunBlock() {
            @Override
            public void run(Object data) {
                ArrayList<PaymentInvoice> paymentInvoiceList = (ArrayList<PaymentInvoice>)data;
                // All three purchase fields are cleared together, so a new purchase can start from
                // a clean state.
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
        // Invoices are processed before observers are told of the purchase.
        didReceiveInvoices(invoiceList, new RunBlock() {
            @Override
            public void run(Object data) {
                ArrayList<PaymentInvoice> paymentInvoiceList = (ArrayList<PaymentInvoice>)data;
                // Only the in-progress flag is cleared here. mProductToPurchase and
                // mPricingProduct are left as they are.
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
        // The StoreCache is updated before observers are notified, so lookups made during the
        // callback find the new object.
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
        // Every received app is cached before observers run. The identifiers are passed through
        // unchanged and may not match the list one to one.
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
        // Items are cached and attached only when the product is already known locally. Observers
        // are notified either way.
        StoreProduct product = getProductForIdentifier(identifier);
        if (product != null) {
            ArrayList<String> itemIdentifiers = new ArrayList<>();
            for (StoreItem item : itemList) {
                mCache.cacheItem(item, true);
                itemIdentifiers.add(item.getIdentifier());
            }
            // The product's item list is replaced by the received identifiers, in the order
            // received. An empty list clears it.
            product.setItems(itemIdentifiers);
            // Recache the product so that the new item list is kept.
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
        // updateCachedProduct's result is what observers receive, so they see the instance it
        // returns rather than necessarily the one the agent passed.
        product = updateCachedProduct(product);
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidReceiveProductForIdentifier(this, product, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveProductListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreProduct> productList, ArrayList<String> identifiers) {
        // Observers receive the list returned by updateCachedProductList rather than the list the
        // agent passed.
        productList = updateCachedProductList(productList);
        synchronized (mObservers) {
            for (StoreObserver observer : new ArrayList<>(mObservers)) {
                observer.storeDidReceiveProductListForIdentifiers(this, productList, identifiers);
            }
        }
    }
}
