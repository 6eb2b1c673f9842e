package net.jalsavo.storebase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.Arrays;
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
import net.jalsavo.papyrus.basekit.ScreenLockerService;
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
import net.jalsavo.papyrus.venders.alpaco.AlpacoStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.mybooks.ReadingTrack;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.tracker.TrackRecord;
import android.graphics.Bitmap;
import android.os.Build;
import java.lang.reflect.Constructor;
import net.jalsavo.papyrus.PapyrusMailAgent;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.payment.PaymentAgent;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.PurchaseInfo;
import android.net.Uri;
import android.nfc.Tag;
import java.lang.reflect.Method;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.StoreCoupon;
import java.util.Calendar;
import java.util.regex.Matcher;
import net.jalsavo.papyrus.PapyrusArticleViewController;
import net.jalsavo.papyrus.app.PackageSortRule;
import net.jalsavo.papyrus.store.NotificationDate;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.StoreSeries;
import android.nfc.NfcAdapter;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.basekit.BKJob;
import net.jalsavo.papyrus.basekit.BKToast;
import net.jalsavo.papyrus.store.StoreToken;
import android.content.res.Configuration;
import net.jalsavo.papyrus.PapyrusAppDelegate;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.StringUtils;
import net.jalsavo.papyrus.payment.GoogleIabHelper;
import net.jalsavo.papyrus.PapyrusWebViewController;
import java.util.Iterator;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreMembership;
import com.unity3d.ads.UnityAds;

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

	protected void clearRecentSubView() {
		SharedPreferences.Editor userDefaults = getUserDefaults().edit();
		userDefaults.remove("MainView:RecentSubView");
		userDefaults.apply();
	}

	@Override
	public void bookViewControllerDidStartReadingAtLocation(PapyrusBookViewController bookViewController, long offset) {
		MyBooksItem item = mBooksStorage.getItemForIdentifier(bookViewController.getBook().getIdentifier());
		if (mBooksStorage.canItemSyncToCloud(item))
			mBooksStorage.recordActionForItem("open", item);
		// refresh the store item; the result is not used here
		mMainStore.queryItemForIdentifier(item.getIdentifier(), true, new RunBlock() {
			@Override
			public void run(Object arg) {
			}
		});
		performScriptWhenOpenForItem(item, offset);
		mSuggestHelper.didStartReadingBook(bookViewController.getBook(), offset);
	}

	@Override
	public HashMap<String, Object> bookViewControllerGetDataDictForActionWhenStartReadingAtLocation(PapyrusBookViewController bookViewController, long offset) {
		HashMap<String, Object> dataDict;
		dataDict = mReadingSeries.getDataDictForActionWhenOpen();
		if (dataDict != null)
			return dataDict;
		else
			return null;
	}

	@Override
	public void bookViewControllerDidKeepReadingForDuration(PapyrusBookViewController bookViewController, long msec) {
		MyBooksItem item = mBooksStorage.getItemForIdentifier(bookViewController.getBook().getIdentifier());
		StoreItem storeItem = mMainStore.getItemForIdentifier(item.getIdentifier());
		StoreProduct product = null;
		StorePoints storePoints = null;
		// Each lookup depends on the previous one: the points product only when the store item is
		// known, and the points only when that product exists.
		if (storeItem != null)
			product = mMainStore.getProductForPointsContainsItem(storeItem);
		if (product != null)
			storePoints = mMainStore.getPointsForProduct(product);

		long offset = bookViewController.getCurrentLocation();
		TrackRecord record = new TrackRecord();
		// Without a cloud session the track is the "anonymous" user's, the name the tracker asks by.
		record.setUser(mMainCloud.getSession() != null ? mMainCloud.getSession().getUserID() : "anonymous");
		record.setItem(item.getIdentifier());
		record.setProduct(product != null ? product.getIdentifier() : "");
		record.setPoints(storePoints != null ? storePoints.getIdentifier() : "");
		// The record is dated at the start of the reading span. For example, msec = 90000 gives a
		// date 90 seconds ago and a duration of 90; integer division truncates, so 1999 ms becomes
		// 1 second.
		record.setDate(new Date(new Date().getTime() - msec));
		record.setDuration(msec / 1000);
		record.setLocation(offset);
        record.setVolume(item.getVolume());
		mBooksStorage.saveTrackRecord(record);
		// The course of an Alpaco login gets the reading progress and time too, of a loaded book of
		// my books (an article's item has no book of reading steps).
		if (AlpacoStore.getMainStore().isLoggedIn() && item.isBookLoaded()) {
			AlpacoStore.getMainStore().saveReadingProgressForItem(item, msec);
		}

		performScriptWhenKeepReadingForItem(item, msec, offset);
	}

	@Override
	public boolean bookViewControllerDidRequestToHandleBackPressed(PapyrusBookViewController bookViewController) {
		SubViewController topSubViewController = getCurrentSubViewController();
		// Back presses go to the current sub view; false, meaning not handled, when there is none.
		if (topSubViewController != null) {
			return topSubViewController.handleBackPressed();
		}
		return false;
	}

	@Override
	public void bookViewControllerDidReachBeginOfFirstPage(PapyrusBookViewController bookViewController) {

	}

	@Override
	public void bookViewControllerDidReachEndOfLastPage(PapyrusBookViewController bookViewController) {
		MyBooksItem item = mBooksStorage.getItemForIdentifier(bookViewController.getBook().getIdentifier());
		// Reaching the end of the last page marks the item as done regardless of the progress so
		// far, then synchronizes it.
		item.forceReadingDone();
		item.synchronize();
	}

	@Override
	public void bookViewControllerDidSaveMark(PapyrusBookViewController bookViewController, PapyrusMark mark) {
		mSuggestHelper.didSaveMark(bookViewController.getBook(), mark);
	}

	@Override
	public void bookViewControllerDidFireAction(PapyrusBookViewController bookViewController, String action, PapyrusActionParams params) {
		performActionWithParams(action, params, null);
	}

	@Override
	public void bookViewControllerDidMoveToLocation(PapyrusBookViewController bookViewController, long location) {
		mSuggestHelper.didMoveToLocation(bookViewController.getBook(), location);
	}

	@Override
	public void bookViewControllerDidRequestToOpenNextItem(PapyrusBookViewController bookViewController) {
		ReadingTrack track = mReadingSeries.next();
		if (track != null) {
			// Previews and "normal" items are opened directly; any other type goes through the
			// store query and a purchase, with the open left pending in the m*ToOpen fields
			// instead of happening now.
			if (track.isPreview() || track.getItem().getType().equals("normal")) {
				bookViewControllerDidRequestToOpenItemForIdentifier(bookViewController, track.getItem().getIdentifier(), track.getEpisode());
			} else {
				queryItemForIdentifier(track.getItem().getIdentifier(), false, new RunBlock() {
					@Override
					public void run(Object result) {
						final StoreItem item = (StoreItem) result;
						ArrayList<String> series = (ArrayList<String>) BKArrayList.safeArray(item.getSeries());
						querySeriesListForIdentifiers(series, false, new RunBlock() {
							@Override
							public void run(Object arg) {
								MyBooksItem myBooksItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
								purchaseProductForItem(item);
								// These record a pending open for the purchased item. The stored
								// location is ignored, and adding items follows
								// ignoresAddingItems().
								mItemToOpen = myBooksItem;
								mEpisodeToOpen = track.getEpisode();
								mIgnoreAddingItems = ignoresAddingItems();
								mIgnoreLocationWhenOpen = true;
							}
						});
					}
				});
			}
		} else {
			// 현재까지 읽은 시리즈가 모두 소진된 경우
			StoreItem item = mMainStore.getItemForIdentifier(bookViewController.getBook().getIdentifier());
			if (item != null && item.getNextItem() != null)
				bookViewControllerDidRequestToOpenItemForIdentifier(bookViewController, item.getNextItem(), null);
		}
	}

	@Override
	public void bookViewControllerDidRequestToOpenPrevItem(PapyrusBookViewController bookViewController) {
		ReadingTrack track = mReadingSeries.prev();
		if (track != null) {
			if (track.isPreview() || track.getItem().getType().equals("normal")) {
				bookViewControllerDidRequestToOpenItemForIdentifier(bookViewController, track.getItem().getIdentifier(), track.getEpisode());
			} else {
				queryItemForIdentifier(track.getItem().getIdentifier(), false, new RunBlock() {
					@Override
					public void run(Object result) {
						final StoreItem item = (StoreItem) result;
						ArrayList<String> series = (ArrayList<String>) BKArrayList.safeArray(item.getSeries());
						querySeriesListForIdentifiers(series, false, new RunBlock() {
							@Override
							public void run(Object arg) {
								MyBooksItem myBooksItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
								purchaseProductForItem(item);
								mItemToOpen = myBooksItem;
								mEpisodeToOpen = track.getEpisode();
								mIgnoreAddingItems = ignoresAddingItems();
								mIgnoreLocationWhenOpen = true;
							}
						});
					}
				});
			}
		} else {
			// 현재까지 읽은 시리즈가 모두 소진된 경우
			StoreItem item = mMainStore.getItemForIdentifier(bookViewController.getBook().getIdentifier());
			if (item != null && item.getPrevItem() != null)
				bookViewControllerDidRequestToOpenItemForIdentifier(bookViewController, item.getPrevItem(), null);
		}
	}

	@Override
	public void bookViewControllerDidRequestToOpenItemForIdentifier(PapyrusBookViewController bookViewController, String identifier, final String episode) {
		queryItemForIdentifier(identifier, false, new RunBlock() {
			@Override
			public void run(Object result) {
				final StoreItem item = (StoreItem) result;
				ArrayList<String> series = (ArrayList<String>) BKArrayList.safeArray(item.getSeries());

				querySeriesListForIdentifiers(series, false, new RunBlock() {
					@Override
					public void run(Object argument) {
						final MyBooksItem myBooksItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());

						StoreProduct product = getPurchasedProductContainsItem(item);
						if (product == null)
						{
							if (myBooksItem.getType().equals("preview")) {
								previewItems(BKArrayList.getArrayWithObjects(new StoreItem[]{item}), false, null);
								if (!myBooksItem.hasValidBook()) {
									// Without a network and a local book, only an alert is shown;
									// no pending open is recorded.
									if (!BKNetwork.isNetworkReachable()) {
										String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
										alertMessage(message);
									} else {
										String message = BKResources.getLocalizedString(AppResourceIds.string.info_downloading, "다운로드 중...");
										freezeWithProgressMessage(message);
										BaseKit.performBlockAfterDelay(10L, new Runnable() {
											@Override
											public void run() {
												downloadItemImmediately(myBooksItem);
											}
										});
										// These run synchronously, while the download waits 10 ms,
										// so the pending item, episode and location flag are in
										// place before downloadItemImmediately starts.
										// mIgnoreAddingItems is left as it was on this path.
										mItemToOpen = myBooksItem;
										mEpisodeToOpen = episode;
										mIgnoreLocationWhenOpen = true;
									}
								} else {
									openBookForItem(myBooksItem, episode, true);
								}
							} else {
								if (!BKNetwork.isNetworkReachable()) {
									String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
									alertMessage(message);
								} else {
									purchaseProductForItem(item);
									mItemToOpen = myBooksItem;
									mEpisodeToOpen = episode;
									mIgnoreAddingItems = ignoresAddingItems();
									mIgnoreLocationWhenOpen = true;
								}
							}
						}
						else
						{
							restoreItems(BKArrayList.getArrayWithObjects(new StoreItem[]{item}), false, product);
							// restoreItems has already run by this point, so an expired item is
							// still restored before the alert.
							if (myBooksItem.expired()) {
								String message = BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_026, "이용기간이 만료되었습니다.");
								alertMessage(message);
							} else {
								if (!myBooksItem.hasValidBook()) {
									if (!BKNetwork.isNetworkReachable()) {
										String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
										alertMessage(message);
									} else {
										String message = BKResources.getLocalizedString(AppResourceIds.string.info_downloading, "다운로드 중...");
										freezeWithProgressMessage(message);
										BaseKit.performBlockAfterDelay(10L, new Runnable() {
											@Override
											public void run() {
												downloadItemImmediately(myBooksItem);
											}
										});
										mItemToOpen = myBooksItem;
										mEpisodeToOpen = episode;
										mIgnoreLocationWhenOpen = true;
									}
								} else {
									openBookForItem(myBooksItem, episode, true);
								}
							}
						}
					}
				});
			}
		});
	}

	@Override
	public void bookViewControllerDidRequestToPurchaseItemForIdentifier(PapyrusBookViewController bookViewController, String identifier) {
		queryItemForIdentifier(identifier, false, new RunBlock() {
			@Override
			public void run(Object result) {
				final StoreItem item = (StoreItem) result;
				ArrayList<String> series = (ArrayList<String>) BKArrayList.safeArray(item.getSeries());

				querySeriesListForIdentifiers(series, false, new RunBlock() {
					@Override
					public void run(Object argument) {
						final MyBooksItem myBooksItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());

						purchaseProductForItem(item);
						// A purchase requested from within a book opens at the saved location with
						// no episode, and items are added, unlike the next/prev paths.
						mItemToOpen = myBooksItem;
						mEpisodeToOpen = null;
						mIgnoreAddingItems = false;
						mIgnoreLocationWhenOpen = false;
					}
				});
			}
		});
	}

	@Override
	public void bookViewControllerDidRequestToShowPointsInfo(PapyrusBookViewController bookViewController) {
		StoreItem item = mMainStore.getItemForIdentifier(bookViewController.getBook().getIdentifier());
		if (item != null) {
			StoreProduct product = mMainStore.getProductForPointsContainsItem(item);
			if (product != null) {
				purchasePointsForProduct(product);
			}
		}
	}

	@Override
	public void bookViewControllerDidEndReadingAtLocation(PapyrusBookViewController bookViewController, long offset) {
		MyBooksItem item = mBooksStorage.getItemForIdentifier(bookViewController.getBook().getIdentifier());

		// The reading book is closed only when one is tracked.
		if (mReadingItem != null) {
			closeReadingBook();
		}

		// The "close" action is recorded only for items that can sync to the cloud, mirroring
		// "open" on start.
		if (mBooksStorage.canItemSyncToCloud(item))
			mBooksStorage.recordActionForItem("close", item);
		reloadReadingsView();
		performScriptWhenCloseForItem(item, offset);
		mSuggestHelper.didEndReadingBook(bookViewController.getBook(), offset);
	}

	@Override
	public void bookViewControllerDidExhaustPoints(PapyrusBookViewController bookViewController) {
		StoreItem item = mMainStore.getItemForIdentifier(bookViewController.getBook().getIdentifier());
		if (item != null) {
			StoreProduct product = mMainStore.getProductForPointsContainsItem(item);
			if (product != null) {
				promotePointsForProduct(product);
			}
		}
	}

	protected void cancelScheduledScriptWhenDone() {
		// Does nothing unless the topmost sub view is a StoreViewBaseController.
		SubViewController topmostSubViewController = getTopmostSubViewController();
		if (topmostSubViewController instanceof StoreViewBaseController) {
			((StoreViewBaseController) topmostSubViewController).cancelScheduledScriptWhenDone();
		}
	}

	protected void cancelScheduledActionWhenDone() {
		SubViewController topmostSubViewController = getTopmostSubViewController();
		if (topmostSubViewController instanceof StoreViewBaseController) {
			((StoreViewBaseController) topmostSubViewController).cancelScheduledActionWhenDone();
		}
	}

	public void clearAllCacheWithHandler(final RunBlock handler) {
		String message = BKResources.getLocalizedString(AppResourceIds.string.info_processing, "처리 중...");
		freezeWithMessage(message);
		// The cache work runs 10 ms later, after freezeWithMessage has returned.
		BaseKit.performBlockAfterDelay(10L, new Runnable() {
			@Override
			public void run() {
				mMainStore.discardAllCache();
				mMainStore.clearAllCache();
				PapyrusBook.discardAllCache();
				PapyrusArticle.discardAllCache();
				// Only books of items absent from the bookcase are discarded; items still on the
				// bookcase keep their downloaded book.
				for (MyBooksItem item : mBooksStorage.getItems()) {
					if (mBookcaseStorage.getItemForIdentifier(item.getIdentifier()) == null)
						item.discardBook();
				}
				// Products are queried first, then memberships inside that callback, so the
				// catalog reload, message, unfreeze and handler call happen only after both have
				// returned. handler must be non-null.
				mMainStore.queryProductListForPurchases(new RunBlock() {
					@Override
					public void run(Object argument) {
						mMainStore.queryMembershipListForSubscriptions(new RunBlock() {
							@Override
							public void run(Object argument) {
								reloadCatalogView();
								mIgnoreUpdatingCatalogView = false;
								String message = BKResources.getLocalizedString(AppResourceIds.string.msg_app_007, "임시 데이터가 삭제되었습니다.");
								showMessage(message);
								unfreeze();
								handler.run(null);
							}
						});
					}
				});
			}
		});
		// Set right after scheduling, yet before the delayed block runs, so catalog updates are
		// suppressed for the whole clearing; the innermost callback clears it again once the
		// catalog has been reloaded.
		mIgnoreUpdatingCatalogView = true;
	}

	@Override
	public void jalsavoIabHelperDidRequestToPurchaseProduct(JalsavoIabHelper helper, String productID, RunBlock handler) {
		// The handler is stored rather than called, leaving it to the payment view's outcome; the
		// screen is unfrozen once the payment view has been presented.
		presentPaymentViewForProductIdentifier(productID);
		unfreeze();
		mHandlerForPayment = handler;
	}

	public void cancelDownloadingFile(StoreFile file) {
		// The active download is cancelled only when this file is the one currently downloading.
		// The queue is saved after the removal, so the persisted queue no longer lists the file.
		if (mFileStorage.containsFileInDownloadQueue(file)) {
			if (mFileStorage.isDownloadingFile(file))
				mFileStorage.cancelDownloading();
			mFileStorage.removeFileInDownloadQueue(file) ;
			mFileStorage.saveDownloadQueue();
		}
		// The catalog refresh and the cancel message happen even when the file was not queued.
		updateCatalogView();
		showMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_data_005, "다운로드가 취소되었습니다."));
	}

	public void cancelDownloadingItem(MyBooksItem item) {
		// Same order as for files: the active download is stopped only for this item, then the
		// item is removed and the queue is saved.
		if (mBooksStorage.containsItemInDownloadQueue(item)) {
			if (mBooksStorage.isDownloadingItem(item))
				mBooksStorage.cancelDownloading();
			mBooksStorage.removeItemInDownloadQueue(item) ;
			mBooksStorage.saveDownloadQueue();
		}
		updateCatalogView();
		showMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_data_005, "다운로드가 취소되었습니다."));
	}

    ////////////////////////////////////////////////////////////////////////////////
    //
    // Reading
    //

    public void closeReadingBook()
    {
        // Closing a book re-stamps the current episode's last location with the current time, so
        // the recent-book order reflects this close. mReadingItem must be non-null here.
        mReadingItem.setRecentLocationForEpisode(mReadingItem.getRecentLocationForEpisode(mReadingEpisode),
                mReadingItem.getVolume(), mReadingEpisode, new Date());
        mReadingItem.updateStatus();
        mReadingItem.synchronize();

        // Items that can sync push location, marks and reading steps to the cloud. Others only run
        // the mark-save script, so local script behaviour matches in both cases.
        if(mBooksStorage.canItemSyncToCloud(mReadingItem)) {
            mBooksStorage.saveLocationForItem(mReadingItem, mReadingEpisode);
            mBooksStorage.syncMarksForItem(mReadingItem);
            mBooksStorage.syncReadingStepsForItem(mReadingItem);
        }
        else {
            // 클라우드 동기화가 불가능한 콘텐츠의 경우 책갈피/독서기록 업데이트시 필요한 스크립트
            // 하나만 먼저 실행한다.
            performScriptWhenSaveMarksForItem(mReadingItem.getBook().getMarks(), mReadingItem);
        }
        // The item is unloaded and both fields cleared last, because every step above still reads
        // mReadingItem and mReadingEpisode.
        mReadingItem.unloadBook();
        mReadingItem = null;
        mReadingEpisode = null;
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // Cloud
    //

    @Override
    public void cloudDidLoginViaChannel(MainCloud sender, String channel, CloudSession session) {
        // The session is handed to the store first, so the membership, point and adult inquiries
        // below run under the new login.
        mMainStore.setSession(session);

        // 로그인 후 제공상품 및 포인트 정보 요청
        mMainStore.inquireMemberships();
        mMainStore.inquirePoints();

        // 성인인증 상태 요청
        mMainStore.inquireAdult();
    }

    @Override
    public void cloudDidFailToLoginViaChannelWithError(MainCloud sender, String channel, int errorCode){ }

    @Override
    public void cloudDidLogoutForSession(MainCloud sender, CloudSession session)
    {
        // 아이템 정보 및 북선반 폐기
        mMainStore.removeAllPurchaseInfos();
        mMainStore.removeAllSubscriptionInfos();
        mMainStore.removeAllPointsInfos();
        mMainStore.resetAdult();
        mBookcaseStorage.resetItems();
        mRecentBooks.resetItems();
        mReadingNotes.resetItems();
        mBooksStorage.resetItems();
        // These lists are cleared rather than replaced, so anything holding the same instances
        // sees them empty.
        mLastSubscriptionList.clear();
        mMembershipProducts.clear();
        mLastItemList.clear();
        // The session is dropped only after all per-user data is gone. The catalog reload then
        // shows no purchases.
        mMainStore.setSession(null);

        // 카탈로그 새로고침
        reloadCatalogView();
    }

    @Override
    public void cloudDidRequestToActivate(MainCloud sender){ }

    @Override
    public void cloudDidFailToRequestToActivateWithError(MainCloud sender, int errorCode){ }

    @Override
    public void cloudDidRegisterViaChannel(MainCloud sender, String channel, HashMap<String, Object> registrationData){ }

    @Override
    public void cloudDidFailToRegisterViaChannelWithError(MainCloud sender, String channel, int errorCode){ }

    @Override
    public void cloudDidVerifyUserForChannel(MainCloud sender, String channel, HashMap<String, Object> userData){ }

    @Override
    public void cloudDidFailToVerifyUserForChannelWithError(MainCloud sender, String channel, int errorCode){ }

    @Override
    public void cloudDidResetPasswordForEmail(MainCloud sender, String email){ }

    @Override
    public void cloudDidFailToResetPasswordForEmailWithError(MainCloud sender, String email, int errorCode){ }

    @Override
    public void cloudDidInquireUserInfo(MainCloud sender, UserInfo userInfo){ }

    @Override
    public void cloudDidFailToInquireUserInfoWithError(MainCloud sender, int errorCode){ }

    @Override
    public void cloudDidSaveUserInfo(MainCloud sender, UserInfo userInfo){ }

    @Override
    public void cloudDidFailToSaveUserInfoWithError(MainCloud sender, UserInfo userInfo, int errorCode){ }

    @Override
    public void cloudDidInquireProfileImage(MainCloud sender, Bitmap bitmap){ }

    @Override
    public void cloudDidFailToInquireProfileImageWithError(MainCloud sender, int errorCode){ }

    @Override
    public void cloudDidSaveProfileImage(MainCloud sender, Bitmap bitmap){ }

    @Override
    public void cloudDidFailToSaveProfileImageWithError(MainCloud sender, Bitmap bitmap, int errorCode){ }

    @Override
    public void cloudDidSendInquiry(MainCloud sender, UserInquiry inquiry){ }

    @Override
    public void cloudDidFailToSendInquiryWithError(MainCloud sender, UserInquiry inquiry, int errorCode){ }

    @Override
    public void cloudDidRegisterDevice(MainCloud sender, CloudDevice device){ }

    @Override
    public void cloudDidFailToRegisterDeviceWithError(MainCloud sender, CloudDevice device, int errorCode){ }

    @Override
    public void cloudDidUnregisterDevice(MainCloud sender, CloudDevice device){ }

    @Override
    public void cloudDidFailToUnregisterDeviceWithError(MainCloud sender, CloudDevice device, int errorCode){ }

    @Override
    public void cloudDidInquireDeviceList(MainCloud sender, ArrayList<CloudDevice> deviceList){ }

    @Override
    public void cloudDidFailToInquireDeviceListWithError(MainCloud sender, int errorCode){ }

    @Override
    public void cloudDidInquireDevice(MainCloud sender, CloudDevice device, String status) {
        // Both "unregistered" and "unregister" are treated as removal, compared
        // case-insensitively. A null status would throw here.
        if(status.equalsIgnoreCase("unregistered") || status.equalsIgnoreCase("unregister")) {
            // 등록 해제된 디바이스는 로그아웃을 강제한다.
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_016,
                    "다른 기기 또는 PC에서 등록 해제되었습니다.");
            alertMessage(message);
            mMainCloud.logout();
        }
        else {
            // Follow-up item, user and profile requests are sent only when the inquiry was flagged
            // through mInquiringDevice. The flag is then cleared so a later inquiry does not
            // repeat them.
            if(mInquiringDevice) {
                // 디바이스 정보가 확인되면 바로 아이템 목록과 사용자 정보를 요청한다.
                mMainCloud.inquireItemList();
                mMainCloud.inquireUserInfo();
                mMainCloud.inquireProfileImage();
            }
            mInquiringDevice = false;
        }
    }

    @Override
    public void cloudDidFailToInquireDeviceWithError(MainCloud sender, CloudDevice device, int errorCode) {
        // A failed inquiry clears the flag without requesting anything.
        mInquiringDevice = false;
    }

    @Override
    public void cloudDidRepairDevice(MainCloud sender) {
        // 등록이 해지되어 있는 아이템들에 대한 재등록
        mMainCloud.inquireDevice(mMainCloud.getCurrentDevice());
        mBooksStorage.repairAllItemsInCloud();

        // 복원 메시지 표시
        String message = BKResources.getLocalizedString(AppResourceIds.string.msg_device_001,
                "구매 복원을 진행합니다.");
        String title = BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림");
        String cancelLabel = BKResources.getLocalizedString(AppResourceIds.string.label_restore_purchases, "구매 복원");
        // Prompt number 1001 identifies this restore notice. Its only button is labelled as the
        // restore action.
        promptMessageWithNumber(1001, title, message, null, cancelLabel, null);
    }

    @Override
    public void cloudDidFailToRepairDeviceWithError(MainCloud sender, int errorCode) {
        // Only the failure path clears mRepairingDevice in this class.
        mRepairingDevice = false;
    }

    @Override
    public void cloudDidInquireMarksForItem(MainCloud sender, ArrayList<PapyrusMark> marks, CloudItem cloudItem, int code){ }

    @Override
    public void cloudDidFailToInquireMarksForItemWithError(MainCloud sender, CloudItem cloudItem, int errorCode){ }

    @Override
    public void cloudDidSaveMarksForItem(MainCloud sender, ArrayList<PapyrusMark> marks, CloudItem cloudItem, int code){ }

    @Override
    public void cloudDidFailToSaveMarksForItemWithError(MainCloud sender, CloudItem cloudItem, int errorCode){ }

    @Override
    public void cloudDidInquireRecentLocationForItem(MainCloud sender, long location, long volume, Date date, CloudItem cloudItem, String episodeFilename){ }

    @Override
    public void cloudDidFailToInquireRecentLocationForItemWithError(MainCloud sender, CloudItem cloudItem, String episodeFilename, int errorCode){ }

    @Override
    public void cloudDidSaveRecentLocationForItem(MainCloud sender, long location, long volume, Date date, CloudItem cloudItem, String episodeFilename){ }

    @Override
    public void cloudDidFailToSaveRecentLocationForItemWithError(MainCloud sender, CloudItem cloudItem, String episodeFilename, int errorCode){ }

    @Override
    public void cloudDidInquireReadingStepsForItem(MainCloud sender, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem cloudItem, int code){ }

    @Override
    public void cloudDidFailToInquireReadingStepsForItemWithError(MainCloud sender, CloudItem cloudItem, int errorCode){ }

    @Override
    public void cloudDidSaveReadingStepsForItem(MainCloud sender, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem cloudItem, int code){ }

    @Override
    public void cloudDidFailToSaveReadingStepsForItemWithError(MainCloud sender, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem cloudItem, int errorCode){ }

    @Override
    public void cloudDidInquireReviewForItem(MainCloud sender, PapyrusReview review, CloudItem cloudItem){ }

    @Override
    public void cloudDidFailToInquireReviewForItemWithError(MainCloud sender, CloudItem cloudItem, int errorCode){ }

    @Override
    public void cloudDidSaveReviewForItem(MainCloud sender, PapyrusReview review, CloudItem cloudItem){ }

    @Override
    public void cloudDidFailToSaveReviewForItemWithError(MainCloud sender, CloudItem cloudItem, int errorCode){ }

    @Override
    public void cloudDidInquireUserDataForIdentifier(MainCloud sender, HashMap<String, Object> userData, String identifier){ }

    @Override
    public void cloudDidFailToInquireUserDataForIdentifier(MainCloud sender, String identifier, int errorCode){ }

    @Override
    public void cloudDidSaveUserDataForIdentifier(MainCloud sender, HashMap<String, Object> userData, String identifier){ }

    @Override
    public void cloudDidFailToSaveUserDataForIdentifier(MainCloud sender, HashMap<String, Object> userData, String identifier, int errorCode){ }

    @Override
    public void cloudDidInquirePurchaseInfoForItem(MainCloud sender, PurchaseInfo purchaseInfo, StoreProduct storeProduct, CloudItem cloudItem){ }

    @Override
    public void cloudDidFailToInquirePurchaseInfoForItemWithError(MainCloud sender, CloudItem cloudItem, int errorCode){ }

    @Override
    public void cloudDidRecordActionForItem(MainCloud sender, String action, CloudItem cloudItem){ }

    @Override
    public void cloudDidFailToRecordActionForItemWithError(MainCloud sender, String action, CloudItem cloudItem, int errorCode){ }

    /**
     * Only a 403 produces an alert, and the loop stops at the first one, so many conflicting items
     * still give a single message. Other error codes are ignored here. A null value in errorDict
     * would throw on unboxing.
     */
    @Override
    public void cloudDidRegisterPurchaseList(MainCloud sender, HashMap<String, PurchaseInfo> purchaseInfoDict, HashMap<String, Integer> errorDict)
    {
        // 등록 중 실패한 응답이 있을 경우
        for(Integer _errorCode : errorDict.values()) {
            int errorCode = _errorCode;
            if(errorCode == 403) {
                // PurchaseInfo가 이미 다른 사용자에게 등록되어 있음
                String format = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_017,
                        "일부 구매한 도서가 이미 다른 사용자에게 등록되어 있습니다.");
                alertMessageWithError(format, errorCode);
                break;
            }
        }
    }

    @Override
    public void cloudDidFailToRegisterPurchaseListWithError(MainCloud sender, HashMap<String, PurchaseInfo> purchaseInfoDict, int errorCode){ }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // Store
    //

    protected void configureDevice()
    {
        // The stored device ID is compared with the current one to detect that the app now runs
        // under a different ID.
        SharedPreferences userDefaults = this.getUserDefaults();
        SharedPreferences.Editor editor = userDefaults.edit();
        String curDeviceID = BaseKit.getDeviceID();
        String lastDeviceID = userDefaults.getString("MainView:DeviceID", null);

        // On first launch nothing is stored, so no repair runs. A repair runs only when a
        // different ID was saved before.
        if (lastDeviceID != null && !lastDeviceID.equals(curDeviceID)) {
            this.repairDeviceWithOldIdentifier(lastDeviceID);
        }

        // The current ID is always saved, so the repair runs once per change. apply() writes
        // asynchronously.
        editor.putString("MainView:DeviceID", curDeviceID);
        editor.apply();
    }

    /**
     * The local store is checked first. The cloud's item list is the fallback, and an identifier
     * the cloud does not know counts as not purchased.
     */
    public boolean containsItemInPurchasedProducts(StoreItem item, boolean includingSubscription)
    {
        if (mMainStore.containsItemInPurchasedProducts(item, includingSubscription)) {
            return true;
        }
        else {
            CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());
            return cloudItem != null && mMainCloud.containsItem(cloudItem, includingSubscription);
        }
    }

    /**
     * Same order as above: the local store first, then the cloud.
     */
    public boolean containsItemsForProductInPurchasedProducts(StoreProduct product, boolean includingSubscription)
    {
        if (mMainStore.containsItemsForProductInPurchasedProducts(product, includingSubscription)) {
            return true;
        }
        else if (mMainCloud.containsItemsForProduct(product, includingSubscription)) {
            return true;
        }

        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // Contents View
    //

    @Override
    public void contentsViewDidSelectItemOfLocation(PapyrusContentsView contentsView, long location)
    {
        // The book opens at the chosen location with no episode given. The contents view is closed
        // after that.
        this.presentBookViewControllerForEpisode(contentsView.getBook(), null, location, true);
        this.dismissContentsView();
    }

    @Override
    public void contentsViewDidRequestToClose(PapyrusContentsView contentsView)
    {
        this.dismissContentsView();
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // Misc
    //

    public void composeHelpMail()
    {
        PapyrusMailAgent mailAgent = new PapyrusMailAgent();
        PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();
        CloudSession session = mMainCloud.getSession();
        UserInfo userInfo = mMainCloud.getUserInfo();
        // The device ID must be at least 13 characters long, or substring throws. The shortened ID
        // stands in for the user ID when no one is logged in.
        String deviceID = BaseKit.getDeviceID().substring(0, 13);
        String appName = appInfo.getStringAtPath("General/AppTitle");
        String subject = String.format(BKResources.getLocalizedString(AppResourceIds.string.label_help_title, "[%s] 문의합니다"), appName);
        String htmlBody = BKAssetManager.getStringWithContentsOfFile("BaseKit/help_mail_template.xhtml");
        String messageBody = "";

        // Missing fields become empty strings, so replace() never receives null.
        String name = (userInfo != null && userInfo.getName() != null) ? userInfo.getName() : "";
        String email = (userInfo != null && userInfo.getEmail() != null) ? userInfo.getEmail() : "";
        String userID = (session != null) ? session.getUserID() : deviceID;

        // Catalogs are joined as "identifier version" pairs, e.g. "MainApp 1.2, Extra 3.0". The
        // order follows the catalog map's iteration.
        StringBuilder catalogInfoList = new StringBuilder();
        for (StoreCatalog catalog : mMainStore.getCatalogs().values()) {
            if (catalogInfoList.length() > 0) {
                catalogInfoList.append(", ");
            }
            catalogInfoList.append(String.format("%s %s", catalog.getIdentifier(), catalog.getVersion()));
        }

        // Without a template the body stays empty, but the mail is still composed and opened.
        if (htmlBody != null) {
            messageBody = htmlBody.replace("=[NAME]=", name)
                    .replace("=[EMAIL]=", email)
                    .replace("=[SERVICE_ID]=", userID)
                    .replace("=[APP_NAME]=", appName)
                    .replace("=[APP_VERSION]=", appInfo.getAppVersion())
                    .replace("=[DEVICE]=", Build.MODEL + "(" + Build.MANUFACTURER + ")")
                    .replace("=[OS_VERSION]=", BaseKit.getOSVersion())
                    .replace("=[MARKET]=", mMainStore.getDefaultStore())
                    .replace("=[CATALOGS]=", catalogInfoList);
        }

        mailAgent.setSubject(subject);
        mailAgent.setMessageBody(messageBody);
        mailAgent.setHtmlMessage(true);
        mailAgent.setReceipients(BKArrayList.getArrayWithObjects(new String[]{"help@support.example"}));
        mailAgent.composeMail();
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // Catalog Activation
    //

    public void didActivateCatalog(final StoreCatalog catalog)
    {
        // Version checks apply only to the "MainApp" catalog, and only when mIdentifier is null.
        if (mIdentifier == null && catalog.getIdentifier().equals("MainApp")) {
            String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
            String recentAppVersion = catalog.getRecentAppVersion();
            String requiredAppVersion = catalog.getRequiredAppVersion();

            // The required version is consulted only when a newer recent version exists. Example:
            // app 1.2, recent 1.5, required 1.3 forces the update. With required 1.0, the user is
            // only prompted, and only if the suggest helper agrees.
            if (recentAppVersion != null && BKString.compareVersion(appVersion, recentAppVersion) < 0) {
                if (requiredAppVersion != null && BKString.compareVersion(appVersion, requiredAppVersion) < 0) {
                    forceToUpdateApp(recentAppVersion);
                }
                else if (mSuggestHelper.needsUpdatingApp(recentAppVersion)) {
                    promptToUpdateApp(recentAppVersion);
                }
            }
        }

        // Kick off autorun action
        if (mMainStore.shouldAutorunForCatalog(catalog)) {
            final DisplayUnit displayUnit = catalog.getAutorun();
            final String action = BKHashMap.getStringForKey(displayUnit.getDataDict(), "action");
            final boolean runOnce = BKHashMap.getBoolForKey(displayUnit.getDataDict(), "run-once");

            if (action != null && action.length() > 0) {
                // The autorun action runs 100 ms later, after this method has returned. An empty
                // or missing action skips it entirely.
                BaseKit.performBlockAfterDelay(100L, new Runnable() {
                    @Override
                    public void run() {
                        performActionForDisplayUnit(action, displayUnit, catalog);

                        // Run-once autoruns are snoozed only after the action has been performed,
                        // so a skipped run does not use up the single run.
                        if (runOnce) {
                            mMainStore.snoozeAutorunForCatalog(catalog);
                        }
                    }
                });
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // Items
    //

    protected void didAddItems(ArrayList<MyBooksItem> items, MyBooksItemList parentList)
    {
        String message = BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_023, "‘%s’에 도서가 추가되었습니다.");
        String messageStr = String.format(message, parentList.getTitle());
        showMessage(messageStr);

        // The parent list gets the "hasRecentExpiry" flag when any added item has an expiry. The
        // flag is never cleared here.
        if (this.hasExpiryItems(items)) {
            parentList.setObjectForKey("hasRecentExpiry", true);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // Store Alias
    //

    protected void completeProcessingPurchases()
    {
        // waitingAgents holds the agents still restoring, keyed by their store. Purchases are
        // completed only when the last one reports back.
        final HashMap<Object,PaymentAgent> waitingAgents = new HashMap<>();

        for (PaymentAgent agent : mMainStore.getPaymentAgents()) {
            agent.restoreProcessingPurchases(new RunBlock() {
                @Override
                public void run(Object object) {
                    // Each callback removes its own agent's store. The map empties only after
                    // every registered agent has answered.
                    waitingAgents.remove(agent.getStore());

                    // 모든 결제 에이전트의 복원이 끝나면 남은 구매 처리를 완료한다.
                    if (waitingAgents.size() == 0) {
                        // Once all agents have restored, the user is told and the remaining
                        // purchases are completed, but only if any are still processing.
                        if (mMainStore.hasProcessingPurchases()) {
                            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_store_029,
                                    "구매 처리를 완료하는 중입니다.");
                            showMessage(message);
                            mMainStore.completeProcessingPurchases();
                        }
                    }
                }
            });

            // If there are no payment agents, no callback fires and completion is not triggered
            // from here.
            waitingAgents.put(agent.getStore(), agent);
        }

        // The flag is set as soon as the restores have been started, before any of them finish.
        mCompletingPurchases = true;
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // Subview
    //

    protected SubViewController createSubViewController(Class subViewControllerClass)
    {
        try {
            // A subview controller class must declare a constructor taking MainViewBaseController.
            // It receives this controller as its owner.
            Constructor constructor = subViewControllerClass.getDeclaredConstructor(MainViewBaseController.class);
            return (SubViewController) constructor.newInstance(this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Any reflection failure is printed and yields null, so callers must handle a null
        // controller.
        return null;
    }

    /**
     * Index 1 is the confirming button in every dialog. For 1004, 1005 and 1013-1017, any other
     * index cancels the scheduled action and script, while confirming either runs the operation or
     * completes them with a null result.
     */
    @Override
    protected void didClickButtonAtIndex(int index, final int dialogId)
    {
        // Dialogs 1001 and 1002 act on any button index.
        if (dialogId == 1001)
        {
            restorePurchases();
        }

        else if (dialogId == 1002)
        {
            presentCloudView();
        }

        else if (dialogId == 1003)
        {
            if (index == 1)
            {
                presentCloudView();
            }
        }

        else if (dialogId == 1004)
        {
            if (index == 1)
            {
                processEvent(mEventToPrompt);
            }
            else
            {
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
            }

            // Each pending prompt field is cleared after any button, so a later dialog cannot act
            // on a stale value.
            mEventToPrompt = null;
        }

        else if (dialogId == 1005)
        {
            if (index == 1)
            {
                restorePurchases();
            }
            else
            {
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
            }
        }

        else if (dialogId == 1008)
        {
            // For 1008, as for 1006 below, index 1 rates, 2 snoozes and 0 ignores.
            if (index == 1)
            {
                rateApp();
            }
            if (index == 2)
            {
                mSuggestHelper.snoozeRatingApp();
            }
            if (index == 0)
            {
                mSuggestHelper.ignoreRatingApp();
            }
        }

        else if (dialogId == 1006)
        {
            if (index == 1)
            {
                updateApp(mAppVersionToPrompt);
            }

            if (index == 2)
            {
                mSuggestHelper.snoozeUpdatingApp(mAppVersionToPrompt);
            }

            if (index == 0)
            {
                mSuggestHelper.ignoreUpdatingApp(mAppVersionToPrompt);
            }

            mAppVersionToPrompt = null;
        }

        else if (dialogId == 1007)
        {
            if (index == 1)
            {
                updateApp(mAppVersionToPrompt);
            }

            // For the 1007 dialog, index 0 closes the activity instead of snoozing or ignoring.
            if (index == 0)
            {
                finish();
            }

            mAppVersionToPrompt = null;
        }

        else if (dialogId == 1009)
        {
            if (index == 1)
            {
                purchaseProduct(mProductToPrompt, mPricingProductToPrompt);
            }

            mProductToPrompt = null;
            mPricingProductToPrompt = null;
        }

        else if (dialogId == 1010)
        {
            if (index == 1)
            {
                final Uri url = mParamsToPrompt.URLForProperty("url");
                // The target defaults to "embedded" when the prompt parameters carry none.
                final String target = mParamsToPrompt.valueForProperty("target", "embedded");

                if (url != null)
                {
                    // The URL is opened 500 ms after the click, and only when the "url" property
                    // parses to a non-null Uri.
                    BaseKit.performBlockAfterDelay(500L, new Runnable() {
                        @Override
                        public void run() {
                            openURLWithTarget(url, target);
                        }
                    });
                }
            }

            mParamsToPrompt = null;
        }

        else if (dialogId == 1011)
        {
            if (index == 1)
            {
                cancelDownloadingItem(mItemToPrompt);
            }

            mItemToPrompt = null;
        }

        else if (dialogId == 1012)
        {
            if (index == 1)
            {
                cancelDownloadingFile(mFileToPrompt);
            }

            mFileToPrompt = null;
        }

        else if (dialogId == 1013)
        {
            if (index == 1)
            {
                removeItemsInBookcase(BKArrayList.getArrayWithObjects(new MyBooksItem[]{mItemToPrompt}), mBookcaseStorage.getDefaultBookcase());
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(null);
            }
            else
            {
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
            }

            mItemToPrompt = null;
        }

        else if (dialogId == 1014)
        {
            if (index == 1)
            {
                removeFiles(BKArrayList.getArrayWithObjects(new StoreFile[]{mFileToPrompt}));
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(null);
            }
            else
            {
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
            }

            mFileToPrompt = null;
        }

        else if (dialogId == 1015)
        {
            if (index == 1)
            {
                discardBookForItems(BKArrayList.getArrayWithObjects(new MyBooksItem[]{mItemToPrompt}));
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(null);
            }
            else
            {
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
            }

            mItemToPrompt = null;
        }

        else if (dialogId == 1016)
        {
            if (index == 1)
            {
                clearAllCacheWithHandler(new RunBlock() {
                    @Override
                    public void run(Object object) {
                        performActionWhenDoneWithResult(null);
                        performScriptWhenDoneWithResult(null);
                    }
                });
            }
            else
            {
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
            }
        }

        else if (dialogId == 1017)
        {
            if (index == 1)
            {
                resetAppWithHandler(new RunBlock() {
                    @Override
                    public void run(Object object) {
                        performActionWhenDoneWithResult(null);
                        performScriptWhenDoneWithResult(null);
                    }
                });
            }
            else
            {
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
            }
        }
    }

    @Override
    public void didEnterBackground()
    {
        super.didEnterBackground();

        if (mReadingItem != null)
        {
            mReadingItem.updateStatus();
            mReadingItem.synchronize();

            // Only cloud-syncable items have their location, marks and reading steps saved through
            // storage; other items hand their marks to the script hook instead.
            if (mBooksStorage.canItemSyncToCloud(mReadingItem))
            {
                mBooksStorage.saveLocationForItem(mReadingItem, mReadingEpisode);
                mBooksStorage.syncMarksForItem(mReadingItem);
                mBooksStorage.syncReadingStepsForItem(mReadingItem);
            }
            else
            {
                performScriptWhenSaveMarksForItem(mReadingItem.getBook().getMarks(), mReadingItem);
            }
        }

        // The queues and the working date are saved whether or not a book is open.
        mBooksStorage.saveDownloadQueue();
        mBooksStorage.saveSyncQueue();
        mBooksStorage.recordLastWorkingDate();

        mFileStorage.saveDownloadQueue();
        mBookcaseStorage.synchronize();
        mScriptRuntime.synchronize();

        if (mMainController != null)
        {
            mMainController.didEnterBackground();
        }

        if (mSidebarController != null)
        {
            mSidebarController.didEnterBackground();
        }

        // Exactly one of them receives the event: the presented controller if there is one,
        // otherwise the topmost sub-view controller.
        if (getPresentedViewController() != null)
        {
            try {
                // The presented controller is reached by reflection. If its class has no public
                // no-argument didEnterBackground, getMethod throws and the exception is swallowed,
                // so that controller just gets no call.
                Class<?> c = getPresentedViewController().getClass();
                Method m = c.getMethod("didEnterBackground");

                if (m != null)
                {
                    m.invoke(getPresentedViewController(), (Object[])null);
                }
            } catch (Exception e) {

            }
        }
        else
        {
            SubViewController subViewController = getTopmostSubViewController();

            if (subViewController != null)
            {
                subViewController.didEnterBackground();
            }
        }

        mSuggestHelper.didEnterBackground();
    }

    @Override
    public void didEnterForeground()
    {
        super.didEnterForeground();

        // Both flags keep a repair or device inquiry from being issued again on each return to the
        // foreground once it has started.
        if (!mRepairingDevice)
        {
            String identifier = getDeviceToRepair();

            if (identifier != null)
            {
                mMainStore.repairDeviceWithOldIdentifier(identifier);
                mRepairingDevice = true;
            }
        }

        if (!mInquiringDevice && (mMainCloud.isLoggedIn()))
        {
            // With no identifier yet the device is inquired first; the item, user and profile
            // queries are only issued when an identifier is already held.
            if (mIdentifier == null)
            {
                mMainCloud.inquireDevice(mMainCloud.getCurrentDevice());
                mInquiringDevice = true;
            }
            else
            {
                mMainCloud.inquireItemList();
                mMainCloud.inquireUserInfo();
                mMainCloud.inquireProfileImage();
            }
        }

        if (shouldCompleteProcessingPurchases())
        {
            completeProcessingPurchases();
        }

        // update bundle catalog
        mMainStore.updateBundleCatalogs();

        // purge expired items out of the list
        mBooksStorage.purgeExpiredItems();
        mBooksStorage.verifyWorkingDate();

        // Save subscriptions
        mLastSubscriptionList.clear();
        mLastSubscriptionList.putAll(mMainStore.getSubscriptionList());

        // Save membership identifiers
        mMembershipProducts.clear();
        mMembershipProducts.addAll(mMainStore.getProductIdentifiersForMemberships());

        mLastItemList.clear();
        mLastItemList.addAll(mMainCloud.getItemList().keySet());

        // Update memberships
        mMainStore.inquireMemberships();
        mMainStore.inquirePoints();

        // Update adult
        mMainStore.inquireAdult();

        // Update product lists
        mMainStore.queryProductListForPurchases(new RunBlock() {
            @Override
            public void run(Object object) {
                updateCatalogView();
            }
        });

        mMainCloud.queryProductListForItems(new RunBlock() {
            @Override
            public void run(Object object) {
                updateCatalogView();
            }
        });

        // A deferred event is processed once and then cleared from the store, so the next
        // foreground pass does not replay it.
        if (mMainStore.getDeferredEvent() != null)
        {
            processDeferredEvent(mMainStore.getDeferredEvent());
            mMainStore.setDeferredEvent(null);
        }

        // A book open on return is synced at once, and the sync queue is saved so the pending sync
        // survives if the app is stopped.
        if (mReadingItem != null)
        {
            if (mBooksStorage.canItemSyncToCloud(mReadingItem))
            {
                mBooksStorage.syncItemImmediately(mReadingItem);
                mBooksStorage.saveSyncQueue();
            }
        }

        if (mMainController != null)
        {
            mMainController.didEnterForeground();
        }

        if (mSidebarController != null)
        {
            mSidebarController.didEnterForeground();
        }

        if (getPresentedViewController() != null)
        {
            // Same reflective forwarding as in didEnterBackground; a controller without a public
            // didEnterForeground is silently skipped.
            try {
                Class<?> c = getPresentedViewController().getClass();
                Method m = c.getMethod("didEnterForeground");

                if (m != null)
                {
                    m.invoke(getPresentedViewController(), (Object[])null);
                }
            } catch (Exception e) {

            }
        }
        else
        {
            SubViewController subViewController = getTopmostSubViewController();

            if (subViewController != null)
            {
                subViewController.didEnterForeground();
            }
        }

        mSuggestHelper.didEnterForeground();
    }

    protected void didFailToLoadArticle(PapyrusArticle article)
    {
        String s = BKResources.getLocalizedString(AppResourceIds.string.msg_data_001, "잘못된 파일입니다.");
        alertMessage(s);

        // The article is discarded only after the alert has been raised.
        article.discard();
    }

    protected void didFailToLoadBookForItem(MyBooksItem item)
    {
        String s = BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_001, "도서 데이터의 업데이트가 필요합니다.");
        alertMessage(s);

        // Only the loaded book is discarded; the item itself stays in the list.
        item.discardBook();
    }

    protected void didFailToLoadCatalog(StoreCatalog catalog)
    {
        String s = BKResources.getLocalizedString(AppResourceIds.string.msg_data_001, "잘못된 파일입니다.");
        alertMessage(s);

        catalog.discard();
    }

    protected void didLoadArticle(PapyrusArticle article)
    {
        if (isArticleViewControllerPresented())
        {
            PapyrusBookViewController vc = getPresentedArticleViewController();
            // Articles have no episodes, so the recent location is looked up with a null episode.
            long location = article.getRecentLocationForEpisode(null);

            if (vc != null)
            {
                vc.setBook(article, null, location, false);
            }
        }
        else
        {
            presentArticleViewController(article);
        }
    }

    protected void didLoadBookForItem(MyBooksItem item, String episode, boolean startOver)
    {
        long location = item.getRecentLocationForEpisode(episode);

        // startOver discards the recent reading location in favour of the episode's default
        // location.
        if (startOver)
        {
            location = item.getDefaultLocationForEpisode(episode);
        }

        // When the contents popup is showing, mPopupView is taken to be that PapyrusContentsView
        // and only its contents are reloaded; the computed location goes unused.
        if (isContentsViewPresented())
        {
            PapyrusContentsView v = (PapyrusContentsView) mPopupView;
            v.reloadContents();
        }

        else if (isBookViewControllerPresented())
        {
            PapyrusBookViewController vc = getPresentedBookViewController();
            vc.setBook(item.getBook(), episode, location, startOver);
        }
        else
        {
            presentBookViewControllerForEpisode(item.getBook(), episode, location, startOver);
        }
    }

    protected void didLoadCatalog(final StoreCatalog catalog)
    {
        // A caller-set mHandlerForCatalog replaces the default presentation and is used for one
        // catalog only; it is reset after running.
        RunBlock block = mHandlerForCatalog;

        if (block == null)
        {
            block = new RunBlock() {
                @Override
                public void run(Object object) {
                    String s = BKResources.getLocalizedString(AppResourceIds.string.info_loading, "불러오는 중...");

                    freezeWithMessage(s);
                    // The 10 ms delay puts the presentation on a later turn of the main loop,
                    // after the loading message has been shown by freezeWithMessage.
                    BaseKit.performBlockAfterDelay(10L, new Runnable() {
                        @Override
                        public void run() {
                            // Only a catalog that has an app ID and is named exactly "MainApp"
                            // opens as an app view; every other catalog opens as a store view.
                            if (catalog.getAppID() != null && catalog.getName().equals("MainApp"))
                            {
                                presentAppViewController(catalog);
                            }
                            else
                            {
                                presentStoreViewForCatalog(catalog);
                            }

                            unfreeze();
                            didActivateCatalog(catalog);
                        }
                    });
                }
            };
        }

        block.run(null);
        mHandlerForCatalog = null;
    }

    protected void didReceiveInvoicesWithHandler(final ArrayList<PaymentInvoice> invoices, final RunBlock handler)
    {
        boolean result = false;
        final ArrayList<ProductInvoice> productInvoices = BKArrayList.getArrayInstanceOf(invoices, ProductInvoice.class);
        // waitingInvoices acts as a one-shot flag shared with the callback below: whichever of
        // this method's tail and the callback reaches its size check second finds it empty and
        // runs the handler, and the first one clears it. The handler therefore runs exactly once,
        // whether the query completes later or synchronously.
        final ArrayList<ProductInvoice> waitingInvoices = new ArrayList<>();

        if (productInvoices.size() > 0)
        {
            waitingInvoices.addAll(productInvoices);

            mMainStore.queryItemListForProductInvoices(productInvoices, new RunBlock() {
                @Override
                public void run(Object object) {
                    didReceiveProductInvoices(productInvoices, new RunBlock() {
                        @Override
                        public void run(Object object) {
                            // An empty list here means the outer method has already passed its own
                            // check and cleared the list, so the handler is left to this callback.
                            if (waitingInvoices.size() == 0)
                            {
                                boolean result = false;

                                // A non-empty subscription snapshot from the last foreground pass
                                // counts as a membership update even when no MembershipInvoice
                                // arrived.
                                if (BKArrayList.hasInstanceOf(invoices, MembershipInvoice.class) ||
                                    mLastSubscriptionList.size() > 0)
                                {
                                    didUpdateMemberships();
                                    result = true;
                                }

                                handler.run(result);
                            }
                            waitingInvoices.clear();
                        }
                    });
                }
            });
        }
        else if (BKArrayList.hasInstanceOf(invoices, MembershipInvoice.class) ||
                mLastSubscriptionList.size() > 0)
        {
            didUpdateMemberships();
            result = true;
        }

        if (BKArrayList.hasInstanceOf(invoices, PointsInvoice.class))
        {
            didUpdatePoints();
        }

        // A list that is still non-empty means the product query has not called back yet, and the
        // callback will run the handler instead.
        if (waitingInvoices.size() == 0)
        {
            handler.run(result);
        }
        waitingInvoices.clear();
    }

    @Override
    protected void didReceiveMemoryWarning()
    {
        super.didReceiveMemoryWarning();

        // purge cached sub-viewcontrollers except current one
        ArrayList<String> identifiers = new ArrayList<String>(mSubViewControllers.keySet());

        for (String identifier : identifiers)
        {
            SubViewController vc = mSubViewControllers.get(identifier);

            // Evicted controllers are detached from the view tree, stripped of subviews and
            // dropped from the job queue before removal. Only the current one survives, and it
            // receives the warning itself.
            if (!identifier.equals(mCurrentSubView))
            {
                BKView.removeFromSuperview(vc.getView());
                vc.disappearSubviews();

                mJobQueue.removeJobHandler(vc);

                mSubViewControllers.remove(identifier);
            }
            else
            {
                vc.didReceiveMemoryWarning();
            }
        }

        mMainStore.clearAllCache();
    }

    public void didReceiveNfcTag(Tag tag)
    {
        final String identifier = getSubViewForType("nfc");

        // When no sub-view is registered for type "nfc", the tag is ignored.
        if (identifier != null)
        {
            RunBlock block = new RunBlock() {
                @Override
                public void run(Object object) {
                    setSubView(identifier);
                }
            };

            // Before initialization finishes, the switch is queued and mCurrentSubView is set
            // ahead of time, so the NFC sub-view is the one made current once the queued handlers
            // run.
            if (!mInitializeDone)
            {
                mInitialHandlers.add(block);
                mCurrentSubView = identifier;
            }
            else
            {
                block.run(null);
            }
        }
    }

    public void didReceiveNotificationForIdentifier(final String identifier)
    {
        queryNotificationForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object object) {
                // The callback's object is cast to StoreNotification, so the query must deliver
                // one. The action comes from that notification's "action" entry and runs against
                // the default catalog.
                StoreNotification notification = (StoreNotification) object;
                DisplayUnit unit = new DisplayUnit(identifier, "notification", "__UNKNOWN__", notification.getDataDict());
                String action = BKHashMap.getStringForKey(unit.getDataDict(), "action");

                performActionForDisplayUnit(action, unit, mMainStore.getDefaultCatalog());
            }
        });
    }

    /**
     * Runs the purchase bookkeeping on a background thread and then switches to the main thread
     * for UI work and the handler. Each invoice refreshes its product's items, files them into the
     * default bookcase unless adding is suppressed, and always files them into the purchases
     * bookcase.
     */
    protected void didReceiveProductInvoices(final ArrayList<ProductInvoice> invoices, final RunBlock handler) {
        // 인벤토리 정보를 처리하는 메소드는 다른 쓰레드에서 구현하도록 한다.
        BaseKit.performBlockInBackground(new Runnable() {    // 주의: handler의 콜백은 메인 쓰레드로 실행되어야 한다!!!
            public void run() {
                MyBooksItemList defaultBookcase;
                ArrayList<MyBooksItem> itemsToAdd;

                defaultBookcase = mBookcaseStorage.getDefaultBookcase();
                itemsToAdd = new ArrayList<MyBooksItem>();

                for (PaymentInvoice invoice : invoices) {
                    StoreProduct product = mMainStore.getProductForIdentifier(invoice.getIdentifier());
                    // The controller-wide mIgnoreAddingItems flag takes priority. The per-product
                    // check runs only when that flag is off, and it only affects the default
                    // bookcase, not the purchases bookcase.
                    boolean ignoreAddingItems = mIgnoreAddingItems;

                    if (!ignoreAddingItems) {
                        ignoreAddingItems = ignoresAddingItemsForProduct(product, "normal");
                    }

                    for (String itemIdentifier : BKArrayList.safeArray(product.getItems())) {
                        StoreItem item = mMainStore.getItemForIdentifier(itemIdentifier);
                        StoreProduct displayProduct = getPurchasedProductContainsItem(item);
                        Date expiredDate = getExpiredDateForItem(item, displayProduct);
                        MyBooksItem newItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());

                        // 구매한 항목의 정보를 갱신해 둔다.
                        newItem.setType("normal");
                        // The stored product is the purchased product that contains the item,
                        // which can differ from the invoice's product.
                        newItem.setProduct(displayProduct.getIdentifier());
                        newItem.setTitle(item.getTitle());
                        newItem.setShortTitle(item.getShortTitle());
                        newItem.setAuthor(item.getAuthor());
                        newItem.setPublisher(item.getPublisher());
                        newItem.setPublicationDate(item.getPublicationDate());
                        newItem.setExpiredDate(expiredDate);
                        newItem.synchronize();

                        if (!ignoreAddingItems) {
                            // The containment check keeps a re-delivered invoice from adding
                            // duplicates. It also means itemsToAdd holds only items that are new
                            // to the default bookcase.
                            if (!mBookcaseStorage.containsItemInBookcase(newItem, defaultBookcase)) {
                                mBookcaseStorage.addItemToBookcase(newItem, defaultBookcase);    // 구매 처리된 항목들은 기본 책장에 추가해 둔다.
                                itemsToAdd.add(newItem);
                            }
                        }
                        // Purchases are recorded here even when adding to the default bookcase is
                        // suppressed.
                        if (!mBookcaseStorage.containsItemInPurchasesBookcase(newItem)) {
                            mBookcaseStorage.addItemToPurchasesBookcase(newItem);
                        }
                    }
                }

                // 디바이스에 해당 정보를 저장해 둔다.
                    mBookcaseStorage.synchronize();

                // This runs after the bookcases are synchronized, so didAddItems, the catalog
                // refresh and the handler all see the saved state.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        // didAddItems is skipped entirely when every purchased item was already in
                        // the default bookcase or adding was suppressed.
                        if (itemsToAdd.size() > 0) {
                            didAddItems(itemsToAdd, defaultBookcase);
                        }

                        downloadMainItemForInvoices(invoices);
                        updateCatalogView();

                        // The handler is called on the main thread with a null sender, whether or
                        // not anything was added.
                        handler.run(null);
                    }
                });
            }
        });
    }

    /**
     * Compares the store's subscription list with the snapshot from the last call. A change
     * triggers a purge or reload, and no change only updates the catalog view.
     */
    protected void didUpdateMemberships() {
        if (isMembershipsChanged(mMainStore.getSubscriptionList())) {
            // 기존에 가입 상태인 멤버십이 해지된 경우에는 카탈로그를 갱신하는 대신 다시 열어봐야 합니다.
            ArrayList<String> purgeProducts;
            ArrayList<String> newProducts;

            // This works on a copy so that removeAll does not touch mMembershipProducts. For
            // example, previous [A, B] and new [B, C] give a purge list of [A].
            purgeProducts = new ArrayList<String>(mMembershipProducts);
            newProducts = mMainStore.getProductIdentifiersForMemberships();
            purgeProducts.removeAll(newProducts);

            if (purgeProducts.size() > 0) {
                purgeProductListForIdentifiers(purgeProducts, new RunBlock() {
                    public void run(Object sender) {
                        reloadCatalogView();
                    }
                });
            } else {
                reloadCatalogView();
            }

            // The new membership list is installed right away. The purge call holds its own list,
            // so clearing here does not affect it.
            mMembershipProducts.clear();
            mMembershipProducts.addAll(newProducts);
        } else {
            updateCatalogView();
        }

        // This refreshes the snapshot that the next isMembershipsChanged call compares against.
        mLastSubscriptionList.clear();
        mLastSubscriptionList.putAll(mMainStore.getSubscriptionList());
    }

    protected void didUpdatePoints() {
        // 책 보기 컨트롤러가 표시중이면 포인트 변경을 통보한다.
        if (isBookViewControllerPresented()) {
            getPresentedBookViewController().didUpdatePoints();
        }

        // 카탈로그를 갱신한다.
        updateCatalogView();
    }

    /**
     * With exactly one item the singular message is shown. Otherwise the count is formatted in,
     * for example "3" for three items.
     */
    public void discardBookForItems(ArrayList<MyBooksItem> items) {
        for (MyBooksItem item : items) {
            item.discardBook();
        }
        {
            String message = String.format(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_012,
                    "%d권의 도서 데이터가 제거되었습니다."), items.size());

            showMessage((items.size() == 1 ? BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_011,
                    "도서 데이터가 제거되었습니다.") : message));
        }
    }

    public void dismissContentsView() {
        if (mPopupView instanceof PapyrusContentsView) {
            dismissPopupView();
        }
    }

    public void dismissMarksView() {
        if (mPopupView instanceof PapyrusMarksView) {
            dismissPopupView();
        }
    }

    protected void dismissPopupView() {
        // The view is captured before mPopupView is cleared below, so the fade and removal still
        // reach it after the field is null.
        final BKView popupView = mPopupView;

        BKAnimator.animateWithDuration(300, new Runnable() {
            public void run() {
                popupView.setAlpha(0.0f);
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                popupView.removeFromSuperview();
            }
        });
        mPopupView = null;
    }

    public void dismissPopupViewController() {
        // The dismissed controller is always the last popup. It leaves the list immediately, but
        // its view is removed, and it is released and unregistered from the job queue, only after
        // the 300 ms fade.
        final SubViewController popupController = (SubViewController) BKArrayList.getLastObject(mPopupControllers);
        BKAnimator.animateWithDuration(300, new Runnable() {
            public void run() {
                BKView.setAlpha(popupController.getView(), 0.0f);
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                BKView.removeFromSuperview(popupController.getView());
                popupController.viewDidDisappear();
                popupController.release();

                mJobQueue.removeJobHandler(popupController);
            }
        });

        popupController.disappearSubviews();
        popupController.dismissPresentedViews();

        BKArrayList.removeLastObject(mPopupControllers);

        // The controller now on top gets its appearance callback only when no presented view
        // controller covers it. The last remaining popup wins over the current sub view.
        if (getPresentedViewController() == null) {
            SubViewController topMostController = getCurrentSubViewController();

            if (mPopupControllers.size() > 0) {
                topMostController = (SubViewController) BKArrayList.getLastObject(mPopupControllers);
            }

            if (topMostController != null) {
                // A controller that has not started yet gets viewWillAppear scheduled instead of
                // called directly.
                if (topMostController.isStarted()) {
                    topMostController.viewWillAppear();
                } else {
                    topMostController.scheduleViewWillAppear();
                }
            }
        }
        // Dismiss 되고 나타나는 컨트롤러에 대해서 status bar 모양을 재설정해야 합니다.
        updateStatusBarAppearance();

        // 화면을 Dismiss한 컨트롤러 정책에 따라서 화면 전환이 가능하도록 지정해야 합니다.
        configureOrientation();
    }

    public void dismissSidebarView() {
        // Captured because mSidebarController is cleared before the animation completes.
        final SidebarViewBaseController sidebarController = mSidebarController;
        boolean moveStatus = !isStatusBarHidden();
        // When the status bar is visible, the sidebar's end frame is shifted up by its height, for
        // example y = -24 for a 24-point bar. It also moves one full view width to the left, off
        // screen.
        float statusBarOffset = (moveStatus ? -BaseKit.getStatusBarHeight() : 0);
        final float x = -BKView.getBounds(getView()).width, y = statusBarOffset, w = BKView.getBounds(getView()).width, h = BKView.getBounds(getView()).height;

        BKAnimator.animateWithDuration(200, new Runnable() {
            public void run() {
                // 사이드바 숨김 애니메이션을 수행
                BKView.setFrame(mSidebarController.getView(), new Rect(x, y, w, h));
                BKView.setAlpha(mMainController.getDimView(), 1);
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                // 애니메이션이 수행되고 나면 dim view와 sidebar view를 없애 두어야 합니다.
                BKView.setHidden(mMainController.getDimView(), true);
                BKView.removeFromSuperview(sidebarController.getView());
                sidebarController.viewDidDisappear();
                BKView.removeFromSuperview(mMainController.getDimView());
            }
        });
        mSidebarController = null;
    }

    protected void downloadArticleImmediately(PapyrusArticle article) {
        String pathToStore = getPathForDownloadArticle(article);

        // 다운로드를 요청한다.
        mArticleStore.downloadArticle(article.getIdentifier(), pathToStore);

        // Remembered so the download result can be matched to this article.
        mDownloadingArticle = article;
    }

    protected void downloadCatalogImmediately(final StoreCatalog catalog) {
        ArrayList<StoreCatalog> catalogs;

        // 요청한 카탈로그와 관련 카탈로그를 다운로드 대상으로 저장해 둔다.
        catalogs = new ArrayList<StoreCatalog>();
        // The requested catalog comes first, followed by its related catalogs. All of them are
        // tracked as downloading, though only the requested one is updated directly.
        catalogs.add(catalog);
        catalogs.addAll(mMainStore.getRelatedCatalogs(catalog));

        mMainStore.updateCatalog(catalog);

        mDownloadingCatalogs = catalogs;
    }

    public void downloadCatalogWithHandler(final StoreCatalog catalog, RunBlock handler) {
        // The UI is frozen before the delayed start. The handler is kept in a single field, so a
        // second call replaces the first one's handler.
        freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting, "요청 중..."));

        // 잠시 후에 카탈로그 다운로드를 시작한다.
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            public void run() {
                downloadCatalogImmediately(catalog);
            }
        });
        mHandlerForCatalog = handler;
    }

    protected void downloadFileImmediately(StoreFile file) {
        // A file that is already downloading is not requested again. The delegate is still taken
        // over so this controller receives the progress.
        if (!mFileStorage.isDownloadingFile(file)) {
            // 파일을 다운로드한다.
            mFileStorage.downloadFileImmediately(file);
        }

        // 아래 로직에서 delegate를 조작하기 때문에 조작전의 delegate를 저장해 둔다.
        mLastFileStorageDelegate = mFileStorage.getDelegate();
        mFileStorage.setDelegate(this);

        mDownloadingFile = file;
    }

    protected void downloadItemImmediately(MyBooksItem item) {
        // Same pattern as file downloads: request only if not already downloading, and save the
        // previous delegate before taking it over.
        if (!mBooksStorage.isDownloadingItem(item)) {
            mBooksStorage.downloadItemImmediately(item);
        }

        mLastBooksStorageDelegate = mBooksStorage.getDelegate();
        mBooksStorage.setDelegate(this);

        mDownloadingItem = item;
    }

    protected void downloadMainItemForInvoices(ArrayList<ProductInvoice> invoices) {
        StoreItem observingItem = getMainItemForInvoices(invoices);

        // Skips the main item when it is the item already pending to open. Otherwise a download is
        // scheduled only if the book is missing or invalid.
        if ((observingItem != null) && (observingItem.isDownloadable())
                && ((mItemToOpen == null) || !observingItem.getIdentifier().equals(mItemToOpen.getIdentifier()))) {
            MyBooksItem bookToOpen = mBooksStorage.getItemForIdentifier(observingItem.getIdentifier());

            // 유효한 책이 없다면 다운로드를 스케쥴링 한다.
            if (!bookToOpen.hasValidBook()) {
                if (!mBooksStorage.containsItemInDownloadQueue(bookToOpen)) {    // 다운로드 큐에 없는 경우에만 추가한다.
                    scheduleDownloadingItem(bookToOpen);
                }
            }

            // Pending open targets are cleared only when a main item was handled here.
            mItemToOpen = null;
            mEpisodeToOpen = null;
        }
    }

    public void exchangeCoupon(StoreCoupon coupon) {
        freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_exchanging_coupon, "쿠폰 교환 중..."));
        mMainStore.exchangeCoupon(coupon);
    }

    public void exportPackageToPath(PapyrusPackage pack, String filePath, RunBlock handler) {

    }

    public void exportURLAtPath(String urlString, RunBlock handler) {

    }

    public void forceToUpdateApp(String appVersion) {
        int alertTag = 1007;
        String title = BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림");
        String message = BKResources.getLocalizedString(AppResourceIds.string.msg_app_004, "업데이트해야 계속 이용하실 수 있습니다.");
        String closeTitle = BKResources.getLocalizedString(AppResourceIds.string.label_close, "닫기");
        String okTitle = BKResources.getLocalizedString(AppResourceIds.string.label_update, "업데이트");

        promptMessageWithNumber(alertTag, title, message, closeTitle, okTitle, null);

        // The version is stored after the prompt is shown.
        mAppVersionToPrompt = appVersion;
    }

    public void freezeWithMessage(String message) {
        // The throbber is attached to the root view only once. mIsFreezing and the suggest helper
        // are updated even when there is no throbber view.
        if (mThrobberView != null) {
            mThrobberView.setProgressMode(false);
            mThrobberView.setMessage(message);
            if (mThrobberView.getParent() == null) {
                getRootView().addView(mThrobberView);
            }
        }

        mIsFreezing = true;
        mSuggestHelper.didFreeze();
    }

    public void freezeWithProgressMessage(String message) {
        if (mThrobberView != null) {
            mThrobberView.setProgressMode(true);
            mThrobberView.setMessage(message);
            // Progress mode starts from zero total and zero progress on every call.
            mThrobberView.setTotalSize(0);
            mThrobberView.setProgress(0);
            if (mThrobberView.getParent() == null) {
                getRootView().addView(mThrobberView);
            }
        }

        mIsFreezing = true;
        mSuggestHelper.didFreeze();
    }

    public AppSettings getAppSettings() {
        return mAppSettings;
    }

    public ArticleStore getArticleStore() {
        return mArticleStore;
    }

    @Override
    public int getAvailableInterfaceOrientations() {
        // The topmost sub view decides the orientations, falling back to the main controller.
        // Portrait maps to portrait, plus upside down on tablets, and landscape maps to both
        // landscape sides.
        SubViewController topmostController = getTopmostSubViewController();
        SubViewController controllerToCheck;

        if (topmostController != null) {
            controllerToCheck = topmostController;
        } else {
            controllerToCheck = mMainController;
        }
        if (controllerToCheck != null) {
            int result = 0;
            int orientationMask = controllerToCheck.getSupportedOrientations();

            if ((orientationMask & SubViewController.SubViewOrientationMaskPortrait) != 0) {
                result |= BKViewController.BKInterfaceOrientationMaskPortrait;
                if (BaseKit.isTablet()) {    // 태블릿일 경우에는 UpsideDown 상태로 출력할 수 있습니다.
                    result |= BKViewController.BKInterfaceOrientationMaskPortraitUpsideDown;
                }
            }
            if ((orientationMask & SubViewController.SubViewOrientationMaskLandscape) != 0) {
                result |= BKViewController.BKInterfaceOrientationMaskLandscapeAll;
            }
            return result;
        } else {
            return super.getAvailableInterfaceOrientations();    // fallback if controllers are not created yet.
        }
    }

    protected String getBasePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        // root-path defaults to "catalog". dir-path is appended only when it is non-empty, for
        // example base/images for "images".
        String rootPath = params.valueForProperty("root-path", "catalog");
        String basePath = getPathForRootPath(rootPath, catalog);
        String subPath = params.valueForProperty("dir-path");

        if ((subPath != null) && (subPath.length() > 0)) {
            basePath = BKString.getStringByAppendingPathComponent(basePath, subPath);
        }
        return basePath;
    }

    protected String getBookViewControllerNameForBook(PapyrusBook book) {
        // Checked in this order, so a book that matches several flags gets the first match.
        if (book.isComic()) {
            return "ComicViewController";
        } else if (book.isWebtoon()) {
            return "WebtoonViewController";
        } else if (book.isStory()) {
            return "StoryViewController";
        } else if (book.isAudio()) {
            return "AudioBookViewController";
        } else {
            return "BookViewController";
        }
    }

    public BookcaseStorage getBookcaseStorage() {
        return mBookcaseStorage;
    }

    public MyBooksStorage getBooksStorage() {
        return mBooksStorage;
    }

    public StoreCatalog getCatalogForSubView(String subView) {
        // Sub views are resolved through the "MainApp" catalog. The result is null when there is
        // no display unit or its catalog id is empty.
        StoreCatalog mainCatalog = mMainStore.getCatalogForIdentifier("MainApp");
        DisplayUnit displayUnit = mainCatalog.getDisplayUnitForSubView(subView);

        if (displayUnit != null) {
            String catalogIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "catalog");

            if ((catalogIdentifier != null) && (catalogIdentifier.length() > 0)) {
                return mMainStore.getCatalogForIdentifier(catalogIdentifier);
            }
        }
        return null;
    }

    protected Class getClassForCatalog(StoreCatalog catalog) {
        // The "__MAIN__" unit's controller name picks the class. For example, "Store" becomes
        // class "StoreController" in group "store".
        DisplayUnit displayUnit = catalog.getDisplayUnitForSubcatalog("__MAIN__");

        if (displayUnit != null) {
            String controllerName = BKHashMap.getStringForKey(displayUnit.getDataDict(), "controller");
            String className = String.format("%sController", controllerName);
            return getClassForName(controllerName.toLowerCase(), className);
        }
        return null;
    }

    protected Class getClassForName(String groupName, String className) {
        return BaseKit.getClassFromString(getPackageName(), groupName, className);
    }

    protected Class getClassForSubView(String subView) {
        DisplayUnit displayUnit = getDisplayUnitForSubView(subView);

        if (displayUnit != null) {
            String controllerName = BKHashMap.getStringForKey(displayUnit.getDataDict(), "controller");
            String className = String.format("%sController", controllerName);
            return getClassForName(controllerName.toLowerCase(), className);
        }
        return null;
    }

    public SubViewController getControllerForSubView(String subView) {
        // Popup controllers are searched before the sub view map, so a popup showing the same sub
        // view takes precedence.
        for (SubViewController popupController : mPopupControllers) {
            if (popupController.getSubView().equals(subView)) {
                return popupController;
            }
        }
        return mSubViewControllers.get(subView);
    }

    protected StoreCoupon getCouponForParams(PapyrusActionParams params) {
        String couponCode = params.valueForProperty("coupon");
        if (couponCode != null) {
            return new StoreCoupon(couponCode);
        }
        return null;
    }

    public String getCurrentSubView() {
        return mCurrentSubView;
    }

    protected SubViewController getCurrentSubViewController() {
        if (mCurrentSubView != null) {
            return mSubViewControllers.get(mCurrentSubView);
        }
        return null;
    }

    public String getDefaultSubView() {
        StoreCatalog mainCatalog = mMainStore.getCatalogForIdentifier("MainApp");
        String defaultSubView = BKHashMap.getStringForKey(mainCatalog.getDataDict(), "default-subview");

        // An empty value is treated the same as a missing one, and both return null.
        if ((defaultSubView != null) && (defaultSubView.length() > 0)) {
            return defaultSubView;
        }
        return null;
    }

    protected String getDeviceToRepair() {
        // Read from the user defaults key "MainView:DeviceToRepair". Returns null when the key is
        // absent.
        return getUserDefaults().getString("MainView:DeviceToRepair", null);
    }

    /**
     * When "catalog" is omitted, the store's default catalog is used.
     */
    protected DisplayUnit getDisplayUnitForParams(PapyrusActionParams params) {
        String catalogIdentifier = params.valueForProperty("catalog");
        String unitIdentifier = params.valueForProperty("display-unit");

        StoreCatalog defaultCatalog = mMainStore.getDefaultCatalog();
        StoreCatalog catalog = ((catalogIdentifier != null) ? mMainStore.getCatalogForIdentifier(catalogIdentifier) : defaultCatalog);
        DisplayUnit displayUnit = catalog.getDisplayUnitForIdentifier(unitIdentifier);

        return displayUnit;
    }

    protected DisplayUnit getDisplayUnitForPromoOfPoints(StorePoints points, StoreCatalog catalog) {
        DisplayUnit unit = catalog.getDisplayUnitForPromoOfPoints(points);

        return (unit != null) ? unit : null;
    }

    /**
     * Series-level purchase units take precedence over the item-level unit. Series are tried in
     * the item's order, the first one with a unit wins, and unknown series are skipped.
     */
    protected DisplayUnit getDisplayUnitForPurchaseOfItem(StoreItem item, StoreCatalog catalog) {
        ArrayList<String> seriesIdentifiers = BKArrayList.safeArray(item.getSeries());

        for (String identifier : seriesIdentifiers) {
            StoreSeries series = mMainStore.getSeriesForIdentifier(identifier);
            if (series != null) {
                DisplayUnit unit = catalog.getDisplayUnitForPurchaseOfSeries(series);
                if (unit != null) {
                    return unit;
                }
            }
        }

        DisplayUnit unit = catalog.getDisplayUnitForPurchaseOfItem(item);

        return (unit != null) ? unit : null;
    }

    protected DisplayUnit getDisplayUnitForPurchaseOfPoints(StorePoints points, StoreCatalog catalog) {
        DisplayUnit unit = catalog.getDisplayUnitForPurchaseOfPoints(points);

        return (unit != null) ? unit : null;
    }

    /**
     * The sub-view unit is looked up in the "MainApp" catalog. Its "catalog" key redirects to the
     * catalog that holds the real unit, chosen by "subcatalog" or "__MAIN__". A missing or empty
     * "catalog" key gives null even when the MainApp unit exists.
     */
    public DisplayUnit getDisplayUnitForSubView(String identifier) {
        StoreCatalog defaultCatalog = mMainStore.getCatalogForIdentifier("MainApp");
        DisplayUnit defaultUnit = defaultCatalog.getDisplayUnitForSubView(identifier);

        if (defaultUnit != null) {
            String catalogIdentifier = BKHashMap.getStringForKey(defaultUnit.getDataDict(), "catalog");

            if (catalogIdentifier != null && catalogIdentifier.length() > 0) {
                StoreCatalog catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
                String subcatalogIdentifier = BKHashMap.getStringForKey(defaultUnit.getDataDict(), "subcatalog");
                DisplayUnit unit;

                if (subcatalogIdentifier != null && subcatalogIdentifier.length() > 0) {
                    unit = catalog.getDisplayUnitForSubcatalog(subcatalogIdentifier);
                } else {
                    unit = catalog.getDisplayUnitForSubcatalog("__MAIN__");
                }

                return unit;
            }
        }

        return null;
    }

    /**
     * Returns null when a local purchase never ends: either a subscription or a purchase with no
     * expiry. Otherwise the later of the local and cloud expiry wins. With no local purchase, the
     * cloud expiry is used. With neither, the result is the epoch instant, which lies before any
     * current date, so null and the epoch mean different things.
     */
    public Date getExpiredDateForItem(StoreItem item, StoreProduct product) {
        PurchaseInfo purchaseInfo = mMainStore.getPurchaseInfoForProduct(product);
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());

        if (purchaseInfo != null) {
            if (product.isSubscription()) {
                return null;
            } else {
                if (purchaseInfo.getExpiredDate() == null) {
                    return null;
                } else if (cloudItem != null && cloudItem.getExpiredDate() != null && cloudItem.getExpiredDate().after(purchaseInfo.getExpiredDate())) {
                    return cloudItem.getExpiredDate();
                } else {
                    return purchaseInfo.getExpiredDate();
                }
            }
        }

        if (cloudItem != null) {
            return cloudItem.getExpiredDate();
        }

        return new Date(0);
    }

    /**
     * An explicit "path" wins over "filename". A filename is joined to the catalog base path, and
     * with neither the result is null.
     */
    protected String getFilePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        String path = params.valueForProperty("path");
        if (path != null) {
            return path;
        }

        String filename = params.valueForProperty("filename");
        if (filename != null) {
            String basePath = getBasePathForCatalogWithParams(catalog, params);
            return BKString.getStringByAppendingPathComponent(basePath, filename);
        }

        return null;
    }

    public StoreFileStorage getFileStorage() {
        return mFileStorage;
    }

    public ViewGroup getFullscreenView() {
        return mFullscreenView;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * "invoice-type" defaults to "", so the equals calls cannot see null. An unknown type or a
     * missing identifier gives null.
     */
    protected PaymentInvoice getInvoiceForParams(PapyrusActionParams params) {
        String type = params.valueForProperty("invoice-type", "");

        if (type.equals("points")) {
            String identifier = params.valueForProperty("points");
            if (identifier != null) {
                int totalAmount = params.intValueForProperty("total-amount", 0);
                int amount = params.intValueForProperty("amount", 0);
                String product = params.valueForProperty("product");
                Date refillDate = params.dateForProperty("refill-date");

                PointsInfo pointsInfo = new PointsInfo(identifier);
                pointsInfo.setTotalAmount(totalAmount);
                // A new points invoice always starts with nothing used. Total and amount default
                // to 0 when absent.
                pointsInfo.setAmountUsed(0L);
                pointsInfo.setProduct((product != null) ? product : null);
                pointsInfo.setRefillDate((refillDate != null) ? refillDate : null);

                PointsInvoice pointsInvoice = new PointsInvoice(identifier, amount, pointsInfo);
                return pointsInvoice;
            }
        } else if (type.equals("product")) {
            String identifier = params.valueForProperty("product");
            if (identifier != null) {
                // Absent product fields fall back to fixed values. The purchase date becomes the
                // current time, and the expiry stays null.
                String receipt = params.valueForProperty("receipt", "__NO_RECEIPT__");
                String purchaseType = params.valueForProperty("purchase-type", "normal");
                String store = params.valueForProperty("store", "jalsavo");
                Date purchaseDate = params.dateForProperty("purchase-date");
                Date expiredDate = params.dateForProperty("expired-date");

                PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, purchaseType, store, "local");
                purchaseInfo.setPurchaseDate((purchaseDate != null) ? purchaseDate : new Date());
                purchaseInfo.setExpiredDate((expiredDate != null) ? expiredDate : null);

                ProductInvoice productInvoice = new ProductInvoice(identifier, purchaseInfo);
                return productInvoice;
            }
        }

        return null;
    }

    public MainAnalytics getMainAnalytics() {
        return mMainAnalytics;
    }

    public MainCloud getMainCloud() {
        return mMainCloud;
    }

    /**
     * An item is returned only when exactly one main item was collected. Two invoices whose
     * products share the same main item still count as two and give null. Unknown products and
     * products without a main item are ignored.
     */
    protected StoreItem getMainItemForInvoices(ArrayList<ProductInvoice> invoices) {
        ArrayList<String> itemsOfProducts = new ArrayList<String>();

        for (ProductInvoice invoice : invoices) {
            StoreProduct product = mMainStore.getProductForIdentifier(invoice.getIdentifier());
            if (product != null) {
                if (product.hasMainItem()) {
                    itemsOfProducts.add(product.getMainItem());
                }
            }
        }

        if (itemsOfProducts.size() == 1) {
            StoreItem item = mMainStore.getItemForIdentifier(itemsOfProducts.get(0));
            return item;
        }

        return null;
    }

    public MainStore getMainStore() {
        return mMainStore;
    }

    public MainTracker getMainTracker() {
        return mMainTracker;
    }

    /**
     * One relay server is kept per base path. A server is cached only after start() succeeds, so a
     * failed start returns null and is retried on the next call.
     */
    protected PapyrusMediaRelayServer getMediaRelayServerForBasePath(String basePath) {
        PapyrusMediaRelayServer mediaRelayServer = mMediaRelayServers.get(basePath);

        if (mediaRelayServer == null) {
            mediaRelayServer = new PapyrusMediaRelayServer(basePath, null);
            if (mediaRelayServer.start()) {
                mMediaRelayServers.put(basePath, mediaRelayServer);
            } else {
                mediaRelayServer = null;
            }
        }

        return mediaRelayServer;
    }

    /**
     * An empty or missing "navibar-title" falls back to "title".
     */
    public String getNavibarTitleForSubView(String identifier) {
        DisplayUnit defaultUnit = getDisplayUnitForSubView(identifier);
        if (defaultUnit != null) {
            String navibarTitle = BKHashMap.getStringForKey(defaultUnit.getDataDict(), "navibar-title");
            if (navibarTitle == null || navibarTitle.length() == 0) {
                navibarTitle = BKHashMap.getStringForKey(defaultUnit.getDataDict(), "title");
            }

            return navibarTitle;
        }

        return null;
    }

    /**
     * The first moment after now on the weekday ("sun" to "sat") at the time of day cal holds;
     * null for another name.
     */
    protected Date getNextWeekday(String weekday, Calendar cal) {
        int day = Arrays.asList("sun", "mon", "tue", "wed", "thu", "fri", "sat").indexOf(weekday.toLowerCase()) + Calendar.SUNDAY;
        if (day < Calendar.SUNDAY) {
            return null;
        }
        Calendar next = (Calendar) cal.clone();
        next.add(Calendar.DAY_OF_MONTH, (day - cal.get(Calendar.DAY_OF_WEEK) + 7) % 7);
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DAY_OF_MONTH, 7);
        }
        return next.getTime();
    }

    /**
     * One date for each of the "weekdays" at each of the "times" ("HH:mm"), repeating weekly.
     */
    protected ArrayList<NotificationDate> getNotificationDatesForParams(PapyrusActionParams params) {
        ArrayList<String> weekdays = params.valuesForProperty("weekdays");
        ArrayList<String> times = params.valuesForProperty("times");
        if (weekdays != null && times != null) {
            ArrayList<NotificationDate> dates = new ArrayList<NotificationDate>();
            for (String weekday : weekdays) {
                for (String time : times) {
                    String[] fields = time.split(":");
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(fields[0]));
                    cal.set(Calendar.MINUTE, Integer.parseInt(fields[1]));
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    Date fireDate = getNextWeekday(weekday, cal);
                    if (fireDate != null) {
                        NotificationDate date = new NotificationDate();
                        date.setFireDate(fireDate);
                        date.setRepeatInterval(7 * 24 * 60 * 60); // a week, in seconds
                        dates.add(date);
                    }
                }
            }
            return dates;
        }

        return null;
    }

    /**
     * The sub view's "orientations" are used only when non-empty; otherwise the MainApp catalog's
     * list applies.
     */
    protected ArrayList<String> getOrientationForSubView(String identifier) {
        StoreCatalog defaultCatalog = mMainStore.getCatalogForIdentifier("MainApp");
        DisplayUnit defaultUnit = getDisplayUnitForSubView(identifier);

        if (defaultUnit != null) {
            ArrayList<String> orientations = BKHashMap.getValuesForKey(defaultUnit.getDataDict(), "orientations");
            if (orientations != null && orientations.size() > 0) {
                return orientations;
            }
        }

        return defaultCatalog.getOrientations();
    }

    /**
     * Matching is exact and case-sensitive; null or any other value gives NOORDER.
     */
    protected PackageSortRule.PackageSortOrder getPackageSortOrderForValue(String orderValue) {
        if (orderValue != null && orderValue.equals("ascending")) {
            return PackageSortRule.PackageSortOrder.ASCENDING;
        } else if (orderValue != null && orderValue.equals("descending")) {
            return PackageSortRule.PackageSortOrder.DESCENDING;
        } else if (orderValue != null && orderValue.equals("random")) {
            return PackageSortRule.PackageSortOrder.RANDOM;
        }

        return PackageSortRule.PackageSortOrder.NOORDER;
    }

    protected PackageSortRule getPackageSortRuleForChannel(String channel, PapyrusActionParams params) {
        PackageSortRule rule = new PackageSortRule();

        PackageSortRule.PackageSortType type = getPackageSortTypeForValue(params.valueForProperty("sortkey"));
        PackageSortRule.PackageSortOrder order = getPackageSortOrderForValue(params.valueForProperty("sortorder"));

        rule.sortType = type;
        rule.sortOrder = order;

        return rule;
    }

    /**
     * Matching is exact and case-sensitive; null or any other value sorts by TITLE.
     */
    protected PackageSortRule.PackageSortType getPackageSortTypeForValue(String sortValue) {
        if (sortValue != null && sortValue.equals("install")) {
            return PackageSortRule.PackageSortType.INSTALL;
        } else if (sortValue != null && sortValue.equals("running")) {
            return PackageSortRule.PackageSortType.RUNNING;
        }

        return PackageSortRule.PackageSortType.TITLE;
    }

    public PackageStorage getPackageStorage() {
        return mPackageStorage;
    }

    /**
     * Article "a1" maps to <cache>/Downloads/a1.bxp.
     */
    protected String getPathForDownloadArticle(PapyrusArticle article) {
        String path = BaseKit.getPathForCacheDirectory();
        path = BKString.getStringByAppendingPathComponent(path, "Downloads");

        String basename = String.format("%s.bxp", article.getIdentifier());
        path = BKString.getStringByAppendingPathComponent(path, basename);

        return path;
    }

    /**
     * rootPath must not be null. "catalog.books@resource" selects catalog "books" (group 2) and
     * the resource suffix (group 4). "catalog@data" keeps the default catalog and, because the
     * suffix is not "resource", yields its data path. Any value other than a catalog form,
     * "library" or "cache" maps to the documents directory.
     */
    protected String getPathForRootPath(String rootPath, StoreCatalog defaultCatalog) {
        if (rootPath.startsWith("catalog")) {
            StoreCatalog catalog = defaultCatalog;

            Matcher matcher = BKString.searchStringWithPattern(rootPath, "catalog(\\.([^@]+))?(@(.+))");
            if (matcher != null && matcher.group(2) != null) {
                String identifier = matcher.group(2);
                if (identifier.length() > 0) {
                    catalog = getMainStore().getCatalogForIdentifier(identifier);
                }
            }

            if (matcher != null && matcher.group(4) != null && matcher.group(4).equals("resource")) {
                String rootDir;

                // Embedded catalogs keep their resources under the asset path, not the resource
                // path.
                if (catalog.isEmbeded()) {
                    rootDir = catalog.getAssetPath();
                } else {
                    rootDir = catalog.getResourcePath();
                }
                return rootDir;
            } else {
                return catalog.getDataPath();
            }
        } else if (rootPath.equals("library")) {
            return BaseKit.getPathForLibraryDirectory();
        } else if (rootPath.equals("cache")) {
            return BaseKit.getPathForCacheDirectory();
        } else {
            return BaseKit.getPathForDocumentDirectory();
        }
    }

    public PlaylistStorage getPlaylistStorage() {
        return mPlaylistStorage;
    }

    /**
     * "a, b,,c " yields ["a", "b", "c"]; blank pieces are dropped. A missing key gives null, which
     * differs from an empty list.
     */
    protected ArrayList<String> getPointsIdentifiersForDisplayUnit(DisplayUnit displayUnit) {
        String points = BKHashMap.getStringForKey(displayUnit.getDataDict(), "points");
        if (points != null) {
            ArrayList<String> identifiers = new ArrayList<String>();

            ArrayList<String> parts = BKString.getComponentsSeparatedByString(points, ",");
            for (String part : parts) {
                String piece = BKString.getStringByTrimmingWhitespaces(part);
                if (piece.length() > 0) {
                    identifiers.add(piece);
                }
            }

            return identifiers;
        }

        return null;
    }

    /**
     * When "points" is given, only identifiers the store resolves are kept, so the list may be
     * empty. When it is absent, the result is the default points alone, or null if there is none.
     */
    protected ArrayList<StorePoints> getPointsListForParams(PapyrusActionParams params) {
        ArrayList<String> pointsIdentifiers = params.valuesForProperty("points");
        if (pointsIdentifiers != null) {
            ArrayList<StorePoints> pointsList = new ArrayList<StorePoints>();

            for (String identifier : pointsIdentifiers) {
                StorePoints points = mMainStore.getPointsForIdentifier(identifier);
                if (points != null) {
                    pointsList.add(points);
                }
            }

            return pointsList;
        } else {
            if (mMainStore.getDefaultPoints() != null) {
                return BKArrayList.getArrayWithObjects(new StorePoints[]{mMainStore.getDefaultPoints()});
            }
        }

        return null;
    }

    /**
     * A points type is reported only when points can be used for the product that contains this
     * book's item.
     */
    @Override
    public String getPointsTypeForBookViewController(PapyrusBookViewController bookViewController) {
        StoreItem item = mMainStore.getItemForIdentifier(bookViewController.getBook().getIdentifier());
        if (item != null) {
            StoreProduct product = mMainStore.getProductForPointsContainsItem(item);
            if (product != null) {
                return (mMainStore.isPointsAvailableForProduct(product)) ? product.getPointsType() : null;
            }
        }

        return null;
    }

    /**
     * The most recently added popup overrides the current sub view. After that comes the main
     * controller, and finally Default.
     */
    @Override
    public BKViewController.BKStatusBarStyle getPreferredStatusBarStyle() {
        SubViewController subViewController = getCurrentSubViewController();

        if (mPopupControllers.size() > 0) {
            subViewController = (SubViewController) BKArrayList.getLastObject(mPopupControllers);
        }

        if (subViewController == null) {
            subViewController = mMainController;
        }

        if (subViewController != null) {
            return subViewController.getPreferredStatusBarStyle();
        }

        return BKViewController.BKStatusBarStyle.Default;
    }

    /**
     * The cast throws ClassCastException if another controller type is presented; a null
     * controller passes through.
     */
    protected PapyrusArticleViewController getPresentedArticleViewController() {
        return (PapyrusArticleViewController) getPresentedViewController();
    }

    /**
     * The cast throws ClassCastException if another controller type is presented; a null
     * controller passes through.
     */
    protected PapyrusBookViewController getPresentedBookViewController() {
        return (PapyrusBookViewController) getPresentedViewController();
    }

    /**
     * "pricing-product" takes precedence over "product". The points list and display-unit data are
     * set on the object returned by the store, so they replace any earlier values on it.
     */
    protected PricingProduct getPricingProductForParams(PapyrusActionParams params) {
        String identifier = params.valueForProperty("pricing-product");
        if (identifier == null) {
            identifier = params.valueForProperty("product");
        }

        if (identifier != null) {
            PricingProduct pricingProduct = mMainStore.getPricingProductForQualifiedIdentifier(identifier);
            ArrayList<StorePoints> pointsList = getPointsListForParams(params);
            DisplayUnit displayUnit = getDisplayUnitForParams(params);

            if (pricingProduct != null) {
                pricingProduct.setPointsList(pointsList);
            }

            if (pricingProduct != null && displayUnit != null) {
                pricingProduct.setAdditional(displayUnit.getDataDict());
            }

            return pricingProduct;
        }

        return null;
    }

    /**
     * The later of the local and cloud purchase dates wins. With no local purchase, the cloud date
     * is used, and with neither the result is null.
     */
    public Date getPurchaseDateForItem(StoreItem item, StoreProduct product) {
        PurchaseInfo purchaseInfo = mMainStore.getPurchaseInfoForProduct(product);
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());

        if (purchaseInfo != null) {
            if (cloudItem != null && cloudItem.getPurchaseDate() != null && cloudItem.getPurchaseDate().after(purchaseInfo.getPurchaseDate())) {
                return cloudItem.getPurchaseDate();
            }

            return purchaseInfo.getPurchaseDate();
        }

        if (cloudItem != null) {
            return cloudItem.getPurchaseDate();
        }

        return null;
    }

    /**
     * An unexpired cloud entry normally decides the product. The local purchase is kept only when
     * it was not paid with points and either has no expiry or outlasts the cloud expiry. If the
     * cloud entry is missing or expired, the local product is returned, which may be null.
     */
    public StoreProduct getPurchasedProductContainsItem(StoreItem item) {
        StoreProduct product = mMainStore.getPurchasedProductContainsItem(item);
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());

        if (cloudItem != null && !cloudItem.expired()) {
            if (product != null) {
                PurchaseInfo purchaseInfo = mMainStore.getPurchaseInfoForProduct(product);
                if (!purchaseInfo.usesPoints()) {
                    if (purchaseInfo.getExpiredDate() == null) {
                        return product;
                    } else if (cloudItem.getExpiredDate() != null && cloudItem.getExpiredDate().before(purchaseInfo.getExpiredDate())) {
                        return product;
                    }
                }
            }

            return mMainStore.getProductForIdentifier(cloudItem.getProduct());
        }

        return product;
    }

    public ReadingHistory getReadingHistory() {
        return mReadingHistory;
    }

    public ReadingNoteList getReadingNotes() {
        return mReadingNotes;
    }

    public ReadingSeries getReadingSeries() {
        return mReadingSeries;
    }

    public RecentBookList getRecentBooks() {
        return mRecentBooks;
    }

    protected StoreProduct getRewardProductForParams(PapyrusActionParams params) {
        String identifier = params.valueForProperty("reward-product");
        if (identifier != null && identifier.length() > 0) {
            return mMainStore.getProductForIdentifier(identifier);
        }

        return null;
    }

    /**
     * While a controller is presented, its root view is used in place of this controller's own.
     */
    @Override
    public ViewGroup getRootView() {
        if (getPresentedViewController() != null) {
            if (getPresentedViewController() instanceof BKViewController) {
                return getPresentedViewController().getRootView();
            } else {
                return getPresentedViewController().getView();
            }
        }

        return super.getRootView();
    }

    public BKScriptRuntime getScriptRuntime() {
        return mScriptRuntime;
    }

    /**
     * Only the exact value "LightContent" changes the style; anything else stays Default.
     */
    public BKViewController.BKStatusBarStyle getStatusBarStyleForSubView(String identifier) {
        BKViewController.BKStatusBarStyle style = BKViewController.BKStatusBarStyle.Default;

        DisplayUnit unit = getDisplayUnitForSubView(identifier);
        if (unit != null) {
            if (BKHashMap.getStringForKey(unit.getDataDict(), "statusbar-style", "Default").equals("LightContent")) {
                style = BKViewController.BKStatusBarStyle.LightContent;
            }
        }

        return style;
    }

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
		// The main app view is the "__MAIN__" sub-view, where an app link without a sub-view runs its action.
		app.setSubView("__MAIN__");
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

    /**
     * Adds the book in the zipped file to MyBooks and the default bookcase, as openBookWithZippedFile
     * does, without opening it. The block gets the MyBooks item; an invalid file is alerted and the
     * block is not run.
     */
    public void importBookForItemWithZippedFile(final String path, final RunBlock block) {
        PapyrusBook book = PapyrusBook.createBookWithZippedFile(path);

        if (book.getVersion() == null) {
            String invalidDataMsg = BKResources.getLocalizedString(R.string.msg_data_001, "잘못된 파일입니다.");
            alertMessage(invalidDataMsg);
            return;
        }

        MyBooksItemList bookcase = mBookcaseStorage.getDefaultBookcase();
        MyBooksItem item = mBooksStorage.getItemForIdentifier(book.getIdentifier());
        item.setType(book.getType());
        item.setTitle(book.getTitle());
        item.setAuthor(book.getAuthor());
        item.setPublisher(book.getPublisher());
        item.setExpiredDate(null);
        item.synchronize();

        if (mBookcaseStorage.containsItemInBookcase(item, bookcase) == false) {
            mBookcaseStorage.addItemToBookcase(item, bookcase);
            mBookcaseStorage.synchronize();
        }

        block.run(item);
    }

    /**
     * Installs the package in the zipped file, as openPackageWithZippedFile does, without opening
     * it. The block gets the package; an invalid file is alerted and the block is not run.
     */
    public void importPackageWithZippedFile(final String path, final RunBlock block) {
        PapyrusPackage package1 = mPackageStorage.getPackageWithZippedFile(path);

        if (package1 == null) {
            String invalidDataMsg = BKResources.getLocalizedString(R.string.msg_data_001, "잘못된 파일입니다.");
            alertMessage(invalidDataMsg);
            return;
        }

        mPackageStorage.installPackage(package1);

        block.run(package1);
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
        net.jalsavo.storebase.SubViewController subVC = getCurrentSubViewController();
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

    @Override
    public void myBooksStorageDidFinishDownloadItem(MyBooksStorage theStorage, MyBooksItem item) {
        // Only the download this controller started, matched by identity, lifts the freeze and may
        // open a book; any other finished item just refreshes the catalog view.
        if (mDownloadingItem == item) {
            mSuggestHelper.didFinishDownloadItem(mDownloadingItem);
            unfreeze();
            if (mItemToOpen == mDownloadingItem) {
                // openBookForItem only loads a book that is not loaded yet, so an old copy still
                // in memory is unloaded first; otherwise the freshly downloaded file would never
                // be read.
                if (mItemToOpen.isBookLoaded()) {
                    mItemToOpen.unloadBook();
                }
                openBookForItem(mItemToOpen, mEpisodeToOpen, mIgnoreLocationWhenOpen);
                mItemToOpen = null;
                mEpisodeToOpen = null;
            }
            // Hands the storage delegate back to whoever held it before this download, once the
            // tracked download is over.
            mBooksStorage.setDelegate(mLastBooksStorageDelegate);
            mDownloadingItem = null;
        }
        updateCatalogView();
    }

    @Override
    public void myBooksStorageDidFinishSyncToCloud(MyBooksStorage theStorage) {
	}

    @Override
    public void myBooksStorageDidReceivePortionOfItem(MyBooksStorage theStorage, MyBooksItem item, long size) {
        if (mDownloadingItem == item) {
            if (mThrobberView != null) {
                mThrobberView.setProgress((int)size);
            }
            // Once the whole file has arrived, the progress throbber gives way to a processing
            // message; the freeze stays until the finish callback unfreezes it.
            if (item.getFileProgress() == 1.0f) {
                String processingMessage = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
                freezeWithMessage(processingMessage);
            }
        }
    }

    @Override
    public void myBooksStorageDidSaveLocationForItem(MyBooksStorage theStorage, MyBooksItem item, String filename) {
	}

    @Override
    public void myBooksStorageDidSyncMarksForItem(MyBooksStorage theStorage, MyBooksItem item) {
        if (isBookViewControllerPresented()) {
            PapyrusBookViewController bkc = getPresentedBookViewController();
            // Only the book view and marks view showing this same book are updated, but the
            // save-marks script runs for every item.
            if (item.getBook().equals(bkc.getBook())) {
                bkc.didUpdateMarks(item.getSyncMarks());
            }
        }
        if (isMarksViewPresented()) {
            PapyrusMarksView marksView = (PapyrusMarksView) mPopupView;
            if (item.getBook().equals(marksView.getBook())) {
                marksView.reloadMarks();
            }
        }
        performScriptWhenSaveMarksForItem(item.getSyncMarks(), item);
    }

    @Override
    public void myBooksStorageDidSyncReadingStepsForItem(MyBooksStorage theStorage, MyBooksItem item) {
        if (isBookViewControllerPresented()) {
            PapyrusBookViewController bkc = getPresentedBookViewController();
            if (item.getBook().equals(bkc.getBook())) {
                bkc.didUpdateReadingSteps(item.getReadingSteps());
            }
        }
        if (isContentsViewPresented()) {
            PapyrusContentsView contentsView = (PapyrusContentsView) mPopupView;
            if (item.getBook().equals(contentsView.getBook())) {
                contentsView.reloadContents();
                // The saved delegate is restored only after a contents view that shows this same
                // book has reloaded.
                mBooksStorage.setDelegate(mLastBooksStorageDelegate);
            }
        }
        if (isMarksViewPresented()) {
            PapyrusMarksView marksView = (PapyrusMarksView) mPopupView;
            if (item.getBook().equals(marksView.getBook())) {
                marksView.reloadMarks();
            }
        }
    }

    @Override
    public void myBooksStorageDidUpdateLocationForItem(MyBooksStorage theStorage, MyBooksItem item, String episode) {
        if (isBookViewControllerPresented()) {
            PapyrusBookViewController bkc = getPresentedBookViewController();
            long location = item.getRecentLocationForEpisode(episode);
            // Both the book and the episode must match the presented book view.
            if (item.getBook().equals(bkc.getBook()) == true && StringUtils.isEqualToString(episode, bkc.getEpisode())) {
                bkc.didUpdateLocationForEpisode(location, episode);
            }
        }
    }

    @Override
    public void myBooksStorageWillStartDownloadItem(MyBooksStorage theStorage, MyBooksItem item, long size) {
        if (mDownloadingItem == item) {
            if (mThrobberView != null) {
                mThrobberView.setTotalSize((int) size);
            }
            mSuggestHelper.willStartDownloadItem(item);
        }
        updateCatalogView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request code 9001 go to GoogleIabHelper first. Anything it does not handle,
        // or any other code, goes to super.
        if (requestCode == 9001 && GoogleIabHelper.getInstance().handleActivityResult(resultCode, data)) {
            return;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // mMainController must be set by now. The sidebar is optional.
        mMainController.onConfigurationChanged();
        if (mSidebarController != null) {
            mSidebarController.onConfigurationChanged();
        }
        for (SubViewController svc : mSubViewControllers.values()) {
            svc.onConfigurationChanged();
        }
        // Popup controllers also need the new configuration, not just the registered subviews.
        for (SubViewController svc : mPopupControllers) {
            svc.onConfigurationChanged();
        }
    }

    public void openAdForIdentifier(String adIdentifier) {
        if (BKNetwork.isNetworkReachable() == false) {
            String noNetworkMsg = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
            alertMessage(noNetworkMsg);
            return;
        }

        String requestingMessage = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(requestingMessage);

        // The freeze stays up until the ad is presented. The ad is kept in mDeferredAd after it is
        // shown.
        mMainStore.queryAdForIdentifier(adIdentifier, true, new RunBlock() {
            @Override
            public void run(Object object) {
                final StoreAd ad = (StoreAd) object;
                presentAdViewController(ad);
                mDeferredAd = ad;
            }
        });
    }

    public void openAppForIdentifier(String identifier) {
        // E.g. "com.example" becomes "com.example.MainApp".
        String appIdentifier = String.format("%s.MainApp", identifier);
        final StoreCatalog catalog = mMainStore.getCatalogForIdentifier(appIdentifier);

        // A catalog with no version is fetched over the network, which needs a connection.
        // Otherwise it is shown right away.
        if (catalog.getVersion() == null) {
            if (BKNetwork.isNetworkReachable() == false) {
                String noNetworkMsg = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                alertMessage(noNetworkMsg);
                return;
            }

            String requestingMessage = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
            freezeWithMessage(requestingMessage);

            // The work runs after this call returns, so the freeze message can show before the
            // download starts.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    downloadCatalogImmediately(catalog);
                }
            });
        } else {
            // A catalog whose minor version is 0 is updated before it is shown.
            if (catalog.getMinorVersion() == 0) {
                mMainStore.updateCatalog(catalog);
            }
            didLoadCatalog(catalog);
        }
    }

    public void openArticleForIdentifier(String articleIdentifier) {
        final PapyrusArticle article = new PapyrusArticle(articleIdentifier);

        // Only "normal" articles are loaded without the network. Any other type, a null type
        // included, is downloaded.
        if (article.getType() != null && article.getType().equals("normal")) {
            if (article.isLoaded() == false) {
                String loadingMessage = BKResources.getLocalizedString(R.string.info_loading, "불러오는 중...");
                freezeWithMessage(loadingMessage);

                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        boolean done = article.reloadWithSettings();
                        if (done == true) {
                            didLoadArticle(article);
                        } else {
                            didFailToLoadArticle(article);
                        }
                        // Lifts the freeze whether the reload succeeded or failed.
                        unfreeze();
                    }
                });
            } else {
                didLoadArticle(article);
            }
        } else {
            if (BKNetwork.isNetworkReachable() == false) {
                String noNetworkMsg = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                alertMessage(noNetworkMsg);
                return;
            }

            String downloadingMessage = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중...");
            freezeWithProgressMessage(downloadingMessage);

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    downloadArticleImmediately(article);
                }
            });
        }
    }

    public void openBookForItem(final MyBooksItem item, final String episode, final boolean ignoreLocation) {
        // Recent books and reading history are recorded before loading, so they are recorded even
        // if the load fails.
        mRecentBooks.addItem(item);
        mRecentBooks.synchronize();
        mReadingHistory.recordReadingItem(item);
        mReadingHistory.synchronize();

        if (mBooksStorage.canItemSyncToCloud(item)) {
            // A location is saved only for a named episode; the item is synced either way.
            if (episode != null) {
                mBooksStorage.updateLocationForItem(item, episode);
            }
            mBooksStorage.syncItemImmediately(item);
            mBooksStorage.saveSyncQueue();
        }

        if (item.isBookLoaded() == false) {
            String loadingMessage = BKResources.getLocalizedString(R.string.info_loading, "불러오는 중...");
            freezeWithMessage(loadingMessage);

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    boolean done = item.loadBook();
                    if (done == true) {
                        didLoadBookForItem(item, episode, ignoreLocation);
                        // A previous book is closed only after the new one has loaded, and only
                        // when it is a different item.
                        if (mReadingItem != null && mReadingItem != item) {
                            closeReadingBook();
                        }
                        mReadingItem = item;
                        mReadingEpisode = episode;
                    } else {
                        didFailToLoadBookForItem(item);
                    }
                    // Runs whether loading succeeded or failed, so the freeze never outlives the
                    // attempt.
                    unfreeze();
                }
            });
        } else {
            didLoadBookForItem(item, episode, ignoreLocation);
            mReadingItem = item;
            mReadingEpisode = episode;
        }
    }

    public void openBookWithZippedFile(final String filePath) {
        String processingMessage = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
        freezeWithMessage(processingMessage);

        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                PapyrusBook book = PapyrusBook.createBookWithZippedFile(filePath);

                // A book with no version counts as an invalid file. The freeze is lifted here
                // because openBookForItem is never reached on this path.
                if (book.getVersion() == null) {
                    String invalidDataMsg = BKResources.getLocalizedString(R.string.msg_data_001, "잘못된 파일입니다.");
                    alertMessage(invalidDataMsg);
                    unfreeze();
                    return;
                }

                MyBooksItemList bookcase = mBookcaseStorage.getDefaultBookcase();
                MyBooksItem item = mBooksStorage.getItemForIdentifier(book.getIdentifier());
                item.setType(book.getType());
                item.setTitle(book.getTitle());
                item.setAuthor(book.getAuthor());
                item.setPublisher(book.getPublisher());
                // A book opened from a zipped file gets no expiry date.
                item.setExpiredDate(null);
                item.synchronize();

                // Checked first so the item appears in the default bookcase only once.
                if (mBookcaseStorage.containsItemInBookcase(item, bookcase) == false) {
                    mBookcaseStorage.addItemToBookcase(item, bookcase);
                    mBookcaseStorage.synchronize();
                }

                openBookForItem(item, null, false);
            }
        });
    }

    public void openCatalogForIdentifier(String identifier) {
        final StoreCatalog catalog = mMainStore.getCatalogForIdentifier(identifier);

        if (catalog.getVersion() == null) {
            if (BKNetwork.isNetworkReachable() == false) {
                String noNetworkMsg = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                alertMessage(noNetworkMsg);
                return;
            }

            String requestingMessage = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
            freezeWithMessage(requestingMessage);

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    downloadCatalogImmediately(catalog);
                }
            });
        } else {
            if (catalog.getMinorVersion() == 0) {
                mMainStore.updateCatalog(catalog);
            }
            didLoadCatalog(catalog);
        }
    }

    public void openFileWithFormat(StoreFile file, String format) {
        // Only "bxp" is opened; other formats are ignored. format must not be null.
        if (format.equals("bxp")) {
            openBookWithZippedFile(file.getPath());
        }
    }

    public void openPackageWithZippedFile(final String filePath) {
        String processingMessage = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
        freezeWithMessage(processingMessage);

        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                PapyrusPackage package1 = mPackageStorage.getPackageWithZippedFile(filePath);

                // A null package counts as an invalid file, and the freeze is lifted before
                // returning.
                if (package1 == null) {
                    String invalidDataMsg = BKResources.getLocalizedString(R.string.msg_data_001, "잘못된 파일입니다.");
                    alertMessage(invalidDataMsg);
                    unfreeze();
                    return;
                }

                mPackageStorage.installPackage(package1);

                String identifier = package1.getIdentifier();
                // Opens the installed package's app catalog, e.g. identifier "com.example" opens
                // "com.example.MainApp".
                openAppForIdentifier(identifier);
            }
        });
    }

    public void openURLWithTarget(Uri uri, String target) {
        PapyrusAppDelegate appDelegate = (BookAppBaseDelegate) BKAppDelegate.getSharedDelegate();

        // target must not be null. "browser" opens the URI outside the app; any other target goes
        // through the app delegate.
        if (target.equals("browser")) {
            BaseKit.openURL(uri);
        } else {
            appDelegate.openURL(uri);
        }
    }

    @Override
    public void paymentControllerDidFinishToProcessWithDataDict(PaymentViewBaseController paymentController, HashMap<String, Object> dataDict) {
        String processingMessage = BKResources.getLocalizedString(R.string.info_exchanging, "구매 처리 중...");
        freezeWithMessage(processingMessage);
        // The payment handler is used once and then cleared, so it must be set again before the
        // next payment.
        mHandlerForPayment.run(dataDict);
        mHandlerForPayment = null;
    }

    public void performActionForDataDict(HashMap<String, Object> dataDict) {
        final String action = BKHashMap.getStringForKey(dataDict, "action");
        // The "MainApp" catalog is updated first; the action, through a display unit named
        // "__ACTION__", runs against the catalog the data dict names, else the sub-view's own.
        final StoreCatalog catalog = mMainStore.getCatalogForIdentifier("MainApp");
        final DisplayUnit displayUnit = new DisplayUnit("__ACTION__", "catalog", catalog.getIdentifier(), dataDict);

        final HashMap<String, Object> dataParam = dataDict;
        RunBlock block = new RunBlock() {
            @Override
            public void run(Object result) {
                // The catalog is refreshed before the action unless the data dict sets
                // "needs-updating-catalog" to false.
                boolean needsForUpdatingCatalog = BKHashMap.getBoolForKey(dataParam, "needs-updating-catalog", true);
                if (needsForUpdatingCatalog == true) {
                    downloadCatalogWithHandler(catalog, new RunBlock() {
                        @Override
                        public void run(Object result) {
                            performActionForDisplayUnit(action, displayUnit, null);
                        }
                    });
                } else {
                    performActionForDisplayUnit(action, displayUnit, null);
                }
            }
        };

        // Before initialization finishes, the action is queued in mInitialHandlers instead of
        // running now.
        if (mInitializeDone == false) {
            mInitialHandlers.add(block);
        } else {
            block.run(null);
        }
    }

    public void performActionForDisplayUnit(String action, DisplayUnit unit, StoreCatalog catalog) {
        final HashMap<String, Object> params = new HashMap<String, Object>();

        String subView = getSubViewForDisplayUnit(unit);
        boolean switching = BKHashMap.getBoolForKey(unit.getDataDict(), "switch-subview", false);

        boolean closeBook = BKHashMap.getBoolForKey(unit.getDataDict(), "close-book");
        long delay = 10;

        // Uses the "params" entry when present, otherwise the whole data dict.
        HashMap<String, Object> srcParams = BKHashMap.getParamsForKey(unit.getDataDict(), "params", unit.getDataDict());
        PapyrusActionParams actionParams = new PapyrusDataActionParams(srcParams);
        if (catalog != null) {
            actionParams.setValueForProperty("catalog", catalog.getIdentifier());
        }
        // Any action other than "subview" runs in the current subview.
        if (action.equals("subview") == false) {
            actionParams.setValueForProperty("subview", "__CURRENT__");
        }

        params.put("subview", subView);
        params.put("action", action);
        params.put("params", actionParams);

        if (closeBook == true && isBookViewControllerPresented() == true) {
            dismissViewController(false);
            // Dismissing the book view takes time, so the action waits 300 instead of 10 before it
            // is queued.
            delay = 300;
        }
        // A switch job is queued only when "switch-subview" is set and the target subview is
        // neither the current one nor the topmost popup's. It is queued at once, while the action
        // waits for the delay.
        if (subView != null && subView.equals(mCurrentSubView) == false) {
            SubViewController popupController = (SubViewController) BKArrayList.getLastObject(mPopupControllers);
            if (popupController == null || subView.equals(popupController.getSubView()) == false) {
                if (switching) {
                    mJobQueue.addJobNamed("MainView:SwitchToSubView", subView);
                }
            }
        }

        BaseKit.performBlockAfterDelay(delay, new Runnable() {
            @Override
            public void run() {
                mJobQueue.addJobNamed("StoreView:PerformAction", params);
            }
        });
    }

    public void performActionForNotification(StoreNotification notification) {}

    public void performActionWhenDoneForFile(StoreFile file) {
        // Files without an action-when-done trigger nothing.
        if (file.getActionWhenDone() != null) {
            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            dataDict.put("action", file.getActionWhenDone());
            // file.getURL() must not be null here.
            dataDict.put("url", file.getURL().toString());
            dataDict.put("filename", file.getFilename());
            dataDict.put("path", file.getPath());
            if (file.getParamsWhenDone() != null) {
                // These params are merged last, so they can overwrite action, url, filename or
                // path.
                dataDict.putAll(file.getParamsWhenDone());
            }
            performActionForDataDict(dataDict);
        }
    }

    protected void performActionWhenDoneWithResult(HashMap<String, Object> result) {
        SubViewController svc = getTopmostSubViewController();
        // Forwards only when the topmost controller is a store view.
        if (svc instanceof StoreViewBaseController) {
            ((StoreViewBaseController) svc).performActionWhenDoneWithResult(null);
        }
    }

    /*
     * description for params
     * - purchase
     *    product: (string) productId
     *    products: (array) productIdList
     *    purchase-popup: (string) popupId
     *    purchase-popup-params: (map) params for popup view
     *    allows-expiry: (boolean: YES)
     *    store: (string: "jalsavo")
     *    points: (string) points
     * - preview
     *    product: (string) productId
     *    item: (string) itemId
     * - open
     *    item: (string) itemId
     *    filename: (string)
     *    url: (string)
     *    format: (string: "bxp")
     * - update
     *    item: (string) itemId
     * - download
     *    item: (string) itemId
     *    filename: (string)
     *    url: (string)
     *    freezes: (boolean: NO)
     * - import
     *    format: (string: "bxp") bxp | jam
     * - export
     *    format: (string: "url") url | jam
     * - event
     *    event: (string) eventId
     * - wishlist
     *    item: (string) item
     * - notification
     *    notification: (string) notificationId
     * - notification-cancel
     *    notification: (string) notificationId
     * - app
     *    app: (string) packageId
     *    channel: (string) channelId
     *    url: (string)
     * - ad
     *    ad: (string) advertisementId
     * - link
     *    url: (string)
     * - article
     *    article: (string) articleId
     * - contents
     * - marks
     */

    public void performActionWithParams(String action, final PapyrusActionParams params, final StoreCatalog catalog) {
        // Actions are matched by exact string in this chain. An unknown action does nothing, and
        // action must not be null because equals is called on it. Done actions and scripts are
        // registered with the schedule calls and fired by the perform calls, either in the same
        // call or later.
        if (action.equals("subview")) {
            String subview = params.valueForProperty("subview");
            if (subview != null) {
                // Subviews default to "embed". Only "popup" presents one; any other target embeds.
                String target = params.valueForProperty("target", "embed");
                if (target.equals("popup")) {
                    presentSubView(subview);
                } else {
                    setSubView(subview);
                }
            }
        }
        else if (action.equals("subview-back")) {
            // Dismisses only while a popup is showing.
            if (mPopupControllers.size() > 0)
                dismissPopupViewController();
        }
        else if (action.equals("purchase")) {
            String productId = params.valueForProperty("product");
            if (productId != null) {
                // The single-product path queries even when offline, passing the current
                // reachability as the flag. The network is required only right before buying.
                queryProductForIdentifier(productId, BKNetwork.isNetworkReachable(), new RunBlock() {
                    public void run(Object result) {
                        StoreProduct product = (StoreProduct)result;
                        // A reward product from the params replaces the queried product for the
                        // ownership check; with none, the queried product is used. The eager
                        // purchase branch further down still checks preconditions for, and buys,
                        // the queried product.
                        StoreProduct productToPurchase = getRewardProductForParams(params);
                        if (productToPurchase == null)
                            productToPurchase = product;
                        boolean allowsExpiry = params.boolValueForProperty("allows-expiry", true);
                        final boolean ignoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
                        boolean shouldPurchase = true;
                        // Consumables and subscriptions always take the purchase path. Other
                        // products are bought only if their items are not already among the
                        // purchased products; "allows-expiry" (default YES) is passed to that
                        // check.
                        if (!productToPurchase.consumable() && !productToPurchase.isSubscription()) {
                            shouldPurchase = !containsItemsForProductInPurchasedProducts(productToPurchase, allowsExpiry);
                            // When the queried product is consumable but the product to buy is
                            // not, an existing purchase of the latter also blocks buying it again.
                            if (product.consumable()) {
                                if (isProductPurchased(productToPurchase))
                                    shouldPurchase = false;
                            }
                        }
                        // Already owned: the product's items are restored instead of bought, then
                        // the main item is opened or downloaded. A product without a main item is
                        // only restored.
                        if (shouldPurchase == false) {
                            // productToPurchase is reassigned above, so it is not effectively
                            // final and the callbacks cannot capture it. This final copy exists
                            // for that capture.
                            final StoreProduct productToItemsInPurchasedProducts = productToPurchase;
                            queryItemListForIdentifiers((ArrayList<String>)BKArrayList.safeArray(productToPurchase.getItems())
                                                        , false
                                                        , new RunBlock() {
                                                            public void run(Object result) {
                                                                final ArrayList<StoreItem> itemList = (ArrayList<StoreItem>)result;
                                                                querySeriesListForItems(itemList, new RunBlock() {
                                                                    public void run(Object result) {
                                                                        restoreItems(itemList, ignoreAddingItems, null);

                                                                        if (productToItemsInPurchasedProducts.hasMainItem()) {
                                                                            StoreItem item = mMainStore.getItemForIdentifier(productToItemsInPurchasedProducts.getMainItem());
                                                                            StoreProduct purchasedProduct = getPurchasedProductContainsItem(item);
                                                                            final MyBooksItem mainItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
                                                                            final String episode = params.valueForProperty("episode");
                                                                            // The book opens now if it is already downloaded. It
                                                                            // is downloaded at once under a freeze if the
                                                                            // purchased product is instant. Otherwise the item
                                                                            // goes through the download queue.
                                                                            if (purchasedProduct.instantItem() || mainItem.hasValidBook()) {
                                                                                // An expired item stops here with an alert, even
                                                                                // when its book is on the device.
                                                                                if (mainItem.expired()) {
                                                                                    String message = BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_026, "이용기간이 만료되었습니다.");
                                                                                    alertMessage(message);
                                                                                    return;
                                                                                }
                                                                                if (mainItem.hasValidBook()) {
                                                                                    openBookForItem(mainItem, episode, false);
                                                                                } else {
                                                                                    if (BKNetwork.isNetworkReachable()) {
                                                                                        String message = BKResources.getLocalizedString(AppResourceIds.string.info_downloading, "다운로드 중...");
                                                                                        freezeWithProgressMessage(message);
                                                                                        // The download runs in a block delayed by 10 through
                                                                                        // performBlockAfterDelay, so it starts after the
                                                                                        // freeze message has been set up.
                                                                                        BaseKit.performBlockAfterDelay(10, new Runnable() {
                                                                                            public void run() {
                                                                                                downloadItemImmediately(mainItem);
                                                                                            }
                                                                                        });
                                                                                        // Assigned in this same call, before the delayed
                                                                                        // block runs, so they already name the book and
                                                                                        // episode to open when the download begins.
                                                                                        mItemToOpen = mainItem;
                                                                                        mEpisodeToOpen = episode;
                                                                                        mIgnoreLocationWhenOpen = false;
                                                                                    } else {
                                                                                        String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
                                                                                        alertMessage(message);
                                                                                    }
                                                                                }
                                                                            } else {
                                                                                // An item already in the download queue offers to
                                                                                // cancel instead of being queued a second time.
                                                                                if (mBooksStorage.containsItemInDownloadQueue(mainItem)) {
                                                                                    promptToCancelDownloadingItem(mainItem);
                                                                                } else {
                                                                                    scheduleDownloadingItem(mainItem);
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        });
                        } else {
                            // eager purchase
                            String popupId = params.valueForProperty("purchase-popup");
                            // A purchase popup takes precedence. Nothing is bought here, and
                            // neither preconditions nor the network are checked.
                            if (popupId != null) {
                                HashMap<String, Object> popupParams = (HashMap<String, Object>)params.paramsForProperty("purchase-popup-params");
                                presentPopupViewForIdentfier(popupId, catalog, popupParams);
                            } else {
                                // Preconditions are checked before reachability, so guidance is
                                // shown even offline.
                                if (satisfiesPreconditionsForProduct(product) == false) {
                                    guideToSatisfyPreconditionsForProduct(product, params);
                                } else {
                                    if (BKNetwork.isNetworkReachable() == false) {
                                        String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
                                        alertMessage(message);
                                    } else {
                                        PricingProduct pricingProduct = getPricingProductForParams(params);
                                        purchaseProduct(product, pricingProduct);
                                        // The done action and script are only scheduled here, not
                                        // performed in this call. mIgnoreAddingItems keeps this
                                        // request's "ignore-adding-items" value after the call
                                        // returns.
                                        scheduleActionWhenDoneWithParams(params);
                                        scheduleScriptWhenDoneWithParams(params);
                                        mIgnoreAddingItems = ignoreAddingItems;
                                    }
                                }
                            }
                        }
                    }
                });
            } else {
                // "products" is read only when "product" is absent.
                final ArrayList<String> productList = params.valuesForProperty("products");
                if (productList != null) {
                    final String popupId = params.valueForProperty("purchase-popup");
                    if (popupId != null) {
                        HashMap<String, Object> popupParams = (HashMap<String, Object>)params.paramsForProperty("purchase-popup-params");
                        presentPopupViewForIdentfier(popupId, catalog, popupParams);
                    } else {
                        // Unlike the single-product path, the list path needs the network before
                        // it even queries the products.
                        if (BKNetwork.isNetworkReachable()) {
                            queryProductListForIdentifiers(productList, true, new RunBlock() {
                                public void run(Object result) {
                                    ArrayList<StoreProduct> products = (ArrayList<StoreProduct>)result;
                                    String storeId = params.valueForProperty("store", "jalsavo");
                                    String pointsId = params.valueForProperty("points");
                                    // A missing or unknown points id falls back to the default
                                    // points.
                                    StorePoints points = (pointsId != null) ? mMainStore.getPointsForIdentifier(pointsId) : null;
                                    points = (points != null) ? points : mMainStore.getDefaultPoints();
                                    boolean ignoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
                                    // One product failing its preconditions cancels the whole
                                    // list. Guidance is shown for the first such product only, and
                                    // nothing is bought or scheduled.
                                    for (StoreProduct product : products) {
                                        if (satisfiesPreconditionsForProduct(product) == false) {
                                            guideToSatisfyPreconditionsForProduct(product, params);
                                            return;
                                        }
                                    }
                                    purchaseProductList(products, storeId, points);
                                    scheduleActionWhenDoneWithParams(params);
                                    scheduleScriptWhenDoneWithParams(params);
                                    mIgnoreAddingItems = ignoreAddingItems;
                                }
                            });
                        } else {
                            alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다."));
                        }
                    }
                }
            }
        }
        else if (action.equals("preview")) {
            String productId = params.valueForProperty("product");
            if (productId != null) {
                queryProductForIdentifier(productId, false, new RunBlock() {
                    public void run(Object result) {
                        StoreProduct product = (StoreProduct)result;
                        // An unknown product ends the preview silently.
                        if (product == null)
                            return;
                        queryItemListForIdentifiers(BKArrayList.safeArray(product.getItems()), false, new RunBlock() {
                            public void run(Object result) {
                                final ArrayList<StoreItem> itemList = (ArrayList<StoreItem>)result;
                                querySeriesListForItems(itemList, new RunBlock() {
                                    public void run(Object result) {
                                        boolean ignoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
                                        previewItems(itemList, ignoreAddingItems, null);
                                    }
                                });
                            }
                        });
                    }
                });
            } else {
                final String itemId = params.valueForProperty("item");
                if (itemId != null) {
                    queryItemForIdentifier(itemId, false, new RunBlock() {
                        public void run(Object result) {
                            final StoreItem item = (StoreItem)result;
                            querySeriesListForItems(BKArrayList.getArrayWithObjects(item), new RunBlock() {
                                public void run(Object result) {
                                    final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
                                    String episode = params.valueForProperty("episode");
                                    boolean ignoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
                                    // The item is previewed first, then its book is opened or
                                    // downloaded at once. Unlike "open", there is no expiry check
                                    // here, and location is never ignored.
                                    previewItems(BKArrayList.getArrayWithObjects(item), ignoreAddingItems, null);
                                    if (booksItem.hasValidBook()) {
                                        openBookForItem(booksItem, episode, false);
                                    } else {
                                        if (BKNetwork.isNetworkReachable()) {
                                            String message = BKResources.getLocalizedString(AppResourceIds.string.info_downloading, "다운로드 중");
                                            freezeWithProgressMessage(message);
                                            BaseKit.performBlockAfterDelay(10, new Runnable() {
                                                public void run() {
                                                    downloadItemImmediately(booksItem);
                                                }
                                            });
                                            mItemToOpen = booksItem;
                                            mEpisodeToOpen = episode;
                                            mIgnoreLocationWhenOpen = false;
                                        } else {
                                            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
                                            alertMessage(message);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }
        else if (action.equals("open")) {
            String identifier = params.valueForProperty("item");
            if (identifier != null) {
                queryItemForIdentifier(identifier, false, new RunBlock() {
                    public void run(Object result) {
                        StoreItem item = (StoreItem)result;
                        // An unknown item ends the action silently.
                        if (item == null)
                            return;
                        // The products the store names with the item are asked for first, as for "download": the
                        // check below needs the item's product, which no page may have asked for yet.
                        queryProductListForIdentifiers(BKHashMap.<String>getSafeArrayForKey(item.getDataDict(), "products"), false, new RunBlock() {
                            public void run(Object products) {
                                querySeriesListForItems(BKArrayList.getArrayWithObjects(item), new RunBlock() {
                                    public void run(Object result) {
                                        StoreProduct product = mMainStore.getProductForItem(item);
                                        // An item the store does not know has no product: the action ends silently.
                                        if (product == null)
                                            return;
                                        MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
                                        String episode = params.valueForProperty("episode");
                                        boolean ignoreLocation = params.boolValueForProperty("ignore-location", false);
                                        boolean ignoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
                                        // Same restore rule as "download". A consumable with a main item
                                        // is always restored. A consumable without one is restored only
                                        // when it is not among the purchased products. Other products are
                                        // never restored here.
                                        boolean shouldRestore = false;
                                        if (product.consumable()) {
                                            if (product.hasMainItem()) {
                                                shouldRestore = true;
                                            } else {
                                                ArrayList<StoreProduct> purchasedProducts = mMainStore.getItemsForPurchasedProducts();
                                                if (!mMainStore.containsProductInArray(product, purchasedProducts))
                                                    shouldRestore = true;
                                            }
                                        }
                                        if (shouldRestore) {
                                            restoreItems(BKArrayList.getArrayWithObjects(item), ignoreAddingItems, null);
                                        }
                                        // Expiry is checked after any restore and before opening, so an
                                        // expired item alerts even when its book is on the device.
                                        if (booksItem.expired()) {
                                            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_026, "이용기간이 만료되었습니다.");
                                            alertMessage(message);
                                            return;
                                        }
                                        if (booksItem.hasValidBook()) {
                                            openBookForItem(booksItem, episode, ignoreLocation);
                                        } else {
                                            if (BKNetwork.isNetworkReachable()) {
                                                String message = BKResources.getLocalizedString(AppResourceIds.string.info_downloading, "다운로드 중");
                                                freezeWithProgressMessage(message);
                                                BaseKit.performBlockAfterDelay(10, new Runnable() {
                                                    public void run() {
                                                        downloadItemImmediately(booksItem);
                                                    }
                                                });
                                                mItemToOpen = booksItem;
                                                mEpisodeToOpen = episode;
                                                // Unlike "purchase" and "preview", "ignore-location" from
                                                // the params is carried over to the deferred open.
                                                mIgnoreLocationWhenOpen = ignoreLocation;
                                            } else {
                                                String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
                                                alertMessage(message);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            } else {
                String filename = params.valueForProperty("filename");
                if (filename != null) {
                    String basePath = getBasePathForCatalogWithParams(catalog, params);
                    final StoreFile file = mFileStorage.getFileForFilename(filename, basePath, catalog);
                    // Files open as "bxp" unless a format is given.
                    String format = params.valueForProperty("format", "bxp");

                    // URL and needs-unzip are reassigned from these params on every request,
                    // before the validity check and any download.
                    file.setURL(params.URLForProperty("url"));
                    file.setNeedsUnzip(params.boolValueForProperty("needs-unzip", false));
                    if (file.isValid() == false) {
                        if (BKNetwork.isNetworkReachable()) {
                            String message = BKResources.getLocalizedString(AppResourceIds.string.info_downloading, "다운로드 중");
                            freezeWithProgressMessage(message);
                            BaseKit.performBlockAfterDelay(10, new Runnable() {
                                public void run() {
                                    downloadFileImmediately(file);
                                }
                            });
                            // Set in the same call, before the delayed download starts.
                            mFileToOpen = file;
                            mFormatToOpen = format;
                        } else {
                            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
                            alertMessage(message);
                        }
                    } else {
                        openFileWithFormat(file, format);
                    }
                }
            }
        }
        else if (action.equals("update")) {
            String identifier = params.valueForProperty("item");
            if (identifier != null) {
                // The MyBooks entry is fetched up front. The store query is used only to load the
                // item's series before the queue toggle.
                final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(identifier);
                queryItemForIdentifier(identifier, false, new RunBlock() {
                    public void run(Object result) {
                        StoreItem item = (StoreItem)result;
                        querySeriesListForIdentifiers(BKArrayList.safeArray(item.getSeries())
                                                      , false
                                                      , new RunBlock() {
                                                          public void run(Object result) {
                                                              if (mBooksStorage.containsItemInDownloadQueue(booksItem)) {
                                                                  promptToCancelDownloadingItem(booksItem);
                                                              } else {
                                                                  scheduleDownloadingItem(booksItem);
                                                              }
                                                          }
                                                      });
                    }
                });
            }
        }
        else if (action.equals("download")) {
            String identifier = params.valueForProperty("item");
            if (identifier != null) {
                final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(identifier);
                queryItemForIdentifier(identifier, false, new RunBlock() {
                    public void run(Object result) {
                        StoreItem item = (StoreItem)result;
                        if (item == null)
                            return;
                        // The products the store names with the item are asked for first: the check below needs
                        // the item's product, which no page may have asked for yet.
                        queryProductListForIdentifiers(BKHashMap.<String>getSafeArrayForKey(item.getDataDict(), "products"), false, new RunBlock() {
                            public void run(Object products) {
                                querySeriesListForItems(BKArrayList.getArrayWithObjects(item), new RunBlock() {
                                    public void run(Object result) {
                                        boolean ignoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
                                        boolean shouldRestore = false;
                                        StoreProduct product = mMainStore.getProductForItem(item);
                                        if (product == null)
                                            return;
                                        if (product.consumable()) {
                                            if (product.hasMainItem()) {
                                                shouldRestore = true;
                                            } else {
                                                ArrayList<StoreProduct> purchasedProducts = mMainStore.getItemsForPurchasedProducts();
                                                if (!mMainStore.containsProductInArray(product, purchasedProducts))
                                                    shouldRestore = true;
                                            }
                                        }
                                        if (shouldRestore) {
                                            restoreItems(BKArrayList.getArrayWithObjects(item), ignoreAddingItems, null);
                                        }
                                        // A book that is already valid is left alone: nothing is queued,
                                        // downloaded or alerted.
                                        if (!booksItem.hasValidBook()) {
                                            if (BKNetwork.isNetworkReachable()) {
                                                // "freezes" defaults to NO for downloads. Without it, the
                                                // item goes through the download queue instead of an
                                                // immediate download.
                                                if (params.boolValueForProperty("freezes", false)) {
                                                    String message = BKResources.getLocalizedString(AppResourceIds.string.info_downloading, "다운로드 중");
                                                    freezeWithProgressMessage(message);
                                                    BaseKit.performBlockAfterDelay(10, new Runnable() {
                                                        public void run() {
                                                            downloadItemImmediately(booksItem);
                                                        }
                                                    });
                                                } else {
                                                    if (mBooksStorage.containsItemInDownloadQueue(booksItem)) {
                                                        promptToCancelDownloadingItem(booksItem);
                                                    } else {
                                                        scheduleDownloadingItem(booksItem);
                                                    }
                                                }
                                            } else {
                                                String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
                                                alertMessage(message);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            } else {
                final String filename = params.valueForProperty("filename");
                if (filename != null) {
                    String basePath = getBasePathForCatalogWithParams(catalog, params);
                    final StoreFile file = getFileStorage().getFileForFilename(filename, basePath, catalog);
                    file.setURL(params.URLForProperty("url"));
                    file.setNeedsUnzip(params.boolValueForProperty("needs-unzip", false));
                    // Same rule for files. The queued branch does not check reachability.
                    if (params.boolValueForProperty("freezes", false)) {
                        if (BKNetwork.isNetworkReachable()) {
                            String message = BKResources.getLocalizedString(AppResourceIds.string.info_downloading, "다운로드 중");
                            freezeWithProgressMessage(message);
                            BaseKit.performBlockAfterDelay(10, new Runnable() {
                                public void run() {
                                    downloadFileImmediately(file);
                                }
                            });
                        } else {
                            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
                            alertMessage(message);
                        }
                    } else {
                        if (mFileStorage.containsFileInDownloadQueue(file)) {
                            promptToCancelDownloadingFile(file);
                        } else {
                            scheduleDownloadingFile(file);
                        }
                    }
                }
            }
        }
        else if (action.equals("import")) {
            // A null path ends the import silently. A format other than "bxp" or "jam" does
            // nothing.
            String path = getFilePathForCatalogWithParams(catalog, params);
            if (path != null) {
                String format = params.valueForProperty("format", "bxp");
                if (format.equals("bxp")) {
                    importBookForItemWithZippedFile(path, new RunBlock() {
                        public void run(Object result) {
                            // Scheduling and then performing at once fires the done action and
                            // script as soon as the import handler runs, with a null result.
                            scheduleActionWhenDoneWithParams(params);
                            performActionWhenDoneWithResult(null);
                            scheduleScriptWhenDoneWithParams(params);
                            performScriptWhenDoneWithResult(null);
                        }
                    });
                } else if (format.equals("jam")) {
                    importPackageWithZippedFile(path, new RunBlock() {
                        public void run(Object result) {
                            scheduleActionWhenDoneWithParams(params);
                            performActionWhenDoneWithResult(null);
                            scheduleScriptWhenDoneWithParams(params);
                            performScriptWhenDoneWithResult(null);
                        }
                    });
                }
            }
        }
        else if (action.equals("export")) {
            String path = getFilePathForCatalogWithParams(catalog, params);
            if (path != null) {
                String format = params.valueForProperty("format", "url");
                if (format.equals("url")) {
                    exportURLAtPath(path, new RunBlock() {
                        public void run(Object result) {
                            Uri url = (Uri)result;
                            HashMap<String, Object> resultParams = new HashMap<String, Object>();
                            // The exported URL goes to both the done action and the done script
                            // under the key "url".
                            resultParams.put("url", url.toString());
                            scheduleActionWhenDoneWithParams(params);
                            performActionWhenDoneWithResult(resultParams);
                            scheduleScriptWhenDoneWithParams(params);
                            performScriptWhenDoneWithResult(resultParams);
                        }
                    });
                } else if (format.equals("jam")) {
                    String appId = params.valueForProperty("app");
                    PapyrusPackage papyrusPackage = null;
                    // A "jam" export needs an "app" id naming a stored package. Otherwise nothing
                    // is exported and no done action is scheduled.
                    if (appId != null) {
                        papyrusPackage = getPackageStorage().getPackageForIdentifier(appId);
                    }
                    if (papyrusPackage != null) {
                        exportPackageToPath(papyrusPackage, path, new RunBlock() {
                            public void run(Object result) {
                                scheduleActionWhenDoneWithParams(params);
                                performActionWhenDoneWithResult(null);
                                scheduleScriptWhenDoneWithParams(params);
                                performScriptWhenDoneWithResult(null);
                            }
                        });
                    }
                }
            }
        }
        else if (action.equals("remove")) {
            String identifier = params.valueForProperty("item");
            if (identifier != null) {
                final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(identifier);
                // "prompts" defaults to YES. With a prompt, the done action and script are only
                // scheduled, not performed in this call. Without one, the removal happens now and
                // they fire immediately.
                if (params.boolValueForProperty("prompts", true)) {
                    promptToRemoveItem(booksItem);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                } else {
                    // The item is removed from the default bookcase.
                    removeItemsInBookcase(BKArrayList.getArrayWithObjects(booksItem), mBookcaseStorage.getDefaultBookcase());
                    scheduleActionWhenDoneWithParams(params);
                    performActionWhenDoneWithResult(null);
                    scheduleScriptWhenDoneWithParams(params);
                    performScriptWhenDoneWithResult(null);
                }
            } else {
                String filename = params.valueForProperty("filename");
                if (filename != null) {
                    String basePath = getBasePathForCatalogWithParams(catalog, params);
                    final StoreFile file = mFileStorage.getFileForFilename(filename, basePath, catalog);
                    // Same prompt rule as for items.
                    if (params.boolValueForProperty("prompts", true)) {
                        promptToRemoveFile(file);
                        scheduleActionWhenDoneWithParams(params);
                        scheduleScriptWhenDoneWithParams(params);
                    } else {
                        removeFiles(BKArrayList.getArrayWithObjects(file));
                        scheduleActionWhenDoneWithParams(params);
                        performActionWhenDoneWithResult(null);
                        scheduleScriptWhenDoneWithParams(params);
                        performScriptWhenDoneWithResult(null);
                    }
                }
            }
        }
        else if (action.equals("discard-book")) {
            String identifier = params.valueForProperty("item");
            if (identifier != null) {
                final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(identifier);
                // Same prompt rule as "remove".
                if (params.boolValueForProperty("prompts", true)) {
                    promptToDiscardBookForItem(booksItem);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                } else {
                    discardBookForItems(BKArrayList.getArrayWithObjects(booksItem));
                    scheduleActionWhenDoneWithParams(params);
                    performActionWhenDoneWithResult(null);
                    scheduleScriptWhenDoneWithParams(params);
                    performScriptWhenDoneWithResult(null);
                }
            }
        }
        else if (action.equals("cancel")) {
            // Only one pending operation is cancelled, checked in this order: item, file,
            // catalogs, article.
            if (mDownloadingItem != null) {
                // A queued item that is not yet downloading is only dequeued. cancelDownloading is
                // called only for the active download.
                if (mBooksStorage.isDownloadingItem(mDownloadingItem)) {
                    mBooksStorage.cancelDownloading();
                }
                mBooksStorage.removeItemInDownloadQueue(mDownloadingItem);
                // Saving after the removal keeps the cancelled item out of the persisted queue.
                mBooksStorage.saveDownloadQueue();
                // Puts back the delegate kept in mLastBooksStorageDelegate.
                mBooksStorage.setDelegate(mLastBooksStorageDelegate);
                mDownloadingItem = null;
                updateCatalogView();
                unfreeze();
            } else if (mDownloadingFile != null) {
                if (mFileStorage.isDownloadingFile(mDownloadingFile)) {
                    mFileStorage.cancelDownloading();
                }
                mFileStorage.removeFileInDownloadQueue(mDownloadingFile);
                mFileStorage.saveDownloadQueue();
                // Puts back the delegate kept in mLastFileStorageDelegate.
                mFileStorage.setDelegate(mLastFileStorageDelegate);
                mDownloadingFile = null;
                updateCatalogView();
                unfreeze();
            } else if (mDownloadingCatalogs != null) {
                for (StoreCatalog menuCatalog : mDownloadingCatalogs) {
                    mMainStore.cancelUpdatingCatalog(menuCatalog);
                }
                mDownloadingCatalogs = null;
                updateCatalogView();
                unfreeze();
            } else if (mDownloadingArticle != null) {
                mArticleStore.cancelDownloadingArticle(mDownloadingArticle.getIdentifier());
                mDownloadingArticle = null;
                updateCatalogView();
                unfreeze();
            }
        }
        else if (action.equals("restore")) {
            if (BKNetwork.isNetworkReachable() == false) {
                alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다."));
            } else {
                // "freezes" defaults to YES here, unlike "download".
                if (params.boolValueForProperty("freezes", true)) {
                    String message = BKResources.getLocalizedString(AppResourceIds.string.info_restoring_purchases, "구매 복원중...");
                    freezeWithMessage(message);
                }
                // Purchases, memberships and points are all re-queried. mRestoringPurchases is set
                // only after the three calls.
                mMainStore.restorePurchases();
                mMainStore.inquireMemberships();
                mMainStore.inquirePoints();
                mRestoringPurchases = true;
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
                mIgnoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
            }
        }
        else if (action.equals("event")) {
            if (BKNetwork.isNetworkReachable() == false) {
                alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다."));
            } else {
                String identifier = params.valueForProperty("event");
                if (identifier != null) {
                    queryEventForIdentifier(identifier, new RunBlock() {
                        public void run(Object result) {
                            StoreEvent event = (StoreEvent)result;
                            promptEvent(event);
                            scheduleActionWhenDoneWithParams(params);
                            scheduleScriptWhenDoneWithParams(params);
                            // Set only when the event query calls back, unlike the synchronous
                            // branches.
                            mIgnoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
                        }
                    });
                }
            }
        }
        else if (action.equals("coupon")) {
            if (BKNetwork.isNetworkReachable() == false) {
                alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다."));
            } else {
                // With no coupon in the params, the coupon form is shown instead.
                StoreCoupon coupon = getCouponForParams(params);
                if (coupon != null) {
                    if (params.boolValueForProperty("freezes", true)) {
                        String message = BKResources.getLocalizedString(AppResourceIds.string.info_registering_coupon, "쿠폰 등록 중...");
                        freezeWithMessage(message);
                    }
                    mMainStore.registerCoupon(coupon);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                    mIgnoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
                } else {
                    presentCouponForm();
                }
            }
        }
        else if (action.equals("token")) {
            if (BKNetwork.isNetworkReachable() == false) {
                alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다."));
            } else {
                StoreToken token = getTokenForParams(params);
                if (token != null) {
                    if (params.boolValueForProperty("freezes", true)) {
                        String message = BKResources.getLocalizedString(AppResourceIds.string.info_processing, "처리 중...");
                        freezeWithMessage(message);
                    }
                    mMainStore.processToken(token);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                    mIgnoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
                }
            }
        }
        else if (action.equals("invoice")) {
            // Invoices are processed without a reachability check.
            PaymentInvoice invoice = getInvoiceForParams(params);
            if (invoice != null) {
                if (params.boolValueForProperty("freezes", true)) {
                    String message = BKResources.getLocalizedString(AppResourceIds.string.info_processing, "처리 중...");
                    freezeWithMessage(message);
                }
                mMainStore.processInvoice(invoice);
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
                mIgnoreAddingItems = params.boolValueForProperty("ignore-adding-items", ignoresAddingItems());
            }
        }
        else if (action.equals("wishlist")) {
            String identifier = params.valueForProperty("item");
            if (identifier != null) {
                queryItemForIdentifier(identifier, false, new RunBlock() {
                    public void run(Object result) {
                        StoreItem item = (StoreItem)result;
                        // A duplicate leaves the wish list unchanged and only shows a message.
                        if (mWishList.containsItem(item)) {
                            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_wishlist_002, "이미 위시리스트에 들어있습니다.");
                            showMessage(message);
                        } else {
                            mWishList.addItem(item);
                            updateCatalogView();
                            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_wishlist_001, "위시리스트에 저장되었습니다.");
                            showMessage(message);
                        }
                    }
                });
            }
        }
        else if (action.equals("notification")) {
            String identifier = params.valueForProperty("notification");
            if (identifier != null) {
                queryNotificationForIdentifier(identifier, new RunBlock() {
                    public void run(Object result) {
                        StoreNotification notification = (StoreNotification)result;
                        ArrayList<NotificationDate> notificationDates = getNotificationDatesForParams(params);
                        // Without dates nothing is scheduled, but the confirmation is still shown.
                        if (notificationDates != null)
                            mMainStore.scheduleNotificationWithDates(notification, notificationDates);
                        String message = BKResources.getLocalizedString(AppResourceIds.string.msg_notification_001, "로컬 알림이 등록되었습니다.");
                        showMessage(message);
                    }
                });
            }
        }
        else if (action.equals("notification-cancel")) {
            String identifier = params.valueForProperty("notification");
            if (identifier != null) {
                queryNotificationForIdentifier(identifier, new RunBlock() {
                    public void run(Object result) {
                        StoreNotification notification = (StoreNotification)result;
                        mMainStore.cancelNotification(notification);
                        String message = BKResources.getLocalizedString(AppResourceIds.string.msg_notification_002, "로컬 알림이 취소되었습니다.");
                        showMessage(message);
                    }
                });
            }
        }
        else if (action.equals("contents")) {
            String identifier = params.valueForProperty("item");
            if (identifier != null) {
                final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(identifier);
                // Contents need a downloaded book. Otherwise an alert is shown and nothing opens.
                if (!booksItem.hasValidBook()) {
                    alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_027, "도서 다운로드가 필요합니다."));
                    return;
                }
                presentContentsViewForItem(booksItem);
            }
        }
        else if (action.equals("marks")) {
            String identifier = params.valueForProperty("item");
            if (identifier != null) {
                final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(identifier);
                // Marks need a downloaded book, as contents do.
                if (!booksItem.hasValidBook()) {
                    alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_027, "도서 다운로드가 필요합니다."));
                    return;
                }
                presentMarksViewForItem(booksItem);
            }
        }
        else if (action.equals("app")) {
            String identifier = params.valueForProperty("app");
            Uri uri = params.URLForProperty("url");
            // Either an app id or a URL is enough here. With no id, shouldUpdate stays true and
            // the URL is non-null, so the download branch is always taken. The
            // openAppForIdentifier branch below is therefore only reached with a non-null
            // identifier.
            if (identifier != null || uri != null) {
                boolean shouldUpdate = true;
                if (identifier != null)
                    shouldUpdate = shouldUpdateAppForIdentifierWithParams(identifier, params);
                if (uri != null && shouldUpdate) {
                    String directory = BKString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Downloads");
                    if (identifier == null)
                        identifier = BKString.md5String(uri.toString());
                    final StoreFile file = mFileStorage.getFileForFilename(identifier, directory, catalog);
                    file.setURL(params.URLForProperty("url"));
                    if (BKNetwork.isNetworkReachable()) {
                        String message = BKResources.getLocalizedString(AppResourceIds.string.info_downloading, "다운로드 중");
                        freezeWithProgressMessage(message);
                        BaseKit.performBlockAfterDelay(10, new Runnable() {
                            public void run() {
                                downloadFileImmediately(file);
                            }
                        });
                        // Only mFileForPackage is recorded for this download; no format is kept.
                        mFileForPackage = file;
                    } else {
                        String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
                        alertMessage(message);
                    }
                    // Returning skips the "channel" handling below. When the app is opened by id
                    // instead, the channel lookup still runs afterwards.
                    return;
                } else {
                    openAppForIdentifier(identifier);
                }
            }
            String channelId = params.valueForProperty("channel");
            if (channelId != null) {
                int count = mPackageStorage.getNumberOfPackagesForChannel(channelId);
                // An empty channel opens nothing. Otherwise index 0 under the channel's sort rule
                // is opened.
                if (count > 0) {
                    PackageSortRule sortRule = getPackageSortRuleForChannel(channelId, params);
                    PapyrusPackage representativePackage = mPackageStorage.getPackageAtIndexForChannelWithSortRule(0, channelId, sortRule);
                    if (representativePackage != null)
                        openAppForIdentifier(representativePackage.getIdentifier());
                }
            }
        }
        else if (action.equals("app-close")) {
            // Acts only when mIdentifier is set.
            if (mIdentifier != null) {
                dismissViewController(true);
            }
        }
        else if (action.equals("article")) {
            String identifier = params.valueForProperty("article");
            if (identifier != null) {
                openArticleForIdentifier(identifier);
            }
        }
        else if (action.equals("ad")) {
            String adId = params.valueForProperty("ad");
            if (adId != null) {
                if (BKNetwork.isNetworkReachable()) {
                    openAdForIdentifier(adId);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                } else {
                    String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
                    alertMessage(message);
                }
            }
        }
        else if (action.equals("link")) {
            if (BKNetwork.isNetworkReachable()) {
                // With "prompt-message", prompt 1010 is shown and the params are kept in
                // mParamsToPrompt. No URL is opened in this call.
                String promptMessage = params.valueForProperty("prompt-message");
                if (promptMessage != null) {
                    String title = BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림");
                    String cancelTitle = BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소");
                    String otherTitle = BKResources.getLocalizedString(AppResourceIds.string.label_ok, "확인");
                    promptMessageWithNumber(1010, title, promptMessage, cancelTitle, otherTitle, null);
                    mParamsToPrompt = params;
                } else {
                    Uri url = params.URLForProperty("url");
                    if (url != null) {
                        // Links default to "embedded", not the "embed" default used by "subview".
                        String target = params.valueForProperty("target", "embedded");
                        openURLWithTarget(url, target);
                    }
                }
            } else {
                String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
                alertMessage(message);
            }
        }
        else if (action.equals("login")) {
            presentCloudView();
        }
        else if (action.equals("sidebar")) {
            presentSidebarView();
        }
        else if (action.equals("sidebar-close")) {
            dismissSidebarView();
        }
        else if (action.equals("help")) {
            composeHelpMail();
        }
        else if (action.equals("clear-cache")) {
            String promptMessage = params.valueForProperty("prompt-message");
            if (promptMessage != null) {
                String title = BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림");
                String cancelTitle = BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소");
                String otherTitle = BKResources.getLocalizedString(AppResourceIds.string.label_ok, "확인");
                // Confirmation uses prompt 1016. The done action and script are scheduled, not
                // performed, in this call.
                promptMessageWithNumber(1016, title, promptMessage, cancelTitle, otherTitle, null);
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            } else {
                // The handler fires the done action and script scheduled just below. They are in
                // place only if the handler runs after this call returns.
                clearAllCacheWithHandler(new RunBlock() {
                    public void run(Object result) {
                        performActionWhenDoneWithResult(null);
                        performScriptWhenDoneWithResult(null);
                    }
                });
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            }
        }
        else if (action.equals("reset-app")) {
            String promptMessage = params.valueForProperty("prompt-message");
            if (promptMessage != null) {
                String title = BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림");
                String cancelTitle = BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소");
                String otherTitle = BKResources.getLocalizedString(AppResourceIds.string.label_reset, "초기화하기");
                // Confirmation uses prompt 1017, with the reset label as the accept button.
                promptMessageWithNumber(1017, title, promptMessage, cancelTitle, otherTitle, null);
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            } else {
                // Same ordering as clear-cache: the handler performs what is scheduled after this
                // call.
                resetAppWithHandler(new RunBlock() {
                    public void run(Object result) {
                        performActionWhenDoneWithResult(null);
                        performScriptWhenDoneWithResult(null);
                    }
                });
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // SCRIPT
    //----------------------------------------------------------------------------------------------

    public void performScriptForDataDict(HashMap<String, Object> dataDict) {
        String script = BKHashMap.getStringForKey(dataDict, "script");
        StoreCatalog catalog = mMainStore.getCatalogForIdentifier("MainApp");
        // The catalog is looked up now, not when the deferred handler runs, so a queued script
        // keeps the catalog it saw at call time.
        DisplayUnit displayUnit = new DisplayUnit("__SCRIPT__", "catalog", catalog.getIdentifier(), dataDict);

        RunBlock mHandlerForScript = new RunBlock() {
            @Override
            public void run(Object p) {
                // The flag is read when the handler runs, so changes to dataDict made before then
                // still count. A missing key means no catalog download.
                boolean needsUpdatingCatalog = BKHashMap.getBoolForKey(dataDict, "needs-updating-catalog", false);
                if (needsUpdatingCatalog) {
                    downloadCatalogWithHandler(catalog, new RunBlock() {
                        @Override
                        public void run(Object p) {
                            performScriptForDisplayUnit(script, displayUnit, catalog);
                        }
                    });
                }
                else {
                    performScriptForDisplayUnit(script, displayUnit, catalog);
                }
            }
        };

        // Defer until initialization has finished
        if (mInitializeDone == false) {
            mInitialHandlers.add(mHandlerForScript);
        }
        else {
            mHandlerForScript.run(null);
        }
    }

    public void performScriptForDisplayUnit(String script, DisplayUnit displayUnit,
                                            final StoreCatalog catalog) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        String subView = getSubViewForDisplayUnit(displayUnit);
        boolean switchSubview = BKHashMap.getBoolForKey(displayUnit.getDataDict(), "switch-subview", false);
        boolean closeBook = BKHashMap.getBoolForKey(displayUnit.getDataDict(), "close-book");

        params.put("subview", subView);
        params.put("script", script);
        params.put("formData", displayUnit.getDataDict());

        // The script job is posted 10 ms later by default. When an open book view is dismissed
        // first, the delay grows to 300 ms, the same length as the popup fade used in this class.
        long delay = 10;
        if (closeBook && isBookViewControllerPresented()) {
            dismissViewController(false);
            delay = 300;
        }

        // A subview switch is queued only when the target differs from the current subview, is not
        // "__MAIN__", is not already the topmost popup's subview, and "switch-subview" is true.
        // Otherwise the script runs in whatever is showing.
        if (subView != null && subView.equals(mCurrentSubView) == false && subView.equals("__MAIN__") == false) {
            SubViewController topController = (SubViewController)BKArrayList.getLastObject(mPopupControllers);
            boolean subViewChanged = (topController == null || subView.equals(topController.getSubView()) == false);
            if (subViewChanged && switchSubview) {
                mJobQueue.addJobNamed("MainView:SwitchToSubView", subView);
            }
        }

        // "__MAIN__" scripts go to the main view's job, and every other subview goes to the store
        // view's job.
        if (subView.equals("__MAIN__")) {
            BaseKit.performBlockAfterDelay(delay, new Runnable() {
                @Override
                public void run() {
                    mJobQueue.addJobNamed("MainView:PerformScript", params);
                }
            });
        }
        else {
            BaseKit.performBlockAfterDelay(delay, new Runnable() {
                @Override
                public void run() {
                    mJobQueue.addJobNamed("StoreView:PerformScript", params);
                }
            });
        }
    }

    protected void performScriptWhenCloseForItem(MyBooksItem item, long location) {
        final MainAppCatalogView catalogView = (MainAppCatalogView)mMainController.getCatalogView();
        HashMap<String, Object> valueMap = new HashMap<String, Object>();
        valueMap.put("item", item.getIdentifier());
        // The location is boxed as Long so scripts receive a long, not an int.
        valueMap.put("location", Long.valueOf(location));
        valueMap.put("volume", item.getVolume());
        valueMap.put("reading-done", item.isReadingDone());
        catalogView.performScriptWhenReadForAction("close", valueMap);
    }

    public void performScriptWhenDoneForFile(StoreFile file) {
        // Files without a done-script trigger nothing. The subview is added only when set, so
        // getSubViewForDisplayUnit decides otherwise.
        if (file.getScriptWhenDone() != null) {
            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            dataDict.put("script", file.getScriptWhenDone());
            dataDict.put("url", file.getURL().toString());
            dataDict.put("filename", file.getFilename());
            dataDict.put("path", file.getPath());
            if (file.getSubviewWhenDone() != null)
                dataDict.put("subview", file.getSubviewWhenDone());
            performScriptForDataDict(dataDict);
        }
    }

    protected void performScriptWhenDoneWithResult(HashMap<String, Object> result) {
        SubViewController controller = getTopmostSubViewController();
        if (controller instanceof StoreViewBaseController) {
            StoreViewBaseController storeViewController = (StoreViewBaseController)controller;
            storeViewController.performScriptWhenDoneWithResult(null);
        }
    }

    protected void performScriptWhenKeepReadingForItem(MyBooksItem item, long duration, long location) {
        MainAppCatalogView catalogView = (MainAppCatalogView)mMainController.getCatalogView();
        HashMap<String, Object> valueMap = new HashMap<String, Object>();
        valueMap.put("item", item.getIdentifier());
        valueMap.put("location", location);
        valueMap.put("volume", item.getVolume());
        // Duration arrives in milliseconds and is passed to the script in seconds, e.g. 1500
        // becomes 1.5.
        valueMap.put("duration", (float)duration / 1000.0f);
        catalogView.performScriptWhenReadForAction("keep-reading", valueMap);
    }

    protected void performScriptWhenOpenForItem(MyBooksItem item, long location) {
        MainAppCatalogView catalogView = (MainAppCatalogView)mMainController.getCatalogView();
        HashMap<String, Object> valueMap = new HashMap<String, Object>();
        valueMap.put("item", item.getIdentifier());
        valueMap.put("location", Long.valueOf(location));
        valueMap.put("volume", item.getVolume());
        valueMap.put("reading-done", item.isReadingDone());
        catalogView.performScriptWhenReadForAction("open", valueMap);
    }

    protected void performScriptWhenSaveMarksForItem(ArrayList<PapyrusMark> marks, MyBooksItem item) {
        MainAppCatalogView catalogView = (MainAppCatalogView)mMainController.getCatalogView();
        // Each mark becomes one map in the "marks" list. An empty marks list still runs the
        // "save-marks" script, with an empty list.
        HashMap<String, Object> multiplyDict = new HashMap<String, Object>();
        ArrayList<HashMap<String, Object>> valuesMap = new ArrayList<HashMap<String,Object>>();

        for (PapyrusMark mark : marks) {
            HashMap<String, Object> valueMap = new HashMap<String, Object>();
            valueMap.put("location", mark.getLocation());
            valueMap.put("length", mark.getLength());
            valueMap.put("volume", mark.getVolume());
            valueMap.put("markedTime", mark.getMarkedTime());
            valueMap.put("previewText", mark.getPreviewText());
            valueMap.put("source", mark.getSource());
            valuesMap.add(valueMap);
        }
        multiplyDict.put("item", item.getIdentifier());
        multiplyDict.put("marks", valuesMap);
        catalogView.performScriptWhenReadForAction("save-marks", multiplyDict);
    }

    @Override
    public boolean prefersStatusBarHidden() {
        // Status bar visibility follows the topmost popup if there is one, then the current
        // subview, then the main controller. It defaults to visible when none exist.
        SubViewController topController = getCurrentSubViewController();
        if (mPopupControllers.size() > 0)
            topController = (SubViewController)BKArrayList.getLastObject(mPopupControllers);
        if (topController == null)
            topController = mMainController;
        if (topController != null)
            return topController.prefersStatusBarHidden();
        return false;
    }

    public void presentAboutView() {
        String subView = getSubViewForType("about");
        Class clazz = getClassForSubView(subView);
        AboutViewBaseController aboutController = (AboutViewBaseController)createSubViewController(clazz);
        aboutController.setSubView(subView);
        presentPopupViewController(aboutController);
    }

    public void presentAdViewController(StoreAd storeAd) {
        // "admob" ads are not shown through this method. Unknown vendors fall through every branch
        // and are ignored.
        if (storeAd.getVendor().equals("admob"))
            return;
        else if (storeAd.getVendor().equals("unityads")) {
            String placement = BKHashMap.getStringForKey(storeAd.getDataDict(), "placement");
            UnityAdsStore.getMainStore().showAdWithPlacementID(placement);
        }
        else if (storeAd.getVendor().equals("adcolony")) {
            String zone = BKHashMap.getStringForKey(storeAd.getDataDict(), "zone");
            AdColonyStore.getMainStore().showAdWithZoneID(zone);
        }
        else if (storeAd.getVendor().equals("vungle")) {
            VungleStore.getMainStore().playAd();
        }
    }

    public void presentAdultView() {
        String subView = getSubViewForType("adult");
        Class clazz = getClassForSubView(subView);
        AdultViewBaseController adultController = (AdultViewBaseController)createSubViewController(clazz);
        adultController.setSubView(subView);
        adultController.setDelegate(this);
        presentPopupViewController(adultController);
    }

    public void presentAppViewController(StoreCatalog catalog) {
        Class clazz = getClassForName("appview", "AppViewController");
        // Initial params are passed through a static setter before the activity is started, not
        // through the intent.
        AppViewBaseController.setInitialParams(catalog.getAppID());
        Intent intent = new Intent(getApplicationContext(), clazz);
        // Any presented controller is dismissed without animation first, so only one presented
        // controller exists at a time.
        if (getPresentedViewController() != null)
            dismissViewController(false);
        presentViewController(intent, true);
        PapyrusPackage _package = mPackageStorage.getPackageForIdentifier(catalog.getAppID());
        if (_package != null) {
            // One Date instance is used for both updates, so the package and its channel record
            // the same opened time.
            Date openedDate = new Date();
            if (_package.getChannel() != null) {
                mPackageStorage.updateOpenedDateForPackage(_package.getChannel(), openedDate);
            }
            mPackageStorage.updateOpenedDateForPackage(_package, openedDate);
        }
    }

    public void presentArticleViewController(PapyrusArticle article) {
        Class clazz = getClassForName("bookview", "ArticleViewController");
        PapyrusBookViewController.setInitialParams(article, null, article.getRecentLocationForEpisode(null), true, this);
        Intent intent = new Intent(getApplicationContext(), clazz);
        if (getPresentedViewController() != null)
            dismissViewController(false);
        presentViewController(intent, true);
    }

    public void presentCloudView() {
        String subView = getSubViewForType("cloud");
        Class clazz = getClassForSubView(subView);
        CloudViewBaseController cloudController = (CloudViewBaseController)createSubViewController(clazz);
        cloudController.setSubView(subView);
        presentPopupViewController(cloudController);
    }

    public void presentContentsView(PapyrusBook book) {
        PapyrusContentsView contentsView = PapyrusContentsView.loadFromXml();
        contentsView.setBook(book);
        contentsView.setDelegate(this);
        contentsView.setTheme("White");
        presentPopupView(contentsView);
    }

    public void presentContentsViewForItem(final MyBooksItem item) {
        // Reading steps are synced only when the item has reading tracks and the user is logged in
        // to the cloud.
        if (item.hasReadingTracks() && mMainCloud.isLoggedIn()) {
            mBooksStorage.syncReadingStepsForItem(item);
        }

        if (item.isBookLoaded() == false) {
            String message = BKResources.getLocalizedString(AppResourceIds.string.info_loading, "불러오는 중...");
            // The loading message is shown first, and the book is loaded in a block run 10 ms
            // later, so the message can appear before the load starts. unfreeze runs whether or
            // not loadBook succeeds; on failure nothing is presented.
            freezeWithMessage(message);
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    if (item.loadBook())
                        presentContentsView(item.getBook());
                    unfreeze();
                }
            });
        }
        else {
            presentContentsView(item.getBook());
        }
    }

    public void presentCouponForm() {
        Uri url = URLUtils.getURLWithString(mAppSettings.getStringAtPath("Store/Coupon/URL"));
        presentWebViewController(url);
    }

    public void presentCouponsView() {
        String subView = getSubViewForType("coupons");
        Class clazz = getClassForSubView(subView);
        CouponsViewBaseController couponsController = (CouponsViewBaseController)createSubViewController(clazz);
        couponsController.setSubView(subView);
        presentPopupViewController(couponsController);
    }

    public void presentMarksView(PapyrusBook book) {
        PapyrusMarksView marksView = PapyrusMarksView.loadFromXml();
        marksView.setBook(book);
        marksView.setDelegate(this);
        marksView.setTheme("White");
        presentPopupView(marksView);
    }

    public void presentMarksViewForItem(final MyBooksItem item) {
        if (item.hasReadingTracks()) {
            mBooksStorage.syncReadingStepsForItem(item);
        }

        if (item.isBookLoaded() == false) {
            String message = BKResources.getLocalizedString(AppResourceIds.string.info_loading, "불러오는 중...");
            freezeWithMessage(message);
            // Same deferred-load pattern as the contents view: freeze, load after 10 ms, present
            // only on success, always unfreeze.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    if (item.loadBook())
                        presentMarksView(item.getBook());
                    unfreeze();
                }
            });
        }
        else {
            presentMarksView(item.getBook());
        }
    }

    public void presentNFCView() {
        String subView = getSubViewForType("nfc");
        Class clazz = getClassForSubView(subView);
        NFCViewBaseController nfcController = (NFCViewBaseController)createSubViewController(clazz);
        nfcController.setSubView(subView);
        presentPopupViewController(nfcController);
    }

    public void presentNoticeView() {
        String subView = getSubViewForType("notice");
        Class clazz = getClassForSubView(subView);
        NoticeViewBaseController noticeController = (NoticeViewBaseController)createSubViewController(clazz);
        noticeController.setSubView(subView);
        presentPopupViewController(noticeController);
    }

    public void presentPasscodeView() {
        String subView = getSubViewForType("passcode");
        Class clazz = getClassForSubView(subView);
        PasscodeViewBaseController passcodeController = (PasscodeViewBaseController)createSubViewController(clazz);
        passcodeController.setSubView(subView);
        presentPopupViewController(passcodeController);
    }

    public void presentPaymentViewForProductIdentifier(String productIdentifier) {
        String subView = getSubViewForType("payment");
        Class clazz = getClassForSubView(subView);
        PaymentViewBaseController paymentController = (PaymentViewBaseController)createSubViewController(clazz);
        paymentController.setSubView(subView);
        paymentController.setProductIdentifier(productIdentifier);
        paymentController.setDelegate(this);
        presentPopupViewController(paymentController);
    }

    protected void presentPopupView(final BKView popupView) {
        // The popup view covers the root bounds and fades from transparent over 300 ms. mPopupView
        // keeps only the most recently presented view.
        popupView.setFrame(BKView.getBounds(getRootView()));
        popupView.setAlpha(0);
        getRootView().addView(popupView);
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                popupView.setAlpha(1);
            }
        });
        mPopupView = popupView;
    }

    protected void presentPopupViewController(final SubViewController popupController) {
        // Both checks run before any view is added, so a refused popup leaves the view hierarchy
        // and the stack unchanged. An empty or null membership list skips the membership check.
        if (popupController.isLoginRequired() && mMainCloud.isLoggedIn() == false) {
            alertToLogin();
            return;
        }
        ArrayList<String> memberships = popupController.getRequiredMemberships();
        if (memberships != null && memberships.size() > 0 && mMainStore.hasAnyValidMembership(memberships) == false) {
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_store_027, "멤버십에 가입해야 이용할 수 있습니다.");
            alertMessage(message);
            return;
        }

        // The popup keeps the main view's current orientation when it supports it, and otherwise
        // falls back to its own preferred orientation.
        SubViewController.SubViewOrientation orientation = mSubViewOrientation;
        if (popupController.supportsOrientation(orientation) == false)
            orientation = popupController.getPreferredOrientation();

        BKView.setFrame(popupController.getView(), BKView.getBounds(getRootView()));
        BKView.setAlpha(popupController.getView(), 0);
        popupController.setOrientation(orientation);
        popupController.setPopupMode(true);
        getRootView().addView(popupController.getView());
        // A controller that has not started yet gets viewWillAppear scheduled instead of called,
        // so the callback does not fire before the controller is ready.
        if (popupController.isStarted())
            popupController.viewWillAppear();
        else
            popupController.scheduleViewWillAppear();
        // Registering the popup as a job handler lets it receive named jobs such as
        // "StoreView:PerformAction" while it is on screen.
        mJobQueue.addJobHandler(popupController);
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                BKView.setAlpha(popupController.getView(), 1);
            }
        });

        // The previous topmost controller is told it disappeared only when no other view
        // controller is presented over this one. This must run before the new popup is added to
        // mPopupControllers, because afterwards the last entry would be the new popup itself.
        if (getPresentedViewController() == null) {
            SubViewController topmostController = getCurrentSubViewController();
            if (mPopupControllers.size() > 0)
                topmostController = (SubViewController)BKArrayList.getLastObject(mPopupControllers);
            if (topmostController != null) {
                if (topmostController.isStarted())
                    topmostController.viewDidDisappear();
                else
                    topmostController.cancelViewWillAppear();
            }
            updateStatusBarAppearance();
        }

        // mPopupControllers works as a stack: the last entry is the topmost popup, and
        // prefersStatusBarHidden and the subview switch checks read it as such.
        mPopupControllers.add(popupController);
        // An open sidebar is dismissed so it does not stay above the new popup.
        if (mSidebarController != null) {
            dismissSidebarView();
        }
        updateStatusBarAppearance();
        configureOrientation();
    }

    public void presentPopupViewForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        String subView = getSubViewForDisplayUnit(displayUnit);
        boolean switchSubview = BKHashMap.getBoolForKey(displayUnit.getDataDict(), "switch-subview", false);
        // Action parameters come from the "params" sub-dictionary when it exists. Otherwise the
        // whole display-unit dictionary is used.
        HashMap dataDict = BKHashMap.getParamsForKey(displayUnit.getDataDict(), "params", displayUnit.getDataDict());
        PapyrusActionParams actionParams = new PapyrusDataActionParams(dataDict);
        if (catalog != null)
            actionParams.setValueForProperty("catalog", catalog.getIdentifier());
        actionParams.setValueForProperty("display-unit", displayUnit.getIdentifier());
        // "__CURRENT__" makes the action target whichever subview is current when it runs. The
        // real subview name goes separately under "subview".
        actionParams.setValueForProperty("subview", "__CURRENT__");

        params.put("subview", subView);
        params.put("action", "popup");
        params.put("params", actionParams);

        if (subView != null && subView.equals(mCurrentSubView) == false) {
            if (switchSubview) {
                SubViewController topController = (SubViewController)BKArrayList.getLastObject(mPopupControllers);
                boolean subViewChanged = (topController == null || !subView.equals(topController.getSubView()));
                if (subViewChanged)
                    mJobQueue.addJobNamed("MainView:SwitchToSubView", subView);
            }
        }

        // The action is posted after a 10 ms delay, while the switch job above is added at once. A
        // pending switch therefore always sits in the queue before the popup action.
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                mJobQueue.addJobNamed("StoreView:PerformAction", params);
            }
        });
    }

    /**
     * A "catalog" entry in actionParams replaces defaultCatalog. The params are merged into the
     * display unit's own dictionary before it is presented. An unknown identifier presents
     * nothing.
     */
    protected void presentPopupViewForIdentfier(String identifier, StoreCatalog defaultCatalog, HashMap<String, Object> actionParams) {
        StoreCatalog catalog = defaultCatalog;
        String otherCatalog = null;
        if (actionParams != null)
            otherCatalog = BKHashMap.getStringForKey(actionParams, "catalog");
        if (otherCatalog != null)
            catalog = mMainStore.getCatalogForIdentifier(otherCatalog);
        DisplayUnit displayUnit = catalog.getDisplayUnitForIdentifier(identifier);
        if (displayUnit != null) {
            if (actionParams != null)
                displayUnit.appendDataDict(actionParams);
            presentPopupViewForDisplayUnit(displayUnit, catalog);
        }
    }

    public void presentPrivacyView() {
        String subView = getSubViewForType("privacy");
        Class clazz = getClassForSubView(subView);
        PrivacyViewBaseController privacyController = (PrivacyViewBaseController)createSubViewController(clazz);
        privacyController.setSubView(subView);
        presentPopupViewController(privacyController);
    }

    public void presentPurchasesView() {
        String subView = getSubViewForType("purchases");
        Class clazz = getClassForSubView(subView);
        PurchasesViewBaseController purchasesController = (PurchasesViewBaseController)createSubViewController(clazz);
        purchasesController.setSubView(subView);
        presentPopupViewController(purchasesController);
    }

    public void presentReadingsView() {
        String subView = getSubViewForType("readings");
        Class clazz = getClassForSubView(subView);
        ReadingsViewBaseController readingsController = (ReadingsViewBaseController)createSubViewController(clazz);
        readingsController.setSubView(subView);
        presentPopupViewController(readingsController);
    }

    public void presentRechargerView() {
        String subView = getSubViewForType("recharger");
        Class clazz = getClassForSubView(subView);
        RechargerViewBaseController rechargerController = (RechargerViewBaseController)createSubViewController(clazz);
        rechargerController.setSubView(subView);
        presentPopupViewController(rechargerController);
    }

    public void presentSettingsView() {
        String subView = getSubViewForType("settings");
        Class clazz = getClassForSubView(subView);
        SettingsViewBaseController settingsController = (SettingsViewBaseController)createSubViewController(clazz);
        settingsController.setSubView(subView);
        presentPopupViewController(settingsController);
    }

    public void presentSidebarView() {
        SidebarViewBaseController sidebarController = (SidebarViewBaseController)createSubViewController(getClassForName("mainview", "SidebarViewController"));

        // Final so the animation block can capture it.
        final boolean statusBarVisible = isStatusBarHidden() ? false : true;
        final float statusBarHeight = BaseKit.getStatusBarHeight();

        // Starts one full width to the left, off screen. With the status bar visible, the frame
        // moves up and grows by the bar height to cover it. For example, a 640-high view with a 24
        // bar gives y = -24 and height 664.
        BKView.setFrame(sidebarController.getView(), new Rect(-BKView.getBounds(getView()).width,
                statusBarVisible ? -statusBarHeight : 0.0f,
                BKView.getBounds(getView()).width,
                BKView.getBounds(getView()).height + (statusBarVisible ? statusBarHeight : 0.0f)));

        BKView.setAutoresizingMask(sidebarController.getView(), 18);

        sidebarController.setOrientation(mSubViewOrientation);

        getView().addView(sidebarController.getView());

        BKView.setFrame(mMainController.getDimView(), BKView.getBounds(getView()));
        BKView.setAlpha(mMainController.getDimView(), 0.0f);
        BKView.setHidden(mMainController.getDimView(), false);

        // Inserted at the sidebar's index, so the dim view sits directly below the sidebar and
        // above everything else.
        getView().addView(mMainController.getDimView(), getView().indexOfChild(sidebarController.getView()));

        // Slides the sidebar to x = 0 while the dim view fades from 0 to 1. The y and height match
        // the starting frame, so only the x position moves.
        BKAnimator.animateWithDuration(200, new Runnable() {
            @Override
            public void run() {
                BKView.setFrame(sidebarController.getView(), new Rect(0.0f,
                        statusBarVisible ? -statusBarHeight : 0.0f,
                        BKView.getBounds(getView()).width,
                        BKView.getBounds(getView()).height + (statusBarVisible ? statusBarHeight : 0.0f)));

                BKView.setAlpha(mMainController.getDimView(), 1.0f);
            }
        });

        // A controller that has not started yet only schedules viewWillAppear, so it is not called
        // before start.
        if (sidebarController.isStarted()) {
            sidebarController.viewWillAppear();
        } else {
            sidebarController.scheduleViewWillAppear();
        }

        mSidebarController = sidebarController;
    }

    public void presentStoreViewForCatalog(StoreCatalog catalog) {
        StoreViewBaseController storeController = (StoreViewBaseController)createSubViewController(getClassForCatalog(catalog));
        storeController.setCatalog(catalog);
        presentPopupViewController(storeController);
    }

    public void presentSubView(String identifier) {
        SubViewController subController = createSubViewController(getClassForSubView(identifier));
        subController.setPopupMode(true);
        subController.setSubView(identifier);
        presentPopupViewController(subController);
    }

    public void presentSupportView() {
        String subView = getSubViewForType("support");

        SupportViewBaseController supportController = (SupportViewBaseController)createSubViewController(getClassForSubView(subView));
        supportController.setSubView(subView);
        presentPopupViewController(supportController);
    }

    public void presentWebViewController(Uri URL) {
        Class webViewControllerClass = getClassForName("webview", "WebViewController");

        // The initial URL is handed over through a static setter before the intent is built, not
        // through the intent.
        PapyrusWebViewController.setInitialParams(URL.toString());

        Intent intent = new Intent(getApplicationContext(), webViewControllerClass);

        // Any presented controller is dismissed without animation before the web view is
        // presented.
        if (getPresentedViewController() != null) {
            dismissViewController(false);
        }

        presentViewController(intent, true);
    }

    public void previewItems(ArrayList<StoreItem> items, boolean ignoringBooks, StoreProduct product) {
        MyBooksItemList bookcase = mBookcaseStorage.getDefaultBookcase();
        ArrayList<MyBooksItem> addedBooks = new ArrayList<MyBooksItem>();
        // A caller's true is always kept. A false can still become true if the product ignores
        // adding items for "preview".
        if (!ignoringBooks) {
            ignoringBooks = ignoresAddingItemsForProduct(product, "preview");
        }

        for (StoreItem storeItem : items) {
            // Items already covered by a purchased product are left alone, so they never turn back
            // into previews.
            if (containsItemInPurchasedProducts(storeItem, true)) {
                continue;
            }

            MyBooksItem mybooksItem = mBooksStorage.getItemForIdentifier(storeItem.getIdentifier());
            mybooksItem.setType("preview");
            // With no product given, the item keeps the product it already had.
            mybooksItem.setProduct(product != null ? product.getIdentifier() : mybooksItem.getProduct());
            mybooksItem.setTitle(storeItem.getTitle());
            mybooksItem.setShortTitle(storeItem.getShortTitle());
            mybooksItem.setAuthor(storeItem.getAuthor());
            mybooksItem.setPublisher(storeItem.getPublisher());
            mybooksItem.setPublicationDate(storeItem.getPublicationDate());
            // The expired date is cleared, so a preview has none.
            mybooksItem.setExpiredDate(null);
            mybooksItem.synchronize();

            if (!ignoringBooks && !mBookcaseStorage.containsItemInBookcase(mybooksItem, bookcase)) {
                mBookcaseStorage.addItemToBookcase(mybooksItem, bookcase);
                addedBooks.add(mybooksItem);
            }
        }

        // Bookcase storage is synchronized once after the loop, even when nothing was added.
        mBookcaseStorage.synchronize();

        if (addedBooks.size() > 0) {
            didAddItems(addedBooks, bookcase);
        }

        updateCatalogView();
    }

    protected void processDeferredEvent(StoreEvent event) {
        // Runs again after returning from the install URL. A "package" URL must now be installed,
        // and any other URL must be openable; otherwise the fail message is shown and the event is
        // not submitted. Other event types are submitted with no check.
        if (event.getType().equals("install")) {
            Uri installURL = URLUtils.getURLWithString(event.getURL());

            if (installURL.getScheme().equals("package") && !BaseKit.isPackageInstalled(installURL.getHost())) {
                alertMessage(event.getFailMessage());
                return;
            }

            if (!installURL.getScheme().equals("package") && !BaseKit.canOpenURL(installURL)) {
                alertMessage(event.getFailMessage());
                return;
            }
        }

        submitEvent(event);
    }

    public void processEvent(StoreEvent event) {
        // 이벤트를 처리합니다.

        // checking event type
        if (event.getType().equals("normal")) {
            Uri url = URLUtils.getURLWithString(event.getURL());
            // With a URL, submitting waits until the user returns, through the deferred event.
            // Without one (an empty Uri), the event is submitted at once.
            if (url.toString().length() > 0) {
                BaseKit.openURL(url);
                mMainStore.setDeferredEvent(event);
            } else {
                submitEvent(event);
            }

        } else if (event.getType().equals("install")) {
            Uri installURL = URLUtils.getURLWithString(event.getURL());
            Uri url = URLUtils.getURLWithString(BKHashMap.getStringForKey(event.getDataDict(), "install-url"));

            // The target is already present, so the event is submitted with no detour. Otherwise
            // the user is sent to "install-url", and the event is deferred for
            // processDeferredEvent to re-check.
            if (installURL.getScheme().equals("package") && BaseKit.isPackageInstalled(installURL.getHost())) {
                submitEvent(event);
            } else {
                if (!installURL.getScheme().equals("package") && BaseKit.canOpenURL(installURL)) {
                    submitEvent(event);
                } else {
                    BaseKit.openURL(url);
                    mMainStore.setDeferredEvent(event);
                }
            }
        }
    }

    public void processInvoice(PaymentInvoice invoice) {
        // The UI is frozen with a processing message before the store takes the invoice.
        freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_processing, "처리 중..."));
        mMainStore.processInvoice(invoice);
    }

    public void processToken(StoreToken token) {
        freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_processing, "처리 중..."));
        mMainStore.processToken(token);
    }

    protected void promotePointsForProduct(StoreProduct product) {
        String identifierForPoints = null;

        // safeArray covers a missing points list. Only the first points identifier is promoted.
        if (BKArrayList.safeArray(product.getPoints()).size() > 0) {
            identifierForPoints = product.getPoints().get(0);
        }

        if (identifierForPoints != null) {
            queryPointsForIdentifier(identifierForPoints, new RunBlock() {
                @Override
                public void run(Object retValue) {
                    StorePoints storePoints = (StorePoints)retValue;
                    promoteProductForPoints(storePoints);
                }
            });
        }
    }

    public void promoteProductForPoints(StorePoints points) {
        String identifier = null;
        ArrayList<String> pointsIdentifiers = null;

        // The first catalog with a promo unit for these points decides. An action other than
        // "purchase" (or none) is performed in that catalog, and no purchase is made.
        for (StoreCatalog catalog : mMainStore.getCatalogs().values()) {
            DisplayUnit displayUnit = getDisplayUnitForPromoOfPoints(points, catalog);
            if (displayUnit == null) {
                continue;
            }

            String action = BKHashMap.getStringForKey(displayUnit.getDataDict(), "action");

            if (action == null || action.equals("purchase")) {
                identifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "product");
                pointsIdentifiers = getPointsIdentifiersForDisplayUnit(displayUnit);
                break;
            }

            performActionForDisplayUnit(action, displayUnit, catalog);
            return;
        }

        // Reached when no catalog had a promo unit, or the purchase unit had no "product".
        if (identifier == null) {
            alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_store_030, "요청한 정보를 찾을 수 없습니다."));
            return;
        }

        // Copied to a final local so the anonymous blocks can capture it; pointsIdentifiers itself
        // is reassigned.
        final ArrayList<String> finalPointsIdentifiers = pointsIdentifiers;
        queryProductForIdentifier(identifier, true, new RunBlock() {
            @Override
            public void run(Object retValue) {
                final StoreProduct product = (StoreProduct)retValue;
                final PricingProduct pricingProduct = mMainStore.getDefaultPricingProductForProduct(product);

                // When the unit names points, the points list is attached to the pricing product
                // before the purchase, so the purchase sees it.
                if (finalPointsIdentifiers != null) {
                    queryPointsListForIdentifiers(finalPointsIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object retValues) {
                            ArrayList<StorePoints> pointsList = (ArrayList<StorePoints>)retValues;
                            pricingProduct.setPointsList(pointsList);

                            purchaseProduct(product, pricingProduct);
                        }
                    });
                } else {
                    purchaseProduct(product, pricingProduct);
                }
            }
        });
    }

    public void promptEvent(StoreEvent event) {
        // Checks run in this order: already done, then login, then quiet mode. A duplicatable
        // event skips the done check.
        if (!event.isDuplicatable() && mMainStore.isEventDone(event)) {
            String doneMessage = event.getDoneMessage();

            // A quiet event with no custom done message returns without any alert.
            if (doneMessage != null || !event.isQuietMode()) {
                alertMessage(doneMessage != null ? doneMessage : BKResources.getLocalizedString(AppResourceIds.string.msg_store_008, "이미 이벤트에 참여하셨습니다."));
            }

            return;
        }

        if (event.isLoginRequired() && !mMainCloud.isLoggedIn()) {
            alertToLogin();
            return;
        }

        String message = event.getInfoMessage();

        // A quiet event with no info message is processed with no confirmation.
        if (message == null && event.isQuietMode()) {
            processEvent(event);
            return;
        }

        if (message == null) {
            message = String.format(BKResources.getLocalizedString(AppResourceIds.string.msg_store_006, "‘%s’ 이벤트에 참여하시겠습니까?"), event.getTitle());
        }

        promptMessageWithNumber(1004, BKResources.getLocalizedString(AppResourceIds.string.alert_submit_event, "이벤트 참여"),
                message,
                BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소"),
                BKResources.getLocalizedString(AppResourceIds.string.label_submit, "참여하기"),
                null);

        // Set after the prompt, and held until the user answers it.
        mEventToPrompt = event;
    }

    public void promptToCancelDownloadingFile(StoreFile file) {
        String message = BKResources.getLocalizedString(AppResourceIds.string.msg_data_002, "다운로드를 취소하시겠습니까?");

        promptMessageWithNumber(1012, BKResources.getLocalizedString(AppResourceIds.string.alert_cancel_downloading, "다운로드 취소 확인"),
                message,
                BKResources.getLocalizedString(AppResourceIds.string.label_no, "아니오"),
                BKResources.getLocalizedString(AppResourceIds.string.label_yes, "예"),
                null);

        mFileToPrompt = file;
    }

    public void promptToCancelDownloadingItem(MyBooksItem item) {
        // Cancelling is refused while the file is unzipping; only a wait message is shown.
        if (item.isUnzippingFile()) {
            showMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_031, "처리 중입니다. 잠시만 기다려 주세요."));
            return;
        }

        String message = String.format(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_002, "「%s」의 다운로드를 취소하시겠습니까?"), item.getTitle());

        promptMessageWithNumber(1011, BKResources.getLocalizedString(AppResourceIds.string.alert_cancel_downloading, "다운로드 취소 확인"),
                message,
                BKResources.getLocalizedString(AppResourceIds.string.label_no, "아니오"),
                BKResources.getLocalizedString(AppResourceIds.string.label_yes, "예"),
                null);

        mItemToPrompt = item;
    }

    public void promptToDiscardBookForItem(MyBooksItem item) {
        String message = String.format(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_009, "「%@」의 도서 데이터를 제거하시겠습니까?"), item.getTitle());

        promptMessageWithNumber(1015, BKResources.getLocalizedString(AppResourceIds.string.alert_discard_book, "도서 데이터 제거 확인"),
                message,
                BKResources.getLocalizedString(AppResourceIds.string.label_no, "아니오"),
                BKResources.getLocalizedString(AppResourceIds.string.label_yes, "예"),
                null);

        mItemToPrompt = item;
    }

    public void promptToLogin() {
        String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_018, "클라우드를 사용하면 더 편리하고 풍부한 독서를 하실 수 있습니다.");
        // Uses the default cloud message.
        promptToLoginWithMessage(message);
    }

    public void promptToLoginWithMessage(String message) {
        promptMessageWithNumber(1003, BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림"),
                message,
                BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소"),
                BKResources.getLocalizedString(AppResourceIds.string.label_login, "로그인"),
                null);
    }

    protected void promptToPurchaseProduct(StoreProduct product, PricingProduct pricingProduct) {
        String message = String.format(BKResources.getLocalizedString(AppResourceIds.string.msg_store_025, "‘%s’ 항목을 구매하시면 이용하실 수 있습니다."), product.getTitle());

        promptMessageWithNumber(1009, BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림"),
                message,
                BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소"),
                BKResources.getLocalizedString(AppResourceIds.string.label_purchase, "구매하기"),
                null);

        mProductToPrompt = product;
        mPricingProductToPrompt = pricingProduct;
    }

    public void promptToRateApp() {
        String message = BKResources.getLocalizedString(AppResourceIds.string.msg_app_002, "별점과 리뷰를 남겨주세요!");

        // Offers three choices: stop showing, rate, and later.
        promptMessageWithNumber(1008, BKResources.getLocalizedString(AppResourceIds.string.alert_rate, "응원해주세요"),
                message,
                BKResources.getLocalizedString(AppResourceIds.string.label_stop_showing, "그만 보기"),
                BKResources.getLocalizedString(AppResourceIds.string.label_rate, "평가하기"),
                BKResources.getLocalizedString(AppResourceIds.string.label_later, "나중에"),
                null);
    }

    public void promptToRemoveFile(StoreFile file) {
        String message = String.format(BKResources.getLocalizedString(AppResourceIds.string.msg_file_001, "‘%@’ 파일을 삭제하시겠습니까?"), file.getFilename());

        promptMessageWithNumber(1014, BKResources.getLocalizedString(AppResourceIds.string.alert_delete_data, "파일 삭제 확인"),
                message,
                BKResources.getLocalizedString(AppResourceIds.string.label_no, "아니오"),
                BKResources.getLocalizedString(AppResourceIds.string.label_yes, "예"),
                null);

        mFileToPrompt = file;
    }

    public void promptToRemoveItem(MyBooksItem item) {
        String message = String.format(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_004, "「%@」 도서를 삭제하시겠습니까?"), item.getTitle());

        promptMessageWithNumber(1013, BKResources.getLocalizedString(AppResourceIds.string.alert_delete_item, "도서 삭제 확인"),
                message,
                BKResources.getLocalizedString(AppResourceIds.string.label_no, "아니오"),
                BKResources.getLocalizedString(AppResourceIds.string.label_yes, "예"),
                null);

        mItemToPrompt = item;
    }

    public void promptToRestorePurchases() {
        String message = BKResources.getLocalizedString(AppResourceIds.string.msg_store_002, "구입목록을 스토어 계정으로 부터 복원합니다.");

        promptMessageWithNumber(1005, BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림"),
                message,
                BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소"),
                BKResources.getLocalizedString(AppResourceIds.string.label_ok, "확인"),
                null);
    }

    
    public void promptToUpdateApp(String appVersion) {
        String label = BKResources.getLocalizedString(AppResourceIds.string.msg_app_003,"지금 업데이트하시겠습니까?");
        promptMessageWithNumber(1006, BKResources.getLocalizedString(AppResourceIds.string.alert_notify,"알림"), label, BKResources.getLocalizedString(AppResourceIds.string.label_stop_showing,"그만 보기"), BKResources.getLocalizedString(AppResourceIds.string.label_update,"업데이트"), BKResources.getLocalizedString(AppResourceIds.string.label_later,"나중에"), null);
        // Stored after the prompt is shown, because the prompt call itself does not receive the
        // version.
        mAppVersionToPrompt = appVersion;
    }

    
    /**
     * Buys the product's first points entry by looking it up and passing the result to
     * purchaseProductForPoints.
     */
    protected void purchasePointsForProduct(StoreProduct product) {
        String identifier;
        // safeArray covers a missing points list. Only the first points identifier is used, and a
        // product with none makes this method do nothing, with no alert.
        if (BKArrayList.safeArray(product.getPoints()).size() > 0) {
            identifier = (String)product.getPoints().get(0);
        }
        else {
            identifier = null;
        }
        
        if (identifier != null) {
            this.queryPointsForIdentifier(identifier, new RunBlock() {
                @Override
                public void run(Object object) {
                    StorePoints points = (StorePoints)object;
                    MainViewBaseController.this.purchaseProductForPoints(points);
                }
            });
        }
    }

    
    /**
     * Starts a single-product purchase. It checks adult status and preconditions, freezes with a
     * message matched to the pricing, and tries the purchase after a short delay until a
     * five-second deadline.
     */
    public void purchaseProduct(final StoreProduct product, final PricingProduct pricingProduct) {
        // The adult check runs before the preconditions. Neither early return freezes the screen
        // or sets the purchasing flag.
        if (product.adultOnly() && mMainStore.isAdult()==false) {
            this.presentAdultView();
            return;
        }
        if (this.satisfiesPreconditionsForProduct(product)==false) {
            this.alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_store_019,"상품 구매를 진행할 수 없습니다."));
            return;
        }
        // Later checks override earlier ones. A free product whose pricing does not prompt for
        // purchase shows the processing message, not the free-purchase one.
        String msg = BKResources.getLocalizedString(AppResourceIds.string.info_waiting,"대기 중...");
        if (product.isFreeOfCharge()) {
            msg = BKResources.getLocalizedString(AppResourceIds.string.info_purchasing_for_free,"무료 구매 중...");
        }
        if (pricingProduct.promptsPurchase()==false) {
            msg = BKResources.getLocalizedString(AppResourceIds.string.info_processing,"처리 중...");
        }
        this.freezeWithMessage(msg);
        
        // Old payment products are cleared before the store updates the product for payment. The
        // delayed attempt then sees only what this update supplies.
        product.clearPaymentProducts();
        mMainStore.updateProductForPayment(product);
        
        // The deadline is fixed here, 5000 ms after this call and before the delayed first attempt
        // is scheduled. Time spent waiting for that attempt therefore counts against the same
        // five-second window; it does not start a fresh one.
        final Date timeout = new Date(System.currentTimeMillis()+5000);
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                MainViewBaseController.this.tryToPurchaseProductUntilTimeout(product, pricingProduct, timeout);
            }
        });
        // The flag is raised as soon as the attempt is scheduled, before the delayed attempt has
        // run.
        mPurchasingProduct = true;
    }

    
    /**
     * Finds the product and points offered for a store item through the catalogs' display units,
     * queries both, and then runs purchaseProduct.
     */
    public void purchaseProductForItem(StoreItem storeItem) {
        ArrayList<String> pointsIdentifiers = null;
        // This is used only when no catalog has a display unit for this item.
        String productIdentifier = mBooksStorage.getItemForIdentifier(storeItem.getIdentifier()).getProduct();
        
        // The first catalog with a display unit for this item decides the action, product and points.
        for (StoreCatalog catalog : mMainStore.getCatalogs().values()) {
            DisplayUnit displayUnit = this.getDisplayUnitForPurchaseOfItem(storeItem, catalog);
            if (displayUnit==null) {
                continue;
            }
            String action = BKHashMap.getStringForKey(displayUnit.getDataDict(),"action");
            // A missing action counts as "purchase". Any other action is handed off, and no
            // product is queried.
            if (action!=null && action.equals("purchase")==false) {
                this.performActionForDisplayUnit(action, displayUnit, catalog);
                return;
            }
            // A display unit without a "product" entry sets this to null. That overrides the
            // item's own product and leads to the not-found alert below.
            productIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(),"product");
            pointsIdentifiers = this.getPointsIdentifiersForDisplayUnit(displayUnit);
            break;
        }
        
        if (productIdentifier==null) {
            this.alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_store_030,"요청한 정보를 찾을 수 없습니다."));
            return;
        }
        
        // Anonymous callbacks can only capture final locals, so the loop result is copied here.
        final ArrayList<String> finalPointsIdentifiers = pointsIdentifiers;
        this.queryProductForIdentifier(productIdentifier, true, new RunBlock() {
            @Override
            public void run(Object object) {
                final StoreProduct product = (StoreProduct)object;
                final PricingProduct pricingProduct = mMainStore.getDefaultPricingProductForProduct(product);
                
                // Null means the display unit gave no points, and only then is the points query
                // skipped. A non-null empty list still goes through the points query.
                if (finalPointsIdentifiers!=null) {
                    MainViewBaseController.this.queryPointsListForIdentifiers(finalPointsIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object object) {
                            ArrayList<StorePoints> pointsList = (ArrayList<StorePoints>)object;
                            // The points list is attached before the purchase starts, so it
                            // travels with the pricing product into purchaseProduct.
                            pricingProduct.setPointsList(pointsList);
                            
                            MainViewBaseController.this.purchaseProduct(product, pricingProduct);
                        }
                    });
                }
                else {
                    MainViewBaseController.this.purchaseProduct(product, pricingProduct);
                }
            }
        });
    }

    
    /**
     * Works like purchaseProductForItem but has no fallback product. Without a matching display
     * unit the purchase ends in the not-found alert.
     */
    public void purchaseProductForPoints(StorePoints storePoints) {
        String productIdentifier = null;
        ArrayList<String> pointsIdentifiers = null;
        
        // The first catalog with a display unit for these points decides the action, product and points.
        for (StoreCatalog catalog : mMainStore.getCatalogs().values()) {
            DisplayUnit displayUnit = this.getDisplayUnitForPurchaseOfPoints(storePoints, catalog);
            if (displayUnit==null) {
                continue;
            }
            String action = BKHashMap.getStringForKey(displayUnit.getDataDict(),"action");
            if (action!=null && action.equals("purchase")==false) {
                this.performActionForDisplayUnit(action, displayUnit, catalog);
                return;
            }
            productIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(),"product");
            pointsIdentifiers = this.getPointsIdentifiersForDisplayUnit(displayUnit);
            break;
        }
        
        if (productIdentifier==null) {
            this.alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_store_030,"요청한 정보를 찾을 수 없습니다."));
            return;
        }
        
        final ArrayList<String> finalPointsIdentifiers = pointsIdentifiers;
        this.queryProductForIdentifier(productIdentifier, true, new RunBlock() {
            @Override
            public void run(Object object) {
                final StoreProduct product = (StoreProduct)object;
                final PricingProduct pricingProduct = mMainStore.getDefaultPricingProductForProduct(product);
                
                if (finalPointsIdentifiers!=null) {
                    MainViewBaseController.this.queryPointsListForIdentifiers(finalPointsIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object object) {
                            ArrayList<StorePoints> pointsList = (ArrayList<StorePoints>)object;
                            pricingProduct.setPointsList(pointsList);
                            
                            MainViewBaseController.this.purchaseProduct(product, pricingProduct);
                        }
                    });
                }
                else {
                    MainViewBaseController.this.purchaseProduct(product, pricingProduct);
                }
            }
        });
    }

    
    /**
     * Buys several products in one store call, but only after all of them have passed the same
     * checks as purchaseProduct.
     */
    public void purchaseProductList(ArrayList<StoreProduct> productList, String itemIdentifier, StorePoints storePoints) {
        // Every product is checked before anything is frozen or bought, and one failing product
        // stops the whole list. An empty list skips the checks and still goes to the store.
        for (StoreProduct product : productList) {
            if (product.adultOnly() && mMainStore.isAdult()==false) {
                this.presentAdultView();
                return;
            }
            if (this.satisfiesPreconditionsForProduct(product)==false) {
                this.alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_store_019,"상품 구매를 진행할 수 없습니다."));
                return;
            }
        }
        
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_purchasing,"구매 진행 중..."));
        mMainStore.purchaseProductList(productList, itemIdentifier, storePoints);
        mPurchasingProduct = true;
    }

    
    /**
     * Removes the books of the given products from local storage, the bookcases and the recent
     * list. It then drops their purchase info and calls the handler with null.
     */
    public void purgeProductListForIdentifiers(ArrayList<String> identifiers, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_cleaning,"정리 중..."));
        // Queries with force false, unlike the purchase paths, which pass true.
        mMainStore.queryProductListForIdentifiers(identifiers, false, new RunBlock() {
            @Override
            public void run(Object object) {
                ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>)object;
                MyBooksItemList bookcase = mBookcaseStorage.getDefaultBookcase();
                for (StoreProduct product : productList) {
                    ArrayList<String> bookIdentifiers = BKArrayList.safeArray(product.getItems());
                    for (String identifier : bookIdentifiers) {
                        MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
                        item.discard();
                        item.discardBook();
                        mBookcaseStorage.removeItemInBookcase(item, bookcase);
                        mBookcaseStorage.removeItemInPurchasesBookcase(item);
                        mRecentBooks.removeItem(item);
                    }
                }
                // Empty series are purged, and both lists are synchronized once after all removals
                // rather than once per item.
                mBookcaseStorage.purgeEmptySeries();
                mBookcaseStorage.synchronize();
                mRecentBooks.synchronize();
                // Purchase info is removed only after the local cleanup is finished.
                mMainStore.removePurchaseInfoForProducts(productList);
                // The screen is unfrozen before the handler runs, so the handler can freeze it
                // again.
                MainViewBaseController.this.unfreeze();
                handler.run(null);
            }
        });
    }

    
    /**
     * Every query wrapper follows the same pattern. It freezes the screen and raises
     * mQueryingData, then on the store's callback unfreezes and clears the flag before handing the
     * result to the handler.
     */
    public void queryAdForIdentifier(String identifier, boolean force, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryAdForIdentifier(identifier, force, new RunBlock() {
            @Override
            public void run(Object object) {
                StoreAd ad = (StoreAd)object;
                // Cleared before the handler runs, so the handler can start another query or
                // purchase with the screen unfrozen.
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(ad);
            }
        });
    }

    
    public void queryAppForIdentifier(String identifier, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryAppForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object object) {
                StoreApp app = (StoreApp)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(app);
            }
        });
    }

    
    public void queryAppListForIdentifiers(final ArrayList<String> identifiers, boolean force, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryAppListForIdentifiers(identifiers, new RunBlock() {
            @Override
            public void run(Object object) {
                ArrayList<StoreApp> appList = (ArrayList<StoreApp>)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(appList);
            }
        });
    }

    
    public void queryEventForIdentifier(String identifier, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryEventForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object object) {
                StoreEvent event = (StoreEvent)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(event);
            }
        });
    }

    
    public void queryItemForIdentifier(String identifier, boolean force, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryItemForIdentifier(identifier, force, new RunBlock() {
            @Override
            public void run(Object object) {
                StoreItem item = (StoreItem)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(item);
            }
        });
    }

    
    public void queryItemListForIdentifiers(ArrayList<String> identifiers, boolean force, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryItemListForIdentifiers(identifiers, force, new RunBlock() {
            @Override
            public void run(Object object) {
                ArrayList<StoreItem> itemList = (ArrayList<StoreItem>)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(itemList);
            }
        });
    }

    
    /**
     * The result is passed on uncast, exactly as the store supplied it; the same holds for the
     * product and purchase list queries below.
     */
    public void queryItemListForProductInvoicesWithHandler(ArrayList<ProductInvoice> productInvoices, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryItemListForProductInvoices(productInvoices, new RunBlock() {
            @Override
            public void run(Object object) {
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(object);
            }
        });
    }

    
    public void queryItemListForProducts(final ArrayList<StoreProduct> products, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryItemListForProducts(products, new RunBlock() {
            @Override
            public void run(Object object) {
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(object);
            }
        });
    }

    
    public void queryMembershipForIdentifier(String identifier, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryMembershipForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object object) {
                StoreMembership membership = (StoreMembership)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(membership);
            }
        });
    }

    
    public void queryMembershipListForIdentifiers(ArrayList<String> identifiers, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryMembershipListForIdentifiers(identifiers, new RunBlock() {
            @Override
            public void run(Object object) {
                ArrayList<StoreMembership> membershipList = (ArrayList<StoreMembership>)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(membershipList);
            }
        });
    }

    
    public void queryNotificationForIdentifier(String identifier, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryNotificationForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object object) {
                StoreNotification notification = (StoreNotification)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(notification);
            }
        });
    }

    
    public void queryPointsForIdentifier(String identifier, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryPointsForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object object) {
                StorePoints points = (StorePoints)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(points);
            }
        });
    }

    
    public void queryPointsListForIdentifiers(ArrayList<String> identifiers, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryPointsListForIdentifiers(identifiers, new RunBlock() {
            @Override
            public void run(Object object) {
                ArrayList<StorePoints> pointsList = (ArrayList<StorePoints>)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(pointsList);
            }
        });
    }

    
    public void queryProductForIdentifier(String identifier, boolean force, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryProductForIdentifier(identifier, force, new RunBlock() {
            @Override
            public void run(Object object) {
                StoreProduct product = (StoreProduct)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(product);
            }
        });
    }

    
    public void queryProductListForIdentifiers(ArrayList<String> productIdentifiers, boolean force, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryProductListForIdentifiers(productIdentifiers, force, new RunBlock() {
            @Override
            public void run(Object object) {
                ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(productList);
            }
        });
    }

    
    public void queryProductListForPurchases(final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.queryProductListForPurchases(new RunBlock() {
            @Override
            public void run(Object object) {
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(object);
            }
        });
    }

    
    public void querySeriesForIdentifier(String identifier, boolean force, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.querySeriesForIdentifier(identifier, force, new RunBlock() {
            @Override
            public void run(Object object) {
                StoreSeries series = (StoreSeries)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(series);
            }
        });
    }

    
    public void querySeriesListForIdentifiers(ArrayList<String> identifiers, boolean force, final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_requesting,"요청 중..."));
        mQueryingData = true;
        mMainStore.querySeriesListForIdentifiers(identifiers, force, new RunBlock() {
            @Override
            public void run(Object object) {
                ArrayList<StoreSeries> seriesList = (ArrayList<StoreSeries>)object;
                MainViewBaseController.this.unfreeze();
                mQueryingData = false;
                handler.run(seriesList);
            }
        });
    }

    public void querySeriesListForItems(ArrayList<StoreItem> items, RunBlock handler)
    {
        // mQueryingData stays true until the store calls back. Unfreezing happens before the
        // caller's handler runs, and handler must be non-null since it is always invoked.
        freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "\uc694\uccad \uc911..."));

        mQueryingData = true;
        mMainStore.querySeriesListForItems(items, new RunBlock() {
            @Override
            public void run(Object result) {
                unfreeze();
                mQueryingData = false;
                handler.run(result);
            }
        });
    }

    /**
     * Freezes the view without unfreezing it here. The frozen state outlasts this call.
     */
    public void registerCoupon(StoreCoupon coupon)
    {
        freezeWithMessage(BKResources.getLocalizedString(R.string.info_registering_coupon,
                "\ucfe0\ud3f0 \ub4f1\ub85d \uc911..."));
        mMainStore.registerCoupon(coupon);
    }

    @Override
    public void release()
    {
        super.release();
    }

    public void reloadCatalogResources()
    {
        mMainStore.resetCatalogResources();
    }

    /**
     * Only the current sub view is reloaded now, and only if it has started. Other store views are
     * just flagged so they reload later. A current view that has not started gets neither
     * treatment.
     */
    public void reloadCatalogView()
    {
        for (SubViewController subViewController : mSubViewControllers.values()) {
            if (subViewController instanceof StoreViewBaseController) {
                StoreViewBaseController storeViewController = (StoreViewBaseController) subViewController;
                if (!storeViewController.isCurrentSubView()) {
                    storeViewController.setNeedsReloading();
                } else if (storeViewController.isStarted()) {
                    storeViewController.reloadCatalogView();
                }
            }
        }

        for (SubViewController subViewController : mPopupControllers) {
            if (subViewController instanceof StoreViewBaseController) {
                StoreViewBaseController storeViewController = (StoreViewBaseController) subViewController;
                if (!storeViewController.isCurrentSubView()) {
                    storeViewController.setNeedsReloading();
                } else if (storeViewController.isStarted()) {
                    storeViewController.reloadCatalogView();
                }
            }
        }

        if (mMainController.isStarted()) {
            mMainController.reloadCatalogView();
        }

        // The sidebar is optional, but mMainController is assumed to be non-null here.
        if (mSidebarController != null && mSidebarController.isStarted()) {
            mSidebarController.reloadCatalogView();
        }
    }

    /**
     * Unlike reloadCatalogView, this reloads every started store view, current or not, and marks
     * none for later.
     */
    public void reloadMyBooksView()
    {
        for (SubViewController subViewController : mSubViewControllers.values()) {
            if (subViewController instanceof StoreViewBaseController) {
                StoreViewBaseController storeViewController = (StoreViewBaseController) subViewController;
                if (storeViewController.isStarted()) {
                    storeViewController.reloadMyBooksView();
                }
            }
        }

        for (SubViewController subViewController : mPopupControllers) {
            if (subViewController instanceof StoreViewBaseController) {
                StoreViewBaseController storeViewController = (StoreViewBaseController) subViewController;
                if (storeViewController.isStarted()) {
                    storeViewController.reloadMyBooksView();
                }
            }
        }
    }

    public void reloadPurchasesView()
    {
        for (SubViewController subViewController : mSubViewControllers.values()) {
            if (subViewController instanceof StoreViewBaseController) {
                StoreViewBaseController storeViewController = (StoreViewBaseController) subViewController;
                if (storeViewController.isStarted()) {
                    storeViewController.reloadPurchasesView();
                }
            }
        }

        for (SubViewController subViewController : mPopupControllers) {
            if (subViewController instanceof StoreViewBaseController) {
                StoreViewBaseController storeViewController = (StoreViewBaseController) subViewController;
                if (storeViewController.isStarted()) {
                    storeViewController.reloadPurchasesView();
                }
            }
        }
    }

    public void reloadReadingsView()
    {
        for (SubViewController subViewController : mSubViewControllers.values()) {
            if (subViewController instanceof StoreViewBaseController) {
                StoreViewBaseController storeViewController = (StoreViewBaseController) subViewController;
                if (storeViewController.isStarted()) {
                    storeViewController.reloadReadingsView();
                }
            }
        }

        for (SubViewController subViewController : mPopupControllers) {
            if (subViewController instanceof StoreViewBaseController) {
                StoreViewBaseController storeViewController = (StoreViewBaseController) subViewController;
                if (storeViewController.isStarted()) {
                    storeViewController.reloadReadingsView();
                }
            }
        }
    }

    protected void removeDeviceToRepair()
    {
        final SharedPreferences userDefaults = getUserDefaults();
        SharedPreferences.Editor editor = userDefaults.edit();
        // With SharedPreferences, writing a null string removes the key. This undoes what
        // setDeviceToRepair stored.
        editor.putString("MainView:DeviceToRepair", null);
        editor.apply();
    }

    /**
     * Persists the download queue once, after all files are handled. An active download of a file
     * is cancelled before that file leaves the queue.
     */
    public void removeFiles(ArrayList<StoreFile> files)
    {
        for (StoreFile file : files) {
            //
            // Remove from download queue
            //
            if (mFileStorage.containsFileInDownloadQueue(file)) {
                if (mFileStorage.isDownloadingFile(file)) {
                    mFileStorage.cancelDownloading();
                }
                mFileStorage.removeFileInDownloadQueue(file);
            }

            file.discard();
        }

        mFileStorage.saveDownloadQueue();

        // One file gets the singular message. Any other count, including 0 for an empty list, gets
        // the counted form, e.g. 3 files gives the message formatted with 3.
        String message = String.format(BKResources.getLocalizedString(R.string.msg_file_004,
                "%d\uac1c\uc758 \ud30c\uc77c\uc774 \uc0ad\uc81c\ub418\uc5c8\uc2b5\ub2c8\ub2e4."), files.size());
        showMessage((files.size() == 1) ? BKResources.getLocalizedString(R.string.msg_file_003,
                "\ud30c\uc77c\uc774 \uc0ad\uc81c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.") : message);
    }

    public void removeItemsInBookcase(ArrayList<MyBooksItem> items, MyBooksItemList bookcase)
    {
        for (MyBooksItem item : items) {
            //
            // Remove from download / sync queue
            //
            if (mBooksStorage.containsItemInDownloadQueue(item)) {
                // Cancelling comes before removal from the queue, so the item being transferred is
                // never left running after it leaves the queue. The sync queue gets the same
                // treatment.
                if (mBooksStorage.isDownloadingItem(item)) {
                    mBooksStorage.cancelDownloading();
                }
                mBooksStorage.removeItemInDownloadQueue(item);
            }
            if (mBooksStorage.containsItemInSyncQueue(item)) {
                if (mBooksStorage.isSyncingItem(item)) {
                    mBooksStorage.cancelSyncing();
                }
                mBooksStorage.removeItemInSyncQueue(item);
            }

            //
            // Remove from storage (bookcase / recent)
            //
            item.discard();
            item.discardBook();
            getBookcaseStorage().removeItemInBookcase(item, bookcase);
            getRecentBooks().removeItem(item);
        }

        // Runs once after every item is removed, so series emptied by this batch are purged
        // together. The queues and lists are then persisted once each.
        mBookcaseStorage.purgeEmptySeries();

        mBooksStorage.saveDownloadQueue();
        mBooksStorage.saveSyncQueue();
        mBookcaseStorage.synchronize();
        mRecentBooks.synchronize();

        String message = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_007,
                "%d\uad8c\uc758 \ub3c4\uc11c\uac00 \uc0ad\uc81c\ub418\uc5c8\uc2b5\ub2c8\ub2e4."), items.size());
        showMessage((items.size() == 1) ? BKResources.getLocalizedString(R.string.msg_mybooks_006,
                "\ub3c4\uc11c\uac00 \uc0ad\uc81c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.") : message);
    }

    /**
     * Records the old identifier in preferences and raises mRepairingDevice. removeDeviceToRepair
     * clears the stored value.
     */
    public void repairDeviceWithOldIdentifier(String oldDeviceIdentifier)
    {
        mBooksStorage.repairAllPreviewItems();
        mMainStore.repairPurchaseList();
        mMainStore.repairDeviceWithOldIdentifier(oldDeviceIdentifier);
        setDeviceToRepair(oldDeviceIdentifier);
        mRepairingDevice = true;
    }

    public void requestRewardForAd(StoreAd ad)
    {
        freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting_reward,
                "\ub9ac\uc6cc\ub4dc \uc694\uccad \uc911..."));
        mMainStore.requestRewardForAd(ad);
    }

    public void resetAppWithHandler(final RunBlock handler)
    {
        freezeWithMessage(BKResources.getLocalizedString(R.string.info_processing, "\ucc98\ub9ac \uc911..."));

        // The reset runs in a block 10 ms later, not inline. This method returns before anything
        // is cleared, and the caller learns of completion only through handler.
        BaseKit.performBlockAfterDelay(10L, new Runnable() {
            @Override
            public void run() {
                //
                // Logout from cloud if needed
                //
                if (mMainCloud.isLoggedIn()) {
                    mMainCloud.logout();
                }

                //
                // Clear purchase / subscription / points info
                //
                mMainStore.removeAllPurchaseInfos();
                mMainStore.removeAllSubscriptionInfos();
                mMainStore.removeAllPointsInfos();
                mMainStore.resetAdult();
                mMainStore.discardAllCache();

                mMainStore.clearAllCache();
                PapyrusBook.discardAllCache();
                PapyrusArticle.discardAllCache();

                //
                // Discard and clear storage
                //
                for (MyBooksItem item : mBooksStorage.getItems()) {
                    // The books must be discarded while mBooksStorage still lists its items. This
                    // loop has to stay ahead of mBooksStorage.resetItems() below.
                    item.discardBook();
                }

                mBookcaseStorage.resetItems();
                mRecentBooks.resetItems();
                mReadingNotes.resetItems();
                mBooksStorage.resetItems();
                mReadingHistory.resetHistory();

                mScriptRuntime.reset();

                // The catalog is reloaded while mIgnoreUpdatingCatalogView is still true. The flag
                // is cleared only after this call.
                reloadCatalogView();
                mIgnoreUpdatingCatalogView = false;

                String message = BKResources.getLocalizedString(R.string.msg_app_005,
                        "\ucd08\uae30\ud654\ub418\uc5c8\uc2b5\ub2c8\ub2e4.");
                showMessage(message);

                // The view is unfrozen before the handler runs, and the handler always receives
                // null.
                unfreeze();
                handler.run(null);
            }
        });

        // Set only after the delayed block has been scheduled. The block clears it again after
        // reloadCatalogView, so the flag stays true for the whole time between scheduling and the
        // end of the reset.
        mIgnoreUpdatingCatalogView = true;
    }

    protected void resetDataForTestMode()
    {
        mMainStore.discardAllCache();
        mMainStore.resetCatalogs();
        PapyrusBook.discardAllCache();
        PapyrusArticle.discardAllCache();

        //
        // Discard books of items that are not kept in the bookcase storage
        //
        for (MyBooksItem item : mBooksStorage.getItems()) {
            if (mBookcaseStorage.getItemForIdentifier(item.getIdentifier()) == null) {
                item.discardBook();
            }
        }
    }

    /**
     * Tears down every controller and rebuilds the main app in place. The order matters:
     * appearance callbacks end first, then views leave their superviews, and the collections are
     * cleared before initMainApp builds new ones.
     */
    public void resetMainApp()
    {
        //
        // Discard current view and controllers
        //
        SubViewController topmostSubView = getTopmostSubViewController();
        // Balances the topmost sub view's appearance cycle. A started view gets viewDidDisappear;
        // a view that never finished appearing has its pending viewWillAppear cancelled instead.
        if (topmostSubView != null) {
            if (topmostSubView.isStarted()) {
                topmostSubView.viewDidDisappear();
            } else {
                topmostSubView.cancelViewWillAppear();
            }
        }

        for (SubViewController subViewController : mPopupControllers) {
            BKView.removeFromSuperview(subViewController.getView());
        }
        mPopupControllers.clear();

        for (SubViewController subViewController : mSubViewControllers.values()) {
            BKView.removeFromSuperview(subViewController.getView());
        }
        mSubViewControllers.clear();

        if (mSidebarController != null) {
            BKView.removeFromSuperview(mSidebarController.getView());
            mSidebarController.viewDidDisappear();
            mSidebarController.disappearSubviews();
            mSidebarController = null;
        }

        BKView.removeFromSuperview(mMainController.getView());
        mMainController.viewDidDisappear();
        mMainController.disappearSubviews();
        // The controller is detached from the job queue before the field is nulled, so the queue
        // keeps no handler that is being dropped.
        mJobQueue.removeJobHandler(mMainController);
        mMainController = null;

        mMainStore.resetCatalogs();
        mMainStore.resetCatalogResources();

        //
        // Make new view and controllers
        //
        clearRecentSubView();
        // initMainApp must assign a new mMainController, because the lines below dereference it.
        initMainApp();

        mMainController.setOrientation(mSubViewOrientation);
        mMainController.reloadCatalogView();
        mMainController.viewWillAppear();
    }

    /**
     * Each item needs a purchased product, either the one passed in or one found per item. It also
     * needs an existing MyBooksItem. Both results are used without null checks.
     */
    public void restoreItems(ArrayList<StoreItem> items, boolean ignoresAddingToBookcase, StoreProduct product)
    {
        MyBooksItemList defaultBookcase = mBookcaseStorage.getDefaultBookcase();
        ArrayList<MyBooksItem> addedItems = new ArrayList<>();

        for (StoreItem staticItem : items) {
            StoreProduct purchasedProduct = product != null ? product : getPurchasedProductContainsItem(staticItem);
            Date expiredDate = getExpiredDateForItem(staticItem, purchasedProduct);

            MyBooksItem dynamicItem = mBooksStorage.getItemForIdentifier(staticItem.getIdentifier());
            dynamicItem.setType("normal");
            dynamicItem.setProduct(purchasedProduct.getIdentifier());
            dynamicItem.setTitle(staticItem.getTitle());
            dynamicItem.setShortTitle(staticItem.getShortTitle());
            dynamicItem.setAuthor(staticItem.getAuthor());
            dynamicItem.setPublisher(staticItem.getPublisher());
            dynamicItem.setPublicationDate(staticItem.getPublicationDate());
            dynamicItem.setExpiredDate(expiredDate);
            dynamicItem.synchronize();

            // Whether or not the item goes into the default bookcase, it is still added to the
            // purchases bookcase below.
            boolean ignoresAdding = ignoresAddingToBookcase || ignoresAddingItemsForProduct(purchasedProduct, "normal");
            if (!ignoresAdding) {
                if (!mBookcaseStorage.containsItemInBookcase(dynamicItem, defaultBookcase)) {
                    mBookcaseStorage.addItemToBookcase(dynamicItem, defaultBookcase);
                    addedItems.add(dynamicItem);
                }
            }

            if (!mBookcaseStorage.containsItemInPurchasesBookcase(dynamicItem)) {
                mBookcaseStorage.addItemToPurchasesBookcase(dynamicItem);
            }
        }

        // Bookcase changes from the loop are persisted once, not per item.
        mBookcaseStorage.synchronize();

        // didAddItems sees only items newly placed in the default bookcase. Items that were
        // already there, or that were skipped, are left out.
        if (addedItems.size() > 0) {
            didAddItems(addedItems, defaultBookcase);
        }

        updateCatalogView();
    }

    /**
     * Issues three separate requests under one frozen state and raises mRestoringPurchases.
     * Nothing in this method clears the flag or unfreezes.
     */
    public void restorePurchases()
    {
        freezeWithMessage(BKResources.getLocalizedString(R.string.info_restoring_purchases,
                "\uad6c\ub9e4 \ubcf5\uc6d0\uc911..."));

        mMainStore.restorePurchases();
        mMainStore.inquireMemberships();
        mMainStore.inquirePoints();

        mRestoringPurchases = true;
    }

    protected void restoreRecentSubView()
    {
        final SharedPreferences userDefaults = getUserDefaults();
        String subView = userDefaults.getString("MainView:RecentSubView", null);
        // "restores-when-loaded" defaults to true when the MainApp catalog lacks it. The MainApp
        // catalog itself must exist.
        boolean restored = BKHashMap.getBoolForKey(mMainStore.getCatalogForIdentifier("MainApp").getDataDict(),
                "restores-when-loaded", true);

        if (!restored) {
            subView = getDefaultSubView();
        }

        // A saved sub view with no display unit falls back to the default. If the default is also
        // null, no sub view is set.
        if (subView == null || getDisplayUnitForSubView(subView) == null) {
            subView = getDefaultSubView();
        }

        if (subView != null) {
            setSubView(subView);
        }
    }

    /**
     * Only controllers that support the requested orientation are changed. The others keep their
     * current orientation, so controllers can end up in different orientations.
     */
    protected void rotateToSubViewOrientation(SubViewController.SubViewOrientation orientation)
    {
        if (mMainController.getOrientation() != orientation) {
            if (mMainController.supportsOrientation(orientation)) {
                mMainController.setOrientation(orientation);
            }
        }

        if (mSidebarController != null) {
            if (mSidebarController.getOrientation() != orientation) {
                if (mSidebarController.supportsOrientation(orientation)) {
                    mSidebarController.setOrientation(orientation);
                }
            }
        }

        for (SubViewController subViewController : mSubViewControllers.values()) {
            if (subViewController.getOrientation() != orientation) {
                if (subViewController.supportsOrientation(orientation)) {
                    subViewController.setOrientation(orientation);
                }
            }
        }

        for (SubViewController subViewController : mPopupControllers) {
            if (subViewController.getOrientation() != orientation) {
                if (subViewController.supportsOrientation(orientation)) {
                    subViewController.setOrientation(orientation);
                }
            }
        }

        // The throbber is resized to the view's new bounds after any rotation.
        if (mThrobberView != null) {
            mThrobberView.setFrame(BKView.getBounds(getView()));
        }
    }

    /**
     * Every requirement category must pass, but within a category any one listed entry is enough.
     * A null or empty list places no requirement. A required product counts if either the store or
     * the cloud reports it.
     */
    protected boolean satisfiesPreconditionsForProduct(StoreProduct product)
    {
        ArrayList<String> requiredProducts = product.getRequiredProducts();
        if (requiredProducts != null && requiredProducts.size() > 0) {
            if (!mMainStore.hasAnyPurchasedProduct(requiredProducts) && !mMainCloud.hasAnyProduct(requiredProducts)) {
                return false;
            }
        }

        ArrayList<String> requiredEvents = product.getRequiredEvents();
        if (requiredEvents != null && requiredEvents.size() > 0) {
            if (!mMainStore.hasAnyDoneEvent(requiredEvents)) {
                return false;
            }
        }

        ArrayList<String> requiredMemberships = product.getRequiredMemberships();
        if (requiredMemberships != null && requiredMemberships.size() > 0) {
            if (!mMainStore.hasAnyValidMembership(requiredMemberships)) {
                return false;
            }
        }

        ArrayList<String> requiredPoints = product.getRequiredPoints();
        if (requiredPoints != null && requiredPoints.size() > 0) {
            if (!mMainStore.hasAnyUsablePoints(requiredPoints)) {
                return false;
            }
        }

        return true;
    }

    protected void saveRecentSubView()
    {
        SharedPreferences userDefaults = getUserDefaults();
        SharedPreferences.Editor editor = userDefaults.edit();
        // When there is no current sub view, the previously saved value is left as it is.
        if (mCurrentSubView != null) {
            editor.putString("MainView:RecentSubView", mCurrentSubView);
            editor.apply();
        }
    }

    /**
     * If the presented main view already has this identifier, the action runs immediately.
     * Otherwise the app is opened and the action is kept in mActionDictForApp. Only one pending
     * action is held, so a later call overwrites an earlier one.
     */
    public void scheduleActionForDataDictWithAppIdentifier(HashMap<String, Object> action, String appIdentifier)
    {
        if (getPresentedViewController() instanceof MainViewBaseController) {
            MainViewBaseController currentMainViewController = (MainViewBaseController) getPresentedViewController();
            if (currentMainViewController.getIdentifier().equals(appIdentifier)) {
                currentMainViewController.performActionForDataDict(action);
                return;
            }
        }

        openAppForIdentifier(appIdentifier);
        mActionDictForApp = action;
    }

    /**
     * If the topmost sub view is not a store view, the params are dropped without effect.
     */
    protected void scheduleActionWhenDoneWithParams(PapyrusActionParams actionParams)
    {
        SubViewController topmostSubView = getTopmostSubViewController();
        if (topmostSubView instanceof StoreViewBaseController) {
            StoreViewBaseController topmostStoreView = (StoreViewBaseController) topmostSubView;
            topmostStoreView.scheduleActionWhenDoneWithParams(actionParams);
        }
    }

    public void scheduleDownloadingFile(StoreFile file)
    {
        mFileStorage.addFileToDownloadQueue(file);
        mFileStorage.saveDownloadQueue();
        updateCatalogView();
        showMessage(BKResources.getLocalizedString(R.string.msg_data_004,
                "\ub2e4\uc6b4\ub85c\ub4dc\uac00 \uc608\uc57d\ub418\uc5c8\uc2b5\ub2c8\ub2e4."));
    }

    public void scheduleDownloadingItem(MyBooksItem item)
    {
        // The storage check applies to book items only. scheduleDownloadingFile queues files
        // without it.
        if (!hasEnoughStorage()) {
            String message = BKResources.getLocalizedString(R.string.msg_mybooks_029,
                    "\ud5c8\uc6a9\ub41c \uc800\uc7a5 \uc6a9\ub7c9\uc744 \ucd08\uacfc\ud558\uc600\uc2b5\ub2c8\ub2e4.");
            alertMessage(message);
            return;
        }

        mBooksStorage.addItemToDownloadQueue(item);
        mBooksStorage.saveDownloadQueue();
        updateCatalogView();
        showMessage(BKResources.getLocalizedString(R.string.msg_data_004,
                "\ub2e4\uc6b4\ub85c\ub4dc\uac00 \uc608\uc57d\ub418\uc5c8\uc2b5\ub2c8\ub2e4."));
    }

    /**
     * Same flow as scheduleActionForDataDictWithAppIdentifier, but for scripts. Only the latest
     * pending script is kept in mScriptDictForApp.
     */
    public void scheduleScriptForDataDictWithAppIdentifier(HashMap<String, Object> script, String appIdentifier)
    {
        if (getPresentedViewController() instanceof MainViewBaseController) {
            MainViewBaseController currentMainViewController = (MainViewBaseController) getPresentedViewController();
            if (currentMainViewController.getIdentifier().equals(appIdentifier)) {
                currentMainViewController.performScriptForDataDict(script);
                return;
            }
        }

        openAppForIdentifier(appIdentifier);
        mScriptDictForApp = script;
    }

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

    /**
     * Starts or stops the screen locker service, which hands the screen turning off to the app
     * delegate (BookAppBaseDelegate.didScreenTurnOff locks the app behind its passcode).
     */
    public void setScreenLockerEnabled(boolean enabled) {
        Intent intent = new Intent(BaseKit.getApplication(), ScreenLockerService.class);
        if (enabled) {
            BaseKit.getApplication().startService(intent);
        } else {
            BaseKit.getApplication().stopService(intent);
        }
    }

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
                        // Only a sub-view that appeared disappears: one switched away from while
                        // the main view was hidden (a book open over it) has disappeared already.
                        if (currentController.isCurrentSubView()) {
                            currentController.viewDidDisappear();
                        }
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

        // Every agent is registered before any setup starts, so the map only empties once all of
        // them have finished, even when a setup answers at once.
        for (PaymentAgent agent : mMainStore.getPaymentAgents()) {
            waitingAgents.put(agent.getStore(), agent);
        }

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
            // the server knows the session no more: it has expired, so the cloud view offers the login
            if (mMainCloud.getSession() != null)
                mMainCloud.getSession().setExpiredDate(new Date(0));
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
            // the server knows the session no more: it has expired, so the cloud view offers the login
            if (mMainCloud.getSession() != null)
                mMainCloud.getSession().setExpiredDate(new Date(0));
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
            // The appearance cycle ends first, as in resetMainApp: an activity destroyed in the
            // background (its pause did not finish it) left its current sub views appeared, still
            // observing the store and the cloud, which rebuilt their pages.
            viewDidDisappear();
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
    public void unityAdsStoreDidFailToShowAdForPlacementIDWithError(UnityAdsStore store, String placementID, UnityAds.UnityAdsError errorCode) {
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
}
