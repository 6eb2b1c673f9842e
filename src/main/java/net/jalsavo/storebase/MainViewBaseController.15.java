package net.jalsavo.storebase;

import android.net.Uri;
import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreToken;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

/**
 * Base controller that receives store, cloud, tracker, ad and storage callbacks. The failure
 * handlers end a request by alerting where needed, unfreezing, and cancelling scheduled work.
 */
public class MainViewBaseController extends BKMainViewController implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver, ArticleStore.StoreObserver,
        UnityAdsStore.UnityAdsObserver, AdColonyStore.AdColonyObserver, VungleStore.VungleStoreObserver,
        MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate, JalsavoIabHelper.Delegate, PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate,
        PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate {

    protected UserSuggestHelper mSuggestHelper;

    protected MainStore mMainStore;

    protected boolean mIsFreezing;
    /**
     * Set while a device repair is in progress. Restore failures check this flag before
     * mRestoringPurchases.
     */
    protected boolean mRepairingDevice;
    /**
     * Gates the alert in the query failure handlers, and is cleared after the first alert.
     */
    protected boolean mQueryingData;
    protected boolean mRestoringPurchases;

    /**
     * Catalogs whose download is in progress. It is null when no download is running and is reset
     * to null when a run ends with a failure.
     */
    protected ArrayList<StoreCatalog> mDownloadingCatalogs;

    @Override
    public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> itemIdentifiers, int error) {
        // Only a failure that arrives while mQueryingData is set raises an alert. Clearing the
        // flag afterwards means that if several requests of one query fail, the user sees one
        // alert. The view is unfrozen either way.
        if (mQueryingData) {
            String errorMessage = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
            // Error -1001 gets the unstable-network message; every other code keeps the generic
            // one.
            if (error == -1001) {
                errorMessage = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(errorMessage, error);
            mQueryingData = false;
        }
        this.unfreeze();
    }

    @Override
    public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String productIdentifier, int error) {
        if (mQueryingData) {
            String errorMessage = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
            if (error == -1001) {
                errorMessage = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(errorMessage, error);
            mQueryingData = false;
        }
        this.unfreeze();
    }

    @Override
    public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String membershipIdentifier, int error) {
        if (mQueryingData) {
            String errorMessage = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
            if (error == -1001) {
                errorMessage = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(errorMessage, error);
            mQueryingData = false;
        }
        this.unfreeze();
    }

    @Override
    public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore store, ArrayList<String> membershipIdentifiers, int error) {
        if (mQueryingData) {
            String errorMessage = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
            if (error == -1001) {
                errorMessage = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(errorMessage, error);
            mQueryingData = false;
        }
        this.unfreeze();
    }

    @Override
    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String notificationIdentifier, int error) {
        if (mQueryingData) {
            String errorMessage = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
            if (error == -1001) {
                errorMessage = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(errorMessage, error);
            mQueryingData = false;
        }
        this.unfreeze();
    }

    @Override
    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String pointsIdentifier, int error) {
        if (mQueryingData) {
            String errorMessage = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
            if (error == -1001) {
                errorMessage = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(errorMessage, error);
            mQueryingData = false;
        }
        this.unfreeze();
    }

    @Override
    public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> pointsIdentifiers, int error) {
        if (mQueryingData) {
            String errorMessage = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
            if (error == -1001) {
                errorMessage = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(errorMessage, error);
            mQueryingData = false;
        }
        this.unfreeze();
    }

    @Override
    public void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String productIdentifier, int error) {
        if (mQueryingData) {
            String errorMessage = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
            if (error == -1001) {
                errorMessage = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(errorMessage, error);
            mQueryingData = false;
        }
        this.unfreeze();
    }

    @Override
    public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> productIdentifiers, int error) {
        if (mQueryingData) {
            String errorMessage = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
            if (error == -1001) {
                errorMessage = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(errorMessage, error);
            mQueryingData = false;
        }
        this.unfreeze();
    }

    @Override
    public void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd ad, int error) {
        // Unlike the query failures, this alert is not gated by mQueryingData. The pending action
        // and script are cancelled, so nothing scheduled runs after the failed reward.
        String errorMessage = BKResources.getLocalizedString(R.string.msg_store_018, "리워드 지급에 실패했습니다.");
        this.alertMessageWithError(errorMessage, error);
        this.unfreeze();
        this.cancelScheduledActionWhenDone();
        this.cancelScheduledScriptWhenDone();
    }

    @Override
    public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String seriesIdentifier, int error) {
        if (mQueryingData) {
            String errorMessage = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
            if (error == -1001) {
                errorMessage = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(errorMessage, error);
            mQueryingData = false;
        }
        this.unfreeze();
    }

    @Override
    public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> seriesIdentifiers, int error) {
        if (mQueryingData) {
            String errorMessage = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
            if (error == -1001) {
                errorMessage = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            this.alertMessageWithError(errorMessage, error);
            mQueryingData = false;
        }
        this.unfreeze();
    }

    @Override
    public void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int error) {
        // Code 450 means the coupon was already registered. That alert omits the error code.
        if (error == 450) {
            String errorMessage = BKResources.getLocalizedString(R.string.msg_store_013, "이미 쿠폰을 등록하셨습니다.");
            this.alertMessage(errorMessage);
        }
        else {
            String errorMessage = BKResources.getLocalizedString(R.string.msg_store_012, "쿠폰 등록에 실패했습니다.");
            this.alertMessageWithError(errorMessage, error);
        }
        this.unfreeze();
        this.cancelScheduledActionWhenDone();
        this.cancelScheduledScriptWhenDone();
    }

    /**
     * Token, submit, banner, collection and showcase failures are ignored here; they neither alert
     * nor unfreeze.
     */
    @Override
    public void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String token, int error) {
    }

    @Override
    public void storeDidFailToRepairDeviceForOldIdentifierWithError(MainStore store, String oldKey, int error) {
        // The flag is cleared without an alert.
        mRepairingDevice = false;
    }

    @Override
    public void storeDidFailToRestoreProductsWithError(MainStore store, int error) {
        // Device repair is checked before purchase restore, so if both flags are set only the
        // repair state is cleared and mRestoringPurchases stays true.
        if (mRepairingDevice) {
            this.removeDeviceToRepair();
            mRepairingDevice = false;
        }
        else if (mRestoringPurchases) {
            // A failed restore that the user started unfreezes the view and drops the pending
            // action and script, so they never run after the failure.
            this.unfreeze();
            this.cancelScheduledActionWhenDone();
            this.cancelScheduledScriptWhenDone();
            mRestoringPurchases = false;
        }
    }

    @Override
    public void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> data, Uri uri, int error) {
    }

    @Override
    public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int error) {
        // Code 409 means the user already took part in the event. The event's own done message is
        // preferred, and the localized text is used when it is null.
        if (error == 409) {
            String errorMessage = event.getDoneMessage();
            if (errorMessage == null) {
                errorMessage = BKResources.getLocalizedString(R.string.msg_store_008, "이미 이벤트에 참여하셨습니다.");
            }
            this.alertMessageWithError(errorMessage, error);
        }
        else if (error == 406) {
            String errorMessage = BKResources.getLocalizedString(R.string.msg_store_010, "이벤트 기간이 아니거나 마감된 이벤트입니다.");
            this.alertMessage(errorMessage);
        }
        else {
            // Any other code prefers the event's fail message and falls back to the generic
            // localized text.
            String errorMessage = event.getFailMessage();
            if (errorMessage == null) {
                errorMessage = BKResources.getLocalizedString(R.string.msg_store_009, "이벤트 참여 중 오류가 발생했습니다.");
            }
            this.alertMessageWithError(errorMessage, error);
        }
        this.unfreeze();
        this.cancelScheduledActionWhenDone();
        this.cancelScheduledScriptWhenDone();
    }

    @Override
    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String token, int error) {
    }

    @Override
    public void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String bannerName, int error) {
    }

    @Override
    public void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int error) {
        // A failure for a catalog in the pending download list ends that download run; any other
        // catalog falls through to didActivateCatalog below.
        if (mDownloadingCatalogs != null && mDownloadingCatalogs.contains(catalog)) {
            // A catalog with a version already has usable content, so its failure is not fatal to
            // the run.
            if (catalog.getVersion() != null) {
                // The first pending catalog without a version gets an update request, and the
                // return leaves the view frozen and mDownloadingCatalogs kept until that request
                // reports back.
                for (StoreCatalog downloadingCatalog : mDownloadingCatalogs) {
                    if (downloadingCatalog.getVersion() == null) {
                        mMainStore.updateCatalog(downloadingCatalog);
                        return;
                    }
                }
                // Every pending catalog has a version, so the run finishes by loading the first
                // catalog in the list, not the one that failed.
                this.didLoadCatalog(mDownloadingCatalogs.get(0));
            }
            else {
                // Only a catalog without a version raises an alert, since nothing can be shown for
                // it.
                String errorMessage = BKResources.getLocalizedString(R.string.msg_data_003, "다운로드에 실패했습니다.");
                if (error == -1001) {
                    errorMessage = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
                }
                this.alertMessageWithError(errorMessage, error);
            }
            this.unfreeze();
            // Clearing the list makes later failures for these catalogs take the
            // didActivateCatalog branch.
            mDownloadingCatalogs = null;
        }
        else {
            this.didActivateCatalog(catalog);
        }
    }

    @Override
    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String collectionName, int error) {
    }

    @Override
    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> products, int error) {
    }

    @Override
    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String showcaseName, int error) {
    }

    @Override
    public void storeDidFinishDownloadFile(MainStore store, StoreFile file, String localPath) {
    }

    @Override
    public void storeDidFinishDownloadItem(MainStore store, StoreItem item) {
    }

    @Override
    public void storeDidInquireAdult(MainStore store, boolean purchaseEnabledWithConfirm) {
    }

    @Override
    public void storeDidInquireMembershipForIdentifier(MainStore store, String membershipIdentifier, MembershipInvoice membershipInvoice) {
        this.updateCatalogView();
    }

    @Override
    public void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> memberships) {
        this.didUpdateMemberships();
    }

    @Override
    public void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> points) {
        this.didUpdatePoints();
    }

    @Override
    public void storeDidInquirePointsForIdentifier(MainStore store, String pointsIdentifier, PointsInvoice pointsInvoice) {
        this.updateCatalogView();
    }

    @Override
    public void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice invoice, final ArrayList<PaymentInvoice> invoices) {
        // The freeze message is only replaced while a freeze is already active; this callback
        // never starts a freeze itself.
        if (mIsFreezing) {
            String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
            this.freezeWithMessage(message);
        }
        this.didReceiveInvoicesWithHandler(invoices, new RunBlock() {
            @Override
            public void run(Object object) {
                // The handler's object is unboxed straight to boolean, so
                // didReceiveInvoicesWithHandler must pass a non-null Boolean. A null throws
                // NullPointerException and a non-Boolean throws ClassCastException, and either one
                // skips the unfreeze below.
                boolean goToMainView = (boolean)object;
                // The my-books and purchases views are reloaded only when the flow stays off the
                // main view.
                if (!goToMainView) {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();
                mSuggestHelper.didPurchaseProductsWithInvoices(invoices);
                // The view is unfrozen before the pending action and script run, so anything they
                // start is not blocked by the freeze.
                unfreeze();
                performActionWhenDoneWithResult(null);
                // The pending script gets the processed invoices under the key "invoices".
                performScriptWhenDoneWithResult(new HashMap<String, Object>() {{
                    put("invoices", invoices);
                }});
            }
        });
    }

    @Override
    public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, final ArrayList<PaymentInvoice> invoices) {
        // Same rule as above: an active freeze gets the processing message, and no new freeze is
        // started.
        if (mIsFreezing) {
            String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
            this.freezeWithMessage(message);
        }
        this.didReceiveInvoicesWithHandler(invoices, new RunBlock() {
            @Override
            public void run(Object object) {
                boolean goToMainView = (boolean)object;
                if (!goToMainView) {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();
                mSuggestHelper.didPurchaseProductsWithInvoices(invoices);
                unfreeze();
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(new HashMap<String, Object>() {{
                    put("invoices", invoices);
                }});
            }
        });
    }
}
