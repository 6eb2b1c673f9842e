/*
 * Handles the page actions "register" and "exchange" by building a StoreCoupon from a code and
 * handing it to the main view controller, then holds the page's follow-up action and script until
 * the store reports the outcome. Registration reads the code from a validated form, while exchange
 * takes it straight from the action params. Two flags record which kind of request this controller
 * has sent. The store's success callback runs the held follow-ups and the failure callback cancels
 * them, but only while the matching flag is set, and either one clears the flag. The other store
 * callbacks do nothing, and the layout resource depends on whether the device is a tablet.
 */
package net.jalsavo.storebase;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.StoreToken;

public class CouponsViewBaseController extends StoreViewBaseController {
    /**
     * Set by registerCouponWithCode and cleared by storeDidRegisterCoupon or
     * storeDidFailToRegisterCouponWithError. While it is false, both of those callbacks ignore the
     * store's result, so a registration this controller never asked for neither runs nor cancels
     * its follow-ups.
     */
    protected boolean mRegisteringCoupon;
    /**
     * Set by exchangeCouponWithCode and cleared by storeDidExchangeCoupon or
     * storeDidFailToExchangeCouponWithError. It guards those callbacks in the same way the
     * registration flag guards its pair.
     */
    protected boolean mExchangingCoupon;

    public CouponsViewBaseController(MainViewBaseController controller) {
        super(controller);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    protected void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        // Only "register" and "exchange" are handled here, and any other action goes to the base
        // class. The two handled actions differ only in where the coupon code comes from.
        if (action.equals("register")) {
            String formIdentifier;
            StoreBaseView storeView;

            // The "form" property names the form on the enclosing store view that holds the code.
            // Without it the action does nothing: no request is sent and nothing is scheduled.
            formIdentifier = params.valueForProperty("form");
            if (formIdentifier != null) {
                // Finds the store view for the view that fired the action, because the form data
                // lives on that store view and not on the dispatcher.
                storeView = StoreBaseView.getStoreViewForDescendant(dispatcher.getView());
                // When validation fails, the branch stops here, so no coupon request goes out and
                // no follow-up is left waiting for a store callback.
                if (storeView.validateFormDataForIdentifier(formIdentifier)) {
                    HashMap<String, Object> formData;
                    String code;

                    formData = storeView.getFormDataForIdentifier(formIdentifier);
                    // The "code" entry of the form data is passed on as is, with no trimming or
                    // checks of its own.
                    code = BKHashMap.getStringForKey(formData, "code");
                    registerCouponWithCode(code);
                    // The follow-up action and script are only scheduled at this point. They run
                    // later in storeDidRegisterCoupon, or are dropped in
                    // storeDidFailToRegisterCouponWithError.
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
        }
        else if (action.equals("exchange")) {
            String code;

            // Exchange takes the code directly from the action's "code" property. When that
            // property is absent, nothing is sent or scheduled.
            code = params.valueForProperty("code");
            if (code != null) {
                exchangeCouponWithCode(code);
                // As with registration, the follow-ups wait for storeDidExchangeCoupon to run them
                // or storeDidFailToExchangeCouponWithError to cancel them.
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            }
        }
        else {
            super.didFireAction(action, dispatcher, params);
        }
    }

    /**
     * Wraps the code in a new StoreCoupon, asks the main view controller to register it, then sets
     * the flag so the matching store callback will act on the result.
     */
    protected void registerCouponWithCode(String code) {
        StoreCoupon coupon;

        coupon = new StoreCoupon(code);
        getMainViewController().registerCoupon(coupon);
        mRegisteringCoupon = true;
    }

    /**
     * Wraps the code in a new StoreCoupon, asks the main view controller to exchange it, then sets
     * the flag so the matching store callback will act on the result.
     */
    protected void exchangeCouponWithCode(String code) {
        StoreCoupon coupon;

        coupon = new StoreCoupon(code);
        getMainViewController().exchangeCoupon(coupon);
        mExchangingCoupon = true;
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        // The base class uses this catalog when none is given; coupons are looked up in the
        // catalog with identifier "MainApp".
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog() {
        // Coupons are shown from the "coupons" subcatalog of the default catalog.
        return "coupons";
    }

    /**
     * This and every other store callback with an empty body is a deliberate no-op here. The class
     * reacts only to the four coupon register and exchange outcomes.
     */
    @Override
    public void storeDidDownloadAppIconForIdentifier(MainStore store, String appIdentifier) {
    }

    @Override
    public void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String identifier) {
    }

    @Override
    public void storeDidDownloadCoverImageForIdentifier(MainStore store, String productIdentifier) {
    }

    @Override
    public void storeDidConsumePoints(MainStore store, StorePoints points, PointsInvoice pointsInvoice) {
    }

    @Override
    public void storeDidExchangeCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> paymentInvoices) {
        // On a successful exchange, the follow-ups scheduled in didFireAction run with a null
        // result. The flag is then cleared, so a second exchange callback with no new request does
        // nothing.
        if (mExchangingCoupon) {
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mExchangingCoupon = false;
        }
    }

    @Override
    public void storeDidFailToConsumePointsWithError(MainStore store, StorePoints points, int errorCode) {
    }

    @Override
    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String appIdentifier, int errorCode) {
    }

