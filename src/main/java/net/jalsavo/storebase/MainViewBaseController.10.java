package net.jalsavo.storebase;

import android.content.Intent;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJobQueue;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

/**
 * Central controller of the main screen: it observes the stores, cloud, tracker and ad vendors,
 * and keeps a stack of popup subview controllers above the current subview.
 */
public class MainViewBaseController extends BKMainViewController implements
        // observers
        MainStore.StoreObserver,
        MainCloud.CloudObserver,
        MainTracker.TrackerObserver,
        ArticleStore.StoreObserver,
        UnityAdsStore.UnityAdsObserver,
        AdColonyStore.AdColonyObserver,
        VungleStore.VungleStoreObserver,
        // delegates
        MyBooksStorage.Delegate,
        StoreFileStorage.Delegate,
        UserSuggestHelper.Delegate,
        JalsavoIabHelper.Delegate,
        PaymentViewBaseController.Delegate,
        AdultViewBaseController.Delegate,
        PapyrusBookViewController.Delegate,
        PapyrusContentsView.Delegate,
        PapyrusMarksView.Delegate {

    protected AppSettings mAppSettings;
    protected MainStore mMainStore;
    protected MainCloud mMainCloud;
    protected MyBooksStorage mBooksStorage;
    protected PackageStorage mPackageStorage;
    protected MainAppViewBaseController mMainController;
    protected SidebarViewBaseController mSidebarController;

    protected String mCurrentSubView;
    protected SubViewController.SubViewOrientation mSubViewOrientation;

    /**
     * Until this is true, performScriptForDataDict queues its handlers in mInitialHandlers instead
     * of running them.
     */
    protected boolean mInitializeDone;
    protected ArrayList<RunBlock> mInitialHandlers;

    protected ArrayList<SubViewController> mPopupControllers;
    protected BKView mPopupView;
    protected BKJobQueue mJobQueue;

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
}
