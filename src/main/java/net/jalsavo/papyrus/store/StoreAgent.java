/*
 * Fronts the store backend and the payment stores. Each public query, update or download method
 * builds a StoreRequest, stamps it with the session key, the settings and the app identifier, and
 * runs it on a URLConnection inside an OperationQueue limited to four operations. Connection and
 * stream callbacks run on the request's own run loop, where they write file bytes or buffer reply
 * data; results are then handed through BaseKit.performBlockOnMainThread to dispatchers that parse
 * the reply, update the StoreCatalog, and call the request's RunBlock handler and the Delegate.
 * mRequests maps each live connection or stream to its request, and the isDownloading and cancel
 * methods rely on that map alone. Purchases, restores, points, coupons and tokens go instead to
 * the PaymentAgents in mPaymentAgents, whose callbacks are matched back to the pending state held
 * in mPurchasingProducts, mProductsRequests, mRestoringStores and mProcessingHandlers before they
 * reach the Delegate.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.papyrus.PapyrusImageRegistry;
import net.jalsavo.papyrus.PapyrusSettings;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.FileHandle;
import net.jalsavo.papyrus.basekit.FtpStream;
import net.jalsavo.papyrus.basekit.HttpStream;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLConnection;
import net.jalsavo.papyrus.basekit.URLResponse;
import net.jalsavo.papyrus.basekit.URLStream;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.payment.BogusPaymentAgent;
import net.jalsavo.papyrus.payment.JalsavoPaymentAgent;
import net.jalsavo.papyrus.payment.GooglePaymentAgent;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.OneStorePaymentAgent;
import net.jalsavo.papyrus.payment.PaymentAgent;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PaymentProduct;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;

/**
 * Acts as the delegate of every connection, stream and payment agent it creates, so all network
 * and payment replies come back through the callback methods of this class and are translated into
 * Delegate calls.
 */
public class StoreAgent implements URLConnection.Delegate, URLStream.Delegate, PaymentAgent.Delegate, JalsavoPaymentAgent.Delegate {
    /**
     * May be null. Every outgoing callback checks it first. Without it, requests carry no session
     * key and getSettings falls back to AppSettings.getMainSettings.
     */
    private Delegate mDelegate;
    /**
     * The first entry of the payment store list. It is also the store given to a product whose
     * reply lists no stores, unless that product is free of charge.
     */
    private String mDefaultStore;
    /**
     * Sent as the app ID of every request, and passed as the second constructor argument to every
     * payment agent this class creates, including those made by disablePaymentStore.
     */
    private String mIdentifier;
    /**
     * Each sent request holds one operation for its whole life, because the operation blocks in
     * RunLoop.run until the request's run loop is stopped.
     */
    protected OperationQueue mOperationQueue;
    /**
     * Pending product-price queries from updateProductsForPayment. Access is guarded by
     * synchronizing on the list itself. An entry is removed once every store it asked has
     * answered.
     */
    protected ArrayList<StoreProductsRequest> mProductsRequests;
    /**
     * Keys are URLConnection or URLStream objects and values are their requests. A remote-transfer
     * file request moves from its connection key to a stream key partway through. Every read and
     * write synchronizes on this map.
     */
    protected HashMap<Object, StoreRequest> mRequests = new HashMap<>();
    /**
     * Keyed by store name. It always holds the default store and "jalsavo".
     */
    protected HashMap<String, PaymentAgent> mPaymentAgents;
    /**
     * Product identifier to the product being bought. purchaseProduct and purchaseProductList fill
     * it, and the matching purchase callback removes the entry. A second purchase of the same
     * identifier before the reply overwrites the first entry.
     */
    protected HashMap<String, StoreProduct> mPurchasingProducts;
    protected HashMap<String, StoreProduct> mRegisteringProducts;
    /**
     * Stores asked by restorePurchases that have not answered yet. When it becomes empty, the
     * restore result goes to the delegate.
     */
    protected ArrayList<String> mRestoringStores;
    /**
     * Invoices collected from the stores that have answered during the current restore. It is
     * cleared once the last store answers, so the next restore starts empty.
     */
    protected ArrayList<ProductInvoice> mInvoicesRestoring;
    /**
     * Pending RunBlocks, keyed by invoice identifier for processPurchase and by token code for
     * processToken. Both kinds share this one map, so an invoice identifier equal to a token code
     * would pick up the other's handler.
     */
    protected HashMap<String, RunBlock> mProcessingHandlers;

    /**
     * Receives every result. All calls are guarded by a null check. Error codes are the HTTP
     * status when it is not 200, 501 when reply data cannot be built, -1001 for transport or file
     * errors, or the payment agent's own status.
     */
    public interface Delegate {
        /**
         * Read each time a request is built, so a request carries the session key current when it
         * was sent. Payment agents reach the same session through getSessionForPaymentAgent.
         */
        CloudSession getSessionForStoreAgent(StoreAgent storeAgent);

        /**
         * Asked for each request and for each payment agent. When there is no delegate,
         * AppSettings.getMainSettings is used instead.
         */
        AppSettings getSettingsForStoreAgent(StoreAgent storeAgent);

        void storeAgentDidConsumePoints(StoreAgent storeAgent, StorePoints storePoints, PointsInvoice pointsInvoice);

        void storeAgentDidDownloadAppIconForIdentifier(StoreAgent storeAgent, String identifier);

        void storeAgentDidDownloadCoverImageForIdentifier(StoreAgent storeAgent, String identifier);

        void storeAgentDidDownloadImageForName(StoreAgent storeAgent, StoreCatalog storeCatalog, String name);

        void storeAgentDidExchangeCoupon(StoreAgent storeAgent, StoreCoupon storeCoupon, ArrayList<PaymentInvoice> invoices);

        void storeAgentDidExchangeToken(StoreAgent storeAgent, StoreToken storeToken, ArrayList<PaymentInvoice> invoices);

        void storeAgentDidFailToConsumePointsForAmountWithError(StoreAgent storeAgent, StorePoints storePoints, long amount, int errorCode);

        void storeAgentDidFailToDownloadAppIconForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode);

        void storeAgentDidFailToDownloadCatalogWithError(StoreAgent storeAgent, StoreCatalog storeCatalog, int errorCode);

