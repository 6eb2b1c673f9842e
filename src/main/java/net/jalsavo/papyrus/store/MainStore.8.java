package net.jalsavo.papyrus.store;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;

/**
 * Singleton facade over the store. It forwards requests to mAgent. As the agent's delegate, it
 * turns each agent callback into cache updates, local bookkeeping and StoreObserver notifications.
 * Every notification copies mObservers while holding its lock and loops over the copy. An observer
 * that removes itself, or adds another observer, from inside a callback on the same thread
 * therefore does not disturb the loop.
 */
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {

    ///////////////////////////////////////////////////////////////////////////////
    // StoreObserver Interface
    ///////////////////////////////////////////////////////////////////////////////

    public interface StoreObserver {
        // Catalog update
        void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long totalBytes);
        void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long req);
        void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog);
        /**
         * Each request has a success callback and a matching ...WithError callback that carries
         * the agent's result code. An observer learns the outcome only by handling both.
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
        void storeDidReceivePortionOfFile(MainStore store, StoreFile file, long req);
        void storeDidFinishDownloadFile(MainStore store, StoreFile file, String path);
        void storeDidFailToDownloadFileWithError(MainStore store, StoreFile file, int resultCode);
        // Item download
        void storeWillStartDownloadItem(MainStore store, StoreItem item, long req);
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
        void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints points, int resultCode);
        void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> products, StorePoints points, ArrayList<PaymentInvoice> invoices);
        void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> products, StorePoints points, int resultCode);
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
        void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> invoices);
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
        // The agent's invoices go through didReceiveInvoices first. Observers are told only once
        // that step calls back, and they get the list it hands over.
        didReceiveInvoices(invoices, new RunBlock() {
            @Override
            public void run(Object o) {
                // This shadows the parameter, so observers get the processed list rather than the
                // one the agent delivered.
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
        // The series is cached before observers run, so an observer that reads it from the cache
        // inside its callback finds it.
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
        // Every series in the list is cached before any observer is notified.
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
        // As with ad rewards, observers get the list returned by didReceiveInvoices, not the
        // agent's raw list.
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
        // Product invoices are converted by processProductInvoices. Completion is reported with
        // the resulting PaymentInvoice list.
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
        processProductInvoices(invoices, new RunBlock() {
            @Override
            public void run(Object o) {
                ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>)o;
                // The flag is cleared only after invoice processing finishes and before observers
                // are notified, so observers already see the restore as finished.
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
        // When a token comes back, it is exchanged instead. The event is then neither recorded nor
        // reported to observers on this path.
        if (token != null) {
            mAgent.exchangeToken(token);
        } else {
            // Records are keyed by event identifier, so resubmitting an event replaces its earlier
            // record. The records are saved right away.
            mEventRecords.put(event.getIdentifier(), event);
            saveEventRecords();
            synchronized (mObservers) {
                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                for (StoreObserver observer : observers) {
                    // On this path observers always get an empty, non-null invoice list.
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
        // Only identifiers present in the returned map leave mUpdatingProducts. An identifier the
        // agent leaves out stays marked as in flight, and updateProductForPayment keeps ignoring
        // it.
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
        // The catalog is marked before observers are notified, so they already see it as needing
        // an update.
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
        // This accepts either a full catalog identifier or a bare app ID. When no app ID can be
        // extracted, the argument is treated as an app ID and combined with mIdentifier to form
        // the key. Removing a key that is not loaded does nothing.
        String catalogIdentifier = identifier;
        if (PapyrusCatalog.getAppIDForIdentifier(identifier) == null) {
            catalogIdentifier = PapyrusCatalog.getIdentifierForAppID(mIdentifier, identifier);
        }
        mCatalogs.remove(catalogIdentifier);
    }

    public void updateCatalog(StoreCatalog catalog) {
        // A locked catalog is skipped entirely. While it stays locked, repeated calls start no
        // second download.
        if (!catalog.isLocked()) {
            String dstPath = getPathToDownloadForCatalog(catalog);
            mAgent.downloadCatalog(catalog, dstPath);
            // The date records when the download was requested, not when it finished or whether it
            // succeeded.
            catalog.setLastUpdatedDate(new Date());
            catalog.lock();
        }
    }

    public void updateBundleCatalogs() {
        // Bundle catalogs that are not loaded in mCatalogs are skipped without notice.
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
        // Two guards apply: the product is already queued for the next batch, or it was already
        // sent and is awaiting the agent's reply. In either case the call does nothing.
        if (mProductsToUpdate.contains(product.getIdentifier())) return;
        if (mUpdatingProducts.get(product.getIdentifier()) != null) return;
        mProductsToUpdate.add(product.getIdentifier());
        // The first queued product schedules one batched update for all products queued meanwhile
        if (mProductsToUpdate.size() == 1) {
            // Calls made within the 200 ms window join a single request. For example, three calls
            // within 200 ms produce one agent call with three products; later calls only add to
            // the queue.
            BaseKit.performBlockAfterDelay(200L, new Runnable() {
                @Override
                public void run() {
                    updateDeferredProducts();
                }
            });
        }
    }

    public void updateDeferredProducts() {
        // This runs from the delayed block. Emptying the queue lets the next
        // updateProductForPayment call schedule a fresh batch.
        HashMap<String, StoreProduct> products = new HashMap<>();
        for (String identifier : mProductsToUpdate) {
            StoreProduct product = getProductForIdentifier(identifier);
            // Identifiers with no known product are dropped here. They leave the queue but are
            // never marked as updating, so a later call can queue them again.
            if (product != null) {
                products.put(identifier, product);
            }
        }
        mProductsToUpdate.clear();
        // Products are marked as in flight before the request goes out, so calls for them that
        // arrive before the agent replies are ignored.
        mUpdatingProducts.putAll(products);
        // The agent is called even when no queued identifier resolved to a product and the map is
        // empty.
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

    ///////////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////////

    protected HashMap<String, StoreCatalog> mCatalogs;
    protected StoreAgent mAgent;
    /**
     * This is combined with bare app IDs to build catalog keys in unloadCatalogForIdentifier.
     */
    private String mIdentifier;
    /**
     * Notifications lock this list and loop over a copy of it.
     */
    protected ArrayList<StoreObserver> mObservers;
    /**
     * Cleared when a restore's invoices have been processed, before observers hear of it.
     */
    protected boolean mRestoringPurchases;
    /**
     * Identifiers waiting for the next delayed batch. updateProductForPayment keeps it free of
     * duplicates.
     */
    protected ArrayList<String> mProductsToUpdate;
    /**
     * Products sent to the agent for payment update and not yet returned, keyed by product
     * identifier.
     */
    protected HashMap<String, StoreProduct> mUpdatingProducts;
    /**
     * The last event submitted without a token, per event identifier, saved by saveEventRecords
     * after each change.
     */
    protected HashMap<String, StoreEvent> mEventRecords;
    protected StoreCache mCache;
}
