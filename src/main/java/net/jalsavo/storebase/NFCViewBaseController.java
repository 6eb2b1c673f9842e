/*
 * Store view controller for the NFC screen: it picks a tablet or phone layout and uses the
 * "MainApp" catalog with no subcatalog. Its lifecycle overrides only call through to
 * StoreViewBaseController.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class NFCViewBaseController extends StoreViewBaseController {

    public NFCViewBaseController(MainViewBaseController parent) {
        super(parent);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    protected String getXmlName() {
        if (BaseKit.isTablet()) {
            return "nfcview_controller_tablet";
        }
        else {
            return "nfcview_controller_phone";
        }
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog() {
        // Returns null, where the sibling screens name a subcatalog.
        return null;
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
    }
}
