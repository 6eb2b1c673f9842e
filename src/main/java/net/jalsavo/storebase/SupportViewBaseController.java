/*
 * Drives the support screen, which submits a user inquiry built from a form to the cloud service.
 * A fired "inquiry" action validates the named form, copies its email, tel, message and otid
 * fields into a UserInquiry, sends it while the screen is frozen, and schedules the done action
 * and script. The controller observes the cloud only between viewWillAppear and viewDidDisappear.
 * The success or failure callback then alerts, unfreezes and clears mSendingInquiry, and only
 * success runs the done action and script.
 */
package net.jalsavo.storebase;

import java.util.HashMap;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.store.StoreCatalog;

public class SupportViewBaseController extends StoreViewBaseController {

    /**
     * Set by sendInquiry and cleared by either cloud callback. Callbacks that arrive while it is
     * false are ignored, so inquiries this controller did not send trigger no alert or unfreeze
     * here.
     */
    boolean mSendingInquiry;

    /**********************************************************************************************/
    // - MARK: Initializing and Releasing Objects

    public SupportViewBaseController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    public void release() {
        super.release();
    }

    /**********************************************************************************************/
    // - MARK: Handling Cloud Callback Events

    public void viewWillAppear() {
        super.viewWillAppear();
        // Registered here and removed in viewDidDisappear, so cloud callbacks only arrive in
        // between.
        MainCloud cloud = getMainCloud();
        cloud.addObserver(this);
    }

    public void viewDidDisappear() {
        super.viewDidDisappear();
        MainCloud cloud = getMainCloud();
        cloud.removeObserver(this);
    }

    public void cloudDidSendInquiry(MainCloud cloud, UserInquiry inquiry) {
        if (mSendingInquiry) {
            // Shows the localized success text, with a built-in default, runs the done action and
            // script with a null result, then unfreezes.
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_031, "문의사항이 등록되었습니다.");
            alertMessage(message);
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            unfreeze();
            mSendingInquiry = false;
        }
    }

    public void cloudDidFailToSendInquiryWithError (MainCloud cloud,
                                                    UserInquiry inquiry,
                                                    int errorCode) {
        if (mSendingInquiry) {
            // A failure shows a generic localized message; errorCode is not shown to the user, and
            // the done action and script do not run.
            String errorMessage = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
            alertMessage(errorMessage);
            unfreeze();
            mSendingInquiry = false;
        }
    }

    /**********************************************************************************************/
    // - MARK: Connecting the Store View

    protected void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        // Actions other than "inquiry" go to the base class. An inquiry without a "form" property,
        // or whose form fails validation, does nothing. The store view holding the form is found
        // from the dispatcher's view.
        if (action.equals("inquiry")) {
            String formName = params.valueForProperty("form");
            if (formName != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(dispatcher.getView());
                if (storeView.validateFormDataForIdentifier(formName)) {
                    HashMap<String,Object> formData = storeView.getFormDataForIdentifier(formName);
                    UserInquiry inquiry = new UserInquiry();
                    inquiry.setEmail(BKHashMap.getStringForKey(formData, "email"));
                    inquiry.setTel(BKHashMap.getStringForKey(formData, "tel"));
                    inquiry.setMessage(BKHashMap.getStringForKey(formData, "message"));
                    inquiry.setOtid(BKHashMap.getStringForKey(formData, "otid"));
                    sendInquiry(inquiry);
                    // The done action and script are scheduled after sending; cloudDidSendInquiry
                    // later runs them.
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
        } else {
            super.didFireAction(action, dispatcher, params);
        }
    }

    /**********************************************************************************************/
    // - MARK: Converting File Names

    protected String getXmlName() {
        // Tablet and phone use separate controller layouts.
        if (BaseKit.isTablet()) {
            return "supportview_controller_tablet";
        } else {
            return "supportview_controller_phone";
        }
    }

    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    protected String getDefaultSubcatalog() {
        return "support";
    }

    /**********************************************************************************************/
    // - MARK: Sending Inquiries

    protected void sendInquiry(UserInquiry inquiry) {
        // The screen stays frozen with a registering message until a cloud callback unfreezes it.
        freezeWithMessage(BKResources.getLocalizedString(AppResourceIds.string.info_registering, "등록중"));
        MainCloud cloud = getMainCloud();
        cloud.sendInquiry(inquiry);
        mSendingInquiry = true;
    }

}
