package net.jalsavo.storebase;

import android.content.SharedPreferences;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.payment.PaymentAgent;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

public class MainViewBaseController extends BKMainViewController implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver, ArticleStore.StoreObserver, UnityAdsStore.UnityAdsObserver, AdColonyStore.AdColonyObserver, VungleStore.VungleStoreObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate, JalsavoIabHelper.Delegate, PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate, PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate
{
    protected MainAppViewBaseController mMainController;
    protected SidebarViewBaseController mSidebarController;
    protected SubViewController.SubViewOrientation mSubViewOrientation;
    protected SubViewThrobberView mThrobberView;

    protected String mCurrentSubView;
    protected boolean mViewAppearsFirstTime;

    protected String mIdentifier;

    protected MainStore mMainStore;
    protected MainTracker mMainTracker;
    protected MainAnalytics mMainAnalytics;
    protected MainCloud mMainCloud;
    protected ArticleStore mArticleStore;

    protected AppSettings mAppSettings;
    protected UserSettings mUserSettings;
    protected SharedPreferences mUserDefaults;

    protected boolean mPaymentStoresSetupDone;
    protected boolean mCompletingPurchases;
    protected boolean mPurchasingProduct;
    protected boolean mRestoringPurchases;
    protected boolean mQueryingData;
    protected ReadingSeries mReadingSeries;
    protected ReadingHistory mReadingHistory;
    protected PlaylistStorage mPlaylistStorage;

    protected PackageStorage mPackageStorage;
    protected MyBooksStorage mBooksStorage;
    protected StoreFileStorage mFileStorage;
    protected BookcaseStorage mBookcaseStorage;
    protected RecentBookList mRecentBooks;
    protected ReadingNoteList mReadingNotes;

    protected WishList mWishList;

    protected UserSuggestHelper mSuggestHelper;
    protected BKScriptRuntime mScriptRuntime;

    protected MyBooksItem mItemToOpen;
    protected String mEpisodeToOpen;

    // Implementation.

    protected void scheduleScriptWhenDoneWithParams(PapyrusActionParams params)
    {
        // Scripts can only be scheduled on a store subview. For any other topmost subview, the
        // request is dropped.
        SubViewController topmostController = getTopmostSubViewController();
        if (topmostController instanceof StoreViewBaseController) {
            ((StoreViewBaseController)topmostController).scheduleScriptWhenDoneWithParams(params);
        }
    }

    public void showStatusBarAnimated(boolean animated) {
    }

    protected void setDeviceToRepair(String deviceToRepair) {
        SharedPreferences.Editor editor = getUserDefaults().edit();
        editor.putString("MainView:DeviceToRepair", deviceToRepair);
        // apply() writes to disk asynchronously. The new value is visible in these preferences
        // immediately.
        editor.apply();
    }

    // Hooking.

    public void setIdentifier(String identifier) {
        // Every store, list and setting below is looked up for this identifier. The script runtime
        // is the one thing created anew on each call.
        mIdentifier = identifier;

        mMainStore = MainStore.getMainStoreForIdentifier(identifier);
        mMainCloud = MainCloud.getMainCloudForIdentifier(identifier);
        mMainTracker = MainTracker.getMainTrackerForIdentifier(identifier);
        mMainAnalytics = MainAnalytics.getMainAnalyticsForIdentifier(identifier);
        mArticleStore = ArticleStore.getMainStoreForIdentifier(identifier);

        mPackageStorage = PackageStorage.getMainStorageForIdentifier(identifier);
        mBooksStorage = MyBooksStorage.getMainStorageForIdentifier(identifier);
        mFileStorage = StoreFileStorage.getMainStorageForIdentifier(identifier);
        mBookcaseStorage = BookcaseStorage.getMainStorageForIdentifier(identifier);

        mRecentBooks = RecentBookList.getMainListForIdentifier(identifier);
        mReadingNotes = ReadingNoteList.getMainListForIdentifier(identifier);
        mReadingHistory = ReadingHistory.getMainHistoryForIdentifier(identifier);
        mPlaylistStorage = PlaylistStorage.getMainStorageForIdentifier(identifier);
        mWishList = WishList.getMainListForIdentifier(identifier);

        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier);
        mUserSettings = UserSettings.getMainSettingsForIdentifier(identifier);
        mUserDefaults = BaseKit.getSharedPreferences(identifier);

        mScriptRuntime = new BKScriptRuntime(identifier);

