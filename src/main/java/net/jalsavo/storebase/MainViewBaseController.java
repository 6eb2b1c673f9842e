package net.jalsavo.storebase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKJobQueue;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

public class MainViewBaseController extends BKMainViewController
	implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver, ArticleStore.StoreObserver,
                UnityAdsStore.UnityAdsObserver, AdColonyStore.AdColonyObserver, VungleStore.VungleStoreObserver,
                MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate, JalsavoIabHelper.Delegate,
                PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate, PapyrusBookViewController.Delegate,
                PapyrusContentsView.Delegate, PapyrusMarksView.Delegate
{
    /* Member variables */
    protected boolean         mInitializeDone;
    protected ViewGroup       mFullscreenView;
    protected UserSuggestHelper mSuggestHelper;
    protected BKJobQueue      mJobQueue;
    protected BKScriptRuntime mScriptRuntime;
    protected MainAppViewBaseController mMainController;
    protected SidebarViewBaseController mSidebarController;
    protected SubViewController.SubViewOrientation mSubViewOrientation;
    protected HashMap<String, SubViewController> mSubViewControllers;
    protected ArrayList<SubViewController>      mPopupControllers;
    protected boolean         mViewAppearsFirstTime;
    protected SharedPreferences mUserDefaults;
    protected HashMap<String, Object> mScriptDictForApp;
    protected HashMap<String, Object> mActionDictForApp;
    protected boolean         mBackPressedToExit;
    protected String          mFormatToOpen;
    protected String          mIdentifier;
    protected StoreFile       mFileToOpen;
    protected MyBooksItem     mItemToOpen;
    protected String          mEpisodeToOpen;
    protected AppSettings     mAppSettings;
    protected UserSettings    mUserSettings;
    protected MainAnalytics   mMainAnalytics;
    protected MainTracker     mMainTracker;
    protected MainStore       mMainStore;
    protected MainCloud       mMainCloud;
    protected PlaylistStorage mPlaylistStorage;
    protected ReadingHistory  mReadingHistory;
    protected RecentBookList  mRecentBooks;
    protected ReadingSeries   mReadingSeries;
    protected ReadingNoteList mReadingNotes;
    protected BookcaseStorage mBookcaseStorage;
    protected ArticleStore    mArticleStore;
    protected MyBooksStorage  mBooksStorage;
    protected PackageStorage  mPackageStorage;
    protected StoreFileStorage  mFileStorage;
    protected WishList        mWishList;
    protected boolean         mInquiringDevice;
    protected boolean         mRepairingDevice;
    protected boolean         mPaymentStoresSetupDone;
    protected boolean         mRestoringPurchases;
    protected boolean         mQueryingData;
    protected String          mAppVersionToPrompt;
    protected MyBooksStorage.Delegate mLastBooksStorageDelegate;
    protected StoreFileStorage.Delegate     mLastFileStorageDelegate;
    protected StoreEvent      mEventToPrompt;
    protected PricingProduct  mPricingProductToPrompt;
    protected StoreProduct    mProductToPrompt;
    protected boolean         mPurchasingProduct;
    protected boolean         mCompletingPurchases;
    protected String          mPathToPrompt;
    protected PapyrusPackage  mPackageToPrompt;
    protected PapyrusActionParams mParamsToPrompt;
    protected StoreFile       mFileToPrompt;
    protected MyBooksItem     mItemToPrompt;
    protected StoreAd         mDeferredAd;
    protected StoreFile       mFileForPackage;
    protected StoreFile       mFileForBook;
    protected String          mCurrentSubView;
    protected ArrayList<String> mMembershipProducts;
    protected StoreFile       mDownloadingFile;
    protected PapyrusArticle  mDownloadingArticle;
    protected MyBooksItem     mDownloadingItem;
    protected ArrayList<StoreCatalog> mDownloadingCatalogs;
    protected BKView          mPopupView;
    protected boolean         mIsFreezing;
    protected boolean         mIgnoreLocationWhenOpen;
    protected boolean         mIgnoreUpdatingCatalogView;
    protected boolean         mIgnoreAddingItems;
    protected HashMap<String, PapyrusMediaRelayServer> mMediaRelayServers;
    protected RunBlock        mHandlerForCatalog;
    protected RunBlock        mHandlerForPayment;
    protected ArrayList<RunBlock> mInitialHandlers;
    protected ArrayList<String> mLastItemList;
    protected HashMap<String, SubscriptionInfo> mLastSubscriptionList;
    protected SubViewThrobberView mThrobberView;

    protected StoreEvent      mDeferredEvent;
    protected MyBooksItem     mReadingItem;
    protected String          mReadingEpisode;

    /**
     * Book parameters go through setInitialParams, not the intent, so they are set before the
     * activity is presented. The books storage reports to this controller while the book view is
     * up.
     */
    public void presentBookViewControllerForEpisode(PapyrusBook book, String episode, long location, boolean animated)
    {
        String controllerName = getBookViewControllerNameForBook(book);
        Class controllerClass = getClassForName("bookview", controllerName);
        PapyrusBookViewController.setInitialParams(book, episode, location, animated, this);
        Intent intent = new Intent(getApplicationContext(), controllerClass);
        mBooksStorage.setDelegate(this);
        // A controller that is already presented is dismissed without animation first, so only one
        // is presented at a time.
        if (getPresentedViewController() != null) {
            dismissViewController(false);
        }
        presentViewController(intent, false);
    }

    @Override
    protected void viewDidDisappear(boolean systemCalled)
    {
        super.viewDidDisappear(systemCalled);
        viewDidDisappear();
    }

    @Override
    protected void viewWillAppear(boolean recycledView)
    {
        super.viewWillAppear(recycledView);
        // Appearance is forwarded to the sub-views only when nothing is presented on top.
        // Disappearance, above, is always forwarded.
        if (getPresentedViewController() == null) {
            viewWillAppear();
        }
    }

    @Override public void cloudDidFailToInquireAppListWithError(MainCloud cloud, int statusCode) {}
    @Override public void cloudDidFailToInquireAppListWithError(MainCloud cloud, String deviceId, int statusCode) {}
    @Override public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> appVersions) {}
    @Override public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> appVersions, String deviceId) {

    }
    @Override public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> itemList, String deviceId) {

    }

    @Override
    public void cloudDidFailToInquireItemListWithError(MainCloud cloud, int statusCode) {
        updateCatalogView();
    }
    @Override
    public void cloudDidFailToInquireItemListWithError(MainCloud cloud, String deviceId, int statusCode) {

    }

    @Override
    public void cloudDidInquireItemList(MainCloud cloud, final ArrayList<CloudItem> itemList, int deviceType)
    {
        final ArrayList<String> lastItemList = new ArrayList<>(mLastItemList);

        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run()
            {
                final MyBooksItemList defaultBookcase = mBookcaseStorage.getDefaultBookcase();
                // Starts with every identifier from the last list, and each identifier seen again
                // is taken out below. What remains is what disappeared. For example, last {A, B}
                // and now {B, C}: C is added, B is kept, and A ends up here and is discarded.
                final ArrayList<String> itemsToRemove = new ArrayList<String>(lastItemList);    // items to remove
                final ArrayList<MyBooksItem> itemsToAdd = new ArrayList<MyBooksItem>();         // items to add

                boolean ignoreAddingItems = ignoresAddingItems();
                // Every item's metadata is rewritten and synchronized, whether it is new or was
                // already known.
                for (CloudItem item : itemList) {
                    StoreItem storeItem = mMainStore.getItemForIdentifier(item.getIdentifier());
                    StoreProduct storeProduct = getPurchasedProductContainsItem(storeItem);
                    Date expiredDate = getExpiredDateForItem(storeItem, storeProduct);

                    MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
                    booksItem.setType("normal");
                    booksItem.setProduct(storeProduct.getIdentifier());
                    booksItem.setTitle(storeItem.getTitle());
                    booksItem.setShortTitle(storeItem.getShortTitle());
                    booksItem.setAuthor(storeItem.getAuthor());
                    booksItem.setPublisher(storeItem.getPublisher());
                    booksItem.setPublicationDate(storeItem.getPublicationDate());
                    booksItem.setExpiredDate(expiredDate);
                    booksItem.synchronize();

                    // Only identifiers missing from the last list count as new. A first sync
                    // against an empty last list therefore treats every item as new.
                    if (!lastItemList.contains(item.getIdentifier())) {
                        StoreProduct product = mMainStore.getProductForIdentifier(item.getProduct());
                        // The global ignore flag and the per-product flag only block the default
                        // bookcase. The purchases bookcase below is filled regardless.
                        if (!ignoreAddingItems && !ignoresAddingItemsForProduct(product, "normal")) {
                            // The containment checks keep the same item from entering a bookcase
                            // twice. itemsToAdd only holds items that really went into the default
                            // bookcase.
                            if (!mBookcaseStorage.containsItemInBookcase(booksItem, defaultBookcase)) {
                                mBookcaseStorage.addItemToBookcase(booksItem, defaultBookcase);
                                itemsToAdd.add(booksItem);
                            }
                        }
                        if (!mBookcaseStorage.containsItemInPurchasesBookcase(booksItem)) {
                            mBookcaseStorage.addItemToPurchasesBookcase(booksItem);
                        }
                    } else {
                        // ArrayList.remove(Object) drops only the first match, so an identifier
                        // listed twice in the last list would stay once in itemsToRemove.
                        itemsToRemove.remove(item.getIdentifier());
                    }
                }

                // 구매목록에서 사라진 아이템은 책장에서도 삭제하도록 한다!
                for (String identifier: itemsToRemove) {
                    MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(identifier);
                    booksItem.discard();
                    booksItem.discardBook();
                    mBookcaseStorage.removeItemInBookcase(booksItem, defaultBookcase);
                    mBookcaseStorage.removeItemInPurchasesBookcase(booksItem);
                    mRecentBooks.removeItem(booksItem);
                }

                // Empty series are purged only after the removals, so series emptied by this sync
                // are also cleared before the storages are saved.
                mBookcaseStorage.purgeEmptySeries();
                mBookcaseStorage.synchronize();
                mRecentBooks.synchronize();

                // View updates go back to the main thread, and only after storage has been
                // synchronized. didAddItems is skipped when nothing was added.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (itemsToAdd.size() > 0) {
                            didAddItems(itemsToAdd, defaultBookcase);
                        }
                        reloadMyBooksView();
                        updateCatalogView();
                    }
                });
            }
        });

        // The next call compares against the keys of the cloud's current item map, not against the
        // itemList argument.
        mLastItemList.clear();
        mLastItemList.addAll(mMainCloud.getItemList().keySet());
    }

    public void viewDidDisappear()
    {
        // Each controller is told to disappear only if it is the current sub-view. One that has
        // not started yet has its pending appearance cancelled instead. The sidebar may be null.
        if (mMainController.isCurrentSubView()) {
            if (mMainController.isStarted()) {
                mMainController.viewDidDisappear();
            } else {
                mMainController.cancelViewWillAppear();
            }
        }
        if (mSidebarController != null && mSidebarController.isCurrentSubView()) {
            if (mSidebarController.isStarted()) {
                mSidebarController.viewDidDisappear();
            } else {
                mSidebarController.cancelViewWillAppear();
            }
        }
        SubViewController subViewController = getTopmostSubViewController();
        if (subViewController != null && subViewController.isCurrentSubView()) {
            if (subViewController.isStarted()) {
                subViewController.viewDidDisappear();
            } else {
                subViewController.cancelViewWillAppear();
            }
        }
    }

    public void viewWillAppear()
    {
        // This mirrors viewDidDisappear: only controllers that are not yet current get an
        // appearance, and unstarted ones are scheduled rather than called now.
        if (!mMainController.isCurrentSubView()) {
            if (mMainController.isStarted()) {
                mMainController.viewWillAppear();
            }
            else {
                mMainController.scheduleViewWillAppear();
            }
        }
        if (mSidebarController != null && !mSidebarController.isCurrentSubView()) {
            if (mSidebarController.isStarted()) {
                mSidebarController.viewWillAppear();
            }
            else {
                mSidebarController.scheduleViewWillAppear();
            }
        }
        SubViewController subViewController = getTopmostSubViewController();
        if (subViewController != null && !subViewController.isCurrentSubView()) {
            if (subViewController.isStarted()) {
                subViewController.viewWillAppear();
            }
            else {
                subViewController.scheduleViewWillAppear();
            }
        }
        // Cleared after the first pass, so it reads true only during the first appearance.
        mViewAppearsFirstTime = false;
    }

    public void presentBookViewControllerForEpisode(PapyrusBook book, String episode)
    {
        String controllerName = getBookViewControllerNameForBook(book);
        Class controllerClass = getClassForName("bookview", controllerName);
        // Opens at the book's recent location for that episode and is never animated.
        long location = book.getRecentLocationForEpisode(episode);
        PapyrusBookViewController.setInitialParams(book, episode, location, false, this);
        Intent intent = new Intent(getApplicationContext(), controllerClass);
        mBooksStorage.setDelegate(this);
        if (getPresentedViewController() != null) {
            dismissViewController(false);
        }
        presentViewController(intent, false);
    }

    private void rateApp()
    {
        // Opens the URL from General/AppURL in the app info, then tells the suggest helper to
        // ignore rating.
        BaseKit.openURL(URLUtils.getURLWithString(PapyrusAppInfo.getSharedInfo().getStringAtPath("General/AppURL")));
        mSuggestHelper.ignoreRatingApp();
    }

    //------------------------------------------------------------------------------
    // Implements - AdColonyObserver
    //------------------------------------------------------------------------------

    @Override
    public void adColonyStoreDidFailToShowAdForZoneID(AdColonyStore store, String zoneID)
    {
        // Only a deferred ad from the "adcolony" vendor is handled here. On failure the scheduled
        // action and script are cancelled, and the ad is dropped.
        if (mDeferredAd != null) {
            if (mDeferredAd.getVendor().equals("adcolony")) {
                alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_ad_002, "광고 게시에 실패했습니다."));
                unfreeze();
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
                mDeferredAd = null;
            }
        }
    }

    @Override
    public void adColonyStoreDidFinishAdForZoneID(AdColonyStore store, String zoneID)
    {
        if (mDeferredAd != null) {
            if (mDeferredAd.getVendor().equals("adcolony")) {
                // A rewarded ad hands off to requestRewardForAd and is cleared. A plain ad
                // unfreezes and runs the pending action and script with a null result.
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
    }

    //------------------------------------------------------------------------------
    // Implements - AdultViewControllerDelegate
    //------------------------------------------------------------------------------

    @Override
    public void adultControllerDidVerifyAdult(final AdultViewBaseController controller)
    {
        // The adult flag is set on the store before the catalog reloads, so the reload sees the
        // verified state.
        mMainStore.setAdult(true);
        reloadCatalogView();
    }

    //------------------------------------------------------------------------------
    // Alert Message
    //------------------------------------------------------------------------------

    public void alertToLogin()
    {
        String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_014, "로그인 후 이용할 수 있습니다.");
        // Prompt number 1002 is shown with only an OK button and no cancel button.
        promptMessageWithNumber(1002,
                BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림"),
                message,
                null,
                BKResources.getLocalizedString(AppResourceIds.string.label_ok, "확인"),
                null);
    }

    protected void applyUserSettings(UserSettings userSettings) {

        setRemoteNotificationEnabled(userSettings.isRemoteNotificationEnabled());
        setScreenLockerEnabled(userSettings.isScreenLockerEnabled());
        setMaximumStorageSize(userSettings.getMaximumStorageSize());
    }

    //------------------------------------------------------------------------------
    // Implements - ArticleStoreObserver
    //------------------------------------------------------------------------------

    @Override
    public void articleStoreDidFailToDownloadArticleWithError(ArticleStore store, String identifier, int error)
    {
        // Failures for any article other than the one currently being downloaded are ignored.
        if (mDownloadingArticle != null) {
            if (identifier.equals(mDownloadingArticle.getIdentifier())) {
                String errorMessage = BKResources.getLocalizedString(AppResourceIds.string.msg_data_003, "다운로드에 실패했습니다.");
                // Error -1001 swaps in the network message. Every other code keeps the generic
                // download-failure text.
                if (error == -1001) {
                    errorMessage = BKResources.getLocalizedString(AppResourceIds.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
                }
                alertMessageWithError(errorMessage, error);
                unfreeze();
                mDownloadingArticle = null;
            }
        }
    }

    @Override public void articleStoreDidLikeArticle(ArticleStore store, String identifier) {
    }
    @Override public void articleStoreDidFailToLikeArticleWithError(ArticleStore store, String identifier, int error) {
    }
    @Override public void articleStoreDidReceiveStatusForArticle(ArticleStore store, HashMap<String, Object> status, String identifier) {
    }
    @Override public void articleStoreDidFailToReceiveStatusForArticleWithError(ArticleStore store, String identifier, int error) {
    }
    @Override public void articleStoreDidReceiveRecommendListForArticle(ArticleStore store, ArrayList<Object> articleList, String identifier) {
    }
    @Override public void articleStoreDidFailToReceiveRecommendListForArticleWithError(ArticleStore store, String identifier, int error) {
    }

    @Override
    public void articleStoreDidFinishDownloadArticle(ArticleStore store, String identifier)
    {
        if (mDownloadingArticle != null) {
            if (identifier.equals(mDownloadingArticle.getIdentifier())) {
                String path = getPathForDownloadArticle(mDownloadingArticle);
                // The old resources are discarded before the zip is unpacked into the article. The
                // zip file is deleted once it has been applied.
                mDownloadingArticle.discardResources();
                mDownloadingArticle.updateWithZippedFile(path);
                BKFileManager.removeItemAtPath(path);
                freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_loading, "불러오는 중..."));
                // Runs the reload 10 ms later instead of inline, so the freeze message is posted
                // before the work starts. unfreeze and clearing the field come after either
                // outcome.
                BaseKit.performBlockAfterDelay(10L, new Runnable() {
                    @Override
                    public void run()
                    {
                        if (mDownloadingArticle.reloadWithSettings()) {
                            didLoadArticle(mDownloadingArticle);
                        }
                        else {
                            didFailToLoadArticle(mDownloadingArticle);
                        }
                        unfreeze();
                        mDownloadingArticle = null;
                    }
                });
            }
        }
    }

    @Override
    public void articleStoreDidReceivePortionOfArticle(ArticleStore store, String identifier, long receivedSize)
    {
        if (mDownloadingArticle != null) {
            if (identifier.equals(mDownloadingArticle.getIdentifier())) {
                if (mThrobberView != null) {
                    // The cast to int wraps above Integer.MAX_VALUE. For example, 3,221,225,472
                    // bytes becomes a negative progress value. setTotalSize below has the same
                    // limit.
                    mThrobberView.setProgress((int)receivedSize);
                }
            }
        }
    }

    @Override
    public void articleStoreWillStartDownloadArticle(ArticleStore store, String identifier, long totalSize)
    {
        if (mDownloadingArticle != null) {
            if (identifier.equals(mDownloadingArticle.getIdentifier())) {
                if (mThrobberView != null) {
                    mThrobberView.setTotalSize((int) totalSize);
                }
            }
        }
    }

    //------------------------------------------------------------------------------
    // Implements - PapyrusBookViewController.Delegate
    //------------------------------------------------------------------------------

    @Override
    public void bookViewControllerDidConsumePoints(PapyrusBookViewController controller, long amount)
    {
        // Points are consumed only when the book is a known store item, a purchased product
        // contains it, and that product has points available. Otherwise the call is silently
        // ignored.
        PapyrusBook book = controller.getBook();
        StoreItem storeItem = mMainStore.getItemForIdentifier(book.getIdentifier());
        if (storeItem != null) {
            StoreProduct storeProduct = getPurchasedProductContainsItem(storeItem);
            if (storeProduct != null) {
                if (mMainStore.isPointsAvailableForProduct(storeProduct)) {
                    mMainStore.consumePointsForProduct(storeProduct, amount);
                }
            }
        }
    }

}
