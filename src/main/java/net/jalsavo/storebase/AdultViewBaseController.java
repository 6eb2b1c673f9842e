/*
 * Shows the store's adult-verification page and reports a successful check to a delegate. The
 * page's "verify" action sends an adult inquiry to the main store, and a flag marks that inquiry
 * as this controller's own. The store's answer arrives through the inherited store callbacks; it
 * clears the flag and notifies the delegate only when the answer is positive. Content and layout
 * come from the "adult" subcatalog of "MainApp" and a tablet or phone layout file.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

public class AdultViewBaseController extends StoreViewBaseController {

//------------------------------------------------------------------------------------------------------------
// Delegate
//------------------------------------------------------------------------------------------------------------

    public interface Delegate {
        /**
         * Called once per positive answer to an inquiry this controller started, and never on a
         * negative answer or a failure.
         */
        void adultControllerDidVerifyAdult(AdultViewBaseController controller);
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        this.mDelegate = delegate;
    }

    /**
     * May be null; a positive answer is then dropped.
     */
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

    /**
     * Asks the store server whether the signed-in user is an adult; the answer arrives in
     * storeDidInquireAdult.
     */
    protected void verifyAdult() {
        mVerifyingAdult = true;
        getMainStore().inquireAdult();
    }

    /**
     * Set by verifyAdult and cleared by either store callback, so answers to inquiries made
     * elsewhere are ignored. A second verify while one is pending sends another inquiry, and the
     * first answer clears the flag.
     */
    private boolean mVerifyingAdult;

    /**
     * The page's "verify" action starts the check; other actions go to the store view controller.
     */
    protected void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        if (action.equals("verify")) {
            verifyAdult();
        } else {
            super.didFireAction(action, dispatcher, params);
        }
    }

    /**
     * Only an answer to this controller's own check, and only a positive one, is reported.
     */
    @Override
    public void storeDidInquireAdult(MainStore store, boolean adult) {
        // The inherited handling runs first for every answer, whether or not this controller
        // asked.
        super.storeDidInquireAdult(store, adult);
        if (mVerifyingAdult) {
            mVerifyingAdult = false;
            if (adult && mDelegate != null) {
                mDelegate.adultControllerDidVerifyAdult(this);
            }
        }
    }

    @Override
    public void storeDidFailToInquireAdultWithError(MainStore store, int error) {
        super.storeDidFailToInquireAdultWithError(store, error);
        // A failed inquiry ends the pending check without telling the delegate, so the next verify
        // starts fresh.
        mVerifyingAdult = false;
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
