/*
 * Shows one footnote section of a book inside a transparent scroll view and acts as that view's
 * delegate. setNoteIdentifier loads the section with the "footnote" kind. Actions, button and
 * check-box presses and control changes are forwarded to the book view that contains the owning
 * page view. Resources come from the book given to the constructor, while input marks are read
 * from the owner page's book. setOwner must be called before any callback that reaches the owner,
 * since those use it without a null check.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusFootnoteView extends BKView implements PapyrusSbmlView.Delegate
{
    /**
     * Scroll view that renders the footnote. It is created in initSubviews, so the methods that
     * use it need that step to have run.
     */
    protected PapyrusSbmlScrollView mSbmlView;
    /**
     * Book that supplies the resource loader and the section loaded by setNoteIdentifier; when it
     * is null, no section is loaded.
     */
    private PapyrusBook mBook;
    /**
     * Page view that owns this footnote; forwarded events reach the book view through it.
     */
    private PapyrusPageView mOwner;
    private String mNoteIdentifier;

    public PapyrusFootnoteView(Context context, Rect frame, PapyrusBook book)
    {
        super(context, frame);
        mBook = book;
    }

    public void activateObjects()
    {
        mSbmlView.activateObjects();
    }

    public void deactivateObjects()
    {
        mSbmlView.deactivateObjects();
    }

    public Size getContentSize()
    {
        // Content size the scroll view reports for the loaded section.
        return mSbmlView.getContentSize();
    }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView)
    {
        // Input handling is borrowed from the containing book view; returns null while the owner
        // page is not inside one.
        PapyrusBookView bookView = mOwner.getContainingBookView();
        if (bookView != null) {
            return bookView.getInputHandler();
        }
        return null;
    }

    @Override
    public BKViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView)
    {
        return BKViewController.getRootViewController();
    }

    @Override
    public ViewGroup getFullscreenViewForSbmlView(PapyrusSbmlView sbmlView)
    {
        // No fullscreen container is offered for objects inside a footnote.
        return null;
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView)
    {
        // Resources resolve through the constructor's book, not the owner's.
        return mBook.getResourceLoader();
    }

    @Override
    protected void initAttributes()
    {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initSubviews()
    {
        super.initSubviews();

        Rect bounds = getBounds();

        // The scroll view fills this view's bounds and is transparent, so the background set by
        // setTheme shows through. It reports back to this object as its delegate.
        mSbmlView = new PapyrusSbmlScrollView(getContext(), bounds);
        mSbmlView.setAutoresizingMask(18);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    public void release()
    {
        super.release();
        // The scroll view is released after the base release.
        mSbmlView.release();
    }

    public PapyrusPageView getOwner() {
        return mOwner;
    }

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper helper) {
        // Objects in the footnote become the scroll view's stock object views, built with this
        // view and the given helper.
        return sbmlView.createViewForStockObject(object, this, helper);
    }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView)
    {
        // No environment values are provided for footnote content.
        return null;
    }

    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String action, PapyrusActionParams params)
    {
        // Actions are dispatched with the owning page view as the view and this footnote's frame
        // as the rect. If the owner page is not inside a book view, the action is dropped.
        PapyrusPageView pageView = getOwner();
        PapyrusBookView bookView = getOwner().getContainingBookView();

        PapyrusActionDispatcher ctl = new PapyrusActionDispatcher();
        ctl.setView(pageView);
        ctl.setRect(getFrame());

        if (bookView != null) {
            bookView.getDelegate().bookViewDidFireAction(bookView, action, ctl, params);
        }
    }

    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects)
    {
        // Check-box presses are reported as if they came from the owner page.
        PapyrusBookView bookView  = getOwner().getContainingBookView();

        if (bookView != null) {
            bookView.pageViewDidPressCheckBox(getOwner(), checkBox, objects);
        }
    }

    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, PapyrusObject object)
    {
        PapyrusBookView bookView  = getOwner().getContainingBookView();
        if (bookView != null) {
            bookView.pageViewDidChangeStateForControl(getOwner(), control, object);
        }
    }

    /**
     * Loading, state saving, restoring, freezing, scripts, queued operations and pairing callbacks
     * are all ignored in a footnote.
     */
    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView)
    {

    }

    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
    {

    }

    @Override
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
    {

    }

    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
    {

    }

    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
    {

    }

    @Override
    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
    {

    }

    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message)
    {

    }

    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView)
    {

    }

    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operation)
    {

    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, String variable)
    {

    }

    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject object)
    {
        PapyrusBookView bookView  = getOwner().getContainingBookView();
        if (bookView != null) {
            bookView.pageViewDidPressButton(getOwner(), button, object);
        }
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String group)
    {
        // Group, owner and identifier lookups return null, so object views in a footnote cannot be
        // reached through them.
        return null;
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String owner)
    {
        return null;
    }

    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier)
    {
        return null;
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object)
    {
        // Input marks come from the owner page's book.
        return mOwner.getBook().getInputMarkForObject(object);
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier)
    {
        return mOwner.getBook().getInputMarkForIdentifier(identifier);
    }

    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView)
    {
        // Footnotes always report portrait.
        return false;
    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects)
    {

    }

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean answer)
    {

    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects)
    {

    }

    public void setNoteIdentifier(String noteIdentifier)
    {
        mNoteIdentifier = noteIdentifier;

        // The identifier is stored even when nothing is loaded; a null book or identifier skips
        // loading.
        if (mBook != null && noteIdentifier != null) {
            mSbmlView.loadSectionForIdentifier(noteIdentifier, mBook, "footnote");
        }
    }

    public void setOwner(PapyrusPageView owner)
    {
        mOwner = owner;
    }

    public void setTheme(PapyrusPageView.PapyrusPageViewTheme theme) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        String themeName = PapyrusPageView.getNameForTheme(theme);
        // The background uses the theme's menu color at index 0, and the scroll view gets the
        // theme by name.
        setBackgroundColor(themeData.getMenuColorForTheme(0, themeName));
        mSbmlView.setTheme(themeName);
    }
}
