/*
 * Controller for the purchases screen. It shows the "purchases" subcatalog of the "MainApp"
 * catalog and picks a tablet or phone layout name by device type.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PurchasesViewBaseController extends StoreViewBaseController {
    public PurchasesViewBaseController(MainViewBaseController mainController) {
        super(mainController);
    }

    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    protected String getDefaultSubcatalog() {
        return "purchases";
    }

    protected String getXmlName() {
        if (BaseKit.isTablet())
            return "purchasesview_controller_tablet";
        else
            return "purchasesview_controller_phone";
    }

    public void release() {
        super.release();
    }
}
