/*
 * Controller for the privacy notice screen. It shows the "privacy" subcatalog of the "MainApp"
 * catalog and loads a tablet or phone layout depending on the device.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PrivacyViewBaseController extends StoreViewBaseController {
    public PrivacyViewBaseController(MainViewBaseController mainController) {
        super(mainController);
    }

    protected void didFireAction(String action, PapyrusActionDispatcher sender, PapyrusActionParams params) {
        // Going back closes the popup and then records the notice as ignored with the main store.
        // Every other action is passed to the superclass.
        if (action.equals("subview-back")) {
            getMainViewController().dismissPopupViewController();
            getMainStore().ignorePrivacyNotice();
        } else {
            super.didFireAction(action, sender, params);
        }
    }

    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    protected String getDefaultSubcatalog() {
        return "privacy";
    }

    protected String getXmlName() {
        if (BaseKit.isTablet())
            return "privacyview_controller_tablet";
        else
            return "privacyview_controller_phone";
    }

    public void release() {
        super.release();
    }
}