        // Must come last, after mUserSettings has been assigned for the new identifier.
        applyUserSettings(mUserSettings);
    }

    public void setMaximumStorageSize(int maximumSize) {}
    public void setRemoteNotificationEnabled(boolean enabled) {}
    public void setScreenLockerEnabled(boolean enabled) {}

    public void setSubView(String subView) {
        final SubViewController currentController = getCurrentSubViewController();
        final SubViewController subViewController = getSubViewControllerForSubView(subView);
        if (currentController != subViewController) {
            // Neither the login nor the membership check changes the current view. Both return
            // before the sidebar is dismissed, so the sidebar stays open behind the alert.
            if (subViewController.isLoginRequired() && !mMainCloud.isLoggedIn()) {
                alertToLogin();
                return;
            }
            ArrayList<String> requiredMemberships = subViewController.getRequiredMemberships();
            // A null or empty membership list means no membership is required.
            if (requiredMemberships != null && requiredMemberships.size() > 0
                    && !mMainStore.hasAnyValidMembership(requiredMemberships)) {
                alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_store_027, "멤버십에 가입해야 이용할 수 있습니다."));
                return;
            }
            // Keeps the shared orientation when the new subview supports it. Otherwise the
            // subview's preferred orientation is used.
            SubViewController.SubViewOrientation orientation = mSubViewOrientation;
            if (!subViewController.supportsOrientation(orientation)) {
                orientation = subViewController.getPreferredOrientation();
            }
            // The new view starts fully transparent and sized to the container, so it can fade in
            // over the current one.
            BKView.setAlpha(subViewController.getView(), 0.0F);
            BKView.setFrame(subViewController.getView(), BKView.getBounds(mMainController.getContainerView()));
            // flexible width and height
            BKView.setAutoresizingMask(subViewController.getView(), 18);
            subViewController.setOrientation(orientation);
            mMainController.getContainerView().addView(subViewController.getView());
            // When switching from another subview, the two views cross-fade over 400 ms. The old
            // view gets viewDidDisappear() only after the fade ends. With no previous subview, the
            // new one is shown at once.
            if (currentController != null) {
                currentController.dismissPresentedViews();
                BKAnimator.animateWithDuration(400L, new Runnable() {
                    @Override
                    public void run() {
                        BKView.setAlpha(subViewController.getView(), 1.0F);
                        BKView.setAlpha(currentController.getView(), 0.0F);
                    }
                }, new BKAnimator.AnimationHandler() {
                    @Override
                    public void onComplete() {
                        currentController.viewDidDisappear();
                    }
                });
            }
            else {
                BKView.setAlpha(subViewController.getView(), 1.0F);
            }
            // Appearance callbacks are skipped on the first appearance. A controller that has not
            // started yet gets viewWillAppear() deferred instead of called now.
            if (!mViewAppearsFirstTime) {
                if (subViewController.isStarted()) {
                    subViewController.viewWillAppear();
                }
                else {
                    subViewController.scheduleViewWillAppear();
                }
            }
            if (mThrobberView != null) {
                mThrobberView.didDisappear();
                mThrobberView.setSubView(subView, null);
                mThrobberView.didAppear();
            }
            // mCurrentSubView is set before the status bar, orientation and saved recent subview
            // are updated, so those steps see the new subview.
            mCurrentSubView = subView;
            updateStatusBarAppearance();
            configureOrientation();
            saveRecentSubView();
        }
        // Runs even when the requested subview is already current.
        if (mSidebarController != null) {
            dismissSidebarView();
        }
    }

    // Pending purchases are completed once every payment agent has finished its setup.
    protected void setupPaymentStores() {
        // Maps each agent's store to its agent while its setup is pending. Purchases are completed
        // only once the map empties. If getPaymentAgents() is empty, no callback ever runs, so
        // mPaymentStoresSetupDone stays false and shouldCompleteProcessingPurchases() keeps
        // returning false.
        final HashMap<Object, PaymentAgent> waitingAgents = new HashMap<Object, PaymentAgent>();

        for (final PaymentAgent agent : mMainStore.getPaymentAgents()) {
            agent.startSetup(new RunBlock() {
                @Override
                public void run(Object value) {
                    Boolean success = (Boolean)value;
                    // A failed setup disables that store but still counts as finished, so one
                    // broken agent does not hold back completion for the others.
                    if (!success) {
                        mMainStore.disablePaymentStore(agent.getStore());
                    }
                    // Entries are keyed by store, so agents that share a store share one entry and
                    // are removed together.
                    waitingAgents.remove(agent.getStore());
                    if (waitingAgents.size() == 0) {
                        completeProcessingPurchases();
                        mPaymentStoresSetupDone = true;
                    }
                }
            });
            // The entry is added after startSetup() is called, so the map only empties after the
            // loop has registered the agents.
            waitingAgents.put(agent.getStore(), agent);
        }
    }

    /**
     * Completing pending purchases must wait until payment setup is done and while no completion,
     * purchase or restore is already running.
     */
    protected boolean shouldCompleteProcessingPurchases() {
        if (!mPaymentStoresSetupDone)
            return false;
        if (mCompletingPurchases)
            return false;
        if (mPurchasingProduct)
            return false;
        if (mRestoringPurchases)
            return false;
        return true;
    }

    // BKViewController Delegate.

    @Override
    public boolean shouldAutorotate() {
        // Falls back to the main controller when no subview is on top. Returns true only if
        // neither exists.
        SubViewController topmostController = getTopmostSubViewController();
        if (topmostController == null) {
            topmostController = mMainController;
        }
        if (topmostController != null) {
            return topmostController.shouldAutorotate();
        }
        return true;
    }

    // PapyrusBookViewController Delegate.

    @Override
    public boolean shouldPromptNextItemForBookViewController(PapyrusBookViewController bookViewController)
    {
        if (!mReadingSeries.shouldPromptNextTrack())
            return false;
        return true;
    }

    @Override
    public boolean shouldPromptPrevItemForBookViewController(PapyrusBookViewController bookViewController)
    {
        if (!mReadingSeries.shouldPromptPrevTrack())
            return false;
        return true;
    }

    protected boolean shouldUpdateAppForIdentifierWithParams(String identifier, PapyrusActionParams params) {
        // For example, identifier "foo" looks up the catalog "foo.MainApp". The catalog must
        // exist, because it is dereferenced without a null check.
        String appIdentifier = String.format("%s.MainApp", identifier);
        StoreCatalog currentApp = mMainStore.getCatalogForIdentifier(appIdentifier);

        String localVersion = currentApp.getVersion();
        // An app with no local version is always treated as needing an update.
        if (localVersion == null) {
            return true;
        }
        // A missing "version" property compares as "0.0". The method returns true only when
        // compareVersion() reports a positive result for (local, remote).
        String remoteVersion = params.valueForProperty("version", "0.0");
        if (BKString.compareVersion(localVersion, remoteVersion) > 0) {
            return true;
        }
        return false;
    }

    protected boolean shouldUpdateItemForIdentifierWithParams(String identifier, PapyrusActionParams params) {
        return true;
    }

    // MainStore::StoreObserver Notifications.

    @Override
    public void storeDidDownloadCoverImageForIdentifier(MainStore store, String identifier) {}

    @Override
    public void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String name) {}

    @Override
    public void storeDidDownloadAppIconForIdentifier(MainStore store, String identifier) {}
    @Override
    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String identifier, int errorCode) {}

    @Override
    public void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int errorCode) {}

    @Override
    public void storeDidFailToDownloadFileWithError(MainStore store, StoreFile file, int errorCode) {}

    @Override
    public void storeDidConsumePoints(MainStore mainStore, StorePoints points, PointsInvoice invoice) {
        updateCatalogView();
    }

    @Override
    public void storeDidExchangeCoupon(MainStore mainStore, StoreCoupon coupon, final ArrayList<PaymentInvoice> invoices)
    {
        // The screen stays frozen until all invoices have been handled. unfreeze() is called only
        // inside the handler.
        freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_processing, "처리 중..."));

        didReceiveInvoicesWithHandler(invoices, new RunBlock()
        {
            @Override
            public void run(Object param)
            {
                boolean deliveryDone = (Boolean)param;
                String infoMessage = BKResources.getLocalizedString(AppResourceIds.string.msg_store_014, "쿠폰이 교환되었습니다.");
                showMessage(infoMessage);
                // The lists are reloaded only when delivery was not done.
                if (!deliveryDone)
                {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();
                mSuggestHelper.didExchangeCouponWithInvoices(invoices);
                unfreeze();
                // The scheduled action gets no result, while the scheduled script receives the
                // invoices under "invoices".
                performActionWhenDoneWithResult(null);
                HashMap<String, Object> result = new HashMap<String, Object>();
                result.put("invoices", invoices);
                performScriptWhenDoneWithResult(result);
            }
        });
    }

    @Override
    public void storeDidCompleteProcessingPurchases(MainStore mainStore, final ArrayList<PaymentInvoice> invoices)
    {
        didReceiveInvoicesWithHandler(invoices, new RunBlock()
        {
            @Override
            public void run(Object param)
            {
                boolean deliveryDone = (Boolean)param;
                if (!deliveryDone)
                {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();
                mSuggestHelper.didPurchaseProductsWithInvoices(invoices);
                // mCompletingPurchases is cleared only after the invoices have been handled, which
                // keeps shouldCompleteProcessingPurchases() false until then.
                mCompletingPurchases = false;
            }
        });
    }

    @Override
    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String identifier, int nErrorCode) {
        // An alert is shown only while a data query is in progress, and that query is then marked
        // finished. The screen is unfrozen in every case. Error -1001 gets the network message
        // instead of the generic one. The other receive-failure handlers below follow the same
        // rule.
        if (mQueryingData) {
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_store_999, "요청을 완료할 수 없습니다.");
            if (nErrorCode == -1001) {
                message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            alertMessageWithError(message, nErrorCode);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int nErrorCode) {
        if (mQueryingData) {
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_store_999, "요청을 완료할 수 없습니다.");
            if (nErrorCode == -1001) {
                message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            alertMessageWithError(message, nErrorCode);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String identifier, int nErrorCode) {
        if (mQueryingData) {
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_store_999, "요청을 완료할 수 없습니다.");
            if (nErrorCode == -1001) {
                message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            alertMessageWithError(message, nErrorCode);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String identifier, int nErrorCode) {
        if (mQueryingData) {
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_store_999, "요청을 완료할 수 없습니다.");
            if (nErrorCode == -1001) {
                message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            alertMessageWithError(message, nErrorCode);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String identifier, int nErrorCode) {
        if (mQueryingData) {
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_store_999, "요청을 완료할 수 없습니다.");
            if (nErrorCode == -1001) {
                message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            alertMessageWithError(message, nErrorCode);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {

    }

    @Override
    public void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon coupon, int errorCode) {
        // Error 450 gets its own message. Every other code gets the generic failure text.
        if (errorCode == 450) {
            alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_store_016, "이미 쿠폰을 교환하셨습니다."));
        } else {
            alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_store_014, "쿠폰 교환에 실패했습니다."));
        }
        unfreeze();
        // Cancelling the scheduled action and script keeps follow-ups from running after a failed
        // exchange.
        cancelScheduledActionWhenDone();
        cancelScheduledScriptWhenDone();
    }

    @Override
    public void storeDidFailToConsumePointsWithError(MainStore store, StorePoints points, int errorCode) {

    }

    @Override
    public void storeDidFailToInquirePointsWithError(MainStore store, int errorCode) {

    }

    @Override
    public void storeDidFailToInquirePointsForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeDidFailToInquireMembershipsWithError(MainStore store, int errorCode) {

    }

    @Override
    public void storeDidFailToInquireAdultWithError(MainStore store, int errorCode) {

    }

    @Override
    public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int errorCode) {

    }

    @Override
    public void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> products, StorePoints storePoints, int errorCode) {
        // Unlike the single-product handler, error 493 here retries only when storePoints is
        // given. mItemToOpen and mEpisodeToOpen are left as they are.
        if (errorCode == 401) {
            presentCloudView();
        }
        if (errorCode == 493 && storePoints != null) {
            purchaseProductForPoints(storePoints);
        }
        unfreeze();
        cancelScheduledActionWhenDone();
        cancelScheduledScriptWhenDone();
        mPurchasingProduct = false;
    }

    @Override
    public void storeDidFailToReceiveCurrentDateWithError(MainStore store, int errorCode) {

    }

    @Override
    public void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints storePoints, int errorCode) {
        // These checks are not exclusive, and the cleanup after them runs for every error code.
        if (errorCode == 401) {
            presentCloudView();
        }
        // Error 493 retries with the given points if there are any. Otherwise it starts buying
        // points for the product.
        if (errorCode == 493) {
            if (storePoints != null) {
                purchaseProductForPoints(storePoints);
            }
            else {
                purchasePointsForProduct(product);
            }
        }
        // For 409 or 7, purchases are restored only after the user dismisses the alert.
        if (errorCode == 409 || errorCode == 7) {
            alertMessageWithHandler(BKResources.getLocalizedString(AppResourceIds.string.msg_store_020, "이미 구매한 항목입니다."),
                                    new RunBlock() {
                @Override
                public void run(Object param) {
                    restorePurchases();
                }
            });
        }
        unfreeze();
        cancelScheduledActionWhenDone();
        cancelScheduledScriptWhenDone();
        // Clears the pending open, so the item or episode is not opened after a failed purchase.
        mItemToOpen = null;
        mEpisodeToOpen = null;
        mPurchasingProduct = false;
    }

}
