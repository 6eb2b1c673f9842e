package net.jalsavo.storebase;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Store screen for the "adult" subcatalog of "MainApp", which reports a successful adult check to
 * its delegate.
 */
public class AdultViewBaseController extends StoreViewBaseController {

//------------------------------------------------------------------------------------------------------------
// Delegate
//------------------------------------------------------------------------------------------------------------

    public interface Delegate {
        /**
         * Called once the user has been verified as an adult, so the owner can continue.
         */
        void adultControllerDidVerifyAdult(AdultViewBaseController controller);
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * The controller holds the delegate strongly, so the owner should clear it before it is torn
     * down.
     */
    public void setDelegate(Delegate delegate) {
        this.mDelegate = delegate;
    }

    private Delegate mDelegate;

//------------------------------------------------------------------------------------------------------------
// Methods
//------------------------------------------------------------------------------------------------------------

    protected StoreCatalog getDefaultCatalog() {
        return this.getMainStore().getCatalogForIdentifier("MainApp");
    }

    protected String getDefaultSubcatalog() {
        return "adult";
    }

    protected String getXmlName() {
        return BaseKit.isTablet() ? "adultview_controller_tablet" : "adultview_controller_phone";
    }

    protected void verifyAdult() {

    }

//------------------------------------------------------------------------------------------------------------
// Lifecycle
//------------------------------------------------------------------------------------------------------------

    public void release() {
        super.release();
    }

    public AdultViewBaseController(MainViewBaseController mainctrl) {
        super(mainctrl);
    }
}
