package net.jalsavo.papyrus.store;

import android.content.SharedPreferences;
import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;

/**
 * Singleton that receives every StoreAgent callback, updates its own bookkeeping (points, event
 * records, in-progress flags, pending data handlers) and then passes the result on to each
 * registered StoreObserver.
 */
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {

    // Member Variables

    protected ArrayList<PointsUsage> mDeferredPoints;
    /**
     * Keyed by event identifier; a later record for the same identifier replaces the earlier one.
     */
    protected HashMap<String, StoreEvent> mEventRecords;
    protected boolean mInquiringMemberships;
    protected boolean mInquiringPoints;
    /**
     * Keyed by points identifier, the same key that StorePoints.getIdentifier() returns.
     */
    protected HashMap<String, PointsInfo> mPointsList;
    protected PricingProduct mPricingProduct;
    protected boolean mPurchasingProduct;
    protected boolean mRestoringPurchases;
    /**
     * Also serves as the lock for every observer notification in this class.
     */
    protected ArrayList<StoreObserver> mObservers;
    protected StoreAgent mAgent;
    protected StoreDataHandler mDataHandlers;

    /**
     * Marks the catalog in the default preferences. apply() updates the in-memory preferences at
     * once and writes to disk in the background, so a crash right after this call can lose the
     * flag.
     */
    public void snoozeNewNoticesForCatalog(StoreCatalog catalog) {
        SharedPreferences prefs = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        String key = prefs.getString("MainStore:SnoozeNewNotices:%s", catalog.getUniqueKey());
        editor.putBoolean(key, true);
        editor.apply();
    }

    @Override
    public void storeAgentDidConsumePoints(StoreAgent agent, StorePoints point, PointsInvoice invoice) {
        // Assumes the points were loaded into mPointsList before consumption started.
        PointsInfo myInfo = mPointsList.get(point.getIdentifier());

        PointsInfo invoiceInfo = invoice.getPointsInfo();
        // The total comes from the invoice and is not recomputed from local amounts.
        myInfo.setTotalAmount(invoiceInfo.getTotalAmount());
        myInfo.setAmountUsed(myInfo.getAmountUsed() - invoice.getAmount());

        // Persisted before observers are told, so an observer that reloads the list sees the new
        // amounts.
        savePointsList();

        // The lock is held while observers run, so another thread registering or removing an
        // observer waits until every callback has returned.
        synchronized (mObservers) {
            // A copy is iterated so an observer can add or remove observers from inside its
            // callback without a ConcurrentModificationException on mObservers.
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidConsumePoints(this, point, invoice);
            }
        }
    }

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
        // Observers run only once didReceiveInvoices calls the block, and they get the list passed
        // to the block, not the raw invoices from the agent.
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

                // Only tokens of type "event" are handled; any other token type is accepted
                // without recording anything or notifying anyone.
                if (token.getType().equals("event")) {
                    // For "event" tokens the owner must be a StoreEvent, or this cast throws
                    // ClassCastException.
                    StoreEvent event = (StoreEvent) token.getOwner();

                    // The record is saved before observers are told of the submission, so the
                    // stored records already include this event when they react.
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
        // A failed consumption is queued as deferred usage rather than dropped. Each failure adds
        // its own entry, so two failures for the same points leave two entries.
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
        // The flag is read before it is cleared; otherwise a pending update request would be lost
        // by the reset below.
        boolean needsToUpdate = catalog.needsToUpdate();
        catalog.setNeedsToUpdate(false);
        // Unlocked before observers run, so an observer can start a new download of this catalog
        // from its failure callback.
        catalog.unlock();

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToUpdateCatalogWithError(this, catalog, error);
            }
        }

        // A pending update is retried 100 ms later rather than at once, so updateCatalog does not
        // run again from inside this failure callback.
        if (needsToUpdate) {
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
        // Handlers waiting on this identifier are reset before observers are told of the failure.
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
        // Cleared before observers run, so an observer that checks the flag sees no membership
        // inquiry in progress.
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
        // Handlers waiting on this identifier are reset before observers are told of the failure.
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
        // Cleared before observers run, so an observer that checks the flag sees no points inquiry
        // in progress.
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
        // Cleared before observers run, so an observer can start another purchase from its failure
        // callback.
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
            // Moves mPricingProduct on to its next points source before the retry.
            mPricingProduct.useNextPoints();
            // The retry uses the product, store and points held in mPricingProduct, not the
            // product and points passed to this callback.
            mAgent.purchaseProduct(mPricingProduct.getProduct(), mPricingProduct.getStore(), mPricingProduct.getPoints());
            // Returning here keeps observers from hearing of a failure while the retry is still
            // pending. Only 493 with no points left, or any other error, reaches
            // didFailToPurchaseProduct.
            return;
        }

        didFailToPurchaseProduct(product, points, error);
    }

    @Override
    public void storeAgentDidFailToReceiveAdForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        mDataHandlers.resetEventHandlersForIdentifier(identifier);

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToReceiveEventForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveAppForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        mDataHandlers.resetEventHandlersForIdentifier(identifier);

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToReceiveEventForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveAppListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) {
        // Every identifier in the failed batch is reset. With an empty list nothing is reset, but
        // observers are still notified.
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
        // Every identifier in the failed batch is reset. With an empty list nothing is reset, but
        // observers are still notified.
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
        // Every identifier in the failed batch is reset. With an empty list nothing is reset, but
        // observers are still notified.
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
        // Every identifier in the failed batch is reset. With an empty list nothing is reset, but
        // observers are still notified.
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
        // Every identifier in the failed batch is reset. With an empty list nothing is reset, but
        // observers are still notified.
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
        // Every identifier in the failed batch is reset. With an empty list nothing is reset, but
        // observers are still notified.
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
        // Cleared before observers run, so an observer can start another restore from its failure
        // callback.
        mRestoringPurchases = false;

        synchronized (mObservers) {
            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
            for (StoreObserver observer : observers) {
                observer.storeDidFailToRestoreProductsWithError(this, error);
            }
        }
    }

}
