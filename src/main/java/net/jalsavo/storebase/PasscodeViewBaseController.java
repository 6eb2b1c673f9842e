/*
 * Controller for the passcode screen: it shows the "passcode" subcatalog of the "MainApp" catalog
 * in a phone or tablet layout. It handles the page's "passcode" action itself and passes every
 * other action to the base controller.
 */
package net.jalsavo.storebase;

import java.util.HashMap;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PasscodeViewBaseController extends StoreViewBaseController {

    public PasscodeViewBaseController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog() {
        return "passcode";
    }

    @Override
    protected String getXmlName() {
        // Tablets get their own layout name; every other device uses the phone one.
        return BaseKit.isTablet() ? "passcodeview_controller_tablet" : "passcodeview_controller_phone";
    }

    /**
     * The page's "passcode" action checks the "passcode" field of its form (the "form" property,
     * "passcode" by default) against the user settings; only the right passcode closes the screen.
     */
    @Override
    protected void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        if (action.equals("passcode")) {
            String formName = params.valueForProperty("form", "passcode");
            HashMap<String, Object> formData = getCatalogView().getFormDataForIdentifier(formName);
            // A missing form, or a form without a "passcode" value, leaves passcode null and gets
            // the same alert as a wrong code.
            String passcode = (formData != null) ? BKHashMap.getStringForKey(formData, "passcode") : null;
            if (passcode != null && getUserSettings().isRightPasscode(passcode)) {
                dismissPopupViewController();
            } else {
                alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_passcode_001, "암호가 맞지 않습니다."));
            }
        } else {
            super.didFireAction(action, dispatcher, params);
        }
    }

    @Override
    public void release() {
        // Adds nothing to the base release.
        super.release();
    }
}
