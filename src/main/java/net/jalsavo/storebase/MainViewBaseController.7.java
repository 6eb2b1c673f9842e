package net.jalsavo.storebase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusArticleViewController;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJob;
import net.jalsavo.papyrus.basekit.BKJobQueue;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKToast;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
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
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreToken;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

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

	/*
	 * Attributes
	 */
	protected String mIdentifier;
	
	protected MainAppViewBaseController mMainController;
	protected SubViewThrobberView mThrobberView;
	protected BKView mPopupView;
	protected SubViewController.SubViewOrientation mSubViewOrientation;

    protected HashMap<String,net.jalsavo.storebase.SubViewController> mSubViewControllers;
    protected ArrayList<net.jalsavo.storebase.SubViewController> mPopupControllers;
    protected SidebarViewBaseController mSidebarController;

	protected String mCurrentSubView;

	protected MainStore mMainStore;
	protected MainCloud mMainCloud;
	protected MainTracker mMainTracker;
	protected MainAnalytics mMainAnalytics;
	protected ArticleStore mArticleStore;
	protected PackageStorage mPackageStorage;
	protected MyBooksStorage mBooksStorage;
	protected BookcaseStorage mBookcaseStorage;
    protected StoreFileStorage mFileStorage;
	protected RecentBookList mRecentBooks;
	protected ReadingNoteList mReadingNotes;
    protected ReadingHistory mReadingHistory;
    protected PlaylistStorage mPlaylistStorage;
	protected WishList mWishList;
	protected AppSettings mAppSettings;
	protected UserSettings mUserSettings;
    protected UserSuggestHelper mSuggestHelper;

	protected HashMap<String,PapyrusMediaRelayServer> mMediaRelayServers;
	protected SharedPreferences mUserDefaults;
	protected BKScriptRuntime mScriptRuntime;
	protected BKJobQueue mJobQueue;

    protected ArrayList<RunBlock> mInitialHandlers;
    protected boolean mInitializeDone;
    protected boolean mBackPressedToExit;
	
	/* remember previous state for detecting membership changes */
    protected HashMap<String,SubscriptionInfo> mLastSubscriptionList;
    protected ArrayList<String> mMembershipProducts;
    protected ArrayList<String> mLastItemList;
    
    /* item and episode to open */
    protected String mEpisodeToOpen;
    protected MyBooksItem mItemToOpen;
    
	/* for freezing user interaction */
    protected boolean mIsFreezing;
    protected MyBooksItem mDownloadingItem;
    protected MyBooksStorage.Delegate mLastBooksStorageDelegate;
    
    /* for reading series */
    protected ReadingSeries mReadingSeries;

	/*
	 * Protected Methods
	 */

    @Override
    protected void initAttributes() {
        super.initAttributes();

        initBaseBundle();

        mMainStore = MainStore.getMainStore();
        mMainCloud = MainCloud.getMainCloud();
        mMainTracker = MainTracker.getMainTracker();
        mMainAnalytics = MainAnalytics.getMainAnalytics();
        mArticleStore = ArticleStore.getMainStore();
        mPackageStorage = PackageStorage.getMainStorage();
        mBooksStorage = MyBooksStorage.getMainStorage();
        mFileStorage = StoreFileStorage.getMainStorage();
        mBookcaseStorage = BookcaseStorage.getMainStorage();
        mRecentBooks = RecentBookList.getMainList();
        mReadingNotes = ReadingNoteList.getMainList();
        mReadingHistory = ReadingHistory.getMainHistory();
        mPlaylistStorage = PlaylistStorage.getMainStorage();

        mWishList = WishList.getMainList();
        mAppSettings = AppSettings.getMainSettings();
        mUserSettings = UserSettings.getMainSettings();

        mUserDefaults = BaseKit.getDefaultPreferences();

        mScriptRuntime = new BKScriptRuntime(null);
        mJobQueue = new BKJobQueue();

        mReadingSeries = new ReadingSeries();

        mSubViewControllers = new HashMap<String, SubViewController>();
        mPopupControllers = new ArrayList<SubViewController>();

        mLastSubscriptionList = new HashMap<String, SubscriptionInfo>();
        mMembershipProducts = new ArrayList<String>();
        mLastItemList = new ArrayList<String>();
        mMediaRelayServers = new HashMap<String, PapyrusMediaRelayServer>();

        mSuggestHelper = new UserSuggestHelper();
        mSuggestHelper.setDelegate(this);

        mInitialHandlers = new ArrayList<RunBlock>();
        mInitializeDone = false;

        JalsavoIabHelper.getInstance().setDelegate(this);

        // In test mode, data is reset before the user settings are applied, so those settings are
        // applied to the reset state.
        if (BaseKit.usesTestMode()) {
            resetDataForTestMode();
        }

        applyUserSettings(mUserSettings);
    }

    /**
     * An empty hook, called from initAttributes.
     */
    protected void initBaseBundle() {
    }

	protected void initMainApp() {
		MainAppViewBaseController app = (MainAppViewBaseController)this.createSubViewController(
				getClassForName("mainview", "MainAppViewController"));
		// Runs once the main app view has loaded: restore the last subview, show the privacy
		// notice, then run the handlers queued before loading, in order. The list is cleared and
		// the done flag set only after all of them have run.
		app.setLoadingHandler(new RunBlock() {
			@Override
			public void run(Object object) {
                restoreRecentSubView();
                informPrivacyNotice();
                for (RunBlock initialHandler : mInitialHandlers) {
                    initialHandler.run(null);
                }
                mInitialHandlers.clear();
                mInitializeDone = true;
			}
		});

        SubViewController.SubViewOrientation orientation = SubViewController.SubViewOrientation.Portrait;
        if (BKInterfaceOrientation.isLandscape(this.getInterfaceOrientation())) {
            orientation = SubViewController.SubViewOrientation.Landscape;
        }
        // The app view fills this view's bounds and takes on the orientation worked out above.
        BKView.setFrame(app.getView(), BKView.getBounds(this.getView()));
        /* flexible width | flexible height */
        BKView.setAutoresizingMask(app.getView(), 18);
        app.setOrientation(orientation);
		this.getView().addView(app.getView());

        /* call appearance callbacks if it's started now */
        if (app.isStarted())    app.viewWillAppear();
        else                    app.scheduleViewWillAppear();

		/* register app view controller as the throbber view's delegate */
		if (mThrobberView != null)  mThrobberView.setDelegate(app);

		/* add app view controller to job queue */
		mJobQueue.addJobHandler(app);

		/* keep the main app view controller */
		mMainController = app;
        mSubViewOrientation = orientation;
	}

    /**
     * Falls back from the unit's "subview" entry to the topmost popup's subview, then to the
     * current subview. It may still return null.
     */
    protected String getSubViewForDisplayUnit(DisplayUnit unit) {
        String scene = BKHashMap.getStringForKey(unit.getDataDict(), "subview");
        if (scene == null) {
            SubViewController topViewController = (SubViewController)BKArrayList.getLastObject(mPopupControllers);
            if (topViewController != null)
                scene = topViewController.getSubView();
        }
        if (scene == null)
            scene = mCurrentSubView;
        return scene;
    }

    /**
     * An empty string from the catalog is treated the same as no subview.
     */
    public String getSubViewForType(String type) {
        String subview = mMainStore.getCatalogForIdentifier("MainApp").getSubViewForType(type);
        if (subview != null && subview.length() > 0)
            return subview;
        else
            return null;
    }

    public String getSubcatalogForSubView(String subview) {
        DisplayUnit unit = mMainStore.getCatalogForIdentifier("MainApp").getDisplayUnitForSubView(subview);
        if (unit != null) {
            String subcatalog = BKHashMap.getStringForKey(unit.getDataDict(), "subcatalog");
            // An empty "subcatalog" value is treated as absent.
            if (subcatalog != null && subcatalog.length() > 0)
                return subcatalog;
        }
        return null;
    }

    /**
     * Controllers are created lazily, one per subview name, and cached. Each one joins the job
     * queue only once, when it is created.
     */
    protected net.jalsavo.storebase.SubViewController getSubViewControllerForSubView(String subview) {
        if (mSubViewControllers.get(subview) == null) {
            Class<?> classz = getClassForSubView(subview);
            net.jalsavo.storebase.SubViewController controller = createSubViewController(classz);
            controller.setSubView(subview);
            mJobQueue.addJobHandler(controller);
            mSubViewControllers.put(subview, controller);
        }
        return mSubViewControllers.get(subview);
    }

    protected StoreToken getTokenForParams(PapyrusActionParams params) {
        String token = params.valueForProperty("token");
        if (token != null)
            return new StoreToken(token, "action", null);
        return null;
    }

    protected boolean hasEnoughStorage() {
        int maximumStorageSize = mUserSettings.getMaximumStorageSize();
        // A limit of zero or less means no limit at all.
        if (maximumStorageSize <= 0)
            return true;
        long usedStorageSize = mBooksStorage.getStorageSize();
        // The limit is in megabytes and the used size in bytes, truncated by integer division.
        // Example: limit 500, used 524,288,000 bytes is 500 MB, and 500 < 500 is false, so there
        // is still room. Storage counts as full only when it is strictly over the limit.
        if (maximumStorageSize < (usedStorageSize / (1024 * 1024)))
            return false;
        return true;
    }

    protected boolean hasExpiryItems(ArrayList<MyBooksItem> items) {
        for (MyBooksItem item : items) {
            if (item.getExpiredDate() != null)
                return true;
        }
        return false;
    }

    public boolean ignoresAddingItems() {
        if (BKHashMap.getBoolForKey(mMainStore.getCatalogForIdentifier("MainApp").getDataDict(), "ignore-adding-items"))
            return true;
        return false;
    }

    /**
     * mode must not be null when the product allows instant preview. Instant items are always
     * ignored, whatever the mode.
     */
    public boolean ignoresAddingItemsForProduct(StoreProduct product, String mode) {
        if (product != null) {
            if (product.instantPreview() && mode.equals("preview"))
                return true;
            if (product.instantItem())
                return true;
        }
        return false;
    }

    public void importBookForItemWithZippedFile(String path, RunBlock block) {
    }

    public void importPackageWithZippedFile(String path, RunBlock block) {
    }

    protected boolean isCloudEnabled() {
        if (BKHashMap.getBoolForKey(mMainStore.getCatalogForIdentifier("MainApp").getDataDict(), "cloud-enabled", false))
            return true;
        return false;
    }

    /**
     * Any identifier that is new or whose expiry date differs counts as a change at once.
     * Identifiers matched here are taken out of a copy of the previous list, so anything left over
     * was dropped since last time. Example: last {A, B}, now {A} with the same date leaves {B}, so
     * true. Two empty lists give false.
     */
    protected boolean isMembershipsChanged(HashMap<String, SubscriptionInfo> subscriptionList) {
        // Works on a copy so that mLastSubscriptionList itself is never changed by this check.
        HashMap<String, SubscriptionInfo> remainingList = new HashMap<String, SubscriptionInfo>(mLastSubscriptionList);
        for (String identifier : subscriptionList.keySet()) {
            SubscriptionInfo lastInfo = remainingList.get(identifier);
            Date expiredDate = subscriptionList.get(identifier).getExpiredDate();
            if (lastInfo == null || !lastInfo.isEqualToExpiredDate(expiredDate))
                return true;
            remainingList.remove(identifier);
        }
        return remainingList.size() > 0;
    }

    /**
     * A product counts as purchased if either the store or the cloud reports it.
     */
    public boolean isProductPurchased(StoreProduct product) {
        if (mMainStore.isProductPurchased(product))
            return true;
        if (mMainCloud.hasProduct(product))
            return true;
        return false;
    }

    /**
     * The most recently presented popup controller takes priority over the current subview.
     */
    protected SubViewController getTopmostSubViewController() {
        SubViewController topController = getCurrentSubViewController();
        if (mPopupControllers.size() > 0)
            topController = (SubViewController)BKArrayList.getLastObject(mPopupControllers);
        return topController;
    }

    protected boolean isArticleViewControllerPresented() {
        BKViewController vc = this.getPresentedViewController();
        if (vc instanceof PapyrusArticleViewController)
            return true;
        return false;
    }

    protected boolean isBookViewControllerPresented() {
        if (getPresentedViewController() instanceof PapyrusBookViewController)
            return true;
        return false;
    }

    public boolean isContentsViewPresented() {
        if (mPopupView instanceof PapyrusContentsView)
            return true;
        return false;
    }

    public boolean isMarksViewPresented() {
        if (mPopupView instanceof PapyrusMarksView)
            return true;
        return false;
    }

    @Override
    public void marksViewDidSwitchToMode(PapyrusMarksView sender, PapyrusMarksView.PapyrusMarksViewMode mode) {
    }

    @Override
    public void marksViewDidSelectItemOfLocation(PapyrusMarksView sender, long location) {
        // Opens the marks view's book at the selected location, then closes the marks view.
        presentBookViewControllerForEpisode(sender.getBook(), null, location, true);
        dismissMarksView();
    }

    @Override
    public void marksViewDidDeleteMark(PapyrusMarksView sender, PapyrusMark mark) {
    }

    @Override
	public void marksViewDidRequestToClose(PapyrusMarksView sender) {
        dismissMarksView();
	}

    @Override
	public void myBooksStorageDidDiscardExpiryItems(MyBooksStorage sender) {
        // Expired items were removed, so the catalog is redrawn to match.
        updateCatalogView();
    }
	
    @Override
	public void myBooksStorageDidFailToSaveLocationForItemWithError(MyBooksStorage sender,
                                                                    MyBooksItem item, String version, int errorCode) {}

    @Override
	public void myBooksStorageDidFailToUpdateLocationForItemWithError(MyBooksStorage sender,
                                                                  MyBooksItem item, String version, int errorCode) {}

    @Override
    public void myBooksStorageDidFailToSyncReadingStepsForItemWithError(MyBooksStorage sender,
                                                                        MyBooksItem item, int errorCode) {}

    @Override
    public void myBooksStorageDidFailToSyncMarksForItemWithError(MyBooksStorage sender,
                                                                 MyBooksItem item, int errorCode) {}

    @Override
    public void myBooksStorageDidFailToSyncToCloudWithError(MyBooksStorage sender, int errorCode) {}

    @Override
	public void myBooksStorageDidFailToDownloadItemWithError(MyBooksStorage sender, MyBooksItem item, int errorCode) {
        // Only the download this controller is tracking is handled here. Failures of other items
        // only refresh the catalog below.
        if (mDownloadingItem == item) {
            /* 206: download cancelled */
            if (errorCode != 206) {
                String messageFormat = BKResources.getLocalizedString(
                        AppResourceIds.string.msg_mybooks_003, "「%s」의 다운로드를 실패했습니다.");
                String message = String.format(messageFormat, mDownloadingItem.getTitle());
                /* -1001: unstable network connection */
                if (errorCode == -1001)
                    message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
                alertMessageWithError(message, errorCode);
            } else
                showMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_data_005, "다운로드가 취소되었습니다."));
            mSuggestHelper.didFailToDownloadItem(item);
            unfreeze();
            // A pending open is dropped only when it was for the failed item, so an open queued
            // for another item is kept.
            if (mItemToOpen == mDownloadingItem) {
                /*
                 * this item should be cancelled for opening the book.
                 */
                mItemToOpen = null;
                mEpisodeToOpen = null;
            }
            // Hands the storage delegate back to the one saved when the download started, then
            // clears the tracked item.
            mBooksStorage.setDelegate(mLastBooksStorageDelegate);
            mDownloadingItem = null;
        }
        // Runs for every failure, tracked or not.
        updateCatalogView();
    }

    @Override
    public long getTotalPointsForBookViewController(PapyrusBookViewController controller) {
        // Returns 0 when the book is not a known store item, or when no product offering points
        // contains it or that product's points are unavailable.
        StoreItem item = mMainStore.getItemForIdentifier(controller.getBook().getIdentifier());
        if (item != null) {
            StoreProduct product = mMainStore.getProductForPointsContainsItem(item);
            if (product != null && mMainStore.isPointsAvailableForProduct(product))
                return mMainStore.getAmountOfPointsForProduct(product);
        }
        return 0L;
    }

    @Override
    public boolean hasNextItemForBookViewController(PapyrusBookViewController controller) {
        // Tracks of the reading series take precedence over the store item's own next and previous
        // items.
        if (mReadingSeries.hasNextTrack())
            return true;
        StoreItem item = mMainStore.getItemForIdentifier(controller.getBook().getIdentifier());
        if (item != null) {
            item.getSeries();
            if (item.getNextItem() != null)
                return true;
        }
        return false;
    }

    @Override
    public boolean hasPrevItemForBookViewController(PapyrusBookViewController controller) {
        if (mReadingSeries.hasPrevTrack())
            return true;
        StoreItem item = mMainStore.getItemForIdentifier(controller.getBook().getIdentifier());
        if (item != null) {
            item.getSeries();
            if (item.getPrevItem() != null)
                return true;
        }
        return false;
    }

    @Override
    public boolean isLoggedInForUserSuggestHelper(UserSuggestHelper helper) {
        return mMainCloud.isLoggedIn();
    }

    /**
     * A precondition action, if given, is performed and nothing else happens. A precondition
     * script suppresses the alert. Otherwise the given message is shown, or a default one.
     */
    protected void guideToSatisfyPreconditionsForProduct(StoreProduct product, PapyrusActionParams params) {
        String action = params.valueForProperty("precondition-action");
        if (action != null) {
            HashMap<String, Object> actionParams = params.paramsForProperty("precondition-params");
            performActionWithParams(action, new PapyrusDataActionParams(actionParams), null);
            return;
        }
        if (params.valueForProperty("precondition-script") != null)
            return;
        String message = params.valueForProperty("precondition-message");
        if (message == null)
            message = BKResources.getLocalizedString(AppResourceIds.string.msg_store_019, "상품 구매를 진행할 수 없습니다.");
        alertMessage(message);
    }

    @Override
    protected void handleIntent(Intent intent) {
	    String action = intent.getAction();
	    // A discovered NFC tag intent is consumed even when it carries no tag, so it never reaches
	    // the superclass.
	    if (action != null && action.equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
	        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null)
                didReceiveNfcTag(tag);
            return;
        }
        // An intent with a "Notification" extra is routed by its identifier. All other intents go
        // to the superclass.
        String notification = intent.getStringExtra("Notification");
        if (notification != null) {
	        didReceiveNotificationForIdentifier(notification);
	        return;
        }
        super.handleIntent(intent);
    }

    @Override
    public boolean handleJob(final BKJob job) {
        if (job.getName().equals("MainView:SwitchToSubView")) {
            String subview = (String)job.getContext();
            if (subview != null)
                setSubView(subview);
            // The job is claimed at once, but it finishes 300 ms after the switch. Until then the
            // queue holds back the next job.
            BaseKit.performBlockAfterDelay(300L, new Runnable() {
                @Override
                public void run() {
                    job.finish();
                }
            });
            return true;
        }
        return super.handleJob(job);
    }

    @Override
	protected boolean handleBackPressed() {
        // While frozen, every back press is swallowed. A cancel is sent only if the throbber is
        // attached to a view.
        if (mIsFreezing) {
            if (mThrobberView != null && mThrobberView.getParent() != null) {
                performActionWithParams("cancel",null, null);
            }
            return true;
        }
		// Back presses are offered in a fixed order: popup view, topmost popup controller,
		// sidebar, current subview, then exit. Each popup gets its own handler first and is
		// dismissed only if that handler declines.
		if (mPopupView != null) {
            if (mPopupView.handleBackPressed())
                return true;
			dismissPopupView();
			return true;
		}
        if (mPopupControllers.size() > 0) {
            net.jalsavo.storebase.SubViewController subViewPresented = (net.jalsavo.storebase.SubViewController)BKArrayList.getLastObject(mPopupControllers);
            if (subViewPresented.handleBackPressed())
                return true;
            dismissPopupViewController();
            return true;
        }
		if (mSidebarController != null) {
            dismissSidebarView();
			return true;
		}
        net.jalsavo.storebase.SubViewController subVC = (net.jalsavo.storebase.SubViewController)getCurrentSubViewController();
        if (subVC != null) {
            if (subVC.handleBackPressed())
                return true;
        }
        // With no identifier, the first press only shows a toast. A second press within 2000 ms
        // falls through to dismiss, and after that the flag resets.
        if (mIdentifier == null && mBackPressedToExit == false) {
            mBackPressedToExit = true;
            new BKToast("뒤로 버튼을 한 번 더 누르시면 종료됩니다.").show();
            BaseKit.performBlockAfterDelay(2000, new Runnable() {
                @Override
                public void run() {
                    mBackPressedToExit = false;
                }
            });
            return true;
        }
        dismissViewController(true);
		return true;
	}

    protected void informPrivacyNotice() {
        if (mMainStore.shouldInformPrivacyNotice())
            presentPrivacyView();
    }

    public void hideStatusBarAnimated(boolean animated) {
    }

    public boolean isStatusBarHiddenForSubView(String subview) {
        DisplayUnit unit = getDisplayUnitForSubView(subview);
        if (unit != null)
            return BKHashMap.getBoolForKey(unit.getDataDict(), "statusbar-hidden", false);
        return false;
    }

    public boolean isStatusBarVisible() {
        return false;
    }

	/**
	 * A presented controller's orientation wins over this controller's own.
	 */
	public boolean isLandscape() {
        if (getPresentedViewController() != null)
            return BKInterfaceOrientation.isLandscape(
                    getPresentedViewController().getInterfaceOrientation());
        return BKInterfaceOrientation.isLandscape(getInterfaceOrientation());
	}

    /*
     * Getters & setters
     */

    public UserSettings getUserSettings() {
        return mUserSettings;
    }

    public SharedPreferences getUserDefaults() {
        return mUserDefaults;
    }

    public WishList getWishList() {
        return mWishList;
    }

}
