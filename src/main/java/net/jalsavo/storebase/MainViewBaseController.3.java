package net.jalsavo.storebase;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMailAgent;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.payment.PaymentAgent;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

public class MainViewBaseController extends BKMainViewController implements MainStore.StoreObserver, MainCloud.CloudObserver,
        MainTracker.TrackerObserver, ArticleStore.StoreObserver, UnityAdsStore.UnityAdsObserver,
        AdColonyStore.AdColonyObserver, VungleStore.VungleStoreObserver, MyBooksStorage.Delegate,
        StoreFileStorage.Delegate, UserSuggestHelper.Delegate, JalsavoIabHelper.Delegate,
        PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate,
        PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate
{
    // Reading or Cloud
    protected String mReadingEpisode;
    protected MainCloud mMainCloud;
    protected UserSuggestHelper mSuggestHelper;
    protected boolean mRepairingDevice;
    protected boolean mInquiringDevice;
    protected boolean mCompletingPurchases;
    protected String mIdentifier;

    // Items
    protected MyBooksStorage mBooksStorage;
    protected MyBooksItem mReadingItem;
    protected RecentBookList mRecentBooks;
    protected BookcaseStorage mBookcaseStorage;
    protected ReadingNoteList mReadingNotes;
    protected ArrayList<String> mMembershipProducts;
    protected HashMap<String,SubscriptionInfo> mLastSubscriptionList;
    protected ArrayList<String> mLastItemList;

    // Store
    protected MainStore mMainStore;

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
}
