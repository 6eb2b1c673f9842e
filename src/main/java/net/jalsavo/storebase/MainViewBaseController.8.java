package net.jalsavo.storebase;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusAppDelegate;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJobQueue;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.StringUtils;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.payment.GoogleIabHelper;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

/**
 * Central controller that observes the stores, cloud, tracker and ad services. It opens books,
 * catalogs, articles, packages and ads, and freezes the UI while loading work runs.
 */
public class MainViewBaseController extends BKMainViewController implements
        MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver,
        ArticleStore.StoreObserver, UnityAdsStore.UnityAdsObserver, AdColonyStore.AdColonyObserver, VungleStore.VungleStoreObserver,
        MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate, JalsavoIabHelper.Delegate,
        PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate, PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate {

	/**
	 * Actions that arrive before initialization finishes wait here.
	 */
	protected ArrayList<RunBlock> mInitialHandlers;
	protected boolean mInitializeDone;

	protected MainAppViewBaseController mMainController;
    protected SidebarViewBaseController mSidebarController;
	protected BKView mPopupView;
	/**
	 * Used as a stack, so the last element is the topmost popup.
	 */
	protected ArrayList<SubViewController> mPopupControllers;  // stack-controller

	protected HashMap<String, SubViewController> mSubViewControllers;
	protected String mCurrentSubView;

	protected RunBlock mHandlerForPayment;

	protected RecentBookList mRecentBooks;
	protected ReadingHistory mReadingHistory;

	/**
	 * Saved so the delegate can be restored after a download or a contents reload.
	 */
	protected MyBooksStorage.Delegate mLastBooksStorageDelegate;
	protected MyBooksStorage mBooksStorage;

	protected PackageStorage mPackageStorage;
	protected BookcaseStorage mBookcaseStorage;

	protected UserSuggestHelper mSuggestHelper;

	protected MainStore mMainStore;

	protected BKJobQueue mJobQueue;
	protected SubViewThrobberView mThrobberView;

	/**
	 * Open request held until the matching download finishes.
	 */
	protected String mEpisodeToOpen;
	protected boolean mIgnoreLocationWhenOpen;

	protected MyBooksItem mDownloadingItem;
	protected MyBooksItem mItemToOpen;

	protected StoreAd mDeferredAd;

	protected MyBooksItem mReadingItem;
	protected String mReadingEpisode;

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
        // Actions from a data dict always run against the "MainApp" catalog, through a display
        // unit named "__ACTION__".
        final StoreCatalog catalog = mMainStore.getCatalogForIdentifier("MainApp");
        final DisplayUnit displayUnit = new DisplayUnit("__ACTION__", "catalog", catalog.getIdentifier(), dataDict);

        final HashMap<String, Object> dataParam = dataDict;
        RunBlock block = new RunBlock() {
            @Override
            public void run(Object p1) {
                // The catalog is refreshed before the action unless the data dict sets
                // "needs-updating-catalog" to false.
                boolean needsForUpdatingCatalog = BKHashMap.getBoolForKey(dataParam, "needs-updating-catalog", true);
                if (needsForUpdatingCatalog == true) {
                    downloadCatalogWithHandler(catalog, new RunBlock() {
                        @Override
                        public void run(Object p1) {
                            performActionForDisplayUnit(action, displayUnit, catalog);
                        }
                    });
                } else {
                    performActionForDisplayUnit(action, displayUnit, catalog);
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

}
