package net.jalsavo.storebase;

import com.unity3d.ads.c_2;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKJobQueue;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.tracker.TrackRecord;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

public class MainViewBaseController extends BKMainViewController
        implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver, ArticleStore.StoreObserver, UnityAdsStore.UnityAdsObserver, AdColonyStore.AdColonyObserver, VungleStore.VungleStoreObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate, JalsavoIabHelper.Delegate, PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate, PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate {
    protected MainStore mMainStore;
    protected MainCloud mMainCloud;
    protected MainTracker mMainTracker;
    protected MainAnalytics mMainAnalytics;
    protected PackageStorage mPackageStorage;
    protected MyBooksStorage mBooksStorage;
    protected StoreFileStorage mFileStorage;
    protected BookcaseStorage mBookcaseStorage;
    protected PlaylistStorage mPlaylistStorage;
    protected RecentBookList mRecentBooks;
    protected ReadingHistory mReadingHistory;
    protected ReadingNoteList mReadingNotes;
    protected WishList mWishList;
    protected AppSettings mAppSettings;
    protected UserSettings mUserSettings;
    protected ArticleStore mArticleStore;

    protected BKJobQueue mJobQueue;
    protected MainAppViewBaseController mMainController;
    protected SidebarViewBaseController mSidebarController;
    protected ArrayList<SubViewController> mPopupControllers;
    protected HashMap<String, SubViewController> mSubViewControllers;
    protected HashMap<String, PapyrusMediaRelayServer> mMediaRelayServers;
    protected UserSuggestHelper mSuggestHelper;
    protected SubViewThrobberView mThrobberView;
    protected boolean mViewAppearsFirstTime;
    protected SubViewController.SubViewOrientation mSubViewOrientation;
    protected boolean mIsFreezing;
    protected boolean mIgnoreUpdatingCatalogView;
    protected StoreAd mDeferredAd;

    // region MainTracker.TrackerObserver
    @Override
    public void trackerDidSaveTrackList(MainTracker tracker, ArrayList<TrackRecord> tracks) {

    }

    @Override
    public void trackerDidFailToSaveTrackListWithError(MainTracker tracker, ArrayList<TrackRecord> tracks, int error) {

    }

    @Override
    public void trackerDidReceiveUserStats(MainTracker tracker, HashMap<String, Object> stats, String period) {

    }

    @Override
    public void trackerDidFailToReceiveUserStatsForPeriod(MainTracker tracker, String period, int error) {

    }
    // endregion

    /**
     * Retries the purchase every 300 ms until the pricing product can be purchased or the timeout passes.
     */
    protected void tryToPurchaseProductUntilTimeout(final StoreProduct product,
                                                  final PricingProduct pricingProduct,
                                                  final Date timeout) {
        // The timeout is checked only while the product cannot be purchased yet. Each retry
        // schedules another call 300 ms later, so a timeout 3 s ahead gives about 10 re-checks
        // before the alert. On success this method does not unfreeze; that is left to the purchase
        // flow.
        if (pricingProduct.canPurchase() == false) {
            if (new Date().after(timeout)) {
                alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_store_001,
                        "구매 서버에 연결할 수 없습니다."));
                // The failure path ends the freeze so the UI is usable again after the alert.
                unfreeze();
                return;
            }
            BaseKit.performBlockAfterDelay(300L, new Runnable() {
                @Override
                public void run() {
                    tryToPurchaseProductUntilTimeout(product, pricingProduct, timeout);
                }
            });
            return;
        }
        mMainStore.purchaseProduct(product, pricingProduct);
    }

    public void unfreeze() {
        if (mThrobberView != null) {
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    // Keep the throbber if freezing started again in the meantime
                    if (mIsFreezing == false) {
                        mThrobberView.removeFromSuperview();
                    }
                }
            });
        }
        // The flag is cleared now but the throbber is removed 10 ms later. If freezing starts
        // again within that window, the delayed check sees true and keeps the throbber.
        mIsFreezing = false;
        mSuggestHelper.didUnfreeze();
    }

    public void updateCatalogView() {
        SubViewController controller = this.getTopmostSubViewController();
        if (controller instanceof StoreViewBaseController) {
            StoreViewBaseController storeController = (StoreViewBaseController) controller;
            // Only a started controller is refreshed, and mIgnoreUpdatingCatalogView suppresses
            // all three refreshes in this method at once.
            if (storeController.isStarted() && !mIgnoreUpdatingCatalogView) {
                storeController.updateCatalogView();
            }
        }
        // mMainController is dereferenced without a null check, so it must be set here; the
        // sidebar is optional and is checked.
        if (mMainController.isStarted() && !mIgnoreUpdatingCatalogView) {
            mMainController.updateCatalogView();
        }
        if (mSidebarController != null && mSidebarController.isStarted() && !mIgnoreUpdatingCatalogView) {
            mSidebarController.updateCatalogView();
        }
    }

    /**
     * Update values to child controllers.
     */
    @Override
    public void updateStatusBarAppearance() {
        super.updateStatusBarAppearance();
        if (mMainController != null) {
            mMainController.updateStatusBarAppearance();
        }
        // The throbber is resized to the full view bounds so it still covers the whole view after
        // a status bar change.
        if (mThrobberView != null) {
            mThrobberView.setFrame(BKView.getBounds(getView()));
        }
    }

    // region UserSuggestHelper.Delegate
    @Override
    public void userSuggestHelperDidSuggestToRateApp(UserSuggestHelper helper) {
        promptToRateApp();
    }

    @Override
    public void userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper helper, String message) {
        promptToLoginWithMessage(message);
    }

    @Override
    public StoreProduct userSuggestHelperGetProductForIdentifier(UserSuggestHelper helper, String identifier) {
        return mMainStore.getProductForIdentifier(identifier);
    }
    // endregion

    /**
     * Called after the view controller’s view is loaded into memory.
     */
    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

        mMainStore.addObserver(this);

        mMainCloud.addObserver(this);

        mMainTracker.addObserver(this);

        mArticleStore.addObserver(this);

        mJobQueue.addJobHandler(this);

        UnityAdsStore.getMainStore().addObserver(this);

        AdColonyStore.getMainStore().addObserver(this);

        VungleStore.getMainStore().addObserver(this);

        // The session is copied from the shared cloud into this instance only when an identifier
        // is set and cloud is enabled. viewDidUnload copies it back under the same condition.
        if (mMainCloud.getIdentifier() != null && isCloudEnabled()) {
            mMainCloud.syncSession(MainCloud.getMainCloud());
        }
        // The store gets the cloud session only when logged in; otherwise it keeps whatever
        // session it had.
        if (mMainCloud.isLoggedIn()) {
            mMainStore.setSession(mMainCloud.getSession());
        }

        // Starting from Unknown makes sure the first supported orientation always differs, so the
        // first rotation call always lays out the sub views.
        mSubViewOrientation = SubViewController.SubViewOrientation.Unknown;
        mViewAppearsFirstTime = true;

        // Payment stores, device configuration and the main app are set up after the observers are
        // registered, so events raised during setup reach this controller.
        setupPaymentStores();

        configureDevice();

        initMainApp();
    }

    /**
     * Called when the controller’s view is released from memory.
     */
    @Override
    protected void viewDidUnload() {
        super.viewDidUnload();

        if (mMainController != null) {
            BKView.removeFromSuperview(mMainController.getView());
            mMainController.disappearSubviews();
            mMainController.release();
            mMainController = null;
        }

        if (mSidebarController != null) {
            BKView.removeFromSuperview(mSidebarController.getView());
            mSidebarController.disappearSubviews();
            mSidebarController.release();
            mSidebarController = null;
        }

        // Each sub view controller is detached from its superview and the job queue before
        // release, so the queue holds no handler for a released controller.
        for (SubViewController controller : mSubViewControllers.values()) {
            BKView.removeFromSuperview(controller.getView());
            controller.disappearSubviews();
            mJobQueue.removeJobHandler(controller);
            controller.release();
        }
        mSubViewControllers.clear();

        for (SubViewController controller : mPopupControllers) {
            BKView.removeFromSuperview(controller.getView());
            controller.disappearSubviews();
            mJobQueue.removeJobHandler(controller);
            controller.release();
        }
        mPopupControllers.clear();

        // Relay servers are stopped before the map is cleared; once cleared they can no longer be
        // reached to stop them.
        for (PapyrusMediaRelayServer relayServer : mMediaRelayServers.values()) {
            relayServer.stop();
        }
        mMediaRelayServers.clear();

        // Observers are removed before the release calls below, so a released instance no longer
        // reports to this controller.
        mMainStore.removeObserver(this);

        mMainCloud.removeObserver(this);

        mMainTracker.removeObserver(this);

        mArticleStore.removeObserver(this);

        mJobQueue.removeJobHandler(this);

        // The session held by this instance is written back to the shared cloud before this
        // instance is released.
        if (mMainCloud.getIdentifier() != null && isCloudEnabled()) {
            MainCloud.getMainCloud().syncSession(mMainCloud);
        }
        MainStore.releaseMainStore(mMainStore);
        MainCloud.releaseMainCloud(mMainCloud);
        MainTracker.releaseMainTracker(mMainTracker);
        MainAnalytics.releaseMainAnalytics(mMainAnalytics);
        ArticleStore.releaseMainStore(mArticleStore);
        PackageStorage.releaseMainStorage(mPackageStorage);
        MyBooksStorage.releaseMainStorage(mBooksStorage);
        StoreFileStorage.releaseMainStorage(mFileStorage);
        BookcaseStorage.releaseMainStorage(mBookcaseStorage);
        RecentBookList.releaseMainList(mRecentBooks);
        ReadingNoteList.releaseMainList(mReadingNotes);
        ReadingHistory.releaseMainHistory(mReadingHistory);
        PlaylistStorage.releaseMainStorage(mPlaylistStorage);
        WishList.releaseMainList(mWishList);
        AppSettings.releaseMainSettings(mAppSettings);
        UserSettings.releaseMainSettings(mUserSettings);

        UnityAdsStore.getMainStore().removeObserver(this);

        AdColonyStore.getMainStore().removeObserver(this);

        VungleStore.getMainStore().removeObserver(this);
    }

    // region UnityAdsStore.UnityAdsObserver
    @Override
    public void unityAdsStoreDidFinishAdForPlacementID(UnityAdsStore store, String placementID) {
        if (mDeferredAd != null) {
            // All ad vendors report to this controller and share mDeferredAd, so an event is acted
            // on only when the pending ad belongs to this vendor.
            if (mDeferredAd.getVendor().equals("unityads")) {
                if (mDeferredAd.hasReward()) {
                    // A rewarded ad hands over to the reward request and is cleared here. The
                    // unrewarded path below ends the freeze and runs the pending action and script
                    // with a null result.
                    requestRewardForAd(mDeferredAd);
                    mDeferredAd = null;
                }
                else {
                    unfreeze();
                    performActionWhenDoneWithResult(null);
                    performScriptWhenDoneWithResult(null);
                }
            }
        }
    }

    @Override
    public void unityAdsStoreDidFailToShowAdForPlacementIDWithError(UnityAdsStore store, String placementID, c_2.e_2 errorCode) {
        if (mDeferredAd != null) {
            if (mDeferredAd.getVendor().equals("unityads")) {
                alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_ad_002,
                        "광고 게시에 실패했습니다."));
                unfreeze();
                // A failed ad cancels the pending action and script, so nothing scheduled for a
                // completed ad runs, and clearing mDeferredAd makes later ad events be ignored.
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
                mDeferredAd = null;
            }
        }
    }

    @Override
    public void unityAdsStoreDidNotReadyAdForPlacementID(UnityAdsStore store, String placementID) {
        if (mDeferredAd != null) {
            if (mDeferredAd.getVendor().equals("unityads")) {
                alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_ad_001,
                        "광고가 준비되지 않았습니다."));
                unfreeze();
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
                mDeferredAd = null;
            }
        }
    }
    // endregion

    // region VungleStore.VungleStoreObserver
    @Override
    public void vungleStoreDidFinishAd(VungleStore store) {
        // Without a pending ad, Vungle events are ignored.
        if (mDeferredAd == null) {
            return;
        }
        if (mDeferredAd.getVendor().equals("vungle")) {
            if (mDeferredAd.hasReward()) {
                requestRewardForAd(mDeferredAd);
                mDeferredAd = null;
            }
            else {
                unfreeze();
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(null);
            }
        }
    }

    @Override
    public void vungleStoreDidFailToPlayAd(VungleStore store) {
        if (mDeferredAd == null) {
            return;
        }
        // Same rule as the Unity Ads handlers: react only to this vendor's pending ad, reward or
        // finish on success, and cancel and clear on failure.
        if (mDeferredAd.getVendor().equals("vungle")) {
            alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_ad_002,
                    "광고 게시에 실패했습니다."));
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mDeferredAd = null;
        }
    }
    // endregion

    /**
     * Rotates the sub views when the new orientation is available and differs from the current one.
     *
     * @param interfaceOrientation the orientation being rotated to
     * @param duration the rotation duration
     */
    @Override
    protected void willRotateToInterfaceOrientation(BKViewController.BKInterfaceOrientation interfaceOrientation, int duration) {
        super.willRotateToInterfaceOrientation(interfaceOrientation, duration);

        // Adjust sub view specific frames
        if (((1 << interfaceOrientation.ordinal()) & getAvailableInterfaceOrientations()) != 0) {
            SubViewController.SubViewOrientation subViewOrientation;
            if (BKViewController.BKInterfaceOrientation.isLandscape(interfaceOrientation)) {
                subViewOrientation = SubViewController.SubViewOrientation.Landscape;
            }
            else {
                subViewOrientation = SubViewController.SubViewOrientation.Portrait;
            }
            // Sub views only care whether the layout is landscape or portrait. Two orientations
            // that map to the same value cause no rotation, and mSubViewOrientation is updated
            // only after the rotation has run.
            if (subViewOrientation != mSubViewOrientation) {
                rotateToSubViewOrientation(subViewOrientation);
                mSubViewOrientation = subViewOrientation;
            }
        }
    }

    // region Publics
    /**
     * Opens the app's URL and stops suggesting the given update.
     *
     * @param variant
     */
    public void updateApp(String variant) {
        BaseKit.openURL(URLUtils.getURLWithString(
                PapyrusAppInfo.getSharedInfo().getStringAtPath("General/AppURL")));
        // The variant is ignored after opening the app URL, so the helper stops suggesting this
        // update.
        mSuggestHelper.ignoreUpdatingApp(variant);
    }
    // endregion
}
