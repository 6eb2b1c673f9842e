package net.jalsavo.storebase;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Store controller for the passcode screen: "MainApp" catalog, "passcode" subcatalog, and a tablet
 * or phone layout.
 */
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
        return BaseKit.isTablet() ? "passcodeview_controller_tablet" : "passcodeview_controller_phone";
    }

    @Override
    public void release() {
        super.release();
    }
}
