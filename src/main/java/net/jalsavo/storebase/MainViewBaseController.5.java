package net.jalsavo.storebase;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJobQueue;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

public class MainViewBaseController extends BKMainViewController implements MainStore.StoreObserver,
        MainCloud.CloudObserver, MainTracker.TrackerObserver, ArticleStore.StoreObserver,
        UnityAdsStore.UnityAdsObserver, AdColonyStore.AdColonyObserver, VungleStore.VungleStoreObserver,
        MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate, JalsavoIabHelper.Delegate,
        PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate, PapyrusBookViewController.Delegate,
        PapyrusContentsView.Delegate, PapyrusMarksView.Delegate {
    protected BKJobQueue mJobQueue;
    protected ArrayList<String> mMembershipProducts;
    protected HashMap<String, SubscriptionInfo> mLastSubscriptionList;
    protected BKView mPopupView;
    protected SubViewThrobberView mThrobberView;
    protected boolean mIsFreezing;

    protected String mAppVersionToPrompt;

    protected String mCurrentSubView;
    protected HashMap<String, SubViewController> mSubViewControllers;
    protected ArrayList<SubViewController> mPopupControllers;
    protected SidebarViewBaseController mSidebarController;
    protected MainAppViewBaseController mMainController;
    protected boolean mIgnoreAddingItems;

    protected UserSuggestHelper mSuggestHelper;
    protected ArticleStore mArticleStore;
    protected MainStore mMainStore;
    protected MyBooksStorage mBooksStorage;
    protected BookcaseStorage mBookcaseStorage;
    protected StoreFileStorage mFileStorage;

    protected PapyrusArticle mDownloadingArticle;
    protected MyBooksItem mDownloadingItem;
    protected StoreFile mDownloadingFile;

    protected MyBooksStorage.Delegate mLastBooksStorageDelegate;
    protected StoreFileStorage.Delegate mLastFileStorageDelegate;

    protected RunBlock mHandlerForCatalog;
    protected ArrayList<StoreCatalog> mDownloadingCatalogs;

    protected String mEpisodeToOpen;
    protected MyBooksItem mItemToOpen;
    protected AppSettings mAppSettings;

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

}
