package net.jalsavo.storebase;

import android.net.Uri;
import android.nfc.Tag;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKArrayList;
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
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

public class MainViewBaseController extends BKMainViewController
    implements MainStore.StoreObserver,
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
               PapyrusMarksView.Delegate
{
    protected String mAppVersionToPrompt;
    protected MainStore mMainStore;
    protected MainCloud mMainCloud;
    protected MainAppViewBaseController mMainController;
    protected SidebarViewBaseController mSidebarController;
    protected boolean mInitializeDone;
    protected ArrayList<RunBlock> mInitialHandlers;
    protected BKView mPopupView;
    protected String mReadingEpisode;
    protected MyBooksItem mReadingItem;
    protected UserSuggestHelper mSuggestHelper;
    protected BKJobQueue mJobQueue;
    protected BookcaseStorage mBookcaseStorage;
    protected MyBooksStorage mBooksStorage;
    protected StoreFileStorage mFileStorage;

    protected HashMap<String,SubViewController> mSubViewControllers;
    protected String mCurrentSubView;
    protected PapyrusActionParams mParamsToPrompt;
    protected MyBooksItem mItemToPrompt;
    protected StoreFile mFileToPrompt;
    protected StoreEvent mEventToPrompt;
    protected BKScriptRuntime mScriptRuntime;
    protected String mIdentifier;
    protected PricingProduct mPricingProductToPrompt;
    protected StoreProduct mProductToPrompt;
    protected RunBlock mHandlerForCatalog;
    protected boolean mInquiringDevice;
    protected boolean mRepairingDevice;
    protected ArrayList<String> mLastItemList;
    protected HashMap<String, SubscriptionInfo> mLastSubscriptionList;
    protected ArrayList<String> mMembershipProducts;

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
            // For 1008, index 1 rates, 2 ignores and 0 snoozes; 1006 below swaps these, with 2
            // snoozing and 0 ignoring.
            if (index == 1)
            {
                rateApp();
            }
            if (index == 2)
            {
                mSuggestHelper.ignoreRatingApp();
            }
            if (index == 0)
            {
                mSuggestHelper.snoozeRatingApp();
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
}
