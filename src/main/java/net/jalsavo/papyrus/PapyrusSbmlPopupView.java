/*
 * A book popup whose content is an SBML scroll view, with the popup acting as that view's
 * delegate. Its child views come either from an XML layout, found by tag in onInflateView, or are
 * created in code in onCreateView when there are no attributes. Load requests wait until the first
 * layoutSubviews pass, through performBlockWhenLayoutDone, which keeps only one pending request.
 * Delegate answers are resolved through getOwner(): the book provides resources and input marks,
 * and the containing book view provides input handling, operations and control events. Those
 * events are dropped when there is no book view. Theme changes and activation are passed on to the
 * scroll view.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusSbmlPopupView extends PapyrusBookPopupView implements PapyrusSbmlView.Delegate {

    /**
     * getDelegate casts the base-class delegate to this type.
     */
    public interface Delegate extends PapyrusBookPopupView.Delegate {
        // Put additional delegate methods here
    }

    /**
     * Assigned by onCreateView, onInflateView or setSbmlView, and used without null checks
     * throughout.
     */
    protected PapyrusSbmlScrollView mSbmlView;

    /**
     * Becomes true after the first layoutSubviews and is not reset anywhere shown. Once it is
     * true, load requests run immediately.
     */
    private boolean mLayoutDone;
    /**
     * Holds at most one deferred load. It is cleared after it runs.
     */
    private Runnable mLayoutHandler;

    public PapyrusSbmlPopupView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusSbmlPopupView(Context context) {
        super(context);
    }

    public PapyrusSbmlPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusSbmlPopupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static PapyrusSbmlPopupView loadFromXmlWithOwner(PapyrusPageView owner) {
        PapyrusSbmlPopupView sbmlPopupView;

        // The layout name depends on BaseKit.isTablet. The cast assumes that layout's root is a
        // PapyrusSbmlPopupView.
        if (BaseKit.isTablet()) {
            sbmlPopupView = (PapyrusSbmlPopupView) BaseKit.loadFromXml("sbmlpopupview_tablet");
        } else {
            sbmlPopupView = (PapyrusSbmlPopupView) BaseKit.loadFromXml("sbmlpopupview_phone");
        }

        // The owner is set before returning, because the load methods and most delegate answers
        // call getOwner() without a null check.
        sbmlPopupView.setOwner(owner);
        return sbmlPopupView;
    }

    @Override
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        // The base theme is applied first, then the same theme string is passed to the SBML
        // content.
        super.applyTheme(theme, orientation);
        mSbmlView.setTheme(theme);
    }

    @Override
    protected void didActivate() {
        super.didActivate();
        // The SBML objects are activated after the base popup and deactivated after it in
        // didDeactivate.
        mSbmlView.activateObjects();
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();
        mSbmlView.deactivateObjects();
    }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
        // No environment is supplied, so the SBML view receives null.
        return null;
    }

    @Override
    public ViewGroup getFullscreenViewForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public Delegate getDelegate() {
        return (Delegate) super.getDelegate();
    }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) {
        // Returns null when the owner page is not inside a book view.
        PapyrusBookView bookView = getOwner().getContainingBookView();
        if (bookView != null) {
            return bookView.getInputHandler();
        } else {
            return null;
        }
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        // Assumes both the owner and its book are set.
        return getOwner().getBook().getResourceLoader();
    }

    @Override
    public BKViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) {
        // Uses the global root controller instead of asking a delegate.
        return BKViewController.getRootViewController();
    }

    public PapyrusSbmlScrollView getSbmlView() {
        return mSbmlView;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        enableGlobalLayout();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        // mSbmlView must already be assigned by onCreateView or onInflateView at this point, or
        // this call throws.
        mSbmlView.setDelegate(this);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();
        // The pending handler runs once and is then cleared, so later layout passes do not repeat
        // the load. For example, a load requested before the first layout runs here, and a load
        // requested afterwards runs at once.
        if (mLayoutHandler != null) {
            mLayoutHandler.run();
            mLayoutHandler = null;
        }
        mLayoutDone = true;
    }

    public void loadContentOfFileNamed(final String filename, final HashMap<String, String> environment, final HashMap<String, String> templateVariables) {
        // The arguments are captured as final values, so the deferred load uses what was passed
        // even if it runs later.
        performBlockWhenLayoutDone(new Runnable() {
            @Override
            public void run() {
                mSbmlView.loadContentsOfFileNamed(filename, environment, templateVariables);
            }
        });
    }

    public void loadSectionForIdentifier(final String identifier) {
        performBlockWhenLayoutDone(new Runnable() {
            @Override
            public void run() {
                // The book is read when the block runs, not when the request is made.
                PapyrusBook book = getOwner().getBook();
                mSbmlView.loadSectionForIdentifier(identifier, book);
            }
        });
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // A null attrs means the popup is built in code, so each child view is created directly
        // instead of being found by tag.
        if (attrs == null) {
            mSbmlView = new PapyrusSbmlScrollView(getContext());
            mContentView = new BKView(getContext());
            mTitleBar = new BKView(getContext());
            mTitleLabel = new BKLabel(getContext());
            mCloseButton = new BKButton(getContext());
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        // These tags must match the ones in the layout. The close button below is dereferenced
        // immediately, so a layout without it throws.
        mSbmlView = (PapyrusSbmlScrollView) findViewWithTag("sbmlView", PapyrusSbmlScrollView.class);
        mContentView = (BKView) findViewWithTag("contentView", BKView.class);
        mTitleBar = (BKView) findViewWithTag("titleBar", BKView.class);
        mTitleLabel = (BKLabel) findViewWithTag("titleLabel", BKLabel.class);
        mCloseButton = (BKButton) findViewWithTag("closeButton", BKButton.class);
        mCloseButton.addTargetWithAction(this, "closeButtonPressed");
    }

    /**
     * If two requests arrive before the first layout, the second replaces the first. For example,
     * loading file A and then file B before layout results in only B being loaded.
     */
    protected void performBlockWhenLayoutDone(Runnable handler) {
        if (mLayoutDone) {
            handler.run();
        } else {
            mLayoutHandler = handler;
        }
    }

    public void setDelegate(Delegate delegate) {
        // Narrows the accepted type to this popup's Delegate interface.
        super.setDelegate(delegate);
    }

    public void setSbmlView(PapyrusSbmlScrollView sbmlView) {
        // Only replaces the field. The delegate is not set here; that happens in initSubviews.
        mSbmlView = sbmlView;
    }

    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operation) {
        // Without a containing book view, the operation is dropped and never run.
        PapyrusBookView bookView = getOwner().getContainingBookView();
        if (bookView != null) {
            bookView.addOperation(operation);
        }
    }

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper helper) {
        // Creates views through the SBML view's stock-object factory, passing this popup, instead
        // of asking an outside delegate.
        return sbmlView.createViewForStockObject(object, this, helper);
    }

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> sourceObjects, boolean response) {
        // Default implementation is a no-op
    }

    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, PapyrusObject object) {
        PapyrusBookView bookView = getOwner().getContainingBookView();
        if (bookView != null) {
            // The event is reported to the book view as coming from the owner page, not from the
            // popup. The button and checkbox events below do the same.
            bookView.pageViewDidChangeStateForControl(getOwner(), control, object);
        }
    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> sourceObjects) {
        // Default implementation is a no-op
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
        // Default implementation is a no-op
    }

    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String actionName, PapyrusActionParams actionParams) {
        // Default implementation is a no-op
    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> sourceObjects) {
        // Default implementation is a no-op
    }

    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject object) {
        PapyrusBookView bookView = getOwner().getContainingBookView();
        if (bookView != null) {
            bookView.pageViewDidPressButton(getOwner(), button, object);
        }
    }

    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects) {
        PapyrusBookView bookView = getOwner().getContainingBookView();
        if (bookView != null) {
            bookView.pageViewDidPressCheckBox(getOwner(), checkBox, objects);
        }
    }

    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        // Default implementation is a no-op
    }

    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message) {
        // Default implementation is a no-op
    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String actionName, String actionArgument) {
        // Default implementation is a no-op
    }

    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView) {
        // Default implementation is a no-op
    }

    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        // Default implementation is a no-op
    }

    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        // Default implementation is a no-op
    }

    @Override
    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        // Default implementation is a no-op
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        // Input marks come from the owner's book, both by identifier here and by object in the
        // next method.
        PapyrusBook book = getOwner().getBook();
        return book.getInputMarkForIdentifier(identifier);
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object) {
        PapyrusBook book = getOwner().getBook();
        return book.getInputMarkForObject(object);
    }

    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        // Lookups are answered from this popup's own scroll view, so they can find objects. This
        // method and the two that follow all do so.
        return mSbmlView.getObjectViewForIdentifier(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String groupName) {
        return mSbmlView.getObjectViewsForGroup(groupName);
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String ownerName) {
        return mSbmlView.getObjectViewsForOwner(ownerName);
    }

    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) {
        // Always reports portrait, whatever the device orientation.
        return false;
    }

    @Override
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        // Default implementation is a no-op
    }
    
}