    @Override
    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String productIdentifier, int errorCode) {
    }

    @Override
    public void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String identifier, int errorCode) {
    }

    @Override
    public void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int errorCode) {
    }

    @Override
    public void storeDidFailToDownloadFileWithError(MainStore store, StoreFile item, int errorCode) {
    }

    @Override
    public void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon coupon, int errorCode) {
        // On a failed exchange, the scheduled follow-ups are cancelled instead of run, so the page
        // does not go on as if the coupon had been used. The flag is cleared either way.
        if (mExchangingCoupon) {
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mExchangingCoupon = false;
        }
    }

    @Override
    public void storeDidFailToInquireAdultWithError(MainStore store, int errorCode) {
    }

    @Override
    public void storeDidFailToInquireMembershipsWithError(MainStore store, int errorCode) {
    }

    @Override
    public void storeDidFailToInquirePointsWithError(MainStore store, int errorCode) {
    }

    @Override
    public void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> products, StorePoints points, int errorCode) {
    }

    @Override
    public void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints points, int errorCode) {
    }

    @Override
    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String appIdentifier, int errorCode) {
    }

    @Override
    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String adIdentifier, int errorCode) {
    }

    @Override
    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> appIdentifiers, int errorCode) {
    }

    @Override
    public void storeDidFailToReceiveCurrentDateWithError(MainStore store, int errorCode) {
    }

    @Override
    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String eventIdentifier, int errorCode) {
    }

    @Override
    public void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String itemIdentifier, int errorCode) {
    }

    @Override
    public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> itemIdentifiers, int errorCode) {
    }

    @Override
    public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String productIdentifier, int errorCode) {
    }

    @Override
    public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String membershipIdentifier, int errorCode) {
    }

    @Override
    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String notificationIdentifier, int errorCode) {
    }

    @Override
    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String pointsIdentifier, int errorCode) {
    }

    @Override
    public void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String productIdentifier, int errorCode) {
    }

    @Override
    public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> productIdentifiers, int errorCode) {
    }

    @Override
    public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String seriesIdentifier, int errorCode) {
    }

    @Override
    public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> seriesIdentifiers, int errorCode) {
    }

    @Override
    public void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int errorCode) {
        // On a failed registration, the scheduled follow-ups are cancelled and the flag is
        // cleared, mirroring the exchange failure path.
        if (mRegisteringCoupon) {
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mRegisteringCoupon = false;
        }
    }

    @Override
    public void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String deviceToken, int errorCode) {
    }

    @Override
    public void storeDidFailToRepairDeviceForOldIdentifierWithError(MainStore store, String oldIdentifier, int errorCode) {
    }

    @Override
    public void storeDidFailToRestoreProductsWithError(MainStore store, int errorCode) {
    }

    @Override
    public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int errorCode) {
    }

    @Override
    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String deviceToken, int errorCode) {
    }

    @Override
    public void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String bannerName, int errorCode) {
    }

    @Override
    public void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int errorCode) {
    }

    @Override
    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String collectionName, int errorCode) {
    }

    @Override
    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> products, int errorCode) {
    }

    @Override
    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String showcaseName, int errorCode) {
    }

    @Override
    public void storeDidFinishDownloadFile(MainStore store, StoreFile file, String path) {
    }

    @Override
    public void storeDidFinishDownloadItem(MainStore store, StoreItem item) {
    }

    @Override
    public void storeDidInquireAdult(MainStore store, boolean adult) {
    }

    @Override
    public void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice invoice, ArrayList<PaymentInvoice> subinvoices) {
    }

    @Override
    public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    @Override
    public void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints pointsConsumed, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    @Override
    public void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> products, StorePoints pointsConsumed, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    @Override
    public void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String adIdentifier) {
    }

    @Override
    public void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String appIdentifier) {
    }

    @Override
    public void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> apps, ArrayList<String> appIdentifiers) {
    }

    @Override
    public void storeDidReceiveCurrentDate(MainStore store, Date date) {
    }

    @Override
    public void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String eventIdentifier) {
    }

    @Override
    public void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String itemIdentifier) {
    }

    @Override
    public void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> items, ArrayList<String> itemIdentifiers) {
    }

    @Override
    public void storeDidReceiveItemListForProductIdentifier(MainStore store, ArrayList<StoreItem> items, String productIdentifier) {
    }

    @Override
    public void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership membership, String membershipIdentifier) {
    }

    @Override
    public void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String notificationIdentifier) {
    }

    @Override
    public void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String pointsIdentifier) {
    }

    @Override
    public void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long totalFileSize) {
    }

    @Override
    public void storeDidReceivePortionOfFile(MainStore store, StoreFile file, long totalBytesRead) {
    }

    @Override
    public void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long totalBytesRead) {
    }

    @Override
    public void storeDidReceiveProductForIdentifier(MainStore store, StoreProduct product, String productIdentifier) {
    }

    @Override
    public void storeDidReceiveProductListForIdentifiers(MainStore store, ArrayList<StoreProduct> products, ArrayList<String> productIdentifiers) {
    }

    @Override
    public void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String seriesIdentifier) {
    }

    @Override
    public void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> seriesList, ArrayList<String> seriesIdentifiers) {
    }

    @Override
    public void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> paymentInvoices) {
        // On a successful registration, the follow-ups scheduled in didFireAction run with a null
        // result and the flag is cleared. Example: "register" fires with a form, the form is
        // valid, the store later reports success, and the held action and script run once.
        if (mRegisteringCoupon) {
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mRegisteringCoupon = false;
        }
    }

    @Override
    public void storeDidRegisterDeviceToken(MainStore store, String deviceToken) {
    }

    @Override
    public void storeDidReceiveRewardForAd(MainStore store, StoreAd ad, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    @Override
    public void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd ad, int errorCode) {
    }

    @Override
    public void storeDidRepairDeviceForOldIdentifier(MainStore store, String oldIdentifier) {
    }

    @Override
    public void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    @Override
    public void storeDidUnregisterDeviceToken(MainStore store, String deviceToken) {
    }

    @Override
    public void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String bannerName) {
    }

    @Override
    public void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog) {
    }

    @Override
    public void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String collectionName) {
    }

    @Override
    public void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> productsForPayment) {
    }

    @Override
    public void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String showcaseName) {
    }

    @Override
    public void storeWillStartDownloadFile(MainStore store, StoreFile item, long totalFileSize) {
    }

    @Override
    public void storeWillStartDownloadItem(MainStore store, StoreItem item, long totalFileSize) {
    }

    @Override
    public void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long totalFileSize) {
    }

    @Override
    protected String getXmlName() {
        // Only two layouts exist: the tablet resource when BaseKit.isTablet is true, and the phone
        // resource otherwise.
        if (BaseKit.isTablet())
            return "couponsview_controller_tablet";
        else
            return "couponsview_controller_phone";
    }
}
