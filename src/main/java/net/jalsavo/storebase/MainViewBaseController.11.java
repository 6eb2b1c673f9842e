package net.jalsavo.storebase;

import android.content.Intent;
import android.net.Uri;
import java.util.ArrayList;
import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusWebViewController;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreToken;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

/**
 * Top-level controller for the main screen. It opens the sidebar, popups and the web view, and
 * runs store events, previews, points promotions and the confirmation prompts that the store and
 * book observers need.
 */
public class MainViewBaseController extends BKMainViewController implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver, ArticleStore.StoreObserver, UnityAdsStore.UnityAdsObserver, AdColonyStore.AdColonyObserver, VungleStore.VungleStoreObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate, JalsavoIabHelper.Delegate, PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate, PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate {

    protected MainAppViewBaseController mMainController;
    protected SidebarViewBaseController mSidebarController;

    protected SubViewController.SubViewOrientation mSubViewOrientation;

    protected MainCloud mMainCloud;
    protected MainStore mMainStore;

    protected BookcaseStorage mBookcaseStorage;
    protected MyBooksStorage mBooksStorage;

    /**
     * The *ToPrompt fields keep the subject of the last prompt shown. Cancel, discard and remove
     * share mItemToPrompt, and cancel and remove share mFileToPrompt, so each new prompt replaces
     * the previous subject.
     */
    protected StoreEvent mEventToPrompt;
    protected StoreFile mFileToPrompt;
    protected StoreProduct mProductToPrompt;
    protected PricingProduct mPricingProductToPrompt;
    protected MyBooksItem mItemToPrompt;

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
            // Without one, the event is submitted at once.
            if (url != null) {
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
}
