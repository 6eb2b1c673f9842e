package net.jalsavo.storebase;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusActionPrompt;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusPromptButton;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTouchResponder;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreProduct;

/**
 * Base controller for store views. It observes store, cloud, storage, audio and touch events, and
 * most cloud callbacks are empty no-ops so subclasses override only what they need.
 */
public class StoreViewBaseController extends SubViewController implements
        MainStore.StoreObserver,
        MainCloud.CloudObserver,
        MyBooksStorage.Delegate,
        StoreFileStorage.Delegate,
        StoreBaseView.Delegate,
        BKAudioPlayer.Delegate,
        BKAudioRecorder.Delegate,
        BKTouchResponder,
        StoreViewBaseControllerExport {
    protected PapyrusActionPrompt mActionPrompt;
    protected PapyrusActionDispatcher mActionDispatcher;
    /**
     * One-shot handlers for pending review and user-data inquiries. The matching callback runs
     * each at most once and then clears it.
     */
    protected RunBlock mHandlerForReview;
    protected RunBlock mHandlerForDisplayUnit;
    /**
     * Only while this is true does a user-data save callback show a message and continue the
     * pending action. Other saves are ignored.
     */
    protected boolean mSubmittingToCloud;

    @Override
    public void cloudDidInquireDevice(MainCloud cloud, CloudDevice device, String errorCode) {

    }

    @Override
    public void cloudDidInquireDeviceList(MainCloud cloud, ArrayList<CloudDevice> devices) {

    }

    @Override
    public void cloudDidInquireMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> marks, CloudItem item, int status) {

    }

    @Override
    public void cloudDidInquireProfileImage(MainCloud cloud, Bitmap image) {

    }

    @Override
    public void cloudDidInquirePurchaseInfoForItem(MainCloud cloud, PurchaseInfo purchaseInfo, StoreProduct product, CloudItem item) {

    }

    @Override
    public void cloudDidInquireReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int status) {

    }

    @Override
    public void cloudDidInquireRecentLocationForItem(MainCloud cloud, long updateId, long modifiedAt, Date modifiedDate, CloudItem item, String status) {

    }

    @Override
    public void cloudDidInquireReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem item) {
        // Without a pending handler nothing is unfrozen or run, but the field is still cleared.
        if (mHandlerForReview != null) {
            unfreeze();
            mHandlerForReview.run(review);
        }
        mHandlerForReview = null;
    }

    @Override
    public void cloudDidInquireUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, final String identifier) {
        if (mHandlerForDisplayUnit != null) {
            // Double-brace initialisation builds an anonymous HashMap subclass. That is why
            // identifier must be final to be captured.
            HashMap<String, Object> o = new HashMap<String, Object>() {{
                put("id", identifier);
                put("has-own-sbml", "yes");
            }};
            DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", "cloud", o);
            unfreeze();
            mHandlerForDisplayUnit.run(displayUnit);
        }
        mHandlerForDisplayUnit = null;
    }

    @Override
    public void cloudDidInquireUserInfo(MainCloud cloud, UserInfo userInfo) {

    }

    @Override
    public void cloudDidLoginViaChannel(MainCloud cloud, String channel, CloudSession session) {

    }

    @Override
    public void cloudDidLogoutForSession(MainCloud cloud, CloudSession session) {

    }

    @Override
    public void cloudDidRecordActionForItem(MainCloud cloud, String action, CloudItem item) {

    }

    @Override
    public void cloudDidRegisterDevice(MainCloud cloud, CloudDevice device) {

    }

    @Override
    public void cloudDidRegisterPurchaseList(MainCloud cloud, HashMap<String, PurchaseInfo> purchases, HashMap<String, Integer> errorCodes) {

    }

    @Override
    public void cloudDidRegisterViaChannel(MainCloud cloud, String channel, HashMap<String, Object> userInfo) {

    }

    @Override
    public void cloudDidRepairDevice(MainCloud cloud) {

    }

    @Override
    public void cloudDidRequestToActivate(MainCloud cloud) {

    }

    @Override
    public void cloudDidResetPasswordForEmail(MainCloud cloud, String email) {

    }

    @Override
    public void cloudDidSaveMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> marks, CloudItem item, int status) {

    }

    @Override
    public void cloudDidSaveProfileImage(MainCloud cloud, Bitmap image) {

    }

    @Override
    public void cloudDidSaveReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int status) {

    }

    @Override
    public void cloudDidSaveRecentLocationForItem(MainCloud cloud, long updateId, long modifiedAt, Date modifiedDate, CloudItem item, String errorCode) {

    }

    @Override
    public void cloudDidSaveReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem item) {
        // Unfreeze before reloading so the view is interactive again. The pending action and
        // script then continue with a null result.
        unfreeze();
        reloadReadingsView();
        performActionWhenDoneWithResult(null);
        performScriptWhenDoneWithResult(null);
    }

    @Override
    public void cloudDidSaveUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, String identifier) {
        if (mSubmittingToCloud) {
            showMessage(BKResources.getLocalizedString(net.jalsavo.papyrus.R.string.msg_cloud_034, "내용이 등록되었습니다."));
            unfreeze();
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            // Reset last, so a later save callback not started by a submission stays silent.
            mSubmittingToCloud = false;
        }
    }

    @Override
    public void cloudDidSaveUserInfo(MainCloud cloud, UserInfo userInfo) {

    }

    @Override
    public void cloudDidSendInquiry(MainCloud cloud, UserInquiry inquiry) {

    }

    @Override
    public void cloudDidUnregisterDevice(MainCloud cloud, CloudDevice device) {

    }

    @Override
    public void cloudDidVerifyUserForChannel(MainCloud cloud, String channel, HashMap<String, Object> userInfo) {

    }

    protected void copyTextWithParams(PapyrusActionParams params) {
        // Text defaults to an empty string and target defaults to the clipboard. Any other target
        // does nothing.
        String text   = params.valueForProperty("text", "");
        String target = params.valueForProperty("target", "clipboard");

        if (target.equals("clipboard")) {
            ClipboardManager clipBoard = (ClipboardManager) BaseKit.getSystemService(Context.CLIPBOARD_SERVICE);
            clipBoard.setPrimaryClip(ClipData.newPlainText(null, text));

            showMessage(BKResources.getLocalizedString(net.jalsavo.papyrus.R.string.msg_data_006, "클립보드에 복사되었습니다."));
        }
    }

    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int tag) {
        // Tag 9999 marks buttons of mActionPrompt, and tag 1001 triggers purchase restore. Other
        // tags are ignored.
        if (tag == 9999) {
            PapyrusPromptButton promptButton = mActionPrompt.getButtonAtIndex(buttonIndex);
            if (promptButton != null) {
                // Take the params and dispatcher into locals now, because mActionPrompt is cleared
                // below before the delayed block runs.
                PapyrusDataActionParams params = new PapyrusDataActionParams(promptButton.getParams());
                PapyrusActionDispatcher dispatcher = mActionPrompt.getDispatcher();
                // The button's action is deferred by 10 ms. The post action and script below
                // therefore run first, right away, and use mActionDispatcher rather than the
                // prompt's dispatcher.
                BaseKit.performBlockAfterDelay(10L, new Runnable() {
                    @Override
                    public void run() {
                        didFireAction(promptButton.getAction(), dispatcher, params);
                        if (params.boolValueForProperty("close-popup", false)) {
                            dismissPopupView();
                        }
                    }
                });
                performPostActionForParams(params, mActionDispatcher);
                performPostScriptForParams(params);
            }
            // The prompt is dropped even when the index matched no button, so a prompt handles at
            // most one click.
            mActionPrompt = null;
        } else if (tag == 1001) {
            getMainViewController().restorePurchases();
        }
    }

    @Override
    public void didEnterForeground() {
        // Let the superclass resume first, then resume objects on the current view.
        super.didEnterForeground();
        resumeObjectsOnCurrentView();
    }

    @Override
    public void didEnterBackground() {
        // Let the superclass handle backgrounding first, then suspend objects on the current view.
        super.didEnterBackground();
        suspendObjectsOnCurrentView();
    }
}
