package net.jalsavo.storebase;

import android.net.Uri;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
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
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

/**
 * Observes the store, cloud, ad and storage services for the main screen. Callbacks left empty
 * here do nothing unless a subclass overrides them.
 */
public class MainViewBaseController extends BKMainViewController implements
        MainStore.StoreObserver,
        MainCloud.CloudObserver,
        MainTracker.TrackerObserver,
        ArticleStore.StoreObserver,
        UnityAdsStore.UnityAdsObserver,
        AdColonyStore.AdColonyObserver,
        VungleStore.VungleStoreObserver,
        MyBooksStorage.Delegate,
        StoreFileStorage.Delegate,
        UserSuggestHelper.Delegate,
        JalsavoIabHelper.Delegate,
        PaymentViewBaseController.Delegate,
        AdultViewBaseController.Delegate,
        PapyrusBookViewController.Delegate,
        PapyrusContentsView.Delegate,
        PapyrusMarksView.Delegate {

    // -------- Instance Variables

    protected boolean mIsFreezing;
    /**
     * These flags route storeDidRestoreProducts to the repair path or the restore path.
     */
    protected boolean mRepairingDevice;
    protected boolean mRestoringPurchases;
    protected boolean mPurchasingProduct;
    protected boolean mIgnoreLocationWhenOpen;
    /**
     * The file fields are matched by reference against mDownloadingFile when a download ends.
     */
    protected StoreFile mFileForBook;
    protected StoreFile mFileForPackage;
    protected StoreFile mFileToOpen;
    protected String mFormatToOpen;
    protected StoreFile mDownloadingFile;
    /**
     * Catalogs being loaded in the foreground. Null when none is pending, and the first entry is
     * the one whose load result is reported.
     */
    protected ArrayList<StoreCatalog> mDownloadingCatalogs;
    /**
     * Restored as the file storage delegate when the tracked download finishes or fails.
     */
    protected StoreFileStorage.Delegate mLastFileStorageDelegate;
    protected MyBooksItem mItemToOpen;
    protected String mEpisodeToOpen;
    protected SubViewThrobberView mThrobberView;
    protected MainStore mMainStore;
    protected MainCloud mMainCloud;
    protected StoreFileStorage mFileStorage;
    protected UserSuggestHelper mSuggestHelper;
    protected MyBooksStorage mBooksStorage;

    // ===============================================================
    //
    // MainStore.StoreObserver
    //
    // ===============================================================

    @Override
    public void storeDidReceiveCurrentDate(MainStore mainStore, Date date) {
    }

    @Override
    public void storeDidReceiveSeriesForIdentifier(MainStore mainStore, StoreSeries series, String identifier) {
    }

    @Override
    public void storeDidReceiveSeriesListForIdentifiers(MainStore mainStore, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {
    }

    @Override
    public void storeDidReceiveItemForIdentifier(MainStore mainStore, StoreItem item, String identifier) {
    }

    @Override
    public void storeDidReceiveItemListForIdentifiers(MainStore mainStore, ArrayList<StoreItem> itemList, ArrayList<String> identifiers) {
    }

    @Override
    public void storeDidReceiveItemListForProductIdentifier(MainStore mainStore, ArrayList<StoreItem> itemList, String productIdentifier) {
    }

    @Override
    public void storeDidReceiveProductForIdentifier(MainStore mainStore, StoreProduct product, String identifier) {
    }

    @Override
    public void storeDidReceiveProductListForIdentifiers(MainStore mainStore, ArrayList<StoreProduct> productList, ArrayList<String> identifiers) {
    }

    @Override
    public void storeDidReceiveAdForIdentifier(MainStore mainStore, StoreAd ad, String identifier) {
    }

    @Override
    public void storeDidReceiveAppForIdentifier(MainStore mainStore, StoreApp app, String identifier) {
    }

    @Override
    public void storeDidReceiveAppListForIdentifiers(MainStore mainStore, ArrayList<StoreApp> appList, ArrayList<String> identifiers) {
    }

    @Override
    public void storeDidReceiveEventForIdentifier(MainStore mainStore, StoreEvent event, String identifier) {
    }

    @Override
    public void storeDidReceiveMembershipForIdentifier(MainStore mainStore, StoreMembership membership, String identifier) {
    }

    @Override
    public void storeDidReceiveMembershipListForIdentifiers(MainStore mainStore, ArrayList<StoreMembership> membershipList, ArrayList<String> identifiers) {
    }

    @Override
    public void storeDidReceivePointsForIdentifier(MainStore mainStore, StorePoints points, String identifier) {
    }

    @Override
    public void storeDidReceivePointsListForIdentifiers(MainStore mainStore, ArrayList<StorePoints> pointsList, ArrayList<String> identifiers) {
    }

    @Override
    public void storeDidReceiveNotificationForIdentifier(MainStore mainStore, StoreNotification notification, String identifier) {
    }

    @Override
    public void storeDidSubmitDataToURL(MainStore mainStore, HashMap<String, Object> data, Uri uri, HashMap<String, Object> options) {
    }

    /**
     * Only catalogs this controller is loading show progress. The size is cast to int, so sizes
     * above Integer.MAX_VALUE wrap.
     */
    @Override
    public void storeWillUpdateCatalog(MainStore mainStore, StoreCatalog catalog, long fileSize) {

        if (mDownloadingCatalogs != null && mDownloadingCatalogs.contains(catalog)) {
            freezeWithProgressMessage(BKResources.getLocalizedString(AppResourceIds.string.info_downloading, "다운로드 중..."));

            if (mThrobberView != null) {
                mThrobberView.setTotalSize((int)fileSize);
            }
        }
    }

    /**
     * Drives a chained catalog load: each catalog in mDownloadingCatalogs is updated one at a
     * time, and this callback re-enters until every one has a version. Catalogs outside that list
     * are handled quietly in the else branch, with no freeze or result callback.
     */
    @Override
    public void storeDidUpdateCatalog(MainStore mainStore, StoreCatalog catalog) {

        if (mDownloadingCatalogs != null && mDownloadingCatalogs.contains(catalog)) {
            if (catalog.getVersion() != null) {
                for (StoreCatalog relatedCatalog : mMainStore.getRelatedCatalogs(catalog)) {
                    if (mDownloadingCatalogs.contains(relatedCatalog) == false) {
                        mDownloadingCatalogs.add(relatedCatalog);
                    }
                }
        
                // A minor version of 0 sends the same catalog back to updateCatalog. Returning
                // keeps the freeze and mDownloadingCatalogs in place so the next callback can
                // continue the chain.
                if (catalog.getMinorVersion() == 0) {
                    mMainStore.updateCatalog(catalog);
                    return;
                } else {
                    // Starts the first catalog still without a version and returns at once. Only
                    // one update is in flight at a time, and the loop never runs on after the list
                    // could change.
                    for (StoreCatalog loadingCatalog : mDownloadingCatalogs) {
                        if (loadingCatalog.getVersion() == null) {
                            mMainStore.updateCatalog(loadingCatalog);
                            return;
                        }
                    }
        
                    // Reports the first entry, not the catalog of this callback. Related catalogs
                    // are only appended after it, so index 0 stays the entry the list started
                    // with.
                    didLoadCatalog(mDownloadingCatalogs.get(0));
                }
            } else {
                // A null version counts as a failed load, and failure is reported against the
                // first entry in the list.
                didFailToLoadCatalog(mDownloadingCatalogs.get(0));
            }
    
            // Reached only when the chain ends, whether it loaded or failed. Clearing the list
            // makes later catalog callbacks take the quiet path.
            unfreeze();
            mDownloadingCatalogs = null;
        } else {
            if (catalog.getMinorVersion() == 0) {
                mMainStore.updateCatalog(catalog);
            } else {
                didActivateCatalog(catalog);
            }
        }
    }

    @Override
    public void storeDidUpdateProductsForPayment(MainStore mainStore, HashMap<String, StoreProduct> products) {

        // New payment product data only refreshes the catalog view.
        updateCatalogView();
    }

    @Override
    public void storeDidUpdateCollectionOfName(MainStore mainStore, StoreCatalog catalog, String collectionName) {
    }

    @Override
    public void storeDidUpdateShowcaseOfName(MainStore mainStore, StoreCatalog catalog, String showcaseName) {
    }

    @Override
    public void storeDidUpdateBannerOfName(MainStore mainStore, StoreCatalog catalog, String bannerName) {
    }

    @Override
    public void storeDidRegisterDeviceToken(MainStore mainStore, String deviceToken) {
    }

    @Override
    public void storeDidUnregisterDeviceToken(MainStore mainStore, String deviceToken) {
    }

    @Override
    public void storeDidPurchaseProductList(MainStore mainStore, ArrayList<StoreProduct> productList, StorePoints point, ArrayList<PaymentInvoice> invoices) {

        // The handler's argument must be a Boolean, or the cast throws. When it is true, the
        // my-books and purchases views are not reloaded here, but the catalog view always is.
        didReceiveInvoicesWithHandler(invoices, new RunBlock() {
            @Override
            public void run(Object arg) {
                boolean needsToUpdateInBg = ((Boolean) arg).booleanValue();
    
                if (needsToUpdateInBg == false) {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();
    
                mSuggestHelper.didPurchaseProductsWithInvoices(invoices);
    
                unfreeze();
    
                performActionWhenDoneWithResult(null);
                // The script result maps "invoices" to the same list passed in.
                performScriptWhenDoneWithResult(new HashMap<String, Object>() {{ put("invoices", invoices); }});

                // Cleared last, after the result action and script have run.
                mPurchasingProduct = false;
            }
        });
    }

    @Override
    public void storeDidPurchaseProduct(MainStore mainStore, StoreProduct product, StorePoints point, ArrayList<PaymentInvoice> invoices) {

        freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_processing, "처리 중..."));

        didReceiveInvoicesWithHandler(invoices, new RunBlock() {
            @Override
            public void run(Object arg) {
                boolean needsToUpdateInBg = ((Boolean) arg).booleanValue();

                if (needsToUpdateInBg == false) {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();

                mSuggestHelper.didPurchaseProductsWithInvoices(invoices);

                unfreeze();

                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(new HashMap<String, Object>() {{ put("invoices", invoices); }});

                // Opens a book that was waiting on this purchase. If its book is not valid yet, a
                // download is started instead.
                if (mItemToOpen != null) {
                    if (mItemToOpen.hasValidBook()) {
                        openBookForItem(mItemToOpen, mEpisodeToOpen, mIgnoreLocationWhenOpen);

                        mItemToOpen = null;
                        mEpisodeToOpen = null;
                    } else {
                        final String message = BKResources.getLocalizedString(AppResourceIds.string.info_downloading, "다운로드 중...");
                        freezeWithProgressMessage(message);
                        // mItemToOpen is read when the delayed block runs, not now. It must stay
                        // set until then, which is why it is cleared only on the open path.
                        BaseKit.performBlockAfterDelay(10L, new Runnable() {
                            @Override
                            public void run() {
                                downloadItemImmediately(mItemToOpen);
                            }
                        });
                        // Returning here skips the reset of mPurchasingProduct, so the flag stays
                        // set while the book downloads.
                        return;
                    }
                }

                mPurchasingProduct = false;
            }
        });
    }

    /**
     * Repair takes precedence over restore. When neither flag is set, the invoices are ignored
     * here.
     */
    @Override
    public void storeDidRestoreProducts(MainStore mainStore, ArrayList<PaymentInvoice> invoices) {

        if (mRepairingDevice) {
            unfreeze();

            // Only product invoices are used for repair, and identifiers the store does not know
            // are skipped.
            for (PaymentInvoice invoice : invoices) {
                if (invoice instanceof ProductInvoice == false) {
                    continue;
                }

                StoreProduct product = mMainStore.getProductForIdentifier(invoice.getIdentifier());
                if (product != null) {
                    mBooksStorage.repairItemsForProduct(product);
                }
            }

            removeDeviceToRepair();
            mRepairingDevice = false;
        }
        else if (mRestoringPurchases) {

            // The processing message is re-shown only when already frozen, so a restore started
            // without a freeze does not put one up.
            if (mIsFreezing) {
                freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_processing, "처리 중..."));
            }

            didReceiveInvoicesWithHandler(invoices, new RunBlock() {
                @Override
                public void run(Object arg) {
                    boolean needsToUpdateInBg = ((Boolean) arg).booleanValue();
                    final String message = BKResources.getLocalizedString(AppResourceIds.string.msg_store_003, "구매 복원이 완료되었습니다.");

                    showMessage(message);

                    if (needsToUpdateInBg == false) {
                        reloadMyBooksView();
                        reloadPurchasesView();
                    }
                    updateCatalogView();

                    mSuggestHelper.didRestoreProductsWithInvoices(invoices);

                    unfreeze();

                    performActionWhenDoneWithResult(null);
                    performScriptWhenDoneWithResult(new HashMap<String, Object>() {{ put("invoices", invoices); }});

                    mRestoringPurchases = false;
                }
            });
        }
    }

    @Override
    public void storeDidReceiveRewardForAd(MainStore mainStore, StoreAd ad, ArrayList<PaymentInvoice> invoices) {

        freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_processing, "처리 중..."));

        didReceiveInvoicesWithHandler(invoices, new RunBlock() {
            @Override
            public void run(Object arg) {
                boolean needsToUpdateInBg = ((Boolean) arg).booleanValue();
                final String message = BKResources.getLocalizedString(AppResourceIds.string.msg_store_017, "리워드가 지급되었습니다.");

                showMessage(message);

                if (needsToUpdateInBg == false) {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();

                mSuggestHelper.didReceiveRewardForAdWithInvoices(invoices);

                unfreeze();

                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(new HashMap<String, Object>() {{ put("invoices", invoices); }});
            }
        });
    }

    @Override
    public void storeDidRepairDeviceForOldIdentifier(MainStore mainStore, String oldIdentifier) {

        // When logged in, the cloud handles the repair. Otherwise prompt 1001 offers a
        // restore-purchases button.
        if (mMainCloud.isLoggedIn()) {
            mMainCloud.repairDeviceWithOldIdentifier(oldIdentifier);
        } else {
            String title = BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림");
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_device_001, "구매 복원을 진행합니다.");
            String otherButtonTitle = BKResources.getLocalizedString(AppResourceIds.string.label_restore_purchases, "구매 복원");
            promptMessageWithNumber(1001, title, message, null, otherButtonTitle, null);
        }
    }

    @Override
    public void storeDidSubmitEvent(MainStore mainStore, StoreEvent event, ArrayList<PaymentInvoice> invoices) {

        freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_processing, "처리 중..."));

        didReceiveInvoicesWithHandler(invoices, new RunBlock() {
            @Override
            public void run(Object arg) {
                boolean needsToUpdateInBg = ((Boolean) arg).booleanValue();
                String message = event.getSuccessMessage();

                // A custom success message is shown even in quiet mode. Only a quiet event with no
                // message shows nothing.
                if (message != null || event.isQuietMode() == false) {
                    if (message == null) {
                        message = BKResources.getLocalizedString(AppResourceIds.string.msg_store_007, "이벤트 참여가 완료되었습니다.");
                    }

                    // The suggest helper is told only after the alert is dismissed. When no alert
                    // is shown it is not told at all.
                    alertMessageWithHandler(message, new RunBlock() {
                        @Override
                        public void run(Object arg) {
                            mSuggestHelper.didSubmitEventWithInvoices(event, invoices);
                        }
                    });
                }

                if (needsToUpdateInBg == false) {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();

                unfreeze();

                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(new HashMap<String, Object>() {{ put("invoices", invoices); }});
            }
        });
    }

    @Override
    public void storeDidRegisterCoupon(MainStore mainStore, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {

        freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_processing, "처리 중..."));

        didReceiveInvoicesWithHandler(invoices, new RunBlock() {
            @Override
            public void run(Object arg) {
                boolean needsToUpdateInBg = ((Boolean) arg).booleanValue();
                final String message = BKResources.getLocalizedString(AppResourceIds.string.msg_store_011, "쿠폰이 등록되었습니다.");

                showMessage(message);

                if (needsToUpdateInBg == false) {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();

                mSuggestHelper.didRegisterCouponWithInvoices(invoices);

                unfreeze();

                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(new HashMap<String, Object>() {{ put("invoices", invoices); }});
            }
        });
    }

    @Override
    public void storeWillStartDownloadItem(MainStore mainStore, StoreItem item, long fileSize) {
    }

    @Override
    public void storeDidReceivePortionOfItem(MainStore mainStore, StoreItem item, long portion) {
    }

    @Override
    public void storeWillStartDownloadFile(MainStore mainStore, StoreFile file, long fileSize) {
    }

    @Override
    public void storeDidReceivePortionOfFile(MainStore mainStore, StoreFile file, long portion) {
    }

    /**
     * The portion is cast to int like the total size, so both overflow at the same point.
     */
    @Override
    public void storeDidReceivePortionOfCatalog(MainStore mainStore, StoreCatalog catalog, long portion) {

        if (mDownloadingCatalogs != null && mDownloadingCatalogs.contains(catalog)) {
            if (mThrobberView != null) {
                mThrobberView.setProgress((int)portion);
            }
        }
    }

    // ===============================================================
    //
    // StoreFileStorageDelegate
    //
    // ===============================================================

    @Override
    public void storeFileStorageWillStartDownloadFile(StoreFileStorage storage, StoreFile file, long fileSize) {

        // Files are compared by reference. Progress from any other StoreFile object is ignored.
        if (mDownloadingFile == file) {
            if (mThrobberView != null) {
                mThrobberView.setTotalSize((int)fileSize);
            }
        }
    }

    @Override
    public void storeFileStorageDidReceivePortionOfFile(StoreFileStorage storage, StoreFile file, long portion) {

        if (mDownloadingFile == file) {
            if (mThrobberView != null) {
                mThrobberView.setProgress((int)portion);
            }
        }
    }

    /**
     * One file may be the file to open, the package and the book at once. Each match is handled on
     * its own check, and each pending field is cleared after use.
     */
    @Override
    public void storeFileStorageDidFinishDownloadFile(StoreFileStorage storage, StoreFile file) {

        if (mDownloadingFile == file) {
            unfreeze();

            if (mFileToOpen == mDownloadingFile) {
                openFileWithFormat(mFileToOpen, mFormatToOpen);

                mFileToOpen = null;
                mFormatToOpen = null;
            }

            if (mFileForPackage == mDownloadingFile) {
                openPackageWithZippedFile(mFileForPackage.getPath());

                mFileForPackage = null;
            }

            if (mFileForBook == mDownloadingFile) {
                openBookWithZippedFile(mFileForBook.getPath());

                mFileForBook = null;
            }

            // Hands download callbacks back to the delegate that was active before this download
            // took over.
            mFileStorage.setDelegate(mLastFileStorageDelegate);
            mDownloadingFile = null;
        }

        // These run for every finished file, not only the one this controller is waiting for.
        performActionWhenDoneForFile(file);
        performScriptWhenDoneForFile(file);
        updateCatalogView();
    }

    @Override
    public void storeFileStorageDidFailToDownloadFileWithError(StoreFileStorage storage, StoreFile file, int error) {

        if (mDownloadingFile == file) {
            // Error 206 is handled as a cancellation, with a brief message instead of an alert.
            // -1001 gets the network message, and any other code gets the generic one.
            if (error != 206) {
                String message = BKResources.getLocalizedString(AppResourceIds.string.msg_data_003, "다운로드에 실패했습니다.");

                if (error == -1001) {
                    message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
                }

                alertMessageWithError(message, error);
            } else {
                final String message = BKResources.getLocalizedString(AppResourceIds.string.msg_data_005, "다운로드가 취소되었습니다.");

                showMessage(message);
            }

            unfreeze();

            // Only the pending open request is dropped here. The file is not opened after a failed
            // download.
            if (mFileToOpen == mDownloadingFile) {
                mFileToOpen = null;
                mFormatToOpen = null;
            }

            mFileStorage.setDelegate(mLastFileStorageDelegate);
            mDownloadingFile = null;
        }

        updateCatalogView();
    }


    // ===============================================================
    //
    // Actions
    //
    // ===============================================================

    public void submitEvent(StoreEvent event) {

        // storeDidSubmitEvent freezes again with the processing message and unfreezes once the
        // invoices are handled.
        freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_submitting_event, "이벤트 참여 중..."));

        mMainStore.submitEvent(event);
    }
}