        void storeAgentDidFailToDownloadCoverImageForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode);

        void storeAgentDidFailToDownloadFileWithError(StoreAgent storeAgent, StoreFile storeFile, int errorCode);

        void storeAgentDidFailToDownloadImageForNameWithError(StoreAgent storeAgent, StoreCatalog storeCatalog, String name, int errorCode);

        void storeAgentDidFailToDownloadItemWithError(StoreAgent storeAgent, StoreItem storeItem, int errorCode);

        void storeAgentDidFailToExchangeCouponWithError(StoreAgent storeAgent, StoreCoupon storeCoupon, int errorCode);

        void storeAgentDidFailToExchangeTokenWithError(StoreAgent storeAgent, StoreToken storeToken, int errorCode);

        void storeAgentDidFailToInquireAdultWithError(StoreAgent storeAgent, int errorCode);

        void storeAgentDidFailToInquireMembershipForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode);

        void storeAgentDidFailToInquireMembershipsWithError(StoreAgent storeAgent, int errorCode);

        void storeAgentDidFailToInquirePointsForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode);

        void storeAgentDidFailToInquirePointsWithError(StoreAgent storeAgent, int errorCode);

        /**
         * An entry of products is null when its identifier was not registered through
         * purchaseProductList or purchaseProduct.
         */
        void storeAgentDidFailToPurchaseProductListWithError(StoreAgent storeAgent, ArrayList<StoreProduct> products, StorePoints storePoints, int errorCode);

        /**
         * storeProduct is null when the identifier was not registered by purchaseProduct.
         */
        void storeAgentDidFailToPurchaseProductWithError(StoreAgent storeAgent, StoreProduct storeProduct, StorePoints storePoints, int errorCode);

        void storeAgentDidFailToReceiveAdForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode);

        void storeAgentDidFailToReceiveAppForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode);

        void storeAgentDidFailToReceiveAppListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int errorCode);

        void storeAgentDidFailToReceiveCurrentDateWithError(StoreAgent storeAgent, int errorCode);

        void storeAgentDidFailToReceiveEventForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode);

        void storeAgentDidFailToReceiveItemForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode);

        void storeAgentDidFailToReceiveItemListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int errorCode);

        void storeAgentDidFailToReceiveItemListForProductIdentifierWithError(StoreAgent storeAgent, String productIdentifier, int errorCode);

        void storeAgentDidFailToReceiveMembershipForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode);

        void storeAgentDidFailToReceiveMembershipListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int errorCode);

        void storeAgentDidFailToReceiveNotificationForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode);

        void storeAgentDidFailToReceivePointsForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode);

        void storeAgentDidFailToReceivePointsListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int errorCode);

        void storeAgentDidFailToReceiveProductForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode);

        void storeAgentDidFailToReceiveProductListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int errorCode);

        void storeAgentDidFailToReceiveRewardForAdWithError(StoreAgent storeAgent, StoreAd storeAd, int errorCode);

        void storeAgentDidFailToReceiveSeriesForIdentifierWithError(StoreAgent storeAgent, String identifier, int errorCode);

        void storeAgentDidFailToReceiveSeriesListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int errorCode);

        void storeAgentDidFailToRegisterCouponWithError(StoreAgent storeAgent, StoreCoupon storeCoupon, int errorCode);

        void storeAgentDidFailToRegisterDeviceTokenWithError(StoreAgent storeAgent, String deviceToken, int errorCode);

        void storeAgentDidFailToRepairDeviceForOldIdentifierWithError(StoreAgent storeAgent, String oldIdentifier, int errorCode);

        void storeAgentDidFailToRestoreProductsWithError(StoreAgent storeAgent, int errorCode);

        /**
         * postData and uri are the values given to submitDataToURL. Failures here come only from
         * the connection, never from reply parsing beyond buildData.
         */
        void storeAgentDidFailToSubmitDataToURL(StoreAgent storeAgent, HashMap<String, Object> postData, Uri uri, int errorCode);

        void storeAgentDidFailToSubmitEventWithError(StoreAgent storeAgent, StoreEvent storeEvent, int errorCode);

        void storeAgentDidFailToUnregisterDeviceTokenWithError(StoreAgent storeAgent, String deviceToken, int errorCode);

        void storeAgentDidFailToUpdateBannerOfNameWithError(StoreAgent storeAgent, StoreCatalog storeCatalog, String name, int errorCode);

        void storeAgentDidFailToUpdateCollectionOfNameWithError(StoreAgent storeAgent, StoreCatalog storeCatalog, String name, int errorCode);

        void storeAgentDidFailToUpdateProductsForPaymentWithError(StoreAgent storeAgent, HashMap<String, StoreProduct> products, int errorCode);

        void storeAgentDidFailToUpdateShowcaseOfNameWithError(StoreAgent storeAgent, StoreCatalog storeCatalog, String name, int errorCode);

        void storeAgentDidFinishDownloadCatalog(StoreAgent storeAgent, StoreCatalog storeCatalog);

        /**
         * path is the final location that the temporary file was moved to before this call.
         */
        void storeAgentDidFinishDownloadFile(StoreAgent storeAgent, StoreFile storeFile, String path);

        void storeAgentDidFinishDownloadItem(StoreAgent storeAgent, StoreItem storeItem);

        void storeAgentDidInquireAdult(StoreAgent storeAgent, boolean isAdult);

        void storeAgentDidInquireMembershipForIdentifier(StoreAgent storeAgent, String identifier, MembershipInvoice membershipInvoice);

        void storeAgentDidInquireMemberships(StoreAgent storeAgent, ArrayList<MembershipInvoice> membershipInvoices);

        void storeAgentDidInquirePoints(StoreAgent storeAgent, ArrayList<PointsInvoice> pointsInvoices);

        void storeAgentDidInquirePointsForIdentifier(StoreAgent storeAgent, String identifier, PointsInvoice pointsInvoice);

        /**
         * The product is looked up in mPurchasingProducts and may be null. invoices are passed on
         * from the payment agent unchanged.
         */
        void storeAgentDidPurchaseProduct(StoreAgent storeAgent, StoreProduct storeProduct, StorePoints storePoints, ArrayList<PaymentInvoice> invoices);

        void storeAgentDidPurchaseProductList(StoreAgent storeAgent, ArrayList<StoreProduct> products, StorePoints storePoints, ArrayList<PaymentInvoice> invoices);

        void storeAgentDidReceiveAdForIdentifier(StoreAgent storeAgent, StoreAd storeAd, String identifier);

        void storeAgentDidReceiveAppForIdentifier(StoreAgent storeAgent, StoreApp storeApp, String identifier);

        void storeAgentDidReceiveAppListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreApp> apps, ArrayList<String> identifiers);

        void storeAgentDidReceiveCurrentDate(StoreAgent storeAgent, Date date);

        void storeAgentDidReceiveEventForIdentifier(StoreAgent storeAgent, StoreEvent storeEvent, String identifier);

        void storeAgentDidReceiveItemForIdentifier(StoreAgent storeAgent, StoreItem storeItem, String identifier);

        void storeAgentDidReceiveItemListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreItem> items, ArrayList<String> identifiers);

        void storeAgentDidReceiveItemListForProductIdentifier(StoreAgent storeAgent, ArrayList<StoreItem> items, String productIdentifier);

        void storeAgentDidReceiveMembershipForIdentifier(StoreAgent storeAgent, StoreMembership storeMembership, String identifier);

        void storeAgentDidReceiveMembershipListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreMembership> memberships, ArrayList<String> identifiers);

        void storeAgentDidReceiveNotificationForIdentifier(StoreAgent storeAgent, StoreNotification storeNotification, String identifier);

        void storeAgentDidReceivePointsForIdentifier(StoreAgent storeAgent, StorePoints storePoints, String identifier);

        void storeAgentDidReceivePointsListForIdentifiers(StoreAgent storeAgent, ArrayList<StorePoints> pointsList, ArrayList<String> identifiers);

        /**
         * receivedSize is cumulative and includes bytes that were already on disk when a resumed
         * download began.
         */
        void storeAgentDidReceivePortionOfCatalog(StoreAgent storeAgent, StoreCatalog storeCatalog, long receivedSize);

        void storeAgentDidReceivePortionOfFile(StoreAgent storeAgent, StoreFile storeFile, long receivedSize);

        /**
         * Only item, catalog and generic file downloads report progress. Image, icon and cover
         * downloads do not.
         */
        void storeAgentDidReceivePortionOfItem(StoreAgent storeAgent, StoreItem storeItem, long receivedSize);

        void storeAgentDidReceiveProductForIdentifier(StoreAgent storeAgent, StoreProduct storeProduct, String identifier);

        void storeAgentDidReceiveProductListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreProduct> products, ArrayList<String> identifiers);

        void storeAgentDidReceiveRewardForAd(StoreAgent storeAgent, StoreAd storeAd, ArrayList<PaymentInvoice> invoices);

        void storeAgentDidReceiveSeriesForIdentifier(StoreAgent storeAgent, StoreSeries storeSeries, String identifier);

        void storeAgentDidReceiveSeriesListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers);

        void storeAgentDidRegisterCoupon(StoreAgent storeAgent, StoreCoupon storeCoupon, ArrayList<PaymentInvoice> invoices);

        void storeAgentDidRegisterDeviceToken(StoreAgent storeAgent, String deviceToken);

        void storeAgentDidRepairDeviceForOldIdentifier(StoreAgent storeAgent, String oldIdentifier);

        /**
         * Forwarded unchanged from the payment agent. The delegate is expected to call
         * completePurchase with each invoice.
         */
        void storeAgentDidRequestToCompletePurchasesWithInvoices(StoreAgent storeAgent, ArrayList<ProductInvoice> invoices);

        void storeAgentDidRestoreProducts(StoreAgent storeAgent, ArrayList<ProductInvoice> invoices);

        /**
         * dataDict is the reply data built by the request.
         */
        void storeAgentDidSubmitDataToURL(StoreAgent storeAgent, HashMap<String, Object> postData, Uri uri, HashMap<String, Object> dataDict);

        /**
         * storeToken is null when the reply has no "token" string or an empty one. Otherwise it
         * wraps that code with type "event".
         */
        void storeAgentDidSubmitEvent(StoreAgent storeAgent, StoreEvent storeEvent, StoreToken storeToken);

        void storeAgentDidUnregisterDeviceToken(StoreAgent storeAgent, String deviceToken);

        void storeAgentDidUpdateBannerOfName(StoreAgent storeAgent, StoreCatalog storeCatalog, String name);

        void storeAgentDidUpdateCollectionOfName(StoreAgent storeAgent, StoreCatalog storeCatalog, String name);

        /**
         * products is the same map passed to updateProductsForPayment. Each product now carries a
         * payment product, valid or invalid, for every store it was queried on.
         */
        void storeAgentDidUpdateProductsForPayment(StoreAgent storeAgent, HashMap<String, StoreProduct> products);

        void storeAgentDidUpdateShowcaseOfName(StoreAgent storeAgent, StoreCatalog storeCatalog, String name);

        /**
         * fileSize is the expected total: bytes already received plus the reply's Content-Length.
         * For a remote transfer it is Remote-Content-Length, replaced by received plus HTTP
         * Content-Length when the stream reports one.
         */
        void storeAgentWillStartDownloadCatalog(StoreAgent storeAgent, StoreCatalog storeCatalog, long fileSize);

        void storeAgentWillStartDownloadFile(StoreAgent storeAgent, StoreFile storeFile, long fileSize);

        void storeAgentWillStartDownloadItem(StoreAgent storeAgent, StoreItem storeItem, long fileSize);
    }

    /**
     * The payment agents are built at the end of the constructor, so defaultStore must be
     * non-null, and each agent class must be constructible from a (store, identifier) pair.
     */
    public StoreAgent(String defaultStore, String identifier) {
        OperationQueue operationQueue = new OperationQueue();
        this.mOperationQueue = operationQueue;
        // Caps the requests in flight at four. A fifth waits in the queue until one of the running
        // run loops is stopped.
        operationQueue.setMaxConcurrentOperationCount(4);
        this.mProductsRequests = new ArrayList<>();
        this.mPurchasingProducts = new HashMap<>();
        this.mRegisteringProducts = new HashMap<>();
        this.mRestoringStores = new ArrayList<>();
        this.mInvoicesRestoring = new ArrayList<>();
        this.mProcessingHandlers = new HashMap<>();
        this.mDefaultStore = defaultStore;
        this.mIdentifier = identifier;
        // Must run after mDefaultStore and mIdentifier are set, since it reads both.
        initPaymentStores();
    }

    /**
     * Builds a payment agent by store name through a lookup table and reflection. For example,
     * "onestore" gives OneStorePaymentAgent, while any name missing from the table gives
     * BogusPaymentAgent.
     */
    public static PaymentAgent createPaymentAgentForStore(String store, String identifier) {
        HashMap map = new HashMap();
        map.put("google", GooglePaymentAgent.class);
        map.put("jalsavo", JalsavoPaymentAgent.class);
        map.put("onestore", OneStorePaymentAgent.class);
        // BogusPaymentAgent doubles as the fallback class for unknown names, and also serves
        // "uplus" and "standalone" explicitly.
        Class<BogusPaymentAgent> defaultClass = BogusPaymentAgent.class;
        map.put("uplus", BogusPaymentAgent.class);
        map.put("standalone", BogusPaymentAgent.class);
        Class klass = (Class) map.get(store);
        if (klass == null) {
            klass = defaultClass;
        }
        try {
            // Each mapped class needs a constructor taking (String store, String identifier). Any
            // reflection error is printed and null is returned.
            return (PaymentAgent) klass.getDeclaredConstructor(String.class, String.class).newInstance(store, identifier);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Failure dispatch for the stream path of file downloads. It covers only the six file and
     * image request types, with the same callbacks as the first six branches of
     * didFailToRequestWithError. Any other type is ignored.
     */
    private void didFailToDownloadForRequestWithError(StoreRequest request, int errorCode) {
        if (request instanceof StoreItemFileRequest) {
            StoreItem item = ((StoreItemFileRequest) request).getItem();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToDownloadItemWithError(this, item, errorCode);
            }
        } else if (request instanceof StoreCatalogFileRequest) {
            StoreCatalog catalog = ((StoreCatalogFileRequest) request).getCatalog();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToDownloadCatalogWithError(this, catalog, errorCode);
            }
        } else if (request instanceof GenericFileRequest) {
            StoreFile file = ((GenericFileRequest) request).getFile();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToDownloadFileWithError(this, file, errorCode);
            }
        } else if (request instanceof StoreImageRequest) {
            StoreCatalog catalog = ((StoreImageRequest) request).getCatalog();
            String name = ((StoreImageRequest) request).getName();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToDownloadImageForNameWithError(this, catalog, name, errorCode);
            }
        } else if (request instanceof StoreAppIconRequest) {
            String identifier = ((StoreAppIconRequest) request).getIdentifier();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToDownloadAppIconForIdentifierWithError(this, identifier, errorCode);
            }
        } else if (request instanceof StoreCoverImageRequest) {
            String identifier = ((StoreCoverImageRequest) request).getIdentifier();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToDownloadCoverImageForIdentifierWithError(this, identifier, errorCode);
            }
        }
    }

    /**
     * Sends each kind of request to its own failure callback. The first matching branch wins, so a
     * subclass has to be tested before its parent. Types that have no branch here are dropped
     * silently. On failure the request's handler is never run, and only the delegate hears of it
     * (display-unit and search handlers excepted: they get null).
     */
    private void didFailToRequestWithError(StoreRequest request, int errorCode) {
        if (request instanceof StoreItemFileRequest) {
            StoreItem item = ((StoreItemFileRequest) request).getItem();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToDownloadItemWithError(this, item, errorCode);
            }
        } else if (request instanceof StoreCatalogFileRequest) {
            StoreCatalog catalog = ((StoreCatalogFileRequest) request).getCatalog();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToDownloadCatalogWithError(this, catalog, errorCode);
            }
        } else if (request instanceof GenericFileRequest) {
            StoreFile file = ((GenericFileRequest) request).getFile();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToDownloadFileWithError(this, file, errorCode);
            }
        } else if (request instanceof StoreImageRequest) {
            StoreCatalog catalog = ((StoreImageRequest) request).getCatalog();
            String name = ((StoreImageRequest) request).getName();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToDownloadImageForNameWithError(this, catalog, name, errorCode);
            }
        } else if (request instanceof StoreAppIconRequest) {
            String identifier = ((StoreAppIconRequest) request).getIdentifier();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToDownloadAppIconForIdentifierWithError(this, identifier, errorCode);
            }
        } else if (request instanceof StoreCoverImageRequest) {
            String identifier = ((StoreCoverImageRequest) request).getIdentifier();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToDownloadCoverImageForIdentifierWithError(this, identifier, errorCode);
            }
        } else if (request instanceof StoreBannerRequest) {
            StoreCatalog catalog = ((StoreBannerRequest) request).getCatalog();
            String name = ((StoreBannerRequest) request).getName();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToUpdateBannerOfNameWithError(this, catalog, name, errorCode);
            }
        } else if (request instanceof StoreShowcaseRequest) {
            StoreCatalog catalog = ((StoreShowcaseRequest) request).getCatalog();
            String name = ((StoreShowcaseRequest) request).getName();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToUpdateShowcaseOfNameWithError(this, catalog, name, errorCode);
            }
        } else if (request instanceof StoreCollectionRequest) {
            StoreCatalog catalog = ((StoreCollectionRequest) request).getCatalog();
            String name = ((StoreCollectionRequest) request).getName();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToUpdateCollectionOfNameWithError(this, catalog, name, errorCode);
            }
        } else if (request instanceof StoreProductDataRequest) {
            String identifier = ((StoreProductDataRequest) request).getIdentifier();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToReceiveProductForIdentifierWithError(this, identifier, errorCode);
            }
        } else if (request instanceof StoreProductListRequest) {
            ArrayList<String> identifiers = ((StoreProductListRequest) request).getIdentifiers();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToReceiveProductListForIdentifiersWithError(this, identifiers, errorCode);
            }
        } else if (request instanceof StoreSeriesDataRequest) {
            String identifier = ((StoreSeriesDataRequest) request).getIdentifier();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToReceiveSeriesForIdentifierWithError(this, identifier, errorCode);
            }
        } else if (request instanceof StoreSeriesListRequest) {
            ArrayList<String> identifiers = ((StoreSeriesListRequest) request).getIdentifiers();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToReceiveSeriesListForIdentifiersWithError(this, identifiers, errorCode);
            }
        } else if (request instanceof StoreItemDataRequest) {
            String identifier = ((StoreItemDataRequest) request).getIdentifier();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToReceiveItemForIdentifierWithError(this, identifier, errorCode);
            }
        } else if (request instanceof StoreItemListRequest) {
            ArrayList<String> identifiers = ((StoreItemListRequest) request).getIdentifiers();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToReceiveItemListForIdentifiersWithError(this, identifiers, errorCode);
            }
        } else if (request instanceof StoreItemQueryRequest) {
            String productIdentifier = ((StoreItemQueryRequest) request).getProductIdentifier();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToReceiveItemListForProductIdentifierWithError(this, productIdentifier, errorCode);
            }
        } else if (request instanceof StoreMembershipDataRequest) {
            String identifier = ((StoreMembershipDataRequest) request).getIdentifier();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToReceiveMembershipForIdentifierWithError(this, identifier, errorCode);
            }
        } else if (request instanceof StoreMembershipListRequest) {
            ArrayList<String> identifiers = ((StoreMembershipListRequest) request).getIdentifiers();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToReceiveMembershipListForIdentifiersWithError(this, identifiers, errorCode);
            }
        } else if (request instanceof StorePointsDataRequest) {
            String identifier = ((StorePointsDataRequest) request).getIdentifier();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToReceivePointsForIdentifierWithError(this, identifier, errorCode);
            }
        } else if (request instanceof StorePointsListRequest) {
            ArrayList<String> identifiers = ((StorePointsListRequest) request).getIdentifiers();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToReceivePointsListForIdentifiersWithError(this, identifiers, errorCode);
            }
        } else if (request instanceof StoreEventDataRequest) {
            String identifier = ((StoreEventDataRequest) request).getIdentifier();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToReceiveEventForIdentifierWithError(this, identifier, errorCode);
            }
        } else if (request instanceof StoreAppDataRequest) {
            String identifier = ((StoreAppDataRequest) request).getIdentifier();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToReceiveAppForIdentifierWithError(this, identifier, errorCode);
            }
        } else if (request instanceof StoreAppListRequest) {
            ArrayList<String> identifiers = ((StoreAppListRequest) request).getIdentifiers();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToReceiveAppListForIdentifiersWithError(this, identifiers, errorCode);
            }
        } else if (request instanceof StoreAdDataRequest) {
            String identifier = ((StoreAdDataRequest) request).getIdentifier();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToReceiveAdForIdentifierWithError(this, identifier, errorCode);
            }
        } else if (request instanceof StoreNotificationDataRequest) {
            String identifier = ((StoreNotificationDataRequest) request).getIdentifier();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToReceiveNotificationForIdentifierWithError(this, identifier, errorCode);
            }
        } else if (request instanceof StoreEventRequest) {
            // Only a "submit" action produces a callback. Events sent with any other action fail
            // silently.
            if (((StoreEventRequest) request).getAction().equals("submit")) {
                StoreEvent event = ((StoreEventRequest) request).getEvent();
                if (this.mDelegate != null) {
                    this.mDelegate.storeAgentDidFailToSubmitEventWithError(this, event, errorCode);
                }
            }
        } else if (request instanceof GenericDataRequest) {
            HashMap<String, Object> postData = ((GenericDataRequest) request).getPostData();
            Uri url = ((GenericDataRequest) request).getURL();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToSubmitDataToURL(this, postData, url, errorCode);
            }
        } else if (request instanceof StoreDeviceTokenRequest) {
            String deviceToken = ((StoreDeviceTokenRequest) request).getDeviceToken();
            // A device-token request whose action is neither "register" nor "unregister" gets no
            // failure callback.
            if (((StoreDeviceTokenRequest) request).getAction().equals("register")) {
                if (this.mDelegate != null) {
                    this.mDelegate.storeAgentDidFailToRegisterDeviceTokenWithError(this, deviceToken, errorCode);
                }
            } else if (((StoreDeviceTokenRequest) request).getAction().equals("unregister")) {
                if (this.mDelegate != null) {
                    this.mDelegate.storeAgentDidFailToUnregisterDeviceTokenWithError(this, deviceToken, errorCode);
                }
            }
        } else if (request instanceof StoreRepairRequest) {
            String device = ((StoreRepairRequest) request).getOldDevice();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToRepairDeviceForOldIdentifierWithError(this, device, errorCode);
            }
        } else if (request instanceof StoreDisplayUnitRequest) {
            // No delegate hears of these two; their handlers get null.
            ((StoreDisplayUnitRequest) request).getHandler().run(null);
        } else if (request instanceof StoreSearchRequest) {
            ((StoreSearchRequest) request).getHandler().run(null);
        }
    }

    /**
     * Runs after the temporary file was moved to the request's path. The three image kinds first
     * add their file name to the catalog's image registry, so the registry already lists the image
     * when the delegate hears of it.
     */
    private void didFinishDownloadForRequest(StoreRequest request) {
        if (request instanceof StoreItemFileRequest) {
            StoreItem item = ((StoreItemFileRequest) request).getItem();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFinishDownloadItem(this, item);
            }
        } else if (request instanceof StoreCatalogFileRequest) {
            StoreCatalog catalog = ((StoreCatalogFileRequest) request).getCatalog();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFinishDownloadCatalog(this, catalog);
            }
        } else if (request instanceof GenericFileRequest) {
            StoreFile file = ((GenericFileRequest) request).getFile();
            String path = ((GenericFileRequest) request).getPath();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFinishDownloadFile(this, file, path);
            }
        } else if (request instanceof StoreImageRequest) {
            StoreImageRequest imageRequest = (StoreImageRequest) request;
            // Only the last path component is registered. For example, a path ending in
            // "images/cover.png" adds "cover.png".
            imageRequest.getCatalog().getResourceLoader().getImageRegistry().addFileName(BKString.getLastPathComponent(imageRequest.getPath()));
            StoreCatalog catalog = imageRequest.getCatalog();
            String name = imageRequest.getName();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidDownloadImageForName(this, catalog, name);
            }
        } else if (request instanceof StoreAppIconRequest) {
            StoreAppIconRequest icon = (StoreAppIconRequest) request;
            // The icon's file name is "<identifier>_icon.png", as built by
            // downloadAppIconForIdentifier. For example, identifier "abc" registers
            // "abc_icon.png".
            icon.getCatalog().getResourceLoader().getImageRegistry().addFileName(BKString.getLastPathComponent(icon.getPath()));
            String identifier = icon.getIdentifier();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidDownloadAppIconForIdentifier(this, identifier);
            }
        } else if (request instanceof StoreCoverImageRequest) {
            StoreCoverImageRequest cover = (StoreCoverImageRequest) request;
            // The cover's file name is "<identifier>_cover.jpg", as built by
            // downloadCoverImageForIdentifier.
            cover.getCatalog().getResourceLoader().getImageRegistry().addFileName(BKString.getLastPathComponent(cover.getPath()));
            String identifier = cover.getIdentifier();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidDownloadCoverImageForIdentifier(this, identifier);
            }
        }
    }

    /**
     * Parses a successful reply. Each branch reads its section of the data dictionary, builds the
     * model or updates the catalog, tells the delegate, and then runs the request's handler.
     * Events, generic data, device tokens and repairs have no handler and only tell the delegate.
     * Request types with no branch are dropped.
     */
    private void didFinishToRequest(StoreRequest request) {
        StoreToken token;
        if (request instanceof StoreBannerRequest) {
            StoreBannerRequest banner = (StoreBannerRequest) request;
            String name = banner.getName();
            StoreCatalog catalog = banner.getCatalog();
            String category = banner.getCategory();
            // When the "banners" section or the named array is missing, the catalog is left as it
            // was, but the delegate and the handler are still called.
            HashMap container = BKHashMap.getDictionaryForKey(banner.getDataDict(), "banners");
            if (container != null) {
                ArrayList<Object> data = BKHashMap.getArrayForKey(container, name);
                if (data != null) {
                    // A non-null category selects the categorized banner store. A banner is always
                    // reset before it is filled, so each reply replaces the whole banner.
                    if (category != null) {
                        catalog.resetCategorizedBannerOfName(name, category);
                        catalog.updateCategorizedBannerOfNameWithData(name, category, data);
                    } else {
                        catalog.resetBannerOfName(name);
                        catalog.updateBannerOfNameWithData(name, data);
                    }
                }
            }
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidUpdateBannerOfName(this, catalog, name);
            }
            // The handler gets null. The banner data lives in the catalog, and the handler only
            // signals completion.
            banner.getHandler().run(null);
        } else if (request instanceof StoreShowcaseRequest) {
            StoreShowcaseRequest showcase = (StoreShowcaseRequest) request;
            String name = showcase.getName();
            StoreCatalog catalog = showcase.getCatalog();
            String category = showcase.getCategory();
            // The range decides whether this reply starts a fresh list or adds a page to it.
            Range range = showcase.getRange();
            HashMap container = BKHashMap.getDictionaryForKey(showcase.getDataDict(), "showcases");
            if (container != null) {
                ArrayList<Object> data = BKHashMap.getArrayForKey(container, name);
                if (data != null) {
                    if (category != null) {
                        // Paging rule: a range starting at 0 clears the showcase before filling
                        // it, and a later range adds to it. For example, a request at location 0
                        // for 20 units resets and fills, and a following request at location 20
                        // appends the next page.
                        if (range.location == 0) {
                            catalog.resetCategorizedShowcaseOfName(name, category);
                        }
                        catalog.updateCategorizedShowcaseOfNameWithData(name, category, data);
                    } else {
                        if (range.location == 0) {
                            catalog.resetShowcaseOfName(name);
                        }
                        catalog.updateShowcaseOfNameWithData(name, data);
                    }
                }
            }
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidUpdateShowcaseOfName(this, catalog, name);
            }
            // As with banners, the handler gets null and the data is read back from the catalog.
            showcase.getHandler().run(null);
        } else if (request instanceof StoreCollectionRequest) {
            StoreCollectionRequest collection = (StoreCollectionRequest) request;
            String name = collection.getName();
            StoreCatalog catalog = collection.getCatalog();
            String category = collection.getCategory();
            Range range = collection.getRange();
            HashMap container = BKHashMap.getDictionaryForKey(collection.getDataDict(), "collections");
            if (container != null) {
                ArrayList<Object> data = BKHashMap.getArrayForKey(container, name);
                if (data != null) {
                    if (category != null) {
                        // Same paging rule as showcases: location 0 resets the collection, and any
                        // other location appends.
                        if (range.location == 0) {
                            catalog.resetCategorizedCollectionOfName(name, category);
                        }
                        catalog.updateCategorizedCollectionOfNameWithData(name, category, data);
                    } else {
                        if (range.location == 0) {
                            catalog.resetCollectionOfName(name);
                        }
                        catalog.updateCollectionOfNameWithData(name, data);
                    }
                }
            }
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidUpdateCollectionOfName(this, catalog, name);
            }
            collection.getHandler().run(null);
        } else if (request instanceof StoreProductDataRequest) {
            StoreProductDataRequest product = (StoreProductDataRequest) request;
            String identifier = product.getIdentifier();
            HashMap container = BKHashMap.getDictionaryForKey(product.getDataDict(), "products");
            HashMap dict = BKHashMap.getDictionaryForKey(container, identifier);
            ArrayList stores = BKHashMap.getArrayForKey(dict, "stores");
            boolean freeOfCharge = BKHashMap.getBoolForKey(dict, "free-of-charge");
            // "items" is passed to the product as it is and may be null when the reply has no such
            // array.
            ArrayList<String> items = BKHashMap.getArrayForKey(dict, "items");
            // A product without a non-empty "stores" list is sold through a single store. That
            // store is "jalsavo" when the product is free of charge, and the default store
            // otherwise. For example, {"free-of-charge": true} with no stores gives ["jalsavo"].
            if (stores == null || stores.size() == 0) {
                String defaultStore = this.mDefaultStore;
                if (freeOfCharge) {
                    defaultStore = "jalsavo";
                }
                // The fallback list always holds exactly one store name.
                stores = BKArrayList.getArrayWithObjects(new String[]{defaultStore});
            }
            StoreProduct storeProduct = new StoreProduct(identifier, stores, freeOfCharge, items, dict);
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidReceiveProductForIdentifier(this, storeProduct, identifier);
            }
            // The handler receives the same StoreProduct that the delegate saw.
            product.getHandler().run(storeProduct);
        } else if (request instanceof StoreProductListRequest) {
            StoreProductListRequest productList = (StoreProductListRequest) request;
            ArrayList<String> identifiers = productList.getIdentifiers();
            HashMap productDict = BKHashMap.getDictionaryForKey(productList.getDataDict(), "products");
            ArrayList<StoreProduct> items = new ArrayList<>();
            // Identifiers missing from the reply are skipped. For example, asking for [a, b, c]
            // when the reply holds only a and c gives two products, in the order they were asked.
            Iterator it = identifiers.iterator();
            while (it.hasNext()) {
                String identifier = (String) it.next();
                HashMap dict = BKHashMap.getDictionaryForKey(productDict, identifier);
                if (dict != null) {
                    ArrayList stores = BKHashMap.getArrayForKey(dict, "stores");
                    boolean isFoc = BKHashMap.getBoolForKey(dict, "free-of-charge");
                    ArrayList<String> models = BKHashMap.getArrayForKey(dict, "items");
                    if (stores == null || stores.size() == 0) {
                        // Same store fallback as for a single product: "jalsavo" when free of
                        // charge, otherwise the default store.
                        stores = BKArrayList.getArrayWithObjects(new String[]{isFoc ? "jalsavo" : this.mDefaultStore});
                    }
                    items.add(new StoreProduct(identifier, stores, isFoc, models, dict));
                }
            }
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidReceiveProductListForIdentifiers(this, items, identifiers);
            }
            productList.getHandler().run(items);
        } else if (request instanceof StoreSeriesDataRequest) {
            StoreSeriesDataRequest series = (StoreSeriesDataRequest) request;
            String identifier = series.getIdentifier();
            HashMap container = BKHashMap.getDictionaryForKey(series.getDataDict(), "series");
            HashMap dict = BKHashMap.getDictionaryForKey(container, identifier);
            String title = BKHashMap.getStringForKey(dict, "title");
            StoreSeries storeSeries = new StoreSeries(identifier, title, dict);
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidReceiveSeriesForIdentifier(this, storeSeries, identifier);
            }
            series.getHandler().run(storeSeries);
        } else if (request instanceof StoreSeriesListRequest) {
            StoreSeriesListRequest seriesList = (StoreSeriesListRequest) request;
            ArrayList<String> identifiers = seriesList.getIdentifiers();
            HashMap container = BKHashMap.getDictionaryForKey(seriesList.getDataDict(), "series");
            ArrayList<StoreSeries> items = new ArrayList<>();
            Iterator it = identifiers.iterator();
            // Unlike the product list, this list has one entry per requested identifier, in
            // request order. A missing identifier still yields a StoreSeries built from whatever
            // the lookup returns.
            while (it.hasNext()) {
                String identifier = (String) it.next();
                HashMap dict = BKHashMap.getDictionaryForKey(container, identifier);
                String title = BKHashMap.getStringForKey(dict, "title");
                items.add(new StoreSeries(identifier, title, dict));
            }
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidReceiveSeriesListForIdentifiers(this, items, identifiers);
            }
            seriesList.getHandler().run(items);
        } else if (request instanceof StoreItemDataRequest) {
            StoreItemDataRequest itemRequest = (StoreItemDataRequest) request;
            String identifier = itemRequest.getIdentifier();
            HashMap container = BKHashMap.getDictionaryForKey(itemRequest.getDataDict(), "items");
            HashMap dict = BKHashMap.getDictionaryForKey(container, identifier);
            String title = BKHashMap.getStringForKey(dict, "title");
            ArrayList<String> series = BKHashMap.getArrayForKey(dict, "series");
            StoreItem storeItem = new StoreItem(identifier, title, series, dict);
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidReceiveItemForIdentifier(this, storeItem, identifier);
            }
            itemRequest.getHandler().run(storeItem);
        } else if (request instanceof StoreItemListRequest) {
            StoreItemListRequest itemList = (StoreItemListRequest) request;
            ArrayList<String> identifiers = itemList.getIdentifiers();
            HashMap container = BKHashMap.getDictionaryForKey(itemList.getDataDict(), "items");
            ArrayList<StoreItem> items = new ArrayList<>();
            Iterator it = identifiers.iterator();
            // One StoreItem per requested identifier, in request order, even when the reply lacks
            // one.
            while (it.hasNext()) {
                String identifier = (String) it.next();
                HashMap dict = BKHashMap.getDictionaryForKey(container, identifier);
                String title = BKHashMap.getStringForKey(dict, "title");
                ArrayList<String> series = BKHashMap.getArrayForKey(dict, "series");
                items.add(new StoreItem(identifier, title, series, dict));
            }
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidReceiveItemListForIdentifiers(this, items, identifiers);
            }
            itemList.getHandler().run(items);
        } else if (request instanceof StoreItemQueryRequest) {
            StoreItemQueryRequest itemQuery = (StoreItemQueryRequest) request;
            String productIdentifier = itemQuery.getProductIdentifier();
            HashMap container = BKHashMap.getDictionaryForKey(itemQuery.getDataDict(), "items");
            ArrayList<StoreItem> items = new ArrayList<>();
            if (container != null) {
                // The keys are copied into a list. Their order is the HashMap's iteration order,
                // which need not match the server's order.
                ArrayList<String> objects = new ArrayList<>(container.keySet());
                Iterator it = objects.iterator();
                while (it.hasNext()) {
                    String identifier = (String) it.next();
                    HashMap dict = BKHashMap.getDictionaryForKey(container, identifier);
                    String title = BKHashMap.getStringForKey(dict, "title");
                    ArrayList<String> series = BKHashMap.getArrayForKey(dict, "series");
                    items.add(new StoreItem(identifier, title, series, dict));
                }
            }
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidReceiveItemListForProductIdentifier(this, items, productIdentifier);
            }
            itemQuery.getHandler().run(items);
        } else if (request instanceof StoreMembershipDataRequest) {
            StoreMembershipDataRequest membership = (StoreMembershipDataRequest) request;
            String identifier = membership.getIdentifier();
            HashMap container = BKHashMap.getDictionaryForKey(membership.getDataDict(), "memberships");
            HashMap dict = BKHashMap.getDictionaryForKey(container, identifier);
            String title = BKHashMap.getStringForKey(dict, "title");
            StoreMembership storeMembership = new StoreMembership(identifier, title, dict);
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidReceiveMembershipForIdentifier(this, storeMembership, identifier);
            }
            membership.getHandler().run(storeMembership);
        } else if (request instanceof StoreMembershipListRequest) {
            StoreMembershipListRequest membershipList = (StoreMembershipListRequest) request;
            HashMap container = BKHashMap.getDictionaryForKey(membershipList.getDataDict(), "memberships");
            ArrayList<String> identifiers = membershipList.getIdentifiers();
            ArrayList<StoreMembership> items = new ArrayList<>();
            Iterator it = identifiers.iterator();
            // One StoreMembership per requested identifier, in request order.
            while (it.hasNext()) {
                String identifier = (String) it.next();
                HashMap dict = BKHashMap.getDictionaryForKey(container, identifier);
                String title = BKHashMap.getStringForKey(dict, "title");
                items.add(new StoreMembership(identifier, title, dict));
            }
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidReceiveMembershipListForIdentifiers(this, items, identifiers);
            }
            membershipList.getHandler().run(items);
        } else if (request instanceof StorePointsDataRequest) {
            StorePointsDataRequest points = (StorePointsDataRequest) request;
            String identifier = points.getIdentifier();
            HashMap container = BKHashMap.getDictionaryForKey(points.getDataDict(), "points");
            HashMap dict = BKHashMap.getDictionaryForKey(container, identifier);
            String title = BKHashMap.getStringForKey(dict, "title");
            StorePoints storePoints = new StorePoints(identifier, title, dict);
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidReceivePointsForIdentifier(this, storePoints, identifier);
            }
            points.getHandler().run(storePoints);
        } else if (request instanceof StorePointsListRequest) {
            StorePointsListRequest pointsList = (StorePointsListRequest) request;
            HashMap container = BKHashMap.getDictionaryForKey(pointsList.getDataDict(), "points");
            ArrayList<String> identifiers = pointsList.getIdentifiers();
            ArrayList<StorePoints> items = new ArrayList<>();
            Iterator it = identifiers.iterator();
            // One StorePoints per requested identifier, in request order.
            while (it.hasNext()) {
                String identifier = (String) it.next();
                HashMap dict = BKHashMap.getDictionaryForKey(container, identifier);
                String title = BKHashMap.getStringForKey(dict, "title");
                items.add(new StorePoints(identifier, title, dict));
            }
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidReceivePointsListForIdentifiers(this, items, identifiers);
            }
            pointsList.getHandler().run(items);
        } else if (request instanceof StoreDisplayUnitRequest) {
            // The unit's data is under "units" and its identifier; without it the handler gets null.
            StoreDisplayUnitRequest unitRequest = (StoreDisplayUnitRequest) request;
            String identifier = unitRequest.getIdentifier();
            HashMap container = BKHashMap.getDictionaryForKey(unitRequest.getDataDict(), "units");
            HashMap dict = BKHashMap.getDictionaryForKey(container, identifier);
            DisplayUnit unit = null;
            if (dict != null) {
                // The unit is marked as type "catalog" and named after the catalog, unlike search
                // results, which are named after the showcase or collection.
                unit = new DisplayUnit(identifier, "catalog", unitRequest.getCatalog().getName(), dict);
            }
            unitRequest.getHandler().run(unit);
        } else if (request instanceof StoreSearchRequest) {
            // The matching units are listed under the kind and the name, as in a page of the
            // showcase or collection.
            StoreSearchRequest search = (StoreSearchRequest) request;
            String name = search.getName();
            // Any kind other than "collections" is labelled "showcase". searchShowcaseOfName
            // passes "showcases".
            String type = search.getKind().equals("collections") ? "collection" : "showcase";
            HashMap container = BKHashMap.getDictionaryForKey(search.getDataDict(), search.getKind());
            ArrayList<DisplayUnit> units = new ArrayList<>();
            for (Object object : BKHashMap.getSafeArrayForKey(container, name)) {
                // Each element of the array must be a map; the cast fails on anything else. Each
                // unit's identifier comes from its "id" entry.
                HashMap<String, Object> unitData = (HashMap<String, Object>) object;
                String unitId = BKHashMap.getStringForKey(unitData, "id");
                DisplayUnit unit = new DisplayUnit(unitId, type, name, unitData);
                units.add(unit);
            }
            search.getHandler().run(units);
        } else if (request instanceof StoreEventDataRequest) {
            StoreEventDataRequest eventRequest = (StoreEventDataRequest) request;
            String identifier = eventRequest.getIdentifier();
            HashMap container = BKHashMap.getDictionaryForKey(eventRequest.getDataDict(), "events");
            HashMap dict = BKHashMap.getDictionaryForKey(container, identifier);
            String title = BKHashMap.getStringForKey(dict, "title");
            StoreEvent storeEvent = new StoreEvent(identifier, title, dict);
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidReceiveEventForIdentifier(this, storeEvent, identifier);
            }
            eventRequest.getHandler().run(storeEvent);
        } else if (request instanceof StoreAppDataRequest) {
            StoreAppDataRequest app = (StoreAppDataRequest) request;
            String identifier = app.getIdentifier();
            HashMap container = BKHashMap.getDictionaryForKey(app.getDataDict(), "apps");
            HashMap dict = BKHashMap.getDictionaryForKey(container, identifier);
            String title = BKHashMap.getStringForKey(dict, "title");
            StoreApp storeApp = new StoreApp(identifier, title, dict);
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidReceiveAppForIdentifier(this, storeApp, identifier);
            }
            app.getHandler().run(storeApp);
        } else if (request instanceof StoreAppListRequest) {
            StoreAppListRequest appList = (StoreAppListRequest) request;
            HashMap container = BKHashMap.getDictionaryForKey(appList.getDataDict(), "apps");
            ArrayList<String> identifiers = appList.getIdentifiers();
            ArrayList<StoreApp> items = new ArrayList<>();
            // One StoreApp per requested identifier, in request order.
            Iterator it = identifiers.iterator();
            while (it.hasNext()) {
                String identifier = (String) it.next();
                HashMap dict = BKHashMap.getDictionaryForKey(container, identifier);
                String title = BKHashMap.getStringForKey(dict, "title");
                items.add(new StoreApp(identifier, title, dict));
            }
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidReceiveAppListForIdentifiers(this, items, identifiers);
            }
            appList.getHandler().run(items);
        } else if (request instanceof StoreAdDataRequest) {
            StoreAdDataRequest ad = (StoreAdDataRequest) request;
            String identifier = ad.getIdentifier();
            HashMap container = BKHashMap.getDictionaryForKey(ad.getDataDict(), "ads");
            HashMap dict = BKHashMap.getDictionaryForKey(container, identifier);
            String title = BKHashMap.getStringForKey(dict, "title");
            StoreAd storeAd = new StoreAd(identifier, title, dict);
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidReceiveAdForIdentifier(this, storeAd, identifier);
            }
            ad.getHandler().run(storeAd);
        } else if (request instanceof StoreNotificationDataRequest) {
            StoreNotificationDataRequest notification = (StoreNotificationDataRequest) request;
            String identifier = notification.getIdentifier();
            HashMap container = BKHashMap.getDictionaryForKey(notification.getDataDict(), "notifications");
            HashMap dict = BKHashMap.getDictionaryForKey(container, identifier);
            String title = BKHashMap.getStringForKey(dict, "title");
            StoreNotification storeNotification = new StoreNotification(identifier, title, dict);
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidReceiveNotificationForIdentifier(this, storeNotification, identifier);
            }
            notification.getHandler().run(storeNotification);
        } else if (request instanceof StoreEventRequest) {
            // Only "submit" is handled here. For any other action, a successful reply produces no
            // callback.
            if (((StoreEventRequest) request).getAction().equals("submit")) {
                StoreEventRequest eventRequest = (StoreEventRequest) request;
                StoreEvent storeEvent = eventRequest.getEvent();
                String tokenCode = BKHashMap.getStringForKey(eventRequest.getDataDict(), "token");
                // An absent or empty token code gives a null token, so the delegate must accept
                // null.
                if (tokenCode == null || tokenCode.length() <= 0) {
                    token = null;
                } else {
                    // The token is typed "event" and carries the submitted event, which lets a
                    // later exchangeToken call refer back to it.
                    token = new StoreToken(tokenCode, "event", storeEvent);
                }
                if (this.mDelegate != null) {
                    this.mDelegate.storeAgentDidSubmitEvent(this, storeEvent, token);
                }
            }
        } else if (request instanceof GenericDataRequest) {
            HashMap<String, Object> postData = ((GenericDataRequest) request).getPostData();
            Uri url = ((GenericDataRequest) request).getURL();
            HashMap<String, Object> dataDict = ((GenericDataRequest) request).getDataDict();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidSubmitDataToURL(this, postData, url, dataDict);
            }
        } else if (request instanceof StoreDeviceTokenRequest) {
            String deviceToken = ((StoreDeviceTokenRequest) request).getDeviceToken();
            // Only "register" and "unregister" are reported. Any other action finishes silently.
            if (((StoreDeviceTokenRequest) request).getAction().equals("register")) {
                if (this.mDelegate != null) {
                    this.mDelegate.storeAgentDidRegisterDeviceToken(this, deviceToken);
                }
            } else if (((StoreDeviceTokenRequest) request).getAction().equals("unregister")) {
                if (this.mDelegate != null) {
                    this.mDelegate.storeAgentDidUnregisterDeviceToken(this, deviceToken);
                }
            }
        } else if (request instanceof StoreRepairRequest) {
            // The delegate receives the old identifier that was given to
            // repairDeviceWithOldIdentifier.
            String oldDevice = ((StoreRepairRequest) request).getOldDevice();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidRepairDeviceForOldIdentifier(this, oldDevice);
            }
        }
    }

    /**
     * Progress for the three resumable file kinds. It is called once per written chunk, from both
     * the connection path and the stream path.
     */
    private void didReceiveDataForRequest(StoreRequest request) {
        if (request instanceof StoreItemFileRequest) {
            StoreItem item = ((StoreItemFileRequest) request).getItem();
            long receivedSize = ((StoreItemFileRequest) request).getReceivedSize();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidReceivePortionOfItem(this, item, receivedSize);
            }
        } else if (request instanceof StoreCatalogFileRequest) {
            StoreCatalog catalog = ((StoreCatalogFileRequest) request).getCatalog();
            long receivedSize = ((StoreCatalogFileRequest) request).getReceivedSize();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidReceivePortionOfCatalog(this, catalog, receivedSize);
            }
        } else if (request instanceof GenericFileRequest) {
            StoreFile file = ((GenericFileRequest) request).getFile();
            long receivedSize = ((GenericFileRequest) request).getReceivedSize();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidReceivePortionOfFile(this, file, receivedSize);
            }
        }
    }

    /**
     * The lookups below each scan mRequests under its lock and return the first match, or null.
     * The map's iteration order decides which match comes first when two requests qualify.
     */
    private StoreCatalogFileRequest getCatalogRequestForCatalog(StoreCatalog catalog) {
        synchronized (this.mRequests) {
            for (StoreRequest request : this.mRequests.values()) {
                if (request instanceof StoreCatalogFileRequest) {
                    StoreCatalogFileRequest catalogRequest = (StoreCatalogFileRequest) request;
                    // Catalogs match by identifier, not by object, so a new StoreCatalog instance
                    // with the same identifier finds the running download.
                    if (catalogRequest.getCatalog().getIdentifier().equals(catalog.getIdentifier())) {
                        return catalogRequest;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Reverse lookup by value identity over the connection keys. It returns null once the request
     * has moved to a stream or been removed.
     */
    private URLConnection getConnectionForRequest(StoreRequest request) {
        synchronized (this.mRequests) {
            for (Object key : this.mRequests.keySet()) {
                if (key instanceof URLConnection) {
                    URLConnection connection = (URLConnection) key;
                    if (this.mRequests.get(connection) == request) {
                        return connection;
                    }
                }
            }
            return null;
        }
    }

    private StoreCoverImageRequest getCoverRequestForIdentifier(String identifier) {
        synchronized (this.mRequests) {
            for (StoreRequest request : this.mRequests.values()) {
                if (request instanceof StoreCoverImageRequest) {
                    StoreCoverImageRequest coverRequest = (StoreCoverImageRequest) request;
                    // Covers match by identifier string alone, regardless of catalog.
                    if (coverRequest.getIdentifier().equals(identifier)) {
                        return coverRequest;
                    }
                }
            }
            return null;
        }
    }

    private GenericFileRequest getFileRequestForFile(StoreFile file) {
        synchronized (this.mRequests) {
            for (StoreRequest request : this.mRequests.values()) {
                if (request instanceof GenericFileRequest) {
                    GenericFileRequest fileRequest = (GenericFileRequest) request;
                    // Files match by object identity, so a different StoreFile instance describing
                    // the same file is not found.
                    if (fileRequest.getFile() == file) {
                        return fileRequest;
                    }
                }
            }
            return null;
        }
    }

    /**
     * The FTP stream starts reading at the given byte offset.
     */
    private URLStream getFtpStreamToDownloadFileWithURL(Uri url, long startPosition) {
        return new FtpStream(url, startPosition);
    }

    /**
     * When the URL carries user info, such as "user:pass@host", it is base64-encoded into a Basic
     * Authorization header.
     */
    private URLStream getHttpStreamToDownloadFileWithURL(Uri url, long startPosition) {
        HttpStream stream = new HttpStream(url);
        String userInfo = url.getUserInfo();
        if (userInfo != null) {
            stream.setHeaderField("Authorization", "Basic " + Base64.encodeToString(userInfo.getBytes(), 2));
        }
        // Asks the server for the rest of the file from the given offset. For example, 4096 bytes
        // already received gives "bytes=4096-".
        stream.setHeaderField("Range", String.format("bytes=%d-", Long.valueOf(startPosition)));
        return stream;
    }

    private StoreAppIconRequest getIconRequestForIdentifier(String identifier) {
        synchronized (this.mRequests) {
            for (StoreRequest request : this.mRequests.values()) {
                if (request instanceof StoreAppIconRequest) {
                    StoreAppIconRequest iconRequest = (StoreAppIconRequest) request;
                    // Icons match by identifier string alone, regardless of catalog.
                    if (iconRequest.getIdentifier().equals(identifier)) {
                        return iconRequest;
                    }
                }
            }
            return null;
        }
    }

    private StoreImageRequest getImageRequestForName(String name, StoreCatalog catalog) {
        synchronized (this.mRequests) {
            for (StoreRequest request : this.mRequests.values()) {
                if (request instanceof StoreImageRequest) {
                    StoreImageRequest imageRequest = (StoreImageRequest) request;
                    // Both the catalog identifier and the image name must match. The same name in
                    // another catalog is a different download.
                    if (imageRequest.getCatalog().getIdentifier().equals(catalog.getIdentifier()) && imageRequest.getName().equals(name)) {
                        return imageRequest;
                    }
                }
            }
            return null;
        }
    }

    private StoreItemFileRequest getItemRequestForItem(StoreItem item) {
        synchronized (this.mRequests) {
            for (StoreRequest request : this.mRequests.values()) {
                if (request instanceof StoreItemFileRequest) {
                    StoreItemFileRequest itemRequest = (StoreItemFileRequest) request;
                    // Items match by object identity, as files do.
                    if (itemRequest.getItem() == item) {
                        return itemRequest;
                    }
                }
            }
            return null;
        }
    }

    /**
     * The default store comes first, then "jalsavo" unless it is already the default. For example,
     * "google" gives ["google", "jalsavo"], while "jalsavo" gives ["jalsavo"]. mDefaultStore must
     * not be null.
     */
    private ArrayList<String> getNamesOfPaymentStores() {
        ArrayList<String> stores = new ArrayList<>();
        stores.add(this.mDefaultStore);
        if (!this.mDefaultStore.equals("jalsavo")) {
            stores.add("jalsavo");
        }
        return stores;
    }

    /**
     * Returns the first pending request, in insertion order, that asked the given store about the
     * identifier. When two pending requests overlap, the older one is matched first.
     */
    private StoreProductsRequest getProductsRequestContainsIdentifierForStore(String identifier, String storeName) {
        synchronized (this.mProductsRequests) {
            Iterator<StoreProductsRequest> it = this.mProductsRequests.iterator();
            while (it.hasNext()) {
                StoreProductsRequest productsRequest = it.next();
                if (productsRequest.containsIdentifierForStore(identifier, storeName)) {
                    return productsRequest;
                }
            }
            return null;
        }
    }

    /**
     * Returns null after the connection was removed or cancelled. The connection callbacks rely on
     * this to ignore late events.
     */
    private StoreRequest getRequestForConnection(URLConnection connection) {
        StoreRequest storeRequest;
        synchronized (this.mRequests) {
            storeRequest = this.mRequests.get(connection);
        }
        return storeRequest;
    }

    private StoreRequest getRequestForStream(URLStream stream) {
        StoreRequest storeRequest;
        synchronized (this.mRequests) {
            storeRequest = this.mRequests.get(stream);
        }
        return storeRequest;
    }

    /**
     * Null when there is no delegate or the delegate has no session. Requests are then sent with a
     * null session key.
     */
    private CloudSession getSession() {
        Delegate delegate = this.mDelegate;
        if (delegate != null) {
            return delegate.getSessionForStoreAgent(this);
        }
        return null;
    }

    private String getSessionKey() {
        CloudSession session = getSession();
        if (session != null) {
            return session.getSessionKey();
        }
        return null;
    }

    private AppSettings getSettings() {
        Delegate delegate = this.mDelegate;
        if (delegate != null) {
            return delegate.getSettingsForStoreAgent(this);
        }
        return AppSettings.getMainSettings();
    }

    /**
     * Catalog, display unit, search, showcase and collection requests use the shared
     * "Store/DefaultStore" setting, not mDefaultStore. When the setting is absent they use
     * "google".
     */
    private String getStoreForCatalog() {
        String storeForCatalog = PapyrusSettings.getSharedSettings().getStringAtPath("Store/DefaultStore");
        if (storeForCatalog == null) {
            return "google";
        }
        return storeForCatalog;
    }

    /**
     * Same identity lookup as getConnectionForRequest, over the stream keys. It returns null
     * before a remote transfer has opened its stream.
     */
    private URLStream getStreamForRequest(StoreRequest request) {
        URLStream keyStream;
        synchronized (this.mRequests) {
            Iterator<Object> it = this.mRequests.keySet().iterator();
            while (true) {
                if (!it.hasNext()) {
                    keyStream = null;
                    break;
                }
                Object key = it.next();
                if ((key instanceof URLStream) && this.mRequests.get(key) == request) {
                    keyStream = (URLStream) key;
                    break;
                }
            }
        }
        return keyStream;
    }

    /**
     * Replaces mPaymentAgents with one agent per name from getNamesOfPaymentStores, each reporting
     * back to this object.
     */
    private void initPaymentStores() {
        this.mPaymentAgents = new HashMap<>();
        Iterator<String> it = getNamesOfPaymentStores().iterator();
        while (it.hasNext()) {
            String store = it.next();
            PaymentAgent agent = createPaymentAgentForStore(store, this.mIdentifier);
            // Without this, the agent's replies would not reach the callback methods of this
            // class.
            agent.setDelegate(this);
            this.mPaymentAgents.put(store, agent);
        }
    }

    private void removeRequestForConnection(URLConnection connection) {
        synchronized (this.mRequests) {
            this.mRequests.remove(connection);
        }
    }

    private void removeRequestForStream(URLStream stream) {
        synchronized (this.mRequests) {
            this.mRequests.remove(stream);
        }
    }

    /**
     * Each request takes one queue operation, and its connection callbacks are delivered on that
     * operation's run loop.
     */
    private void sendRequest(final StoreRequest request) {
        // Each request runs its connection on its own run loop inside the operation queue.
        Runnable startDownloadBlock = new Runnable() {
            @Override
            public void run() {
                URLConnection connection = new URLConnection(request.getUrlRequest(), StoreAgent.this, false);
                // The request enters mRequests only once its operation begins. A request still
                // waiting in the queue is therefore invisible to the isDownloading and cancel
                // methods. It is registered before start so that the first callback finds it.
                StoreAgent.this.setRequestForConnection(request, connection);
                // The run loop is stored on the request so that callbacks, cancellation and stream
                // scheduling can reach it from other code paths.
                request.setRunLoop(RunLoop.getCurrentRunLoop());
                connection.scheduleInRunLoop(request.getRunLoop());
                connection.start();
                // Blocks this operation until stopRunLoopForRequest stops the loop, which frees
                // the slot for the next queued request.
                RunLoop.run();
            }
        };
        this.mOperationQueue.addOperation(startDownloadBlock);
    }

    private void setRequestForConnection(StoreRequest request, URLConnection connection) {
        synchronized (this.mRequests) {
            this.mRequests.put(connection, request);
        }
    }

    private void setRequestForStream(StoreRequest request, URLStream stream) {
        synchronized (this.mRequests) {
            this.mRequests.put(stream, request);
        }
    }

    /**
     * Ends the RunLoop.run call in sendRequest. Every completion, failure and cancel path calls
     * this after removing the request from mRequests.
     */
    private void stopRunLoopForRequest(StoreRequest request) {
        RunLoop runLoop = request.getRunLoop();
        runLoop.stop();
    }

    /**
     * Announces the expected size for the three resumable file kinds. Image, icon and cover
     * downloads get no start event.
     */
    private void willStartDownloadForRequest(StoreRequest request) {
        if (request instanceof StoreItemFileRequest) {
            StoreItem item = ((StoreItemFileRequest) request).getItem();
            long fileSize = ((StoreItemFileRequest) request).getFileSize();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentWillStartDownloadItem(this, item, fileSize);
            }
        } else if (request instanceof StoreCatalogFileRequest) {
            StoreCatalog catalog = ((StoreCatalogFileRequest) request).getCatalog();
            long fileSize = ((StoreCatalogFileRequest) request).getFileSize();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentWillStartDownloadCatalog(this, catalog, fileSize);
            }
        } else if (request instanceof GenericFileRequest) {
            StoreFile file = ((GenericFileRequest) request).getFile();
            long fileSize = ((GenericFileRequest) request).getFileSize();
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentWillStartDownloadFile(this, file, fileSize);
            }
        }
    }

    /**
     * store must be a registered payment store, meaning the default store or "jalsavo". Any other
     * name finds no agent and throws NullPointerException.
     */
    public boolean canQueryProcessingPurchasesForStore(String store) {
        PaymentAgent agent = this.mPaymentAgents.get(store);
        return agent.canQueryProcessingPurchases();
    }

    /**
     * Finds the icon download by identifier, then tears it down in order. First the connection is
     * unscheduled and cancelled, then any remote-transfer stream is closed, then the local file
     * handle is closed and the temporary file deleted, and finally the run loop is stopped. The
     * delegate hears nothing about a cancel.
     */
    public void cancelDownloadingAppIconForIdentifier(String identifier) {
        StoreAppIconRequest request = getIconRequestForIdentifier(identifier);
        if (request != null) {
            URLConnection connection = getConnectionForRequest(request);
            if (connection != null) {
                // Unscheduling before cancel stops any further connection callback from reaching
                // this object for the request.
                connection.unscheduleFromRunLoop(request.getRunLoop());
                connection.cancel();
                removeRequestForConnection(connection);
            }
            URLStream stream = getStreamForRequest(request);
            if (stream != null) {
                stream.removeFromRunLoop(request.getRunLoop());
                stream.close();
                removeRequestForStream(stream);
            }
            // Errors while closing the handle or deleting the temporary file are swallowed, so the
            // run loop below is still stopped.
            try {
                request.getFileStream().close();
                BKFileManager.removeItemAtPath(request.getTempPath());
            } catch (Exception e) {
            }
            stopRunLoopForRequest(request);
        }
    }

    /**
     * Same teardown as cancelDownloadingAppIconForIdentifier. Deleting the temporary file means
     * the next downloadCatalog starts from offset 0.
     */
    public void cancelDownloadingCatalog(StoreCatalog catalog) {
        StoreCatalogFileRequest request = getCatalogRequestForCatalog(catalog);
        if (request != null) {
            URLConnection connection = getConnectionForRequest(request);
            if (connection != null) {
                connection.unscheduleFromRunLoop(request.getRunLoop());
                connection.cancel();
                removeRequestForConnection(connection);
            }
            URLStream stream = getStreamForRequest(request);
            if (stream != null) {
                stream.removeFromRunLoop(request.getRunLoop());
                stream.close();
                removeRequestForStream(stream);
            }
            try {
                request.getFileStream().close();
                BKFileManager.removeItemAtPath(request.getTempPath());
            } catch (Exception e) {
            }
            stopRunLoopForRequest(request);
        }
    }

    /**
     * Same teardown as cancelDownloadingAppIconForIdentifier, for the cover matched by identifier.
     */
    public void cancelDownloadingCoverImageForIdentifier(String identifier) {
        StoreCoverImageRequest request = getCoverRequestForIdentifier(identifier);
        if (request != null) {
            URLConnection connection = getConnectionForRequest(request);
            if (connection != null) {
                connection.unscheduleFromRunLoop(request.getRunLoop());
                connection.cancel();
                removeRequestForConnection(connection);
            }
            URLStream stream = getStreamForRequest(request);
            if (stream != null) {
                stream.removeFromRunLoop(request.getRunLoop());
                stream.close();
                removeRequestForStream(stream);
            }
            try {
                request.getFileStream().close();
                BKFileManager.removeItemAtPath(request.getTempPath());
            } catch (Exception e) {
            }
            stopRunLoopForRequest(request);
        }
    }

    /**
     * Same teardown as cancelDownloadingAppIconForIdentifier, for the file matched by object
     * identity.
     */
    public void cancelDownloadingFile(StoreFile file) {
        GenericFileRequest request = getFileRequestForFile(file);
        if (request != null) {
            URLConnection connection = getConnectionForRequest(request);
            if (connection != null) {
                connection.unscheduleFromRunLoop(request.getRunLoop());
                connection.cancel();
                removeRequestForConnection(connection);
            }
            URLStream stream = getStreamForRequest(request);
            if (stream != null) {
                stream.removeFromRunLoop(request.getRunLoop());
                stream.close();
                removeRequestForStream(stream);
            }
            try {
                request.getFileStream().close();
                BKFileManager.removeItemAtPath(request.getTempPath());
            } catch (Exception e) {
            }
            stopRunLoopForRequest(request);
        }
    }

    /**
     * Same teardown as cancelDownloadingAppIconForIdentifier, for the image matched by catalog and
     * name.
     */
    public void cancelDownloadingImageForName(String name, StoreCatalog catalog) {
        StoreImageRequest request = getImageRequestForName(name, catalog);
        if (request != null) {
            URLConnection connection = getConnectionForRequest(request);
            if (connection != null) {
                connection.unscheduleFromRunLoop(request.getRunLoop());
                connection.cancel();
                removeRequestForConnection(connection);
            }
            URLStream stream = getStreamForRequest(request);
            if (stream != null) {
                stream.removeFromRunLoop(request.getRunLoop());
                stream.close();
                removeRequestForStream(stream);
            }
            try {
                request.getFileStream().close();
                BKFileManager.removeItemAtPath(request.getTempPath());
            } catch (Exception e) {
            }
            stopRunLoopForRequest(request);
        }
    }

    /**
     * Same teardown as cancelDownloadingAppIconForIdentifier. Deleting the temporary file means
     * the next downloadItem starts from offset 0.
     */
    public void cancelDownloadingItem(StoreItem item) {
        StoreItemFileRequest request = getItemRequestForItem(item);
        if (request != null) {
            URLConnection connection = getConnectionForRequest(request);
            if (connection != null) {
                connection.unscheduleFromRunLoop(request.getRunLoop());
                connection.cancel();
                removeRequestForConnection(connection);
            }
            URLStream stream = getStreamForRequest(request);
            if (stream != null) {
                stream.removeFromRunLoop(request.getRunLoop());
                stream.close();
                removeRequestForStream(stream);
            }
            try {
                request.getFileStream().close();
                BKFileManager.removeItemAtPath(request.getTempPath());
            } catch (Exception e) {
            }
            stopRunLoopForRequest(request);
        }
    }

    /**
     * The invoice's purchase store picks the agent, so it must be one of the registered payment
     * stores.
     */
    public void completePurchase(ProductInvoice invoice) {
        PaymentAgent agent = this.mPaymentAgents.get(invoice.getPurchaseInfo().getStore());
        agent.completePurchase(invoice);
    }

    /**
     * The connection's error type is not passed on; the delegate always receives -1001. A null
     * request means the connection was already removed, and the call does nothing.
     */
    @Override
    public void connectionDidFailWithError(URLConnection connection, int errorType) {
        final StoreRequest request = getRequestForConnection(connection);
        if (request instanceof StoreFileRequest) {
            final StoreFileRequest fileRequest = (StoreFileRequest) request;
            // The temporary file is closed but kept. downloadItem and downloadCatalog read its
            // size as the resume offset next time.
            try {
                fileRequest.getFileStream().close();
            } catch (Exception e) {
            }
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    StoreAgent.this.didFailToRequestWithError(fileRequest, -1001);
                }
            });
            // The failure block is posted before the request is removed, so lookups may still find
            // the request until this line runs.
            removeRequestForConnection(connection);
            stopRunLoopForRequest(fileRequest);
        } else if (request != null) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    StoreAgent.this.didFailToRequestWithError(request, -1001);
                }
            });
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }

    @Override
    public void connectionDidFinishLoading(URLConnection connection) {
        final StoreRequest request = getRequestForConnection(connection);
        if (request instanceof StoreFileRequest) {
            final StoreFileRequest fileRequest = (StoreFileRequest) request;
            // Remote transfers keep the run loop running, because the follow-up stream is
            // scheduled on it.
            if (fileRequest.isRemoteTransfer()) {
                // The response body holds the URL of the actual file; continue the download from there.
                String stringWithByteArray = BKString.getStringWithByteArray(fileRequest.getRemoteURL());
                Uri url = URLUtils.getURLWithString(stringWithByteArray);
                URLStream stream = null;
                // http and https use HttpStream and ftp uses FtpStream. Both resume from the bytes
                // already received.
                if (!url.getScheme().equals("http") && !url.getScheme().equals("https")) {
                    if (url.getScheme().equals("ftp")) {
                        stream = getFtpStreamToDownloadFileWithURL(url, fileRequest.getReceivedSize());
                    }
                } else {
                    stream = getHttpStreamToDownloadFileWithURL(url, fileRequest.getReceivedSize());
                }
                stream.setDelegate(this);
                stream.scheduleInRunLoop(fileRequest.getRunLoop());
                stream.open();
                // The stream is registered before the connection is removed, so the request stays
                // in mRequests throughout the handover.
                setRequestForStream(fileRequest, stream);
                removeRequestForConnection(connection);
            } else {
                // The handle is closed before the move so that all written bytes are in the
                // temporary file when it becomes the final file.
                try {
                    fileRequest.getFileStream().close();
                    if (!BKFileManager.moveItemAtPath(fileRequest.getTempPath(), fileRequest.getPath())) {
                        throw new Exception("move failed");
                    }
                } catch (Exception e) {
                    // A failed move is reported through the normal failure path, which posts error
                    // -1001 and stops the run loop. The temporary file stays in place.
                    connectionDidFailWithError(connection, -1001);
                    return;
                }
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        StoreAgent.this.didFinishDownloadForRequest(fileRequest);
                    }
                });
                removeRequestForConnection(connection);
                stopRunLoopForRequest(fileRequest);
            }
        } else if (request instanceof StoreDataRequest) {
            final StoreDataRequest dataRequest = (StoreDataRequest) request;
            // buildData turns the buffered reply into the data dictionary. If that fails, the
            // request is reported with error 501 instead of being parsed.
            if (!dataRequest.buildData()) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        StoreAgent.this.didFailToRequestWithError(dataRequest, 501);
                    }
                });
                removeRequestForConnection(connection);
                stopRunLoopForRequest(dataRequest);
                return;
            }
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    StoreAgent.this.didFinishToRequest(dataRequest);
                }
            });
            removeRequestForConnection(connection);
            stopRunLoopForRequest(dataRequest);
        } else if (request != null) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    StoreAgent.this.didFinishToRequest(request);
                }
            });
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }

    /**
     * Handles body bytes. For a remote transfer the body is the target URL, so the bytes are
     * buffered and no progress is reported.
     */
    @Override
    public void connectionDidReceiveData(URLConnection connection, byte[] data, int length) {
        final StoreRequest request = getRequestForConnection(connection);
        if (request instanceof StoreFileRequest) {
            final StoreFileRequest fileRequest = (StoreFileRequest) request;
            if (fileRequest.isRemoteTransfer()) {
                ArrayList<Byte> buffer = fileRequest.getRemoteURL();
                for (int i = 0; i < length; i++) {
                    buffer.add(Byte.valueOf(data[i]));
                }
                return;
            }
            try {
                // Bytes go through the request's file handle, and receivedSize grows by the chunk
                // length. For example, 4096 received plus a 1024-byte chunk gives 5120.
                fileRequest.getFileStream().write(data, 0, length);
                fileRequest.setReceivedSize(fileRequest.getReceivedSize() + length);
            } catch (Exception e) {
                // The connection is unscheduled and cancelled first, so no more data arrives after
                // the failure is reported.
                connection.unscheduleFromRunLoop(fileRequest.getRunLoop());
                connection.cancel();
                connectionDidFailWithError(connection, -1001);
                return;
            }
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    StoreAgent.this.didReceiveDataForRequest(fileRequest);
                }
            });
        } else if (request instanceof StoreDataRequest) {
            StoreDataRequest dataRequest = (StoreDataRequest) request;
            // Empty chunks are skipped. Data requests report no progress and are only parsed in
            // connectionDidFinishLoading.
            if (length > 0) {
                dataRequest.appendData(data, length);
            }
        }
    }

    /**
     * Only status 200 is accepted. Any other status fails the request with that status as its
     * error code; for example, 404 reaches the delegate as 404. A response whose request is
     * already gone is ignored.
     */
    @Override
    public void connectionDidReceiveResponse(URLConnection connection, URLResponse response) {
        final StoreRequest request = getRequestForConnection(connection);
        int statusCode = response.getStatusCode();
        if (BaseKit.isDebuggable()) {
            Log.d("StoreAgent", String.format("statusCode: %d", Integer.valueOf(statusCode)));
            Log.d("StoreAgent", String.format("pathForURL: %s", request != null ? request.getPathForURL() : null));
        }
        if (statusCode != 200) {
            if (request != null) {
                if (request instanceof StoreFileRequest) {
                    // For file requests the handle is closed before the failure is posted, leaving
                    // the temporary file for a later resume.
                    try {
                        ((StoreFileRequest) request).getFileStream().close();
                    } catch (Exception e) {
                    }
                }
                final int finalStatusCode = statusCode;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        StoreAgent.this.didFailToRequestWithError(request, finalStatusCode);
                    }
                });
                removeRequestForConnection(connection);
                stopRunLoopForRequest(request);
                return;
            }
        } else if (request instanceof StoreFileRequest) {
            final StoreFileRequest fileRequest = (StoreFileRequest) request;
            HashMap<String, String> headers = response.getAllHeaderFields();
            String transferType = headers.get("Content-Transfer-Type");
            // The transfer type decides isRemoteTransfer, so it must be set before the checks
            // below and before any body bytes arrive.
            fileRequest.setTransferType(transferType);
            if (fileRequest.isRemoteTransfer()) {
                // For a remote transfer, the size comes from Remote-Content-Length, and the start
                // event waits for the stream's first readable bytes.
                String contentLength = headers.get("Remote-Content-Length");
                fileRequest.setFileSize(BKString.getLongValue(contentLength));
            } else {
                String contentLength = headers.get("Content-Length");
                // Without Content-Length, the size added is 0 and the expected total equals what
                // is already on disk. For example, 4096 bytes on disk plus Content-Length 1000
                // gives 5096.
                long fileSize = contentLength != null ? BKString.getLongValue(contentLength) : 0L;
                fileRequest.setFileSize(fileRequest.getReceivedSize() + fileSize);
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        StoreAgent.this.willStartDownloadForRequest(fileRequest);
                    }
                });
            }
            String contentDisposition = headers.get("Content-Disposition");
            if (contentDisposition != null) {
                // Group 1 of the pattern takes everything after "filename=". For example,
                // "attachment; filename=book.zip" gives "book.zip". Headers that do not match
                // leave the filename unchanged.
                String pattern = "attachment;[ \\t]*filename=(.+)";
                String filename = BKString.searchStringWithPattern(contentDisposition, pattern, 1);
                if (filename != null) {
                    fileRequest.setFilename(filename);
                }
            }
        }
    }

    /**
     * Points, coupons, tokens, memberships, the adult check, ad rewards and the current date all
     * go through the "jalsavo" agent, whatever the default store is.
     */
    public void consumePoints(StorePoints points, long amount) {
        JalsavoPaymentAgent jalsavoPaymentAgent = (JalsavoPaymentAgent) this.mPaymentAgents.get("jalsavo");
        jalsavoPaymentAgent.consumePoints(points, amount);
    }

    /**
     * Swaps a registered store's agent for a BogusPaymentAgent under the same key, so later
     * lookups by that store still find an agent. Names that are not registered are ignored.
     */
    public void disablePaymentStore(String store) {
        PaymentAgent agent = this.mPaymentAgents.get(store);
        if (agent != null) {
            PaymentAgent bogusAgent = new BogusPaymentAgent(store, this.mIdentifier);
            bogusAgent.setDelegate(this);
            this.mPaymentAgents.put(store, bogusAgent);
        }
    }

    /**
     * The final path is "<identifier>_icon.png" under the catalog's image base path. The partial
     * data goes to a file named "icon" inside a sibling directory with a tmp extension. For
     * example, identifier "abc" gives ".../abc_icon.png" and ".../abc_icon.png.tmp/icon".
     */
    public void downloadAppIconForIdentifier(String identifier, StoreCatalog catalog) {
        StoreAppIconRequest request = new StoreAppIconRequest(identifier, catalog);
        PapyrusImageRegistry imageRegistry = catalog.getResourceLoader().getImageRegistry();
        String iconFileName = String.format("%s_icon.png", identifier);
        String path = BKString.getStringByAppendingPathComponent(imageRegistry.getBasePath(), iconFileName);
        String temporaryIconPath = BKString.getStringByAppendingPathExtension(path, "tmp");
        String temporaryPath = BKString.getStringByAppendingPathComponent(temporaryIconPath, "icon");
        // The parent directories and an empty file are created first so that a file handle can be
        // opened on the temporary path.
        if (!BKFileManager.fileExistsAtPath(temporaryPath)) {
            String temporaryDirectory = BKString.getStringByDeletingLastPathComponent(temporaryPath);
            BKFileManager.createDirectoryAtPath(temporaryDirectory, true);
            BKFileManager.createFileAtPath(temporaryPath, null);
        }
        request.setPath(path);
        request.setTempPath(temporaryPath);
        FileHandle fileStream = FileHandle.getFileHandleForUpdatingAtPath(temporaryPath);
        request.setFileStream(fileStream);
        long fileSize = BKFileManager.getFileSizeAtPath(path);
        request.setReceivedSize(fileSize);
        // The offset tells the server where to resume. It is sent as a decimal string.
        request.setValueForKey("offset", String.valueOf(request.getReceivedSize()));
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    /**
     * The temporary file is the final path plus ".tmp". Its current size becomes the resume
     * offset. For example, 8192 bytes left by an earlier attempt send offset "8192". The store
     * comes from getStoreForCatalog.
     */
    public void downloadCatalog(StoreCatalog catalog, String path) {
        StoreCatalogFileRequest request = new StoreCatalogFileRequest(catalog, getStoreForCatalog());
        String temporaryPath = path + ".tmp";
        if (!BKFileManager.fileExistsAtPath(temporaryPath)) {
            String temporaryDirectory = BKString.getStringByDeletingLastPathComponent(temporaryPath);
            BKFileManager.createDirectoryAtPath(temporaryDirectory, true);
            BKFileManager.createFileAtPath(temporaryPath, null);
        }
        request.setPath(path);
        request.setTempPath(temporaryPath);
        FileHandle fileStream = FileHandle.getFileHandleForUpdatingAtPath(temporaryPath);
        request.setFileStream(fileStream);
        long fileSize = BKFileManager.getFileSizeAtPath(temporaryPath);
        request.setReceivedSize(fileSize);
        request.setValueForKey("offset", String.valueOf(request.getReceivedSize()));
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    public void downloadCoverImageForIdentifier(String identifier, StoreCatalog catalog) {
        StoreCoverImageRequest request = new StoreCoverImageRequest(identifier, catalog);
        PapyrusImageRegistry imageRegistry = catalog.getResourceLoader().getImageRegistry();
        String coverFileName = String.format("%s_cover.jpg", identifier);
        String path = BKString.getStringByAppendingPathComponent(imageRegistry.getBasePath(), coverFileName);
        String temporaryCoverPath = BKString.getStringByAppendingPathExtension(path, "tmp");
        String temporaryPath = BKString.getStringByAppendingPathComponent(temporaryCoverPath, "cover");
        if (!BKFileManager.fileExistsAtPath(temporaryPath)) {
            String temporaryDirectory = BKString.getStringByDeletingLastPathComponent(temporaryPath);
            BKFileManager.createDirectoryAtPath(temporaryDirectory, true);
            BKFileManager.createFileAtPath(temporaryPath, null);
        }
        request.setPath(path);
        request.setTempPath(temporaryPath);
        FileHandle fileStream = FileHandle.getFileHandleForUpdatingAtPath(temporaryPath);
        request.setFileStream(fileStream);
        long fileSize = BKFileManager.getFileSizeAtPath(path);
        request.setReceivedSize(fileSize);
        request.setValueForKey("offset", String.valueOf(request.getReceivedSize()));
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    /**
     * Always starts from 0 and sends no "offset", so any bytes left in an earlier temporary file
     * are not resumed from.
     */
    public void downloadFile(StoreFile file, String path) {
        GenericFileRequest request = new GenericFileRequest(file);
        String temporaryPath = path + ".tmp";
        if (!BKFileManager.fileExistsAtPath(temporaryPath)) {
            String temporaryDirectory = BKString.getStringByDeletingLastPathComponent(temporaryPath);
            BKFileManager.createDirectoryAtPath(temporaryDirectory, true);
            BKFileManager.createFileAtPath(temporaryPath, null);
        }
        request.setPath(path);
        request.setTempPath(temporaryPath);
        FileHandle fileStream = FileHandle.getFileHandleForUpdatingAtPath(temporaryPath);
        request.setFileStream(fileStream);
        request.setReceivedSize(0L);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    /**
     * The name is used as a path relative to the catalog's image base path. The temporary file is
     * that path plus ".tmp". isBg and isPublic are passed to the request as they are.
     */
    public void downloadImageForName(String name, boolean isBg, boolean isPublic, StoreCatalog catalog) {
        StoreImageRequest request = new StoreImageRequest(catalog, name, isBg, isPublic);
        String path = BKString.getStringByAppendingPathComponent(catalog.getResourceLoader().getImageRegistry().getBasePath(), name);
        String temporaryPath = path + ".tmp";
        if (!BKFileManager.fileExistsAtPath(temporaryPath)) {
            String temporaryDirectory = BKString.getStringByDeletingLastPathComponent(temporaryPath);
            BKFileManager.createDirectoryAtPath(temporaryDirectory, true);
            BKFileManager.createFileAtPath(temporaryPath, null);
        }
        request.setPath(path);
        request.setTempPath(temporaryPath);
        FileHandle fileStream = FileHandle.getFileHandleForUpdatingAtPath(temporaryPath);
        request.setFileStream(fileStream);
        long fileSize = BKFileManager.getFileSizeAtPath(path);
        request.setReceivedSize(fileSize);
        request.setValueForKey("offset", String.valueOf(request.getReceivedSize()));
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    /**
     * Works like downloadCatalog: the resume offset is the temporary file's size. The token is
     * given to the request, product_id is added only when a product is given, and purchase_info
     * only when purchase details are given.
     */
    public void downloadItem(StoreItem item, String token, String path, StoreProduct product, PurchaseInfo purchaseInfo) {
        StoreItemFileRequest request = new StoreItemFileRequest(item, token);
        String temporaryPath = path + ".tmp";
        if (!BKFileManager.fileExistsAtPath(temporaryPath)) {
            String temporaryDirectory = BKString.getStringByDeletingLastPathComponent(temporaryPath);
            BKFileManager.createDirectoryAtPath(temporaryDirectory, true);
            BKFileManager.createFileAtPath(temporaryPath, null);
        }
        request.setPath(path);
        request.setTempPath(temporaryPath);
        FileHandle fileStream = FileHandle.getFileHandleForUpdatingAtPath(temporaryPath);
        request.setFileStream(fileStream);
        long fileSize = BKFileManager.getFileSizeAtPath(temporaryPath);
        request.setReceivedSize(fileSize);
        if (product != null) {
            request.setValueForKey("product_id", product.getIdentifier());
        }
        if (purchaseInfo != null) {
            // purchase_info is sent as a map of the receipt, type, store and source of the
            // purchase.
            HashMap map = new HashMap();
            map.put("receipt", purchaseInfo.getReceipt());
            map.put("type", purchaseInfo.getType());
            map.put("store", purchaseInfo.getStore());
            map.put("source", purchaseInfo.getSource());
            request.setValueForKey("purchase_info", map);
        }
        request.setValueForKey("offset", String.valueOf(request.getReceivedSize()));
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    /**
     * Coupon exchange always goes to the "jalsavo" agent. The result returns through
     * paymentAgentDidExchangeCoupon.
     */
    public void exchangeCoupon(StoreCoupon coupon) {
        JalsavoPaymentAgent jalsavoPaymentAgent = (JalsavoPaymentAgent) this.mPaymentAgents.get("jalsavo");
        jalsavoPaymentAgent.exchangeCoupon(coupon);
    }

    /**
     * Unlike processToken, this registers no handler, so only the delegate hears the result.
     */
    public void exchangeToken(StoreToken token) {
        JalsavoPaymentAgent jalsavoPaymentAgent = (JalsavoPaymentAgent) this.mPaymentAgents.get("jalsavo");
        jalsavoPaymentAgent.exchangeToken(token);
    }

    public Delegate getDelegate() {
        return this.mDelegate;
    }

    /**
     * A new list, in the map's iteration order. Changing it does not affect the registered agents.
     */
    public ArrayList<PaymentAgent> getPaymentAgents() {
        return new ArrayList<>(this.mPaymentAgents.values());
    }

    /**
     * Concatenates the processing purchases of all agents. An agent that returns null adds
     * nothing.
     */
    public ArrayList<ProductInvoice> getProcessingPurchases() {
        ArrayList<ProductInvoice> processingPurchases = new ArrayList<>();
        for (String store : this.mPaymentAgents.keySet()) {
            PaymentAgent agent = this.mPaymentAgents.get(store);
            ArrayList<ProductInvoice> agentPurchases = agent.getProcessingPurchases();
            if (agentPurchases != null) {
                processingPurchases.addAll(agentPurchases);
            }
        }
        return processingPurchases;
    }

    @Override
    public CloudSession getSessionForPaymentAgent(PaymentAgent paymentAgent) {
        return getSession();
    }

    @Override
    public AppSettings getSettingsForPaymentAgent(PaymentAgent paymentAgent) {
        return getSettings();
    }

    /**
     * Returns true as soon as one agent reports processing purchases.
     */
    public boolean hasProcessingPurchases() {
        for (String store : this.mPaymentAgents.keySet()) {
            PaymentAgent agent = this.mPaymentAgents.get(store);
            if (agent.hasProcessingPurchases()) {
                return true;
            }
        }
        return false;
    }

    public void inquireAdult() {
        JalsavoPaymentAgent jalsavoPaymentAgent = (JalsavoPaymentAgent) this.mPaymentAgents.get("jalsavo");
        jalsavoPaymentAgent.inquireAdult();
    }

    public void inquireMembershipForIdentifier(String identifier) {
        JalsavoPaymentAgent jalsavoPaymentAgent = (JalsavoPaymentAgent) this.mPaymentAgents.get("jalsavo");
        jalsavoPaymentAgent.inquireMembershipForIdentifier(identifier);
    }

    public void inquireMemberships() {
        JalsavoPaymentAgent jalsavoPaymentAgent = (JalsavoPaymentAgent) this.mPaymentAgents.get("jalsavo");
        jalsavoPaymentAgent.inquireMemberships();
    }

    public void inquirePoints() {
        JalsavoPaymentAgent jalsavoPaymentAgent = (JalsavoPaymentAgent) this.mPaymentAgents.get("jalsavo");
        jalsavoPaymentAgent.inquirePoints();
    }

    public void inquirePointsForIdentifier(String identifier) {
        JalsavoPaymentAgent jalsavoPaymentAgent = (JalsavoPaymentAgent) this.mPaymentAgents.get("jalsavo");
        jalsavoPaymentAgent.inquirePointsForIdentifier(identifier);
    }

    /**
     * True only while the request is registered in mRequests, that is, from the start of its queue
     * operation until it completes, fails or is cancelled.
     */
    public boolean isDownloadingAppIconForIdentifier(String identifier) {
        StoreAppIconRequest request = getIconRequestForIdentifier(identifier);
        return request != null;
    }

    public boolean isDownloadingCatalog(StoreCatalog catalog) {
        StoreCatalogFileRequest request = getCatalogRequestForCatalog(catalog);
        return request != null;
    }

    public boolean isDownloadingCoverImageForIdentifier(String identifier) {
        StoreCoverImageRequest request = getCoverRequestForIdentifier(identifier);
        return request != null;
    }

    public boolean isDownloadingFile(StoreFile file) {
        GenericFileRequest request = getFileRequestForFile(file);
        return request != null;
    }

    public boolean isDownloadingImageForName(String name, StoreCatalog catalog) {
        StoreImageRequest request = getImageRequestForName(name, catalog);
        return request != null;
    }

    public boolean isDownloadingItem(StoreItem item) {
        StoreItemFileRequest request = getItemRequestForItem(item);
        return request != null;
    }

    /**
     * The payment callbacks from here on mostly forward to the delegate with this agent in place
     * of the payment agent. The ones that first match pending state are noted where they appear.
     */
    @Override
    public void paymentAgentDidConsumePoints(PaymentAgent paymentAgent, StorePoints points, PointsInvoice invoice) {
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidConsumePoints(this, points, invoice);
        }
    }

    @Override
    public void paymentAgentDidExchangeCoupon(PaymentAgent paymentAgent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidExchangeCoupon(this, coupon, invoices);
        }
    }

    /**
     * Runs the handler registered by processPurchase with the invoices, then forgets it. The
     * delegate is not told.
     */
    @Override
    public void paymentAgentDidExchangePurchaseInfo(PaymentAgent paymentAgent, PurchaseInfo purchaseInfo, String identifier, ArrayList<PaymentInvoice> invoices) {
        RunBlock handler = this.mProcessingHandlers.get(identifier);
        if (handler != null) {
            handler.run(invoices);
        }
        this.mProcessingHandlers.remove(identifier);
    }

    /**
     * The handler from processToken runs first, then the delegate is told. A token sent through
     * exchangeToken has no handler, so only the delegate hears of it.
     */
    @Override
    public void paymentAgentDidExchangeToken(PaymentAgent paymentAgent, StoreToken token, ArrayList<PaymentInvoice> invoices) {
        RunBlock handler = this.mProcessingHandlers.get(token.getCode());
        if (handler != null) {
            handler.run(invoices);
        }
        this.mProcessingHandlers.remove(token.getCode());
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidExchangeToken(this, token, invoices);
        }
    }

    @Override
    public void paymentAgentDidFailToConsumePointsWithError(PaymentAgent paymentAgent, StorePoints points, long amount, int status) {
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidFailToConsumePointsForAmountWithError(this, points, amount, status);
        }
    }

    @Override
    public void paymentAgentDidFailToExchangeCouponWithError(PaymentAgent paymentAgent, StoreCoupon coupon, int status) {
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidFailToExchangeCouponWithError(this, coupon, status);
        }
    }

    /**
     * On failure the handler gets an empty list, so it cannot tell a failure from a successful
     * exchange that returned no invoices.
     */
    @Override
    public void paymentAgentDidFailToExchangePurchaseInfoWithError(PaymentAgent paymentAgent, PurchaseInfo purchaseInfo, String identifier, int status) {
        RunBlock handler = this.mProcessingHandlers.get(identifier);
        if (handler != null) {
            handler.run(new ArrayList());
        }
        this.mProcessingHandlers.remove(identifier);
    }

    /**
     * As on success, the handler runs and is removed before the delegate hears of the failure.
     */
    @Override
    public void paymentAgentDidFailToExchangeTokenWithError(PaymentAgent paymentAgent, StoreToken token, int status) {
        RunBlock handler = this.mProcessingHandlers.get(token.getCode());
        if (handler != null) {
            handler.run(new ArrayList());
        }
        this.mProcessingHandlers.remove(token.getCode());
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidFailToExchangeTokenWithError(this, token, status);
        }
    }

    @Override
    public void paymentAgentDidFailToInquireAdultWithError(PaymentAgent paymentAgent, int status) {
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidFailToInquireAdultWithError(this, status);
        }
    }

    /**
     * Ignored: the Delegate has no callback for coupon inquiries.
     */
    @Override
    public void paymentAgentDidFailToInquireCouponsWithError(PaymentAgent paymentAgent, int status) {
    }

    @Override
    public void paymentAgentDidFailToInquireMembershipForIdentifierWithError(PaymentAgent paymentAgent, String identifier, int status) {
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidFailToInquireMembershipForIdentifierWithError(this, identifier, status);
        }
    }

    @Override
    public void paymentAgentDidFailToInquireMembershipsWithError(PaymentAgent paymentAgent, int status) {
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidFailToInquireMembershipsWithError(this, status);
        }
    }

    @Override
    public void paymentAgentDidFailToInquirePointsForIdentifierWithError(PaymentAgent paymentAgent, String identifier, int status) {
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidFailToInquirePointsForIdentifierWithError(this, identifier, status);
        }
    }

    @Override
    public void paymentAgentDidFailToInquirePointsWithError(PaymentAgent paymentAgent, int status) {
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidFailToInquirePointsWithError(this, status);
        }
    }

    /**
     * Ignored: the Delegate has no callback for purchase inquiries.
     */
    @Override
    public void paymentAgentDidFailToInquirePurchasesWithError(PaymentAgent paymentAgent, String type, Range range, int status) {
    }

    /**
     * Takes the product out of mPurchasingProducts before telling the delegate, so a retry must
     * call purchaseProduct again.
     */
    @Override
    public void paymentAgentDidFailToPurchaseProductForIdentifierWithError(PaymentAgent paymentAgent, String identifier, StorePoints points, int status) {
        StoreProduct product = this.mPurchasingProducts.get(identifier);
        this.mPurchasingProducts.remove(identifier);
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidFailToPurchaseProductWithError(this, product, points, status);
        }
    }

    /**
     * The products list follows the identifiers' order, with a null entry for any identifier that
     * was not registered.
     */
    @Override
    public void paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(PaymentAgent paymentAgent, ArrayList<String> identifiers, StorePoints points, int status) {
        ArrayList<StoreProduct> products = new ArrayList<>();
        Iterator<String> it = identifiers.iterator();
        while (it.hasNext()) {
            String identifier = it.next();
            products.add(this.mPurchasingProducts.get(identifier));
            this.mPurchasingProducts.remove(identifier);
        }
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidFailToPurchaseProductListWithError(this, products, points, status);
        }
    }

    @Override
    public void paymentAgentDidFailToReceiveCurrentDateWithError(PaymentAgent paymentAgent, int status) {
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidFailToReceiveCurrentDateWithError(this, status);
        }
    }

    /**
     * There is no retry limit. Each further failure schedules another query, and the
     * StoreProductsRequest stays in mProductsRequests until a successful reply arrives.
     */
    @Override
    public void paymentAgentDidFailToReceiveProductsForIdentifiersWithError(final PaymentAgent paymentAgent, final ArrayList<String> identifiers, int status) {
        // Retry the query after ten seconds.
        Runnable action = new Runnable() {
            @Override
            public void run() {
                paymentAgent.queryProductsForIdentifiers(identifiers);
            }
        };
        BaseKit.performBlockAfterDelay(10000L, action);
    }

    @Override
    public void paymentAgentDidFailToReceiveRewardForAdWithError(PaymentAgent paymentAgent, StoreAd ad, int status) {
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidFailToReceiveRewardForAdWithError(this, ad, status);
        }
    }

    @Override
    public void paymentAgentDidFailToRegisterCouponWithError(PaymentAgent paymentAgent, StoreCoupon coupon, int status) {
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidFailToRegisterCouponWithError(this, coupon, status);
        }
    }

    /**
     * One store failing does not fail the whole restore. When the last store has answered, any
     * invoices gathered from the others are reported as a success. For example, two invoices from
     * "google" plus a failure from "jalsavo" give storeAgentDidRestoreProducts with two invoices.
     * The error reaches the delegate only when nothing at all was restored, and it carries the
     * status of the store that answered last.
     */
    @Override
    public void paymentAgentDidFailToRestoreProductsWithError(PaymentAgent paymentAgent, int status) {
        this.mRestoringStores.remove(paymentAgent.getStore());
        if (this.mRestoringStores.size() == 0) {
            if (this.mInvoicesRestoring.size() > 0) {
                ArrayList<ProductInvoice> invoices = new ArrayList<>(this.mInvoicesRestoring);
                if (this.mDelegate != null) {
                    this.mDelegate.storeAgentDidRestoreProducts(this, invoices);
                }
            } else if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidFailToRestoreProductsWithError(this, status);
            }
            // Cleared once the last store has answered, whether the outcome was reported as
            // success or failure.
            this.mInvoicesRestoring.clear();
        }
    }

    @Override
    public void paymentAgentDidInquireAdult(PaymentAgent paymentAgent, boolean isAdult) {
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidInquireAdult(this, isAdult);
        }
    }

    /**
     * Ignored: the Delegate has no callback for coupon lists.
     */
    @Override
    public void paymentAgentDidInquireCoupons(PaymentAgent paymentAgent, ArrayList<CouponInfo> coupons) {
    }

    @Override
    public void paymentAgentDidInquireMembershipForIdentifier(PaymentAgent paymentAgent, String identifier, MembershipInvoice membershipInvoice) {
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidInquireMembershipForIdentifier(this, identifier, membershipInvoice);
        }
    }

    @Override
    public void paymentAgentDidInquireMemberships(PaymentAgent paymentAgent, ArrayList<MembershipInvoice> membershipInvoices) {
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidInquireMemberships(this, membershipInvoices);
        }
    }

    @Override
    public void paymentAgentDidInquirePoints(PaymentAgent paymentAgent, ArrayList<PointsInvoice> pointsInvoices) {
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidInquirePoints(this, pointsInvoices);
        }
    }

    @Override
    public void paymentAgentDidInquirePointsForIdentifier(PaymentAgent paymentAgent, String identifier, PointsInvoice pointsInvoice) {
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidInquirePointsForIdentifier(this, identifier, pointsInvoice);
        }
    }

    /**
     * Ignored: the Delegate has no callback for purchase lists.
     */
    @Override
    public void paymentAgentDidInquirePurchases(PaymentAgent paymentAgent, String type, Range range, ArrayList<ProductInvoice> invoices) {
    }

    @Override
    public void paymentAgentDidPurchaseProductForIdentifier(PaymentAgent paymentAgent, String identifier, StorePoints points, ArrayList<PaymentInvoice> invoices) {
        // Same bookkeeping as the failure case: the product is looked up and then forgotten.
        StoreProduct product = this.mPurchasingProducts.get(identifier);
        this.mPurchasingProducts.remove(identifier);
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidPurchaseProduct(this, product, points, invoices);
        }
    }

    @Override
    public void paymentAgentDidPurchaseProductListForIdentifiers(PaymentAgent paymentAgent, ArrayList<String> identifiers, StorePoints points, ArrayList<PaymentInvoice> invoices) {
        // The products follow the identifiers' order, with null for any identifier that was not
        // registered.
        ArrayList<StoreProduct> products = new ArrayList<>();
        Iterator<String> it = identifiers.iterator();
        while (it.hasNext()) {
            String identifier = it.next();
            products.add(this.mPurchasingProducts.get(identifier));
            this.mPurchasingProducts.remove(identifier);
        }
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidPurchaseProductList(this, products, points, invoices);
        }
    }

    @Override
    public void paymentAgentDidReceiveCurrentDate(PaymentAgent paymentAgent, Date currentDate) {
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidReceiveCurrentDate(this, currentDate);
        }
    }

    /**
     * Matches a price reply to its pending StoreProductsRequest. Each returned product is attached
     * to its StoreProduct for this store, and each invalid identifier gets the shared invalid
     * product. When no store is left to answer, the delegate is told and the request is dropped.
     */
    @Override
    public void paymentAgentDidReceiveProducts(PaymentAgent paymentAgent, ArrayList<PaymentProduct> products, ArrayList<String> invalidIdentifiers) {
        // The first valid identifier, or failing that the first invalid one, picks the pending
        // request. For example, products [p2] with invalid [p9] look for a request that asked this
        // store about p2.
        String identifier = products.size() > 0 ? products.get(0).getIdentifier() : invalidIdentifiers.get(0);
        StoreProductsRequest request = getProductsRequestContainsIdentifierForStore(identifier, paymentAgent.getStore());
        Iterator<PaymentProduct> it = products.iterator();
        while (it.hasNext()) {
            PaymentProduct paymentProduct = it.next();
            // Every returned identifier must belong to the matched request's product map; the
            // lookup assumes one reply covers exactly the identifiers sent to this store.
            StoreProduct product = (StoreProduct) request.getProducts().get(paymentProduct.getIdentifier());
            product.setPaymentProduct(paymentProduct, paymentAgent.getStore());
            if (BaseKit.isDebuggable()) {
                Log.d("StoreAgent", "############################################################");
                Log.d("StoreAgent", "## Product\t\t: " + product);
                Log.d("StoreAgent", String.format("## identifier\t: %s", paymentProduct.getIdentifier()));
                Log.d("StoreAgent", String.format("## Price\t\t\t: %s", paymentProduct.getPriceForPoints(null)));
                Log.d("StoreAgent", String.format("## Title\t\t\t: %s", paymentProduct.getTitle()));
                Log.d("StoreAgent", String.format("## Type\t\t\t: %s", paymentProduct.getType()));
                Log.d("StoreAgent", String.format("## Store\t\t\t: %s", paymentAgent.getStore()));
                Log.d("StoreAgent", String.format("## Description\t: %s", paymentProduct.getDescription()));
                Log.d("StoreAgent", "############################################################");
            }
        }
        Iterator<String> invalidIterator = invalidIdentifiers.iterator();
        while (invalidIterator.hasNext()) {
            String invalidIdentifier = invalidIterator.next();
            StoreProduct invalidProduct = (StoreProduct) request.getProducts().get(invalidIdentifier);
            // Invalid identifiers still receive a payment product for this store, so every queried
            // product has one afterwards.
            invalidProduct.setPaymentProduct(PaymentProduct.getInvalidProduct(), paymentAgent.getStore());
            if (BaseKit.isDebuggable()) {
                Log.d("StoreAgent", String.format("Invalid Identifier: %s", invalidIdentifier));
            }
        }
        // Marks this store as answered. For example, a request sent to "google" and "jalsavo"
        // still has one store left after google replies, and completes when jalsavo replies.
        request.removeIdentifierForStore(paymentAgent.getStore());
        if (!request.hasRemainingStores()) {
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidUpdateProductsForPayment(this, request.getProducts());
            }
            synchronized (this.mProductsRequests) {
                this.mProductsRequests.remove(request);
            }
        }
    }

    @Override
    public void paymentAgentDidReceiveRewardForAd(PaymentAgent paymentAgent, StoreAd ad, ArrayList<PaymentInvoice> invoices) {
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidReceiveRewardForAd(this, ad, invoices);
        }
    }

    @Override
    public void paymentAgentDidRegisterCoupon(PaymentAgent paymentAgent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidRegisterCoupon(this, coupon, invoices);
        }
    }

    @Override
    public void paymentAgentDidRequestToCompletePurchasesWithInvoices(PaymentAgent paymentAgent, ArrayList<ProductInvoice> invoices) {
        if (this.mDelegate != null) {
            this.mDelegate.storeAgentDidRequestToCompletePurchasesWithInvoices(this, invoices);
        }
    }

    @Override
    public void paymentAgentDidRestoreProducts(PaymentAgent paymentAgent, ArrayList<ProductInvoice> invoices) {
        // Invoices are added before the store is marked done. For example, two invoices from
        // "google" and then one from "jalsavo" give the delegate three.
        this.mInvoicesRestoring.addAll(invoices);
        this.mRestoringStores.remove(paymentAgent.getStore());
        if (this.mRestoringStores.size() == 0) {
            ArrayList<ProductInvoice> newInvoices = new ArrayList<>(this.mInvoicesRestoring);
            if (this.mDelegate != null) {
                this.mDelegate.storeAgentDidRestoreProducts(this, newInvoices);
            }
            this.mInvoicesRestoring.clear();
        }
    }

    /**
     * The handler is stored before the exchange starts, so even an immediate reply finds it. It is
     * keyed by the invoice identifier and runs once: with the invoices on success, or with an
     * empty list on failure. A second call with the same identifier before the reply replaces the
     * first handler, which then never runs. The exchange always goes through "jalsavo", whatever
     * store the invoice came from.
     */
    public void processPurchase(ProductInvoice productInvoice, RunBlock handler) {
        JalsavoPaymentAgent paymentAgent = (JalsavoPaymentAgent) this.mPaymentAgents.get("jalsavo");
        this.mProcessingHandlers.put(productInvoice.getIdentifier(), handler);
        paymentAgent.exchangePurchaseInfo(productInvoice.getPurchaseInfo(), productInvoice.getIdentifier());
    }

    /**
     * Like processPurchase but keyed by the token code. On reply, both the handler and the
     * delegate are called.
     */
    public void processToken(StoreToken token, RunBlock handler) {
        JalsavoPaymentAgent jalsavoPaymentAgent = (JalsavoPaymentAgent) this.mPaymentAgents.get("jalsavo");
        this.mProcessingHandlers.put(token.getCode(), handler);
        jalsavoPaymentAgent.exchangeToken(token);
    }

    /**
     * The store must be registered, and the product must already hold a payment product for it,
     * which updateProductsForPayment provides. The product is remembered by identifier until a
     * purchase callback arrives.
     */
    public void purchaseProduct(StoreProduct product, String store, StorePoints points) {
        PaymentAgent paymentAgent = this.mPaymentAgents.get(store);
        PaymentProduct paymentProduct = product.getPaymentProductForStore(store);
        this.mPurchasingProducts.put(product.getIdentifier(), product);
        paymentAgent.purchaseProduct(paymentProduct, points);
    }

    /**
     * All products are registered before the single list purchase starts, and each must hold a
     * payment product for the given store.
     */
    public void purchaseProductList(ArrayList<StoreProduct> products, String store, StorePoints points) {
        PaymentAgent paymentAgent = this.mPaymentAgents.get(store);
        ArrayList<PaymentProduct> paymentProducts = new ArrayList<>();
        Iterator<StoreProduct> it = products.iterator();
        while (it.hasNext()) {
            StoreProduct product = it.next();
            PaymentProduct paymentProduct = product.getPaymentProductForStore(store);
            paymentProducts.add(paymentProduct);
            this.mPurchasingProducts.put(product.getIdentifier(), product);
        }
        paymentAgent.purchaseProductList(paymentProducts, points);
    }

    /**
     * The query methods below share one pattern: build the request, stamp it with session key,
     * settings and app ID, and queue it. The handler runs only on success, from
     * didFinishToRequest; on failure only the delegate hears of it.
     */
    public void queryAdForIdentifier(String identifier, RunBlock handler) {
        StoreRequest request = new StoreAdDataRequest(identifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    public void queryAppForIdentifier(String identifier, RunBlock handler) {
        StoreRequest request = new StoreAppDataRequest(identifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    public void queryAppListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {
        StoreRequest request = new StoreAppListRequest(identifiers, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    public void queryCurrentDate() {
        JalsavoPaymentAgent jalsavoPaymentAgent = (JalsavoPaymentAgent) this.mPaymentAgents.get("jalsavo");
        jalsavoPaymentAgent.queryCurrentDate();
    }

    /**
     * Display-unit requests also carry the catalog's store from getStoreForCatalog, and their
     * handler gets null both on failure and when the unit is missing.
     */
    public void queryDisplayUnitForIdentifierOfCatalog(String identifier, StoreCatalog catalog, RunBlock handler) {
        StoreRequest request = new StoreDisplayUnitRequest(identifier, catalog, getStoreForCatalog(), handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    public void queryEventForIdentifier(String identifier, RunBlock handler) {
        StoreRequest request = new StoreEventDataRequest(identifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    public void queryItemForIdentifier(String identifier, RunBlock handler) {
        StoreRequest request = new StoreItemDataRequest(identifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    public void queryItemListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {
        StoreRequest request = new StoreItemListRequest(identifiers, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    /**
     * The handler receives every item in the reply, in HashMap key order.
     */
    public void queryItemListForProductIdentifier(String productIdentifier, RunBlock handler) {
        StoreRequest request = new StoreItemQueryRequest(productIdentifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    public void queryMembershipForIdentifier(String identifier, RunBlock handler) {
        StoreRequest request = new StoreMembershipDataRequest(identifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    public void queryMembershipListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {
        StoreRequest request = new StoreMembershipListRequest(identifiers, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    public void queryNotificationForIdentifier(String identifier, RunBlock handler) {
        StoreRequest request = new StoreNotificationDataRequest(identifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    public void queryPointsForIdentifier(String identifier, RunBlock handler) {
        StoreRequest request = new StorePointsDataRequest(identifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    public void queryPointsListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {
        StoreRequest request = new StorePointsListRequest(identifiers, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    /**
     * The handler receives one StoreProduct whose stores follow the free-of-charge fallback in
     * didFinishToRequest.
     */
    public void queryProductForIdentifier(String identifier, RunBlock handler) {
        StoreRequest request = new StoreProductDataRequest(identifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    /**
     * The handler's list may be shorter than the identifiers, since products missing from the
     * reply are skipped.
     */
    public void queryProductListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {
        StoreRequest request = new StoreProductListRequest(identifiers, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    public void querySeriesForIdentifier(String identifier, RunBlock handler) {
        StoreRequest request = new StoreSeriesDataRequest(identifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    public void querySeriesListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {
        StoreRequest request = new StoreSeriesListRequest(identifiers, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    public void registerCoupon(StoreCoupon coupon) {
        JalsavoPaymentAgent jalsavoPaymentAgent = (JalsavoPaymentAgent) this.mPaymentAgents.get("jalsavo");
        jalsavoPaymentAgent.registerCoupon(coupon);
    }

    /**
     * There is no handler. The outcome reaches only the delegate, through the register callbacks.
     */
    public void registerDeviceToken(String token) {
        StoreRequest request = new StoreDeviceTokenRequest(token, "register");
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    /**
     * The outcome reaches only the delegate, carrying the old identifier given here.
     */
    public void repairDeviceWithOldIdentifier(String oldDevice) {
        StoreRequest request = new StoreRepairRequest(oldDevice);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    public void requestingRewardForAd(StoreAd ad) {
        JalsavoPaymentAgent jalsavoPaymentAgent = (JalsavoPaymentAgent) this.mPaymentAgents.get("jalsavo");
        jalsavoPaymentAgent.requestingRewardForAd(ad);
    }

    /**
     * Each store is added to mRestoringStores before its agent is asked, and the restore callbacks
     * remove it again. The delegate gets one combined result after the last store answers.
     */
    public void restorePurchases() {
        for (String store : this.mPaymentAgents.keySet()) {
            PaymentAgent agent = this.mPaymentAgents.get(store);
            this.mRestoringStores.add(store);
            agent.restorePurchases();
        }
    }

    /**
     * The units of the collection that match the keyword reach the handler as a list of display
     * units (null on failure); the stored collection is left alone.
     */
    public void searchCollectionOfName(String name, String keyword, String filter, Range range, CatalogSortRule sort, StoreCatalog catalog, RunBlock handler) {
        StoreRequest request = new StoreSearchRequest("collections", catalog, name, keyword, filter, range, sort, getStoreForCatalog(), handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    /**
     * As searchCollectionOfName, for a showcase.
     */
    public void searchShowcaseOfName(String name, String keyword, String filter, Range range, CatalogSortRule sort, StoreCatalog catalog, RunBlock handler) {
        StoreRequest request = new StoreSearchRequest("showcases", catalog, name, keyword, filter, range, sort, getStoreForCatalog(), handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    public void setDelegate(Delegate delegate) {
        this.mDelegate = delegate;
    }

    /**
     * Drives the follow-up stream of a remote transfer. Only file requests are ever registered
     * under a stream, which makes the cast hold. Events for a stream no longer in mRequests are
     * ignored.
     */
    @Override
    public void streamDidRequestToHandleEvent(URLStream stream, URLStream.Event event) {
        final StoreFileRequest request = (StoreFileRequest) getRequestForStream(stream);
        if (request == null) {
            return;
        }
        // This is the stream registered for the request, which the cleanup below closes and
        // removes.
        final URLStream fileStream = getStreamForRequest(request);
        if (event == URLStream.Event.HasBytesAvailable) {
            // The start is announced once, on the first readable bytes. The bytes already
            // received plus an HTTP Content-Length here replace the size taken from
            // Remote-Content-Length.
            if (!request.isDownloadStarted()) {
                if (stream instanceof HttpStream) {
                    String contentLength = ((HttpStream) stream).getHeaderField("Content-Length");
                    if (contentLength != null) {
                        request.setFileSize(request.getReceivedSize() + BKString.getLongValue(contentLength));
                    }
                }
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        StoreAgent.this.willStartDownloadForRequest(request);
                    }
                });
                request.setDownloadStarted(true);
            }
            // Reads at most 32768 bytes per event. Further bytes arrive with later
            // HasBytesAvailable events.
            byte[] buffer = new byte[32768];
            int readSize = stream.readData(buffer, 32768);
            // A negative read is treated as a failure. A read of 0 does nothing and waits for the
            // next event.
            if (readSize < 0) {
                fileStream.removeFromRunLoop(request.getRunLoop());
                fileStream.close();
                try {
                    request.getFileStream().close();
                } catch (Exception e) {
                }
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        StoreAgent.this.didFailToDownloadForRequestWithError(request, -1001);
                    }
                });
                removeRequestForStream(fileStream);
                stopRunLoopForRequest(request);
            } else if (readSize > 0) {
                try {
                    request.getFileStream().write(buffer, 0, readSize);
                    request.setReceivedSize(request.getReceivedSize() + readSize);
                } catch (Exception e) {
                    // A write failure re-enters as ErrorOccurred, so the error cleanup is the same
                    // on every path.
                    streamDidRequestToHandleEvent(stream, URLStream.Event.ErrorOccurred);
                    return;
                }
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        StoreAgent.this.didReceiveDataForRequest(request);
                    }
                });
            }
        } else if (event == URLStream.Event.ErrorOccurred) {
            // Stream errors are reported through didFailToDownloadForRequestWithError with -1001.
            // The temporary file is closed but kept.
            fileStream.removeFromRunLoop(request.getRunLoop());
            fileStream.close();
            try {
                request.getFileStream().close();
            } catch (Exception e) {
            }
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    StoreAgent.this.didFailToDownloadForRequestWithError(request, -1001);
                }
            });
            removeRequestForStream(fileStream);
            stopRunLoopForRequest(request);
        } else if (event == URLStream.Event.EndEncountered) {
            // At the end of the stream, the temporary file is closed and moved to the final path
            // before success is posted. A failed move is reported as an error instead.
            fileStream.removeFromRunLoop(request.getRunLoop());
            fileStream.close();
            try {
                request.getFileStream().close();
                if (!BKFileManager.moveItemAtPath(request.getTempPath(), request.getPath())) {
                    throw new Exception("move failed");
                }
            } catch (Exception e) {
                streamDidRequestToHandleEvent(stream, URLStream.Event.ErrorOccurred);
                return;
            }
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    StoreAgent.this.didFinishDownloadForRequest(request);
                }
            });
            removeRequestForStream(fileStream);
            stopRunLoopForRequest(request);
        }
    }

    /**
     * The delegate gets the parsed reply together with the original post data and URL. There is no
     * handler.
     */
    public void submitDataToURL(HashMap<String, Object> postData, Uri url) {
        StoreRequest request = new GenericDataRequest(url, postData);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    /**
     * Success reaches the delegate with a StoreToken when the reply holds a non-empty "token"
     * code.
     */
    public void submitEvent(StoreEvent event) {
        StoreRequest request = new StoreEventRequest(event, "submit");
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    public void unregisterDeviceToken(String token) {
        StoreRequest request = new StoreDeviceTokenRequest(token, "unregister");
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    /**
     * Banners take no range or sort, and each successful reply resets the banner before filling
     * it. Unlike showcases and collections, no store name is passed.
     */
    public void updateBannerOfName(String name, String filter, StoreCatalog catalog, RunBlock handler) {
        StoreRequest request = new StoreBannerRequest(catalog, name, filter, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    /**
     * A range starting at 0 replaces the stored collection, and any other range appends to it. The
     * handler gets null, and the data is read from the catalog.
     */
    public void updateCollectionOfName(String name, String filter, Range range, CatalogSortRule sort, StoreCatalog catalog, RunBlock handler) {
        StoreRequest request = new StoreCollectionRequest(catalog, name, filter, range, sort, getStoreForCatalog(), handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }

    /**
     * Asks every registered payment agent about the products that list its store, using one
     * StoreProductsRequest that remembers which stores still owe an answer. For example, product A
     * on "google" and product B on "google" and "jalsavo" send [A, B] (in map order) to google and
     * [B] to jalsavo. The delegate hears of it after both have answered.
     */
    public void updateProductsForPayment(HashMap<String, StoreProduct> products) {
        StoreProductsRequest request = new StoreProductsRequest(products);
        for (String store : this.mPaymentAgents.keySet()) {
            PaymentAgent agent = this.mPaymentAgents.get(store);
            ArrayList<String> identifiers = new ArrayList<>();
            for (StoreProduct storeProduct : products.values()) {
                if (storeProduct.getStores().contains(store)) {
                    identifiers.add(storeProduct.getIdentifier());
                }
            }
            if (identifiers.size() > 0) {
                request.setIdentifiersForStore(identifiers, store);
                agent.queryProductsForIdentifiers(identifiers);
            }
        }
        // When no product lists a registered store, nothing is queried and nothing is kept, so the
        // delegate is never told.
        if (request.hasRemainingStores()) {
            synchronized (this.mProductsRequests) {
                this.mProductsRequests.add(request);
            }
        }
    }

    /**
     * Same paging as updateCollectionOfName, for a showcase: location 0 resets the stored units
     * and later pages append.
     */
    public void updateShowcaseOfName(String name, String filter, Range range, CatalogSortRule sort, StoreCatalog catalog, RunBlock handler) {
        StoreRequest request = new StoreShowcaseRequest(catalog, name, filter, range, sort, getStoreForCatalog(), handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(this.mIdentifier);
        sendRequest(request);
    }
}
