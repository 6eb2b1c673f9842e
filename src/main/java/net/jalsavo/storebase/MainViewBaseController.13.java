package net.jalsavo.storebase;
import android.content.SharedPreferences;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJobQueue;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

/**
 * Base controller for the store app's main view. It owns the sub view and popup controllers, the
 * book and file storages, and the flags that track long-running store work such as restoring
 * purchases, repairing the device and querying data.
 */
public class MainViewBaseController extends BKMainViewController
        implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver, ArticleStore.StoreObserver, UnityAdsStore.UnityAdsObserver, AdColonyStore.AdColonyObserver, VungleStore.VungleStoreObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate, JalsavoIabHelper.Delegate, PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate, PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate {
    protected BKJobQueue mJobQueue;
    protected boolean mRestoringPurchases;
    protected boolean mRepairingDevice;
    protected boolean mQueryingData;
    protected boolean mIgnoreUpdatingCatalogView;
    protected MainStore mMainStore;
    protected MainCloud mMainCloud;
    protected MyBooksStorage mBooksStorage;
    protected BookcaseStorage mBookcaseStorage;
    protected RecentBookList mRecentBooks;
    protected ReadingHistory mReadingHistory;
    protected ReadingNoteList mReadingNotes;
    protected StoreFileStorage mFileStorage;
    protected BKScriptRuntime mScriptRuntime;
    protected MainAppViewBaseController mMainController;
    protected SidebarViewBaseController mSidebarController;
    protected HashMap<String, SubViewController> mSubViewControllers;
    protected ArrayList<SubViewController> mPopupControllers;
    protected String mCurrentSubView;
    protected net.jalsavo.storebase.SubViewThrobberView mThrobberView;
    protected net.jalsavo.storebase.SubViewController.SubViewOrientation
            mSubViewOrientation;
    protected HashMap<String, Object> mActionDictForApp;
    protected HashMap<String, Object> mScriptDictForApp;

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

}
