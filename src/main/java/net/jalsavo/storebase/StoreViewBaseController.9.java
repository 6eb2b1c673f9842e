package net.jalsavo.storebase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTouchResponder;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.StoreToken;

/**
 * Base controller for store catalog views. It receives store, cloud, storage, file-download, view
 * and audio callbacks. Most store callbacks have empty bodies, so a subclass overrides only the
 * ones it uses.
 */
public class StoreViewBaseController extends SubViewController implements
        MainStore.StoreObserver,
        MainCloud.CloudObserver,
        MyBooksStorage.Delegate,
        StoreFileStorage.Delegate,
        StoreBaseView.Delegate,
        BKAudioPlayer.Delegate,
        BKAudioRecorder.Delegate,
        BKTouchResponder,
        StoreViewBaseControllerExport {

    protected StoreCatalog mCatalog;
    /**
     * True while a URL submission from this controller is in progress. Both submit callbacks act
     * only when it is set, and both clear it together with mParamsForSubmitting.
     */
    protected boolean mSubmittingToURL;
    /**
     * Holds the action params of the pending submission until the success or failure callback
     * hands them on or drops them.
     */
    protected PapyrusActionParams mParamsForSubmitting;
    protected BKAudioPlayer mBgmPlayer;
    protected boolean mPlayingBGM;
    protected BKAudioPlayer mAudioPlayer;
    protected BKAudioRecorder mAudioRecorder;
    /**
     * Set to null by stopExpiryTimer, so a cancelled timer is never left in place.
     */
    protected Timer mExpiryTimer;
    /**
     * Set to null by stopDateTimer, so a cancelled timer is never left in place.
     */
    protected Timer mDateTimer;

    /**
     * Plays the catalog's background music over its full length, but only when the store allows
     * BGM for mCatalog. When it does not, mPlayingBGM keeps its current value.
     */
    protected void startPlayingBGM() {
        MainStore store = getMainStore();

        if (store.shouldPlayBGMForCatalog(mCatalog)) {
            mBgmPlayer.playWithURL(mCatalog.getBgmURL(), BKMediaTime.getFullTime());
            mPlayingBGM = true;
        }
    }

    /**
     * Stops either the audio player or the recorder, never both. The player is checked first. The
     * recorder is considered only when the player is already stopped or is playing a different
     * URL.
     */
    protected void stopAudioWithParams(PapyrusActionParams params) {
        Uri url = getURLForAudioWithParams(params, false);

        // A null URL from the params matches whatever is playing. A non-null URL must equal the
        // player's current URL.
        if (!mAudioPlayer.isStopped() && (url == null || url.equals(mAudioPlayer.getURL()))) {
            mAudioPlayer.stop();
            String message = params.valueForProperty("message-when-stop");
            if (message != null) {
                showMessage(message);
            }
        }
        else {
            url = getURLForAudioWithParams(params, true);
            if (!mAudioRecorder.isStopped() && (url == null || url.equals(mAudioRecorder.getURL()))) {
                mAudioRecorder.stop();
                // The same optional "message-when-stop" property is shown, whichever of the two
                // was stopped.
                String message = params.valueForProperty("message-when-stop");
                if (message != null) {
                    showMessage(message);
                }
            }
        }
    }

    /**
     * Requires mDateTimer to be set. Calling this again after it has been cleared throws
     * NullPointerException.
     */
    protected void stopDateTimer() {
        mDateTimer.cancel();
        mDateTimer = null;
    }

    /**
     * Requires mExpiryTimer to be set. Calling this again after it has been cleared throws
     * NullPointerException.
     */
    protected void stopExpiryTimer() {
        mExpiryTimer.cancel();
        mExpiryTimer = null;
    }

    protected void stopVideoWithParams(PapyrusActionParams params) {
        Uri url = getURLForVideoWithParams(params, false);
        url = getURLForVideoWithParams(params, true);
    }

    /** ---------------------------------------------------------------------
     * 	StoreObserver Interface
     *  --------------------------------------------------------------------- */

    @Override
    public void storeDidConsumePoints(MainStore store, StorePoints points, PointsInvoice invoice) {}
    @Override
    public void storeDidExchangeCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {}
    @Override
    public void storeDidFailToConsumePointsWithError(MainStore store, StorePoints points, int error) {}
    @Override
    public void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon coupon, int error) {}
    @Override
    public void storeDidFailToInquireAdultWithError(MainStore store, int error) {}
    @Override
    public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore store, String identifier, int error) {}
    @Override
    public void storeDidFailToInquireMembershipsWithError(MainStore store, int error) {}
    @Override
    public void storeDidFailToInquirePointsForIdentifierWithError(MainStore store, String identifier, int error) {}
    @Override
    public void storeDidFailToInquirePointsWithError(MainStore store, int error) {}
    @Override
    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String identifier, int error) {}
    @Override
    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String identifier, int error) {}
    @Override
    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {}
    @Override
    public void storeDidFailToReceiveCurrentDateWithError(MainStore store, int error) {}
    @Override
    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String identifier, int error) {}
    @Override
    public void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String identifier, int error) {}
    @Override
    public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {}
    @Override
    public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String identifier, int error) {}
    @Override
    public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String identifier, int error) {}
    @Override
    public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {}
    @Override
    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String identifier, int error) {}
    @Override
    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String identifier, int error) {}
    @Override
    public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {}
    @Override
    public void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String identifier, int error) {}
    @Override
    public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {}
    @Override
    public void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd ad, int error) {}
    @Override
    public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String identifier, int error) {}
    @Override
    public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {}
    @Override
    public void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int error) {}
    @Override
    public void storeDidFailToRepairDeviceForOldIdentifierWithError(MainStore store, String identifier, int error) {}
    @Override
    public void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> fields, Uri url, int error) {
        // Ignored unless this controller started a submission. Otherwise a failure meant for
        // another observer would unfreeze this view and cancel its scheduled work.
        if (mSubmittingToURL) {
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
            alertMessageWithError(message, error);
            // The view is unfrozen and the pending done-action and done-script are cancelled, so
            // neither runs for a request that failed.
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            // The state is cleared last, so any later callback for the same request is ignored.
            mSubmittingToURL = false;
            mParamsForSubmitting = null;
        }
    }
    @Override
    public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int error) {}
    @Override
    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> products, int error) {}
    @Override
    public void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> invoices) {}
    @Override
    public void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> invoices) {}
    @Override
    public void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String identifier) {}
    @Override
    public void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership membership, String identifier) {}
    @Override
    public void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long receivedBytes) {}
    @Override
    public void storeDidReceivePortionOfFile(MainStore store, StoreFile file, long receivedBytes) {}
    @Override
    public void storeDidReceiveProductForIdentifier(MainStore store, StoreProduct product, String identifier) {}
    @Override
    public void storeDidReceiveRewardForAd(MainStore store, StoreAd ad, ArrayList<PaymentInvoice> invoices) {}
    @Override
    public void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {}
    @Override
    public void storeDidRepairDeviceForOldIdentifier(MainStore store, String identifier) {}
    @Override
    public void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints price, ArrayList<PaymentInvoice> invoices) {
        // After a purchase, points are inquired again only when this controller reports that it
        // needs them.
        if (needsInquiringPoints()) {
            getMainStore().inquirePoints();
        }
    }
    @Override
    public void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> products, StorePoints price, ArrayList<PaymentInvoice> invoices) {
        if (needsInquiringPoints()) {
            getMainStore().inquirePoints();
        }
    }
    @Override
    public void storeDidFinishDownloadItem(MainStore store, StoreItem item) {}
    @Override
    public void storeDidFinishDownloadFile(MainStore store, StoreFile file, String filepath) {
        // Refreshes the view whenever the store finishes a file download, whichever catalog the
        // file belongs to.
        updateCatalogView();
    }
    @Override
    public void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> fields, Uri url, HashMap<String, Object> result) {
        // Guarded like the failure path. Only a submission this controller started is handled.
        if (mSubmittingToURL) {
            unfreeze();
            submitFormDataForCatalogWithParams(result, mCatalog, mParamsForSubmitting);
            // The done-action and done-script run with a null result. The server result goes only
            // to the form submission above.
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mSubmittingToURL = false;
            mParamsForSubmitting = null;
        }
    }

    @Override
    public void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> invoices) {}
    @Override
    public void storeDidInquireAdult(MainStore store, boolean adult) {}
    @Override
    public void storeDidInquireMembershipForIdentifier(MainStore store, String identifier, MembershipInvoice invoice) {}
    @Override
    public void storeDidInquirePointsForIdentifier(MainStore store, String identifier, PointsInvoice invoice) {}
    @Override
    public void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoices) {}
    @Override
    public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, ArrayList<PaymentInvoice> invoices) {}
    @Override
    public void storeDidReceiveCurrentDate(MainStore store, Date date) {}
    @Override
    public void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> items, ArrayList<String> identifiers) {}
    @Override
    public void storeDidReceiveItemListForProductIdentifier(MainStore store, ArrayList<StoreItem> items, String identifier) {}
    @Override
    public void storeDidReceiveMembershipListForIdentifiers(MainStore store, ArrayList<StoreMembership> memberships, ArrayList<String> identifiers) {}
    @Override
    public void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long receivedBytes) {}
    @Override
    public void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String identifier) {}
    @Override
    public void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> points, ArrayList<String> identifiers) {}
    @Override
    public void storeDidReceiveProductListForIdentifiers(MainStore store, ArrayList<StoreProduct> products, ArrayList<String> identifiers) {}
    @Override
    public void storeDidRegisterDeviceToken(MainStore store, String token) {}
    @Override
    public void storeDidUnregisterDeviceToken(MainStore store, String token) {}
    @Override
    public void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String identifier) {}
    @Override
    public void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {}
    @Override
    public void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String identifier) {}
    @Override
    public void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> apps, ArrayList<String> identifiers) {}
    @Override
    public void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String identifier) {}
    @Override
    public void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String identifier) {}
    @Override
    public void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String identifier) {}
    @Override
    public void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> products) {}
    @Override
    public void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog) {
        // Reacts only to updates of the catalog this controller shows. Both mCatalog and the
        // catalog's identifier must be non-null here.
        if (catalog.getIdentifier().equals(mCatalog.getIdentifier()))
            didUpdateCatalog();
    }
    @Override
    public void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String name) {}
    @Override
    public void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String name) {}
    @Override
    public void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String name) {}
    @Override
    public void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String name) {}
    @Override
    public void storeDidDownloadCoverImageForIdentifier(MainStore store, String identifier) {}
    @Override
    public void storeDidDownloadAppIconForIdentifier(MainStore store, String identifier) {}
    @Override
    public void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int error) {}
    @Override
    public void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String name, int error) {}
    @Override
    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String name, int error) {}
    @Override
    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String name, int error) {}
    @Override
    public void storeDidFailToDownloadFileWithError(MainStore store, StoreFile file, int error) {}
    @Override
    public void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String name, int error) {}
    @Override
    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String identifier, int error) {}
    @Override
    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String identifier, int error) {}
    @Override
    public void storeDidRestoreProducts(MainStore store, ArrayList<PaymentInvoice> invoices) {}
    @Override
    public void storeDidFailToRestoreProductsWithError(MainStore store, int error) {}
    @Override
    public void storeDidCompleteProcessingPurchases(MainStore store, ArrayList<PaymentInvoice> invoices) {}
    @Override
    public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int error) {}
    @Override
    public void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int error) {}
    @Override
    public void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints price, int error) {}
    @Override
    public void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> products, StorePoints price, int error) {}
    @Override
    public void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String token, int error) {}
    @Override
    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String token, int error) {}

    /** ------------------------------------------------------------------------
     * 	StoreFileStorage.Delegate Interface
     *  ------------------------------------------------------------------------ */

    @Override
    public void storeFileStorageDidReceivePortionOfFile(StoreFileStorage fileStorage, StoreFile file, long receivedBytes) {}
    @Override
    public void storeFileStorageDidFinishDownloadFile(StoreFileStorage fileStorage, StoreFile file) {
        // The main controller's done-action and done-script for this file run before the catalog
        // view is refreshed.
        getMainViewController().performActionWhenDoneForFile(file);
        getMainViewController().performScriptWhenDoneForFile(file);
        updateCatalogView();
    }
    @Override
    public void storeFileStorageDidFailToDownloadFileWithError(StoreFileStorage fileStorage, StoreFile file, int error) {
        // Error 206 produces no alert, but the view is still refreshed below.
        if (error != 206) {
            // By default the message names the file that failed.
            String message = String.format(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_003, "「%s」의 다운로드를 실패했습니다."), file.getFilename());
            // Error -1001 replaces the file-specific text with the generic network message.
            if (error == -1001) {
                message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            alertMessageWithError(message, error);
        }
        // Runs on every failure, including 206, so the view never keeps showing a download that
        // has ended.
        updateCatalogView();
    }
    @Override
    public void storeFileStorageWillStartDownloadFile(StoreFileStorage fileStorage, StoreFile file, long estimatedSize) {
        // Refreshing when a download starts lets the view show the file as in progress.
        updateCatalogView();
    }

    /** ------------------------------------------------------------------------
     * 	StoreBaseView.Delegate Interface
     *  ------------------------------------------------------------------------ */

    @Override
    public void storeViewDidFireAction(StoreBaseView storeView, String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        didFireAction(action, dispatcher, params);
    }
    @Override
    public void storeViewAddOperation(StoreBaseView storeView, Runnable operation) {
        addOperation(operation);
    }
    @Override
    public void storeViewDidCancelReloadingView(StoreBaseView storeView, StoreObjectView parent) {
        getTopmostContainerView().cancelReloadingView(parent);
    }
    @Override
    public PapyrusObjectView storeViewCreateViewForObject(StoreBaseView storeView, PapyrusObject object, PapyrusSbmlView sbmlView, PapyrusObjectHelper helper) {
        // This base controller creates no custom view for any object.
        return null;
    }
    @Override
    public void storeViewDidAppearPaneAtIndexForPanesView(StoreBaseView storeView, int index, PanesObjectView panesObjectView) {
        // The pane may not exist at this index. It is tracked only when a view is returned.
        PanesPaneView paneView = panesObjectView.getViewForPaneAtIndex(index);
        if (paneView != null) {
            trackScreenForStoreView(paneView);
        }
    }
    @Override
    public boolean storeViewContainsItemInPurchasedProducts(StoreBaseView storeView, StoreItem item, boolean usePoints) {
        return getMainViewController().containsItemInPurchasedProducts(item, usePoints);
    }

    @Override
    public boolean storeViewContainsItemsForProductInPurchasedProducts(StoreBaseView storeView, StoreProduct product, boolean usePoints) {
        return getMainViewController().containsItemsForProductInPurchasedProducts(product, usePoints);
    }
    @Override
    public boolean storeViewCanPlayWithURLForMedia(Uri url, String type) {
        if (type.equals("audio")) {
            // Non-file URLs are always reported as playable. Only local files are checked.
            if (URLUtils.isFileURL(url)) {
                // A local file that does not exist on disk is not playable.
                if (!BKFileManager.fileExistsAtPath(url.getPath()))
                    return false;
                // A local file is playable unless the recorder is currently writing to that same
                // URL.
                return (mAudioRecorder.isStopped() || ! url.equals(mAudioRecorder.getURL()));
            }
            else
                return true;
        }
        return false;
    }
}
