/*
 * Configures the store's about page: content comes from the "about" subcatalog of the "MainApp"
 * catalog, and the layout file is chosen for tablet or phone, with all other behaviour inherited
 * from StoreViewBaseController.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class AboutViewBaseController extends StoreViewBaseController {
    protected StoreCatalog getDefaultCatalog() {
        return this.getMainStore().getCatalogForIdentifier("MainApp");
    }

    protected String getDefaultSubcatalog() {
        return "about";
    }

    protected String getXmlName() {
        return BaseKit.isTablet() ? "aboutview_controller_tablet" : "aboutview_controller_phone";
    }

    public void release() {
        super.release();
    }

    public AboutViewBaseController(MainViewBaseController mainctrl) {
        super(mainctrl);
    }
}
