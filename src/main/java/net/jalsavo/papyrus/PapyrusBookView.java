/*
 * Displays a book's pages through PapyrusPageView children and adds reading features on top of the
 * base book view: long-press text selection with a magnifying glass, a selection menu for
 * highlights, memos, dictionary or book search, copy and share, link and action taps, a corner
 * bookmark indicator, and delegate forwarding for embedded object views. Touches pass through
 * shouldReceiveTouch and then didBeginTouch, didMoveTouch, didEndTouch or didCancelTouch; any
 * touch those do not consume goes to the base class. Selection state (mSelectAction,
 * mSelectionRange, mCurrentHighlight, mSelectionMenu, mClickedStyle) is shared by all of these
 * paths. setBook and setTheme must be called before pages are updated, because
 * updateViewForPageAtIndex and many queries read mBook and mTheme without null checks.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.jalsavo.papyrus.basekit.AffineTransform;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKBookPageView;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.LongPressGestureRecognizer;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusBookView extends BKBookView
        implements PapyrusPageView.Delegate, PapyrusObjectView.Delegate, PapyrusInputHandler.Delegate,
                   PapyrusSelectionMenu.Delegate, GestureRecognizer.Delegate {
    /**
     * Book model that answers every location, rectangle, text, style and mark query here; most
     * methods dereference it directly.
     */
    private PapyrusBook mBook;
    private PapyrusBookmarkAnimation mBookmarkAnimation;
    /**
     * Tap target for the bookmark, in this view's coordinates; layoutSubviews rebuilds it and
     * didTapWithGestureRecognizer tests it.
     */
    protected Rect mBookmarkArea;
    protected ImageView mBookmarkView;
    /**
     * The clicked style's highlight-color value before it was overwritten on touch-down, so
     * clearHighlightForLinkInPageView can put it back; null means the style had none.
     */
    protected String mClickedHighlightColor;
    /**
     * Style name of the action or link under the current touch-down; a non-null value tells
     * didEndTouch and didCancelTouch that a link press is in progress.
     */
    protected String mClickedStyle;
    /**
     * Highlight the selection menu is acting on; null when the menu serves a plain text selection.
     */
    protected PapyrusHighlight mCurrentHighlight;
    /**
     * Offset added to a local page-view index to get the book's page index, as in
     * updateViewForPageAtIndex.
     */
    private int mFirstPage;
    protected boolean mFrozen;
    protected HashSet<String> mHiddenSectionIdentifiers;
    /**
     * Set by the memo button when it creates a highlight that has no note text yet.
     */
    private boolean mHighlightingForMemo;
    protected PapyrusInputHandler mInputHandler;
    /**
     * Page view most recently configured by updateViewForPageAtIndex;
     * objectViewGetModifierForProperty reads its index.
     */
    protected PapyrusPageView mLoadingPageView;
    /**
     * Created by presentMagnifyingGlass and removed by dismissMagnifyingGlass, so it is non-null
     * only between beginSelectionAtPoint and endSelection.
     */
    protected PapyrusMagnifyingGlassView mMagnifyingGlassView;
    protected boolean mObjectMaximized;
    /**
     * Schedules the delayed retries of trySelectionPageTurn; endSelection drops every pending
     * callback.
     */
    protected Handler mRetryPageTurnHandler;
    private PapyrusBookViewSelectAction mSelectAction;
    /**
     * Point where the current word selection started.
     */
    protected Point mSelectionBeginPoint;
    /**
     * Word chosen when the selection started; drag-extension in updateSelectionAtPoint always
     * keeps this word inside the range.
     */
    protected Range mSelectionBeginRange;
    protected PapyrusSelectionMenu mSelectionMenu;
    /**
     * True while a delayed page-turn retry is pending, so further drags beyond the text do not
     * queue more turns.
     */
    protected boolean mSelectionPageTurnLocked;
    /**
     * Latest drag point in this view's coordinates, including mSelectionPointOffset.
     */
    protected Point mSelectionPoint;
    /**
     * Added to every drag point before use; reset to zero when a fresh word selection begins.
     */
    protected Point mSelectionPointOffset;
    /**
     * Current selection in book locations; clearSelection zeroes this same object in place instead
     * of replacing it.
     */
    protected Range mSelectionRange;
    private PapyrusBookViewTheme mTheme;
    /**
     * Set when a touch-down lands on an existing highlight, so the matching touch-up opens the
     * menu for it.
     */
    protected boolean mTouchingHighlight;

    public PapyrusBookView(Context context) {
        super(context);
    }
    public PapyrusBookView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public DataSource getDataSource() {
        // Narrows the base type; a data source that is not a PapyrusBookView.DataSource makes this
        // cast throw ClassCastException.
        return (DataSource)super.getDataSource();
    }
    @Override
    public Delegate getDelegate() {
        return (Delegate)super.getDelegate();
    }
    @Override
    public PapyrusPageView getPageViewAtIndex(int index) {
        // The base class may return null for pages that are not loaded, and that null is passed
        // through rather than cast.
        BKBookPageView pageView = super.getPageViewAtIndex(index);
        return pageView == null ? null : (PapyrusPageView)pageView;
    }

    public PapyrusBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PapyrusBookView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    /**
     * Walks the ancestors starting at the parent, so the given view itself is never returned, and
     * yields the nearest PapyrusBookView or null.
     */
    public static PapyrusBookView getBookViewForDescendant(View view) {
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (!(parent instanceof PapyrusBookView)) continue;
            return (PapyrusBookView)parent;
        }
        return null;
    }

    /**
     * Long presses start text selection; this view is both the recognizer's target and its
     * delegate, so gestureRecognizerShouldReceiveTouch also gates it.
     */
    private void initLongPressRecognizer() {
        GestureRecognizer gestureRecognizer = new LongPressGestureRecognizer();
        // The action is given as a method name string, so a rename of
        // didLongPressWithGestureRecognizer is not caught by the compiler.
        gestureRecognizer.addTargetWithAction(this, "didLongPressWithGestureRecognizer");
        gestureRecognizer.setDelegate(this);
        addGestureRecognizer(gestureRecognizer);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.BLACK);

        mBookmarkAnimation = PapyrusBookmarkAnimation.NONE;
        mSelectAction = PapyrusBookViewSelectAction.NONE;
        mSelectionRange = new Range(0, 0);
        mSelectionPointOffset = new Point(0.0f, 0.0f);
        mRetryPageTurnHandler = new Handler();

    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        Drawable drawable = PapyrusThemeData.getSharedData().
                getImageNamed("bookview_bookmark.png", "White", "BookView");
        if (drawable != null) {
            mBookmarkView = new ImageView(getContext());
            BKView.setAutoresizingMask(mBookmarkView, 33);
            mBookmarkView.setBackgroundColor(Color.TRANSPARENT);
            // Pins the bookmark to the top-right corner: with bounds 1080 wide and an image 60
            // wide, x is 1020 and y is 0.
            float x = getBounds().width - ImageUtils.getImageSize(drawable).width;
            float y = 0;
            float width = ImageUtils.getImageSize(drawable).width;
            float height = ImageUtils.getImageSize(drawable).height;
            BKView.setFrame(mBookmarkView, new Rect(x, y, width, height));
        }

        // The long-press recognizer is added after the base subviews exist.
        initLongPressRecognizer();

    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        float x = getBounds().width - BKView.getBounds(mBookmarkView).width;
        float y = 0;
        float width = BKView.getBounds(mBookmarkView).width;
        float height = BKView.getBounds(mBookmarkView).height;
        mBookmarkArea = new Rect(x, y, width, height);

        BKView.setFrame(mBookmarkView, new Rect(x, y, width, height));

        // Adds the bookmark view only once; later layouts just move it.
        if (mBookmarkView.getParent() == null) {
            addView(mBookmarkView);
        }

    }

    @Override
    public void setDataSource(BKBookView.DataSource dataSource) {
        super.setDataSource(dataSource);

    }

    @Override
    public void setDelegate(BKBookView.Delegate delegate) {
        super.setDelegate(delegate);

    }

    @Override
    protected void didChangeSize(Size size) {
        super.didChangeSize(size);

        if (mSelectionMenu != null) {
            dismissSelectionMenu();
        }

        clearSelection();

        mCurrentHighlight = null;
    }

    @Override
    protected void updateViewForPageAtIndex(int index) {
        PapyrusPageView pageView = getPageViewAtIndex(index);
        if (pageView.getDelegate() == null) {
            pageView.setDelegate(this);
        }
        // Recorded before the page is set up, so object views created during setBook or setIndex
        // see this page through mLoadingPageView.
        mLoadingPageView = pageView;
        pageView.setBook(mBook);
        pageView.setIndex(mFirstPage + index);
        pageView.setTheme(mTheme.toPageTheme());
    }

    @Override
    public void release() {
        super.release();

    }

    public void redrawContent() {
        // Runs redrawContent on the loaded page views through performMethodForAllPageViews.
        performMethodForAllPageViews("redrawContent");
    }
    public ArrayList<String> enumerateGroups() {
        // Merges the groups of every loaded page view into a set, so each group appears once; the
        // list order is whatever the HashSet yields.
        ArrayList<String> groups;
        HashSet<String> set = new HashSet<String>();
        for (BKBookPageView pageView : mPageViewArray) {
            PapyrusPageView papyrusPageView = (PapyrusPageView)pageView;
            // Slots in mPageViewArray can be null for pages not loaded; those are skipped here and
            // in the lookups below.
            if (papyrusPageView == null) continue;
            set.addAll(papyrusPageView.enumerateGroups());
        }
        groups = new ArrayList<String>(set);
        return groups;
    }
    public ArrayList<PapyrusObject> getObjectsForGroup(String group) {
        // Concatenates each page view's objects in array order; an object returned by two pages
        // appears twice.
        ArrayList<PapyrusObject> objects;
        objects = new ArrayList<PapyrusObject>();
        for (BKBookPageView pageView : mPageViewArray) {
            PapyrusPageView papyrusPageView = (PapyrusPageView)pageView;
            if (papyrusPageView == null) continue;
            objects.addAll(papyrusPageView.getObjectsForGroup(group));
        }
        return objects;
    }
    public ArrayList<PapyrusObject> getRandomObjectsForGroup(String group) {
        // Same concatenation as getObjectsForGroup, using each page view's random selection for
        // the group.
        ArrayList<PapyrusObject> objects;
        objects = new ArrayList<PapyrusObject>();
        for (BKBookPageView pageView : mPageViewArray) {
            PapyrusPageView papyrusPageView = (PapyrusPageView)pageView;
            if (papyrusPageView == null) continue;
            objects.addAll(papyrusPageView.getRandomObjectsForGroup(group));
        }
        return objects;
    }
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        // Returns the first match in page-array order, or null when no loaded page has the
        // identifier.
        PapyrusObjectView objectView = null;
        for (BKBookPageView bookPageView : mPageViewArray) {
            PapyrusPageView pageView = (PapyrusPageView)bookPageView;
            if (pageView == null) continue;
            objectView = pageView.getObjectViewForIdentifier(identifier);
            if (objectView != null) break;
        }
        return objectView;
    }
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        // Gathers the group's object views from every loaded page; a page that returns null adds
        // nothing.
        ArrayList<PapyrusObjectView> arrayList;
        arrayList = new ArrayList<PapyrusObjectView>();
        for (BKBookPageView bookPageView : mPageViewArray) {
            PapyrusPageView pageView = (PapyrusPageView)bookPageView;
            if (pageView == null) continue;
            ArrayList<PapyrusObjectView> objectViews = pageView.getObjectViewsForGroup(group);
            if (objectViews == null) continue;
            arrayList.addAll(objectViews);
        }
        return arrayList;
    }
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        // Same gathering as getObjectViewsForGroup, keyed by owner.
        ArrayList<PapyrusObjectView> arrayList;
        arrayList = new ArrayList<PapyrusObjectView>();
        for (BKBookPageView bookPageView : mPageViewArray) {
            PapyrusPageView pageView = (PapyrusPageView)bookPageView;
            if (pageView == null) continue;
            ArrayList<PapyrusObjectView> objectViews = pageView.getObjectViewsForOwner(owner);
            if (objectViews == null) continue;
            arrayList.addAll(objectViews);
        }
        return arrayList;
    }
    public void updateObjectViews() {
        // Runs updateObjectViews on the loaded page views.
        performMethodForAllPageViews("updateObjectViews");
    }
    public void reloadMemoButtons() {
        // Runs reloadMemoButtons on the loaded page views, e.g. after a highlight with a note is
        // removed.
        performMethodForAllPageViews("reloadMemoButtons");
    }

    public void didLongPressWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        // Acts only on the Begin state and only when no selection drag is running; when a word is
        // found, the recognizer is disabled until didEndTouch or didCancelTouch enables it again.
        if (gestureRecognizer.getState() == GestureRecognizer.State.Begin) {
            if (isSelecting() == false) {
                Point location = gestureRecognizer.getLocationInView(this);
                if (beginSelectionAtPoint(location)) {
                    disableGestureRecognizer();
                }
            }
        }
    }

    @Override
    public void didTapWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        Point location = gestureRecognizer.getLocationInView(this);
        // mBookmarkArea is in this view's coordinates, matching getLocationInView(this); a tap
        // there goes only to the delegate and never to the base tap handling.
        if (mBookmarkArea.contains(location)) {
            Delegate delegate = getDelegate();
            if (delegate != null) {
                delegate.bookViewDidClickBookmarkView(this);
            }
        } else {
            super.didTapWithGestureRecognizer(gestureRecognizer);
        }
    }

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent event) {
        // An object view under the touch gets priority: if it wants this recognizer's touch, the
        // book view declines it. Otherwise the same gate as raw touches applies.
        PapyrusObjectView objectView = getObjectViewFromTouch(event);
        if (objectView != null) {
            if (objectView.gestureRecognizerShouldReceiveTouch(gestureRecognizer, event)) {
                return false;
            }
        }
        return shouldReceiveTouch(event);
    }

    @Override
    public void touchesBegan(MotionEvent event) {
        Point location = BKView.getLocationInView(event, this);
        PapyrusPageView pageView = getPageViewFromTouch(event);
        if (pageView != null) {
            if (shouldReceiveTouch(event)) {
                if (didBeginTouch(event, location, pageView)) {
                    return;
                }
            }
        }

        super.touchesBegan(event);

    }

    @Override
    public void touchesMoved(MotionEvent event) {
        Point location = BKView.getLocationInView(event, this);
        PapyrusPageView pageView = getPageViewFromTouch(event);
        if (pageView != null) {
            if (shouldReceiveTouch(event)) {
                if (didMoveTouch(event, location, pageView)) {
                    return;
                }
            }
        }

        super.touchesMoved(event);

    }

    @Override
    public void touchesEnded(MotionEvent event) {
        Point location = BKView.getLocationInView(event, this);
        PapyrusPageView pageView = getPageViewFromTouch(event);
        if (pageView != null) {
            if (shouldReceiveTouch(event)) {
                if (didEndTouch(event, location, pageView)) {
                    return;
                }
            }
        }

        super.touchesEnded(event);

    }

    @Override
    public void touchesCancelled(MotionEvent event) {
        Point location = BKView.getLocationInView(event, this);
        PapyrusPageView pageView = getPageViewFromTouch(event);
        if (pageView != null) {
            if (shouldReceiveTouch(event)) {
                if (didCancelTouch(event, location, pageView)) {
                    return;
                }
            }
        }

        super.touchesCancelled(event);

    }

    /**
     * Tests the touch-down cases in priority order: a grip on the current selection, then any
     * visible selection, then an action or link style, then an existing highlight. Each consumed
     * case disables the gesture recognizer so a long press cannot start over it; the matching end
     * or cancel enables it again.
     */
    protected boolean didBeginTouch(MotionEvent event, Point location, PapyrusPageView pageView) {

        if (canAdjustSelectionAtPoint(location)) {
            beginSelectionAtPoint(location);
            disableGestureRecognizer();
            return true;
        }

        // With a selection on screen the touch is swallowed here, so its touch-up can dismiss the
        // selection or keep it.
        if (hasVisibleSelection()) {
            disableGestureRecognizer();
            return true;
        }

        // "action" is checked before "link", so a style carrying both is handled as an action
        // press.
        String[] properties = {
                "action",
                "link"
        };

        for (String property : properties) {
            String style = queryStyleForPropertyWithTouch(property, event);

            // Assigned on every pass, so when neither property matches, mClickedStyle ends up null
            // and didEndTouch does not treat the touch-up as a link press.
            mClickedStyle = style;
            if (mClickedStyle != null) {
                // The style's current highlight color is saved before highlightLinkInPageView
                // overwrites it.
                mClickedHighlightColor = mBook.getValueForProperty("highlight-color", mClickedStyle);
                highlightLinkInPageView(pageView);
                disableGestureRecognizer();
                return true;
            }
        }

        if (isTouchInHighlights(event)) {
            disableGestureRecognizer();
            mTouchingHighlight = true;
            return true;
        }

        return false;

    }

    /**
     * Only selection drags use movement; other moves go to the base class, e.g. for page turning.
     */
    protected boolean didMoveTouch(MotionEvent event, Point location, PapyrusPageView pageView) {

        if (isSelecting()) {
            updateSelectionAtPoint(location);
            return true;
        }

        return false;

    }

    /**
     * Handles touch-up cases in a fixed order; each case that consumes the touch re-enables the
     * gesture recognizer that didBeginTouch disabled.
     */
    protected boolean didEndTouch(MotionEvent event, Point location, PapyrusPageView pageView) {

        if (isSelecting()) {
            endSelection();
            enableGestureRecognizer();
            return true;
        }

        if (hasVisibleSelection()) {
            // A tap outside the selection's rectangles on the touched page clears it; a tap inside
            // keeps both the selection and the menu.
            if (isTouchInSelectionRange(event) == false) {
                dismissSelectionMenu();
                clearSelection();
                mCurrentHighlight = null;
            }
            enableGestureRecognizer();
            return true;
        }
        // Covers a menu that is open with no visible selection, e.g. in color mode, where
        // selectionMenuDidEnterColorMode has cleared the selection.
        if (mSelectionMenu != null) {
            dismissSelectionMenu();
            clearSelection();
            enableGestureRecognizer();
            mCurrentHighlight = null;
            return true;
        }

        // The link or action fires only if the touch-up is still over the same style as the
        // touch-down, so sliding off a link cancels it; the press highlight is cleared either way.
        if (mClickedStyle != null) {
            String[] properties = {
                    "action",
                    "link"
            };

            for (String property : properties) {
                String style = queryStyleForPropertyWithTouch(property, event);
                if (style != null) {
                    if (style.equals(mClickedStyle)) {
                        performActionForProperty(property, style, event);
                    }
                }
            }

            clearHighlightForLinkInPageView(pageView);
            enableGestureRecognizer();
            return true;
        }

        if (mTouchingHighlight) {
            // The first highlight that contains the touched location becomes current, its range
            // becomes the selection, and the menu opens in highlight mode.
            ArrayList<PapyrusHighlight> highlights = queryHighlightsWithTouch(event);
            if (highlights != null) {
                if (highlights.size() > 0) {
                    mCurrentHighlight = highlights.get(0);
                    setSelectionRange(mCurrentHighlight.getRange());
                    presentSelectionMenu();

                    Delegate delegate = getDelegate();
                    if (delegate != null) {
                        delegate.bookViewDidClickHighlight(this, mCurrentHighlight);
                    }
                }
            }
            enableGestureRecognizer();
            mTouchingHighlight = false;
            return true;
        }

        return false;

    }

    /**
     * Mirrors didEndTouch but never fires a link or opens a menu; a visible selection is kept, and
     * a link press only has its highlight color restored.
     */
    protected boolean didCancelTouch(MotionEvent event, Point location, PapyrusPageView pageView) {

        if (isSelecting()) {
            endSelection();
            enableGestureRecognizer();
            return true;
        }

        if (hasVisibleSelection()) {
            enableGestureRecognizer();
            return true;
        }

        if (mSelectionMenu != null) {
            dismissSelectionMenu();
            clearSelection();
            enableGestureRecognizer();
            mCurrentHighlight = null;
            return true;
        }

        if (mClickedStyle != null) {
            clearHighlightForLinkInPageView(pageView);
            enableGestureRecognizer();
            return true;
        }

        if (mTouchingHighlight) {
            enableGestureRecognizer();
            mTouchingHighlight = false;
            return true;
        }

        return false;

    }

    /**
     * A touch is refused when the delegate vetoes it, while the view is frozen, or when it lands
     * inside a footnote view, which then handles its own touches.
     */
    protected boolean shouldReceiveTouch(MotionEvent event) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            if (!delegate.bookViewShouldReceiveTouch(this, event)) {
                return false;
            }
        }

        if (isFrozen()) {
            return false;
        }

        if (getFootnoteViewFromTouch(event) != null) {
            return false;
        }

        return true;
    }

    protected void didFireAction(String action, PapyrusActionDispatcher actionDispatcher,
                                 PapyrusActionParams params) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.bookViewDidFireAction(this, action, actionDispatcher, params);
        }
    }

    protected void didChangeStateForControlInPageView(PapyrusInputControl inputControl,
                                                      PapyrusObject field, PapyrusPageView pageView) {
        ArrayList<PapyrusObject> objects = BKArrayList.getArrayWithObjects(new PapyrusObject[]{field});
        mBook.updateInputMarkForObject(inputControl.getObject(), objects);
    }

    /**
     * Fires the button's "action" property, if it has one, with parameters built from its object.
     * Entries of the "params" property are copied to top-level values and cast to String, so a
     * non-String value throws ClassCastException. The button's frame is converted from its
     * parent's coordinates into the page view's, so the dispatcher anchors to the button on the
     * page.
     */
    protected void didPressButtonInPageView(PapyrusButton button, PapyrusObject field,
                                            PapyrusPageView pageView) {

        String action = button.valueForProperty("action", null);
        if (action != null) {
            PapyrusActionParams params = new PapyrusObjectActionParams(button.getObject());

            HashMap<String, Object> customParams = params.paramsForProperty("params");
            Set<String> customKeys = customParams.keySet();
            for (String paramName : customKeys) {
                String paramValue = (String)customParams.get(paramName);
                params.setValueForProperty(paramName, paramValue);
            }

            PapyrusActionDispatcher actionDispatcher = new PapyrusActionDispatcher();
            actionDispatcher.setView(pageView);
            Rect actionRect = BKView.convertRect(button.getFrame(), (View)button.getParent(), pageView);
            actionDispatcher.setRect(actionRect);
            didFireAction(action, actionDispatcher, params);
        }

    }

    /**
     * Same action dispatch as didPressButtonInPageView, but the book's input mark for the check
     * box is updated whether or not an action exists.
     */
    protected void didPressCheckBoxInPageView(PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects,
                                              PapyrusPageView pageView) {

        String action = checkBox.valueForProperty("action", null);
        if (action != null) {
            PapyrusActionParams params = new PapyrusObjectActionParams(checkBox.getObject());

            HashMap<String, Object> customParams = params.paramsForProperty("params");
            Set<String> customKeys = customParams.keySet();
            for (String paramName : customKeys) {
                String paramValue = (String)customParams.get(paramName);
                params.setValueForProperty(paramName, paramValue);
            }

            PapyrusActionDispatcher actionDispatcher = new PapyrusActionDispatcher();
            actionDispatcher.setView(pageView);
            Rect actionRect = BKView.convertRect(checkBox.getFrame(), (View)checkBox.getParent(), pageView);
            actionDispatcher.setRect(actionRect);
            didFireAction(action, actionDispatcher, params);
        }

        mBook.updateInputMarkForObject(checkBox.getObject(), objects);

    }

    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int tag) {
        if (tag == 1001) {
            if (buttonIndex == 1) {
                PapyrusHighlight highlight = mCurrentHighlight;
                mBook.removeMark(highlight);
                redrawHighlights();
                reloadMemoButtons();
                clearSelection();
                mCurrentHighlight = null;

                Delegate delegate = getDelegate();
                if (delegate != null) {
                    delegate.bookViewDidRemoveHighlight(this, highlight);
                }
            }
        } else {
            super.didClickButtonAtIndex(buttonIndex, tag);
        }
    }

    public PapyrusObject getObjectForIdentifier(String identifier) {
        // Returns the first match in page-array order, or null when none of the loaded pages has
        // it.
        PapyrusObject object = null;
        for (BKBookPageView pageView : mPageViewArray) {
            PapyrusPageView papyrusPageView = (PapyrusPageView)pageView;
            if (papyrusPageView == null) continue;
            object = papyrusPageView.getObjectForIdentifier(identifier);
            if (object != null) break;
        }
        return object;
    }
    public ArrayList<PapyrusObject> getObjectsForPair(String pair) {
        // Concatenates the objects for the pair from every loaded page view.
        ArrayList<PapyrusObject> objects;
        objects = new ArrayList<PapyrusObject>();
        for (BKBookPageView pageView : mPageViewArray) {
            PapyrusPageView papyrusPageView = (PapyrusPageView)pageView;
            if (papyrusPageView == null) continue;
            objects.addAll(papyrusPageView.getObjectsForPair(pair));
        }
        return objects;
    }

    @Override
    public void selectionMenuDidChangeColorAtIndex(PapyrusSelectionMenu selectionMenu, int colorIndex) {
        if (mCurrentHighlight.getColorIndex() != colorIndex) {
            mCurrentHighlight.setColorIndex(colorIndex);
            mCurrentHighlight.setSource("local");
            mBook.setMarksAltered();
            mBook.setRecentHighlightColorIndex(colorIndex);
            redrawHighlights();

            Delegate delegate = getDelegate();
            if (delegate != null) {
                delegate.bookViewDidChangeColorOfHighlight(this, mCurrentHighlight);
            }
        }
    }

    @Override
    public void selectionMenuDidPressDeleteButton(PapyrusSelectionMenu selectionMenu, BKButton button) {
        PapyrusHighlight highlight = mCurrentHighlight;
        if (highlight.getNoteText().length() == 0) {
            mBook.removeMark(mCurrentHighlight);
            Delegate delegate = getDelegate();
            if (delegate != null) {
                delegate.bookViewDidRemoveHighlight(this, highlight);
            }
            redrawHighlights();
            reloadMemoButtons();
            dismissSelectionMenu();
            clearSelection();
            mCurrentHighlight = null;
        } else {
            promptMessageWithNumber(1001,
                    BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림"),
                    BKResources.getLocalizedString(AppResourceIds.string.msg_book_001, "밑줄을 삭제하면 메모도 삭제됩니다."),
                    BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소"),
                    BKResources.getLocalizedString(AppResourceIds.string.label_delete, "삭제"), null);
            dismissSelectionMenu();
        }

    }

    @Override
    public void selectionMenuDidPressMemoButton(PapyrusSelectionMenu selectionMenu, BKButton button) {
        // A new highlight is made when no highlight is current or a live selection exists;
        // otherwise the memo is opened for the current highlight. Intersecting highlights are
        // removed before adding, and getHighlightForSelectionRange has already copied their note
        // text into the new one.
        if (mCurrentHighlight == null || mSelectionRange.length > 0) {
            mCurrentHighlight = getHighlightForSelectionRange(mSelectionRange);
            mBook.removeHighlightsIntersectWithRange(mSelectionRange);
            mBook.addMark(mCurrentHighlight);
            redrawHighlights();
            // Marks the highlight as created only to hold a memo, since it has no note yet.
            if (mCurrentHighlight.getNoteText().length() == 0) {
                mHighlightingForMemo = true;
            }

            Delegate delegate = getDelegate();
            if (delegate != null) {
                delegate.bookViewDidAddHighlight(this, mCurrentHighlight);
            }
        }

        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.bookViewDidRequestToPresentMemoViewWithHighlight(this, mCurrentHighlight);
        }

        // Selection state is cleared only after the delegate has received the highlight.
        dismissSelectionMenu();
        clearSelection();
        mCurrentHighlight = null;

    }

    @Override
    public void selectionMenuDidPressHighlightButton(PapyrusSelectionMenu selectionMenu, BKButton button) {
        mCurrentHighlight = getHighlightForSelectionRange(mSelectionRange);
        mBook.removeHighlightsIntersectWithRange(mSelectionRange);
        mBook.addMark(mCurrentHighlight);

        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.bookViewDidAddHighlight(this, mCurrentHighlight);
        }

        redrawHighlights();
        dismissSelectionMenu();
        clearSelection();
        presentSelectionMenu();

    }

    @Override
    public void selectionMenuDidPressDictionaryButton(PapyrusSelectionMenu selectionMenu, BKButton button) {
        String selectedText = getSelectedText();
        if (selectedText == null) {
            selectedText = mBook.getTextInRange(mCurrentHighlight.getRange());
        }

        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.bookViewDidSearchText(this, selectedText, "Dictionary");
        }

        dismissSelectionMenu();
        clearSelection();

    }

    @Override
    public void selectionMenuDidPressSearchButton(PapyrusSelectionMenu selectionMenu, BKButton button) {
        String selectedText = getSelectedText();
        if (selectedText == null) {
            selectedText = mBook.getTextInRange(mCurrentHighlight.getRange());
        }

        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.bookViewDidSearchText(this, selectedText, "Book");
        }

        dismissSelectionMenu();
        clearSelection();

    }

    @Override
    public void selectionMenuDidPressCopyButton(PapyrusSelectionMenu selectionMenu, BKButton button) {
        String selectedText = getSelectedText();
        if (selectedText == null) {
            selectedText = mBook.getTextInRange(mCurrentHighlight.getRange());
        }

        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.bookViewDidCopyText(this, selectedText);
        }

        dismissSelectionMenu();
        clearSelection();

    }

    @Override
    public void selectionMenuDidPressShareButton(PapyrusSelectionMenu selectionMenu, BKButton button) {
        String selectedText = getSelectedText();
        if (selectedText == null) {
            selectedText = mBook.getTextInRange(mCurrentHighlight.getRange());
        }

        String shareText = getShareTextForBookText(selectedText,
                mCurrentHighlight != null ? mCurrentHighlight.getNoteText() : null);
        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.bookViewDidRequestToPresentShareViewWithText(this, shareText);
        }

        dismissSelectionMenu();
        clearSelection();

    }

    @Override
    public void selectionMenuDidEnterColorMode(PapyrusSelectionMenu selectionMenu) {
        clearSelection();
    }

    @Override
    public void selectionMenuDidLeaveColorMode(PapyrusSelectionMenu selectionMenu) {
        setSelectionRange(mCurrentHighlight.getRange());
    }

    @Override
    public void objectViewDidPressButton(PapyrusObjectView objectView, PapyrusButton field,
                                         PapyrusObject object) {
        didPressButtonInPageView(field, object, (PapyrusPageView)objectView.getOwner());
    }

    @Override
    public void pageViewDidPressButton(PapyrusPageView pageView, PapyrusButton field,
                                       PapyrusObject object) {
        didPressButtonInPageView(field, object, pageView);
    }

    @Override
    public void objectViewDidPressCheckBox(PapyrusObjectView objectView, PapyrusCheckBox field,
                                           ArrayList<PapyrusObject> objects) {
        didPressCheckBoxInPageView(field, objects, (PapyrusPageView)objectView.getOwner());
    }
    @Override
    public void pageViewDidPressCheckBox(PapyrusPageView pageView, PapyrusCheckBox field,
                                         ArrayList<PapyrusObject> objects) {
        didPressCheckBoxInPageView(field, objects, pageView);
    }

    @Override
    public void objectViewDidChangeStateForControl(PapyrusObjectView objectView, PapyrusInputControl inputControl,
                                                   PapyrusObject field) {
        didChangeStateForControlInPageView(inputControl, field, (PapyrusPageView)objectView.getOwner());
    }
    @Override
    public void pageViewDidChangeStateForControl(PapyrusPageView pageView, PapyrusInputControl inputControl,
                                                 PapyrusObject field) {
        didChangeStateForControlInPageView(inputControl, field, pageView);
    }

    @Override
    public void pageViewDidPressMemoButton(PapyrusPageView pageView, View memoView, PapyrusHighlight highlight) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.bookViewDidRequestToPresentMemoViewWithHighlight(this, highlight);
        }
    }

    @Override
    public void objectViewDidFireAction(PapyrusObjectView objectView, String command,
                                        PapyrusActionParams params) {
        PapyrusPageView pageView = (PapyrusPageView)objectView.getOwner();

        PapyrusActionDispatcher actionDispatcher = new PapyrusActionDispatcher();
        actionDispatcher.setView(pageView);
        actionDispatcher.setRect(objectView.getFrame());

        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.bookViewDidFireAction(this, command, actionDispatcher, params);
        }
    }

    @Override
    public int getNumberOfSelectionRangesInPageView(PapyrusPageView pageView) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            return delegate.getNumberOfSelectionRangesInBookView(this);
        } else {
            return 0;
        }
    }
    @Override
    public Range pageViewGetSelectionRangeAtIndex(PapyrusPageView pageView, int rangeIndex) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            return delegate.bookViewGetSelectionRangeAtIndex(this, rangeIndex);
        } else {
            return new Range();
        }
    }

    @Override
    public HashMap<String, String> getEnvironmentForObjectView(PapyrusObjectView objectView) {
        return null;
    }

    /**
     * One input handler is created on first use and shared by every object view, so pairs and
     * groups are resolved across all loaded pages.
     */
    public PapyrusInputHandler getInputHandler() {
        if (mInputHandler == null) {
            mInputHandler = new PapyrusInputHandler();
            mInputHandler.setDelegate(this);
        }
        return mInputHandler;
    }

    @Override
    public PapyrusInputHandler getInputHandlerForObjectView(PapyrusObjectView objectView) {
        return getInputHandler();
    }

    @Override
    public PapyrusObjectView pageViewCreateViewForObject(PapyrusPageView pageView, PapyrusObject field,
                                                         PapyrusObjectHelper helper) {
        PapyrusObjectView objectView = null;
        Delegate delegate = getDelegate();
        if (delegate != null) {
            objectView = delegate.bookViewCreateViewForObject(this, field, helper);
        }
        if (objectView == null) {
            objectView = pageView.createViewForStockObject(field, this, helper);
        }
        return objectView;
    }

    @Override
    public PapyrusObjectView objectViewCreateViewForObject(PapyrusObjectView objectView, PapyrusObject field,
                                                           PapyrusObjectHelper helper) {

        return null;

    }

    @Override
    public void objectViewWillMaximizeContent(PapyrusObjectView objectView) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.bookViewObjectViewWillMaximizeContent(this, objectView);
        }
        mObjectMaximized = true;
    }

    @Override
    public void objectViewDidRestoreContent(PapyrusObjectView objectView) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.bookViewObjectViewDidRestoreContent(this, objectView);
        }
        mObjectMaximized = false;
    }

    @Override
    public boolean objectViewCanMaximizeContent(PapyrusObjectView objectView) {
        return !mObjectMaximized;
    }

    @Override
    public PapyrusObjectView objectViewGetObjectViewForIdentifier(PapyrusObjectView objectView, String identifier) {
        return getObjectViewForIdentifier(identifier);
    }
    @Override
    public ArrayList<PapyrusObjectView> objectViewGetObjectViewsForOwner(PapyrusObjectView objectView,
                                                                         String owner) {
        return getObjectViewsForOwner(owner);
    }
    @Override
    public ArrayList<PapyrusObjectView> objectViewGetObjectViewsForGroup(PapyrusObjectView objectView, String group) {
        return getObjectViewsForGroup(group);
    }

    @Override
    public void objectViewLoadSectionForIdentifier(PapyrusObjectView objectView, String identifier, PapyrusSbmlScrollView sbmlScrollView) {
        sbmlScrollView.loadSectionForIdentifier(identifier, mBook);
    }
    @Override
    public void objectViewHideSectionForIdentifier(PapyrusObjectView objectView, String identifier) {
        hideSectionForIdentifier(identifier);
    }
    @Override
    public void objectViewShowSectionForIdentifier(PapyrusObjectView objectView, String identifier) {
        showSectionForIdentifier(identifier);
    }

    @Override
    public void objectViewWillBeginScrolling(PapyrusObjectView objectView) {
        if (mFrozen == false) {
            setTurnEnabled(false);
        }
    }

    @Override
    public void objectViewDidEndScrolling(PapyrusObjectView objectView) {
        if (mFrozen == false) {
            setTurnEnabled(true);
        }
    }

    @Override
    public void objectViewAddOperation(PapyrusObjectView objectView, Runnable block) {
        getDelegate().bookViewAddOperation(this, block);
    }
    @Override
    public void objectViewDidRequestToPerformScript(PapyrusObjectView objectView, String script, String owner) {

    }
    @Override
    public void objectViewDidRequestToFreezeWithMessage(PapyrusObjectView objectView, String message) {

    }
    @Override
    public void objectViewDidRequestToUnfreeze(PapyrusObjectView objectView) {

    }

    @Override
    public void objectViewDidRequestToBringToTopmost(PapyrusObjectView objectView) {

    }
    @Override
    public void objectViewDidRequestToSaveState(PapyrusObjectView objectView) {

    }
    @Override
    public void objectViewDidRequestToRestoreState(PapyrusObjectView objectView) {

    }
    @Override
    public void objectViewDidPinchWithGestureRecognizer(PapyrusObjectView objectView, GestureRecognizer gestureRecognizer) {

    }
    @Override
    public void objectViewDidTapWithGestureRecognizer(PapyrusObjectView objectView, GestureRecognizer gestureRecognizer) {
        didTapWithGestureRecognizer(gestureRecognizer);
    }

    @Override
    public String objectViewGetModifierForProperty(PapyrusObjectView objectView, String property) {
        String modifier = mBook.getSideModifierForPageAtIndex(mLoadingPageView.getIndex());
        return modifier;
    }

    @Override
    public boolean objectViewIsInLandscape(PapyrusObjectView objectView) {
        return mBook.isLandscape();
    }

    @Override
    public ViewGroup getFullscreenViewForObjectView(PapyrusObjectView objectView) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            return delegate.getFullscreenViewForBookView(this);
        }
        return null;
    }

    @Override
    public BKViewController getRootViewControllerForObjectView(PapyrusObjectView objectView) {
        return BKViewController.getRootViewController();
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForObjectView(PapyrusObjectView objectView) {
        return mBook.getResourceLoader();
    }

    @Override
    public PapyrusInputMark objectViewGetInputMarkForObject(PapyrusObjectView objectView, PapyrusObject field) {
        return mBook.getInputMarkForObject(field);
    }

    @Override
    public PapyrusInputMark objectViewGetInputMarkForIdentifier(PapyrusObjectView objectView, String identifier) {
        return mBook.getInputMarkForIdentifier(identifier);
    }

    @Override
    public int getCurrentPageForObjectView(PapyrusObjectView objectView) {
        return getCurrentPage();
    }

    @Override
    public void inputHandlerDidPairForObjects(PapyrusInputHandler inputHandler,
                                              ArrayList<PapyrusObject> pairedObjects) {

    }
    @Override
    public void inputHandlerDidFailToPairForObjects(PapyrusInputHandler inputHandler,
                                                    ArrayList<PapyrusObject> controlObjects) {

    }
    @Override
    public void inputHandlerDidAnswerForObjects(PapyrusInputHandler inputHandler,
                                                ArrayList<PapyrusObject> answerObjects,
                                                boolean isCorrectAnswer) {

    }
    @Override
    public ArrayList<PapyrusObject> inputHandlerGetObjectsForPair(PapyrusInputHandler inputHandler,
                                                                  String pair) {
        return getObjectsForPair(pair);
    }
    @Override
    public ArrayList<PapyrusObject> inputHandlerGetObjectsForGroup(PapyrusInputHandler inputHandler,
                                                                   String group) {
        return getObjectsForGroup(group);
    }

    /**
     * Calls the named public no-argument PapyrusPageView method on the loaded pages around the
     * current one: first from mCurrentPage down to 0, then from mCurrentPage + 1 upward, stopping
     * each direction at the first null page view. With current page 3 and pages 2 to 5 loaded, it
     * calls 3, 2, then 4, 5. Any exception, including an unknown name, silently ends the walk.
     */
    protected void performMethodForAllPageViews(String methodName) {
        try {
            Method method = PapyrusPageView.class.getMethod(methodName);
            for (int i = mCurrentPage + 1; i > 0; --i) {
                PapyrusPageView pageView = getPageViewAtIndex(i - 1);
                if (pageView == null) break;
                method.invoke(pageView);
            }

            for (int i = mCurrentPage; ++i < getNumberOfPages(); ) {
                PapyrusPageView pageView = getPageViewAtIndex(i);
                if (pageView == null) break;
                method.invoke(pageView);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The page margin is the width of the edge zone where a selection drag turns the page: the
     * bottom margin for vertical paging, the right margin otherwise.
     */
    protected float getPageTurnThresholdForSelection(boolean vertical) {
        if (vertical) {
            return mBook.getPageMargin().bottom;
        }
        return mBook.getPageMargin().right;
    }

    public String getSelectedText() {
        // A zero-length selection yields null, which the menu handlers take as the signal to use
        // the highlight's text.
        if (hasSelection() == false) {
            return null;
        }
        return mBook.getTextInRange(mSelectionRange);
    }

    /**
     * Maps a view point to the word under it. For example, current page 5 with mFirstPage 0,
     * two-sided: index 4 is the left page, and a point in the right half uses 5, with x moved into
     * that page's coordinates. In reverse direction the left page is 5 and the right is 4.
     */
    protected Range getWordRangeForPoint(Point point) {
        int index = mCurrentPage + mFirstPage;
        if (isTwoSided()) {
            index -= index % 2;
            index += isReverseDirection() ? (0 + 1) : 0;
            if (point.x > getBounds().width / 2) {
                point = new Point(point.x - getBounds().width / 2, point.y);
                index += isReverseDirection() ? -1 : 1;
            }
        }
        // A page index of 0x7FFFFFFE, or a location query returning it, gives the range (-1, 0),
        // whose zero length makes beginSelectionAtPoint refuse to start.
        if (index == 0x7FFFFFFE) {
            return new Range(-1, 0);
        }
        long location = mBook.queryLocationWithPointAtPage(point, index);
        if (location == 0x7FFFFFFE) {
            return new Range(-1, 0);
        }
        return getWordRangeForLocation(location, true, index);
    }

    /**
     * Looks up the word at a book location. On a first try it also probes the neighbouring
     * characters: a touch at location 120 that finds no word tries 119, then 121. The
     * drag-extension path passes false, so it never probes.
     */
    protected Range getWordRangeForLocation(long locationInBook, boolean firstTry, int pageIndex) {
        Range range = mBook.getWordRangeForLocation(locationInBook,  pageIndex);
        if (range.length > 0) {
            return range;
        } else if (firstTry) {
            range = mBook.getWordRangeForLocation(locationInBook-1, pageIndex);
            if (range.length > 0) {
                return range;
            }
            range = mBook.getWordRangeForLocation(locationInBook+1, pageIndex);
            if (range.length > 0) {
                return range;
            }
        }
        return new Range(-1, 0);
    }

    /**
     * Picks the page view under the point with the same spread logic as getPageViewFromTouch and
     * shifts x into that page for a right-half point. The index uses mCurrentPage without
     * mFirstPage because page views are indexed locally. Returns null when that page view is not
     * loaded.
     */
    protected PapyrusSelectionView.PapyrusSelectionGripType getSelectionGripHitTest(Point point,
                                                                                    Point selectionOffset) {

        int index = mCurrentPage;
        if (isTwoSided()) {
            index -= index % 2;
            index += isReverseDirection() ? (0 + 1) : 0;
            if (point.x > getWidth() / 2) {
                point = new Point(point.x - getWidth() / 2, point.y);
                index += isReverseDirection() ? -1 : 1;
            }
        }
        PapyrusPageView pageView = getPageViewAtIndex(index);
        if (pageView == null) {
            return null;
        }
        return pageView.getSelectionGripHitTest(point, selectionOffset);

    }

    public boolean isSelecting() {
        // Any action other than NONE means a drag is in progress.
        return mSelectAction != PapyrusBookViewSelectAction.NONE;
    }

    public PapyrusBookViewSelectAction getSelectAction() {
        return mSelectAction;
    }

    public boolean hasSelection() {
        // A zero-length range counts as no selection, whatever its location.
        return mSelectionRange.length > 0;
    }

    protected boolean canAdjustSelectionAtPoint(Point point) {
        // Only grips of an existing selection, outside a drag, allow adjusting; the selection menu
        // taps are not touched.
        if (isSelecting() == false) {
            if (hasSelection()) {
                if (getSelectionGripHitTest(point, null) != PapyrusSelectionView.PapyrusSelectionGripType.NONE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A point on a grip of the existing selection enters adjusting mode and keeps the range; any
     * other point selects the word under it. Returns false only when no word is found, and then
     * nothing is changed. Callers check isSelecting first, so mSelectAction is NONE on entry.
     */
    protected boolean beginSelectionAtPoint(Point point) {
        if (hasSelection()) {
            PapyrusSelectionView.PapyrusSelectionGripType gripType =
                    getSelectionGripHitTest(point, mSelectionPointOffset);

            if (gripType == PapyrusSelectionView.PapyrusSelectionGripType.BEGIN) {
                mSelectAction = PapyrusBookViewSelectAction.ADJUSTING_BEGIN;
            }
            if (gripType == PapyrusSelectionView.PapyrusSelectionGripType.END) {
                mSelectAction = PapyrusBookViewSelectAction.ADJUSTING_END;
            }
        }

        if (mSelectAction == PapyrusBookViewSelectAction.NONE) {
            Range wordRange = getWordRangeForPoint(point);
            if (wordRange.length == 0) {
                return false;
            }
            setSelectionRange(wordRange);
            mSelectionBeginRange = wordRange;
            mSelectionBeginPoint = point;
            mSelectionPointOffset = new Point(0, 0);
            mSelectAction = PapyrusBookViewSelectAction.SELECTING_WORD;
        }
        // Once a selection drag starts, page turning is off until endSelection, the magnifier
        // follows the drag, and any menu is closed.
        setTurnEnabled(false);
        mSelectionPoint = point;
        mCurrentHighlight = null;
        presentMagnifyingGlass();
        updateMagnifyingGlass();
        if (mSelectionMenu != null) {
            dismissSelectionMenu();
        }

        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.bookViewDidBeginSelection(this);
        }

        return true;

    }

    /**
     * Finishes a drag: a word selection is redrawn, page turning and the action state are reset,
     * pending page-turn retries are dropped, and the magnifier is replaced by the selection menu.
     */
    protected void endSelection() {
        if (mSelectAction == PapyrusBookViewSelectAction.SELECTING_WORD) {
            redrawSelection();
        }
        setTurnEnabled(true);
        mSelectAction = PapyrusBookViewSelectAction.NONE;
        mSelectionPageTurnLocked = false;
        mRetryPageTurnHandler.removeCallbacksAndMessages(null);
        dismissMagnifyingGlass();
        presentSelectionMenu();

        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.bookViewDidEndSelection(this);
        }
    }

    public void cancelSelection() {
        // Clears the selection and its menu without telling the delegate.
        if (mSelectionMenu != null) {
            dismissSelectionMenu();
        }
        clearSelection();

    }

    /**
     * Positions the magnifier on the left page of the spread. While a grip is adjusted the lens
     * follows that end of the selection; otherwise it follows the location under the drag point. A
     * zero rect for that location means nothing to magnify, and the method returns.
     */
    protected void updateMagnifyingGlass() {
        PapyrusMagnifyingGlassView.PapyrusMagnifyingGlassShape shape;
        Point viewPoint;
        Point sourcePoint = new Point(0, 0);
        int index;
        float magnification;
        Point location = new Point(mSelectionPoint.x, mSelectionPoint.y);

        index = mCurrentPage + mFirstPage;
        viewPoint = new Point(0, 0);
        if (isTwoSided()) {
            index -= index % 2;
            index += isReverseDirection() ? (0 + 1) : 0;
        }

        long sourceLocation;
        sourceLocation = getGripLocationAtPoint(location, index);
        Rect rect = mBook.queryRectForLocation(sourceLocation, index);
        if (rect.equals(new Rect(0.0f, 0.0f, 0.0f, 0.0f))) {
            return;
        }

        boolean usesVerticalWriting =
                mBook.pageAtIndexUsesVerticalWritingAtLocation(index, sourceLocation);
        if (usesVerticalWriting) {
            viewPoint.x = rect.getMidX();
            viewPoint.y = location.y;
            sourcePoint.x = rect.getMinX();
            sourcePoint.y = location.y;
            shape = PapyrusMagnifyingGlassView.PapyrusMagnifyingGlassShape.VERTICAL_RECT;
            magnification = 22.0f / rect.width;
        } else {
            viewPoint.x = location.x;
            viewPoint.y = rect.getMidY();
            sourcePoint.x = location.x;
            sourcePoint.y = rect.getMaxY();
            shape = PapyrusMagnifyingGlassView.PapyrusMagnifyingGlassShape.HORIZONTAL_RECT;
            magnification = 22.0f / rect.height;
        }

        // Points on the right half are shifted back by half the width into this view's
        // coordinates.
        if (isTwoSided()) {
            if (mSelectionPoint.x > getBounds().width / 2) {
                viewPoint.x += getBounds().width / 2;
                sourcePoint.x += getBounds().width / 2;
            }
        }

        // Restores full opacity after trySelectionPageTurn dimmed the lens to 0.2; a fully hidden
        // lens stays hidden.
        if (mMagnifyingGlassView.getAlpha() > 0.0f) {
            if (mMagnifyingGlassView.getAlpha() < 1.0f) {
                mMagnifyingGlassView.setAlpha(1.0f);
            }
        }
        mMagnifyingGlassView.updateWithViewPoint(viewPoint, sourcePoint, magnification, shape);
        return;
    }

    /**
     * Moves the selection to follow a drag. The caller's point is changed in place by the offset,
     * and mSelectionPoint stores it in this view's coordinates before any shift into the right
     * page. A point outside text tries a page turn once per lock.
     */
    protected void updateSelectionAtPoint(Point point) {
        point.x += mSelectionPointOffset.x;
        point.y += mSelectionPointOffset.y;
        mSelectionPoint = new Point(point.x, point.y);

        int index = mCurrentPage + mFirstPage;
        if (isTwoSided()) {
            index -= index % 2;
            index += isReverseDirection() ? (0 + 1) : 0;
            if (point.x > getBounds().width / 2) {
                point.x -= getBounds().width / 2;
                index += isReverseDirection() ? -1 : 1;
            }
        }
        long location = mBook.queryLocationWithPointAtPage(point, index);
        if (location == 0x7FFFFFFE) {
            if (!mSelectionPageTurnLocked) {
                trySelectionPageTurn();
            }
            return;
        } else {
            Range selectionRange;
            // A word drag spans from the starting word to the current one. With begin word
            // location 100 length 5 (end 105), a drag to word 130 length 4 gives location 100
            // length 34; a drag back to word 80 length 3 gives location 80 length 25. A
            // zero-length result reaches setSelectionRange, which ignores it.
            if (mSelectAction == PapyrusBookViewSelectAction.SELECTING_WORD) {
                Range wordRange = getWordRangeForLocation(location, false, index);
                if (wordRange.length > 0) {
                    if (wordRange.location > mSelectionBeginRange.location) {
                        wordRange.length = wordRange.getMax() - mSelectionBeginRange.location;
                        wordRange.location = mSelectionBeginRange.location;
                    } else {
                        wordRange.length = mSelectionBeginRange.getMax() - wordRange.location;
                    }
                }
                if (!wordRange.equals(mSelectionRange)) {
                    setSelectionRange(wordRange);
                    updateMagnifyingGlass();
                }
                return;
            }

            // Grip adjustment works on a copy. With a range of location 100 length 20 (end 120),
            // moving the begin grip to 90 gives 90 and 30, and a begin point at 120 or later is
            // ignored, so begin never passes the end. Moving the end grip to 130 gives length 30,
            // and to 110 gives length 10; a point at or before 100 is ignored.
            selectionRange = new Range(mSelectionRange.location, mSelectionRange.length);
            if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_BEGIN) {
                if (location < selectionRange.getMax()) {
                    selectionRange.length += selectionRange.location - location;
                    selectionRange.location = location;
                }
            } else {
                if (location > selectionRange.location) {
                    selectionRange.length += location - selectionRange.getMax();
                }
            }
            if (!selectionRange.equals(mSelectionRange)) {
                setSelectionRange(selectionRange);
                updateMagnifyingGlass();
            }
        }
    }

    /**
     * Zero-length ranges are ignored, so clearSelection is the only way to empty the selection.
     * The given object is stored without copying, and equal ranges skip the redraw.
     */
    public void setSelectionRange(Range selectionRange) {
        if (selectionRange.length > 0) {
            if (selectionRange.equals(mSelectionRange)) {
                return;
            }
            mSelectionRange = selectionRange;
            redrawSelection();
            return;
        }
    }

    public void redrawHighlights() {
        performMethodForAllPageViews("redrawHighlights");
    }

    public void redrawSelection() {
        performMethodForAllPageViews("redrawSelection");
    }

    protected void clearSelection() {
        // Zeroes the range in place; the redraw happens only once the book is loaded, since the
        // page views query it.
        mSelectionRange.location = 0;
        mSelectionRange.length = 0;
        if (mBook.isLoaded()) {
            redrawSelection();
        }
    }

    /**
     * Runs from the delayed handler: unlocks and tries again, so holding the finger at an edge
     * keeps turning a page every 1500 ms.
     */
    protected void retrySelectionPageTurn() {
        mSelectionPageTurnLocked = false;
        trySelectionPageTurn();
    }

    /**
     * Turns the page when the raw drag point, with the offset removed, is within the margin of an
     * edge. Left or top moves back, unless the end grip is being adjusted and the current page
     * starts before the selection. Right or bottom moves forward, unless the begin grip is
     * adjusted and the next page is past the last page or starts beyond the selection's end.
     */
    protected void trySelectionPageTurn() {
        boolean shouldRetry = false;

        Point location = new Point(mSelectionPoint.x, mSelectionPoint.y);
        location.x -= mSelectionPointOffset.x;
        location.y -= mSelectionPointOffset.y;

        if (isVerticalDirection() == false) {
            if (location.x < getPageTurnThresholdForSelection(false)) {
                if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_END) {
                    if (mBook.getLocationOfPageAtIndex(mCurrentPage) < mSelectionRange.location) {
                        return;
                    }
                }
                moveToLeftPageAnimated(true);
                shouldRetry = true;
            }
            if (location.x >= getBounds().width - getPageTurnThresholdForSelection(false)) {
                if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_BEGIN) {
                    // The next page follows the visible spread: two-sided at page 4 of 10 gives 5,
                    // then 6; the turn is refused if 6 equals the page count or if page 6 starts
                    // after the selection's end plus one.
                    int nextPageIndex = mCurrentPage;
                    if (isTwoSided()) {
                        if (nextPageIndex + 1 < mBook.getNumberOfPages()) {
                            nextPageIndex++;
                        }
                    }
                    if (++nextPageIndex == mBook.getNumberOfPages()) {
                        return;
                    }
                    if (mBook.getLocationOfPageAtIndex(nextPageIndex) > mSelectionRange.getMax() + 1) {
                        return;
                    }
                }
                moveToRightPageAnimated(true);
                shouldRetry = true;
            }
        }

        if (isVerticalDirection()) {
            if (location.y < getPageTurnThresholdForSelection(true)) {
                if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_END) {
                    // The vertical checks compare with <= and >= where the horizontal ones use <
                    // and > with a +1 margin, so the boundary cases differ between the two modes.
                    if (mBook.getLocationOfPageAtIndex(mCurrentPage) <= mSelectionRange.location) {
                        return;
                    }
                }
                moveToLeftPageAnimated(true);
                shouldRetry = true;
            }
            if (location.y >= getBounds().height - getPageTurnThresholdForSelection(true)) {
                if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_BEGIN) {
                    int nextPageIndex = mCurrentPage;
                    if (isTwoSided()) {
                        if (nextPageIndex + 1 < mBook.getNumberOfPages()) {
                            nextPageIndex++;
                        }
                    }
                    if (++nextPageIndex == mBook.getNumberOfPages()) {
                        return;
                    }
                    if (mBook.getLocationOfPageAtIndex(nextPageIndex) >= mSelectionRange.getMax()) {
                        return;
                    }
                }
                moveToRightPageAnimated(true);
                shouldRetry = true;
            }
        }

        // After a turn, further attempts are locked, the lens is dimmed so the new page is
        // visible, and a retry is posted after 1500 ms; endSelection removes it.
        if (shouldRetry) {
            mSelectionPageTurnLocked = true;
            mMagnifyingGlassView.setAlpha(0.2f);
            mRetryPageTurnHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    retrySelectionPageTurn();
                }
            }, 1500);
        }
    }

    /**
     * An adjusted grip uses its selection end; a word drag asks the book for the location under
     * the point.
     */
    protected long getGripLocationAtPoint(Point point, int pageIndex) {
        long nLocation;

        if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_BEGIN) {
            nLocation = mSelectionRange.location;
        } else {
            if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_END) {
                nLocation = mSelectionRange.getMax();
            } else {
                nLocation = mBook.queryLocationWithPointAtPage(point, pageIndex);
            }
        }
        return nLocation;
    }

    /**
     * Puts back the style's saved highlight color, or removes the property when there was none,
     * then clears mClickedStyle so no later touch-up counts as a link press. Only the given page
     * view is redrawn.
     */
    protected void clearHighlightForLinkInPageView(PapyrusPageView pageView) {
        if (mClickedHighlightColor != null) {
            mBook.setValueForProperty(mClickedHighlightColor, "highlight-color", mClickedStyle);
            mClickedHighlightColor = null;
        } else {
            mBook.removeProperty("highlight-color", mClickedStyle);
        }
        mClickedStyle = null;

        pageView.redrawContent();

        return;
    }

    @Override
    public Set<String> getIdentifiersForHiddenSectionsInPageView(PapyrusPageView pageView) {
        return mHiddenSectionIdentifiers;
    }

    /**
     * Builds a new menu each time. It is in highlight mode when a highlight is current and offers
     * the color menu only without a live selection. The frame is computed after the menu exists
     * because placement uses its bounds; mTheme must be set.
     */
    protected void presentSelectionMenu() {
        mSelectionMenu = PapyrusSelectionMenu.loadFromXml();
        mSelectionMenu.setDelegate(this);
        mSelectionMenu.setHighlightMode(mCurrentHighlight != null);
        mSelectionMenu.setWantsColorMenu(!hasSelection());

        int colorIndex =
                mCurrentHighlight != null ? mCurrentHighlight.getColorIndex() : 0;
        mSelectionMenu.setColorIndex(colorIndex);
        mSelectionMenu.setTheme(PapyrusPageView.getNameForTheme(mTheme.toPageTheme()));
        mSelectionMenu.setFrame(getFrameRectForSelectionMenu());
        addView(mSelectionMenu);

        return;
    }

    /**
     * Requires an open menu; most callers check mSelectionMenu first.
     */
    protected void dismissSelectionMenu() {
        mSelectionMenu.removeFromSuperview();
        mSelectionMenu = null;
    }

    /**
     * Prefers above the selection, then below it, else overlapping its middle. With DP2PX(6) as 18
     * and a menu 120 high, the needed space is 138; a selection from y 100 to 400 in a view 1800
     * high has too little room above, so the menu goes below at 400 plus DP2PX(14). x centers on
     * the selection and stays DP2PX(6) inside both edges.
     */
    protected Rect getFrameRectForSelectionMenu() {
        Rect selectionRect = getSelectionRect();
        float y;

        float totalHeight = mSelectionMenu.getBounds().height + DisplayUtils.DP2PX(6);
        boolean placeTopFlag;
        if (totalHeight <= selectionRect.getMinY()) {
            placeTopFlag = true;
            y = selectionRect.y;
        } else if (totalHeight <= getBounds().height - selectionRect.getMaxY()) {
            placeTopFlag = false;
            y = selectionRect.getMaxY();
        } else {
            placeTopFlag = true;
            y = selectionRect.getMidY();
        }

        float x = selectionRect.getMidX() - mSelectionMenu.getBounds().width / 2;
        float w = mSelectionMenu.getBounds().width;
        float h = mSelectionMenu.getBounds().height;

        x = Math.max(x, DisplayUtils.DP2PX(6));
        x = Math.min(x, getBounds().width - mSelectionMenu.getBounds().width - DisplayUtils.DP2PX(6));

        if (placeTopFlag) {
            y -= mSelectionMenu.getBounds().height;
            y -= DisplayUtils.DP2PX(14);
        } else {
            y += DisplayUtils.DP2PX(14);
        }

        return new Rect(x, y, w, h);
    }

    /**
     * Bounds the current highlight's range, or else the live selection, on the left page of the
     * spread. In a normal-direction spread at page 4, page 4 is on the left, so no shift; when
     * page 4 has no rects, page 5 is queried and shifted right by half the width. Returns a zero
     * rect when neither page has rects.
     */
    protected Rect getSelectionRect() {
        Range range;
        Rect rect;
        ArrayList<Rect> rectArray;
        float xOffset;
        int pageIndex = mCurrentPage + mFirstPage;
        if (mCurrentHighlight != null) {
            range = mCurrentHighlight.getRange();
        } else {
            range = mSelectionRange;
        }
        if (isTwoSided()) {
            pageIndex -= mCurrentPage % 2;
        }
        rectArray = mBook.queryRectsForRange(range, pageIndex);
        xOffset = 0.0f;
        if (isTwoSided()) {
            if (pageIndex % 2 == (isReverseDirection() ? 0 : 1 )) {
                xOffset = getBounds().width / 2;
            }
        }
        if (rectArray == null) {
            if (isTwoSided()) {
                rectArray = mBook.queryRectsForRange(range, pageIndex + 1);
                xOffset = 0.0f;
                if (pageIndex % 2 == (isReverseDirection() ? 1 : 0)) {
                    xOffset = getBounds().width / 2;
                }
            }
        }

        // find base rect
        rect = new Rect(0, 0, 0, 0);
        // A zero rect marks "nothing yet"; the first rect found replaces it and later rects are
        // unioned in.
        for (Rect r : BKArrayList.safeArray(rectArray)) {
            if (rect.equals(new Rect(0, 0, 0, 0))) {
                rect = r;
            } else {
                rect = rect.union(r);
            }
        }
        if (xOffset != 0.0f) {
            rect = rect.offset(xOffset, 0.0f);
        }
        return rect;
    }

    public boolean hasVisibleSelection() {
        // Checks the current page and, when two-sided and another page exists, the next one.
        if (hasSelection()) {
            if (mBook.pageAtIndexIntersectsWithRange(mCurrentPage, mSelectionRange)) {
                return true;
            }
            if (isTwoSided()) {
                if (mCurrentPage + 1 < getNumberOfPages()) {
                    if (mBook.pageAtIndexIntersectsWithRange(mCurrentPage + 1, mSelectionRange)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Compares the touch, in the touched page view's coordinates, with the selection's rects on
     * that page; the touch must be over a loaded page view.
     */
    protected boolean isTouchInSelectionRange(MotionEvent event) {
        PapyrusPageView pageView = getPageViewFromTouch(event);
        Point location = BKView.getLocationInView(event, pageView);
        ArrayList<Rect> selectionRects =
                mBook.queryRectsForRange(mSelectionRange, pageView.getIndex());
        for (Rect rect : BKArrayList.safeArray(selectionRects)) {
            if (rect.contains(location)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks up from the touched view to this view and returns the first footnote view on the way.
     */
    protected PapyrusFootnoteView getFootnoteViewFromTouch(MotionEvent event) {
        View view = BKView.getViewForTouchEvent(event);
        while (view != null && view != this) {
            if (view instanceof PapyrusFootnoteView) {
                return (PapyrusFootnoteView)view;
            }
            view = (View)view.getParent();
        }
        return null;
    }

    /**
     * Returns every highlight containing the touched book location, or null when the location
     * query returns 0x7FFFFFFE.
     */
    protected ArrayList<PapyrusHighlight> queryHighlightsWithTouch(MotionEvent event) {
        PapyrusPageView pageView = getPageViewFromTouch(event);
        Point location = BKView.getLocationInView(event, pageView);
        long locationInBook = mBook.queryLocationWithPointAtPage(location, pageView.getIndex());
        if (locationInBook != 0x7FFFFFFE) {
            return mBook.getHighlightsThatContainLocation(locationInBook);
        }
        return null;
    }

    /**
     * Walks up from the touched view to this view and returns the first object view on the way.
     */
    protected PapyrusObjectView getObjectViewFromTouch(MotionEvent event) {
        View view = BKView.getViewForTouchEvent(event);
        while (view != null && view != this) {
            if (view instanceof PapyrusObjectView) {
                return (PapyrusObjectView)view;
            }
            view = (View)view.getParent();
        }
        return null;
    }

    /**
     * Asks the book for the style name carrying the property under the touch, in page coordinates
     * of the touched page.
     */
    protected String queryStyleForPropertyWithTouch(String propertyName, MotionEvent event) {
        PapyrusPageView pageView = getPageViewFromTouch(event);
        Point location = BKView.getLocationInView(event, pageView);
        return mBook.getStyleForPropertyAtPage(propertyName, location, pageView.getIndex());
    }

    /**
     * Maps a touch to a page view. Two-sided, the left page of the spread is the even index (odd
     * in reverse direction), and the right half adds 1 (subtracts 1 in reverse): page 5 in normal
     * direction gives 4 on the left and 5 on the right. May return null.
     */
    protected PapyrusPageView getPageViewFromTouch(MotionEvent event) {
        Point location = BKView.getLocationInView(event, this);
        int index = mCurrentPage;
        if (isTwoSided()) {
            index -= index % 2;
            index += isReverseDirection() ? (0 + 1) : 0;
            if (location.x > getBounds().width / 2) {
                index += isReverseDirection() ? -1 : 1;
            }
        }
        return getPageViewAtIndex(index);
    }

    /**
     * The rect of the character under the touch; a zero rect when the location query returns
     * 0x7FFFFFFE.
     */
    protected Rect queryRectWithTouch(MotionEvent event) {
        PapyrusPageView pageView = getPageViewFromTouch(event);
        Point location = BKView.getLocationInView(event, pageView);
        long locationInBook = mBook.queryLocationWithPointAtPage(location, pageView.getIndex());
        if (locationInBook != 0x7FFFFFFE) {
            return mBook.queryRectForLocation(locationInBook, pageView.getIndex());
        }
        return new Rect(0.0f, 0.0f, 0.0f, 0.0f);
    }

    /**
     * An action style fires its "action" value with the page and style as parameters; a link style
     * fires the command "link" with its URL under the key "url". The touched character's rect
     * anchors the dispatcher.
     */
    protected void performActionForProperty(String propertyName, String style, MotionEvent event) {
        if (propertyName.equals("action")) {
            PapyrusPageView pageView = getPageViewFromTouch(event);
            String action = mBook.getValueForProperty("action", style);
            PapyrusPage page = new PapyrusPage(mBook, pageView.getIndex());
            PapyrusPageActionParams actionParams = new PapyrusPageActionParams(page, style);

            PapyrusActionDispatcher actionDispatcher = new PapyrusActionDispatcher();
            actionDispatcher.setView(pageView);
            actionDispatcher.setRect(queryRectWithTouch(event));
            didFireAction(action, actionDispatcher, actionParams);

            return;
        }
        if (propertyName.equals("link")) {
            PapyrusPageView pageView = getPageViewFromTouch(event);
            String url = mBook.getValueForProperty("link", style);
            // A HashMap subclass with an instance initializer; it captures url, which the compiler
            // requires to be effectively final.
            HashMap<String, Object> args = new HashMap<String, Object>() {{
                put("url", url);
            }};
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(args);

            PapyrusActionDispatcher actionDispatcher = new PapyrusActionDispatcher();
            actionDispatcher.setView(pageView);
            actionDispatcher.setRect(queryRectWithTouch(event));
            didFireAction("link", actionDispatcher, actionParams);

            return;
        }
    }

    protected void highlightLinkInPageView(PapyrusPageView pageView) {
        // Writes the style's active-color, or "#ddd" when it has none, as its highlight-color. The
        // value sits in the book's style table, so any text with this style draws highlighted, but
        // only this page is redrawn.
        String highlightColor =
                mBook.getValueForProperty("active-color", mClickedStyle);
        if (highlightColor == null) {
            highlightColor = "#ddd";
        }
        mBook.setValueForProperty(highlightColor, "highlight-color", mClickedStyle);
        pageView.redrawContent();
    }

    protected void presentMagnifyingGlass() {
        // A new lens is created for each selection and removed in endSelection.
        mMagnifyingGlassView = new PapyrusMagnifyingGlassView(getContext(), this);
        addView(mMagnifyingGlassView);
    }

    protected void dismissMagnifyingGlass() {
        mMagnifyingGlassView.removeFromSuperview();
        mMagnifyingGlassView = null;
    }

    public void showSectionForIdentifier(String identifier) {
        // Removing the identifier and redrawing the loaded pages shows the section again; without
        // a set nothing is hidden, and the pages are redrawn anyway.
        if (mHiddenSectionIdentifiers != null) {
            mHiddenSectionIdentifiers.remove(identifier);
        }
        performMethodForAllPageViews("redrawContent");
    }
    public void hideSectionForIdentifier(String identifier) {
        // The set is created on first hide and then handed to page views through
        // getIdentifiersForHiddenSectionsInPageView.
        if (mHiddenSectionIdentifiers == null) {
            mHiddenSectionIdentifiers = new HashSet<String>();
        }
        mHiddenSectionIdentifiers.add(identifier);
        performMethodForAllPageViews("redrawContent");
    }

    public void addOperation(Runnable block) {
        // Unlike objectViewAddOperation this checks for a delegate, so with none the block is not
        // run.
        if (getDelegate() != null) {
            getDelegate().bookViewAddOperation(this, block);
        }
    }

    /**
     * Changes the mapping from local page views to book pages; pages updated afterwards use the
     * new offset.
     */
    public void setFirstPage(int firstPage) {
        mFirstPage = firstPage;
    }
    public int getFirstPage() {
        return mFirstPage;
    }

    /**
     * Freezing scales the content to 98% and disables page turning; unfreezing restores the
     * identity transform and turning. The animation block reads mFrozen when it runs, and its
     * completion re-enables turning if still unfrozen.
     */
    public void setFrozen(boolean frozen, boolean animated) {
        mFrozen = frozen;
        if (animated) {
            BKAnimator.animateWithDuration(500, new Runnable() {
                @Override
                public void run() {
                    if (mFrozen == true) {
                        BKView.setTransform(getContentView(), AffineTransform.makeScale(0.98f, 0.98f));
                        setTurnEnabled(false);
                    } else {
                        BKView.setTransform(getContentView(), AffineTransform.identity());
                        setTurnEnabled(true);
                    }
                }
            }, new BKAnimator.AnimationHandler() {
                @Override
                public void onComplete() {
                    if (mFrozen == false) {
                        setTurnEnabled(true);
                    }
                }
            });
        } else {
            if (frozen) {
                BKView.setTransform(getContentView(), AffineTransform.makeScale(0.98f, 0.98f));
                setTurnEnabled(false);
            } else {
                BKView.setTransform(getContentView(), AffineTransform.identity());
                setTurnEnabled(true);
            }
        }
    }
    public boolean isFrozen() {
        return mFrozen;
    }

    public void setBookmarkAnimation(PapyrusBookmarkAnimation bookmarkAnimation) {
        mBookmarkAnimation = bookmarkAnimation;
    }
    public PapyrusBookmarkAnimation getBookmarkAnimation() {
        return mBookmarkAnimation;
    }

    public void hideFootnoteAnimated(boolean animated) {
        // Hides the footnote on the current page and, two-sided, on the facing page, only where
        // one is showing.
        PapyrusPageView pageView = getPageViewAtIndex(mCurrentPage);
        if (pageView != null) {
            if (pageView.isFootnoteVisible()) {
                pageView.setFootnoteVisible(false, animated);
            }
        }
        if (isTwoSided()) {
            pageView = getPageViewAtIndex(mCurrentPage + 1);
            if (pageView != null) {
                if (pageView.isFootnoteVisible()) {
                    pageView.setFootnoteVisible(false, animated);
                }
            }
        }
    }

    /**
     * True when the current page, or the facing page when two-sided, shows a footnote.
     */
    public boolean isFootnoteVisible() {
        PapyrusPageView pageView = getPageViewAtIndex(mCurrentPage);
        if (pageView != null) {
            if (pageView.isFootnoteVisible()) {
                return true;
            }
        }
        if (isTwoSided()) {
            pageView = getPageViewAtIndex(mCurrentPage + 1);
            if (pageView != null) {
                if (pageView.isFootnoteVisible()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * SLIDING moves the bookmark up by its own height to hide it and back to y 0 to show it. The
     * other modes fade alpha, and NONE always skips the animation. Showing uses duration 500 and
     * hiding 200.
     */
    public void setBookmarkVisible(final boolean visible, boolean animated) {
        if (mBookmarkAnimation == PapyrusBookmarkAnimation.SLIDING) {
            final float x = BKView.getFrame(mBookmarkView).x;
            final float y = visible == false ? -BKView.getBounds(mBookmarkView).height : 0;
            final float w = BKView.getBounds(mBookmarkView).width;
            final float h = BKView.getBounds(mBookmarkView).height;
            if (animated) {
                BKAnimator.animateWithDuration(visible ? 500 : 200, new Runnable() {
                    @Override
                    public void run() {
                        BKView.setFrame(mBookmarkView, new Rect(x, y, w, h));
                    }
                });
            } else {
                BKView.setFrame(mBookmarkView, new Rect(x, y, w, h));
            }
        } else {
            if (mBookmarkAnimation == PapyrusBookmarkAnimation.NONE) {
                animated = false;
            }
            if (animated) {
                BKAnimator.animateWithDuration(visible ? 500 : 200, new Runnable() {
                    @Override
                    public void run() {
                        BKView.setAlpha(mBookmarkView, visible ? 1.0f : 0.0f);
                    }
                });
            } else {
                BKView.setAlpha(mBookmarkView, visible ? 1.0f : 0.0f);
            }
        }
    }

    /**
     * Matches setBookmarkVisible: a SLIDING bookmark counts as visible at y 0, the others when
     * alpha is not zero.
     */
    public boolean isBookmarkVisible() {
        if (mBookmarkAnimation != PapyrusBookmarkAnimation.SLIDING) {
            return mBookmarkView.getAlpha() != 0.0f;
        }
        return BKView.getFrame(mBookmarkView).y == 0.0f;
    }

    protected boolean isTouchInHighlights(MotionEvent event) {
        // True only when the query returns a non-empty list.
        ArrayList<PapyrusHighlight> highlights = queryHighlightsWithTouch(event);
        return highlights != null && highlights.size() > 0;
    }

    public void setBook(PapyrusBook book) {
        // Must be set before pages are updated or the selection is queried.
        mBook = book;
    }
    public PapyrusBook getBook() {
        return mBook;
    }

    /**
     * Applies the theme to every loaded page view, the content background and the bookmark image
     * for the theme's name. Every theme except PAPER needs a backside, and mBookmarkView must
     * exist.
     */
    public void setTheme(PapyrusBookViewTheme theme) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        String pageViewTheme = PapyrusPageView.getNameForTheme(theme.toPageTheme());
        mTheme = theme;
        for (int i = 0; i < getNumberOfPages(); ++i) {
            PapyrusPageView pageView = getPageViewAtIndex(i);
            if (pageView != null) {
                pageView.setTheme(mTheme.toPageTheme());
            }
        }
        getContentView().setBackground(PapyrusPageView.getBackgroundColorForTheme(mTheme.toPageTheme()));
        Drawable drawable =
                themeData.getImageNamed("bookview_bookmark.png", pageViewTheme, "BookView");
        mBookmarkView.setImageDrawable(drawable);
        setNeedsBackside(mTheme != PapyrusBookViewTheme.PAPER);
    }
    public PapyrusBookViewTheme getTheme() {
        return mTheme;
    }

    public Range getSelectionRange() {
        return mSelectionRange;
    }

    /**
     * Cleared by outside code; inside this class it is only set.
     */
    public void setHighlightingForMemo(boolean highlightingForMemo) {
        mHighlightingForMemo = highlightingForMemo;
    }
    public boolean isHighlightingForMemo() {
        return mHighlightingForMemo;
    }

    /**
     * Trims the quote and caps it at 400 characters plus "...", so 450 trimmed characters become
     * the first 400 followed by "...". The localized formats take text, author and title, plus the
     * memo when there is non-empty note text.
     */
    protected String getShareTextForBookText(String bookText, String memoText) {
        int maxBookTextLength = 400;
        String trimmedText = bookText.trim();
        if (trimmedText.length() > maxBookTextLength) {
            trimmedText = String.format("%s...", trimmedText.substring(0, maxBookTextLength));
        }
        if (memoText != null && memoText.length() > 0) {
            return String.format(BKResources.getLocalizedString(AppResourceIds.string.msg_share_001,
                    "“%s”\n\n- %s,『%s』에서\n\n%s"), trimmedText, mBook.getAuthor(), mBook.getTitle(), memoText);
        } else {
            return String.format(BKResources.getLocalizedString(AppResourceIds.string.msg_share_002,
                    "“%s”\n\n- %s,『%s』에서"), trimmedText, mBook.getAuthor(), mBook.getTitle());
        }
    }

    /**
     * Builds an unsaved highlight over the range with the recent color, the current time, source
     * "local", and the note text of existing marks that intersect the range, so replacing
     * overlapping highlights keeps their notes. The caller adds it to the book.
     */
    protected PapyrusHighlight getHighlightForSelectionRange(Range selectionRange) {
        PapyrusHighlight highlight;
        highlight = new PapyrusHighlight();
        int colorIndex = mBook.getRecentHighlightColorIndex();
        String previewText = mBook.getPreviewTextForRange(selectionRange);
        String noteText = mBook.getNoteTextIntersectWithRange(selectionRange);

        highlight.setLocation(selectionRange.location);
        highlight.setLength(selectionRange.length);
        highlight.setVolume(mBook.getVolume());
        highlight.setMarkedTime(new Date());
        highlight.setColorIndex(colorIndex);
        highlight.setNoteText(noteText);
        highlight.setPreviewText(previewText);
        highlight.setSource("local");
        return highlight;
    }

    /**
     * How setBookmarkVisible shows and hides the bookmark.
     */
    public enum PapyrusBookmarkAnimation {
        NONE,
        SLIDING,
        DISSOLVE
    }

    /**
     * NONE means idle; SELECTING_WORD extends from the starting word; the ADJUSTING values move
     * one end of an existing selection.
     */
    public enum PapyrusBookViewSelectAction {
        NONE,
        SELECTING_WORD,
        ADJUSTING_BEGIN,
        ADJUSTING_END,
    }

    public enum PapyrusBookViewTheme {
        WHITE,
        SEPIA,
        GRAY,
        PAPER,
        NIGHT,
        COMIC;

        /**
         * Maps by constant name, so each constant needs a same-named PapyrusPageViewTheme constant
         * or valueOf throws IllegalArgumentException.
         */
        public PapyrusPageView.PapyrusPageViewTheme toPageTheme() {
            return PapyrusPageView.PapyrusPageViewTheme.valueOf(toString());
        }
    }

    /**
     * Adds nothing to the base data source; getDataSource casts to it.
     */
    public interface DataSource extends BKBookView.DataSource {

    }

    /**
     * Callbacks for the host. Calls made from this class check for a null delegate, except
     * objectViewAddOperation.
     */
    public interface Delegate extends BKBookView.Delegate {
        ViewGroup getFullscreenViewForBookView(PapyrusBookView bookView);

        void bookViewAddOperation(PapyrusBookView bookView, Runnable block);
        PapyrusObjectView bookViewCreateViewForObject(PapyrusBookView bookView, PapyrusObject objectField,
                                                      PapyrusObjectHelper objectHelper);

        void bookViewObjectViewWillMaximizeContent(PapyrusBookView bookView, PapyrusObjectView objectView);
        void bookViewObjectViewDidRestoreContent(PapyrusBookView bookView, PapyrusObjectView objectView);

        int getNumberOfSelectionRangesInBookView(PapyrusBookView bookView);
        Range bookViewGetSelectionRangeAtIndex(PapyrusBookView bookView, int rangeIndex);

        void bookViewDidClickBookmarkView(PapyrusBookView bookView);

        void bookViewDidAddHighlight(PapyrusBookView bookView, PapyrusHighlight highlight);
        void bookViewDidRemoveHighlight(PapyrusBookView bookView, PapyrusHighlight highlight);
        void bookViewDidClickHighlight(PapyrusBookView bookView, PapyrusHighlight highlight);
        void bookViewDidChangeColorOfHighlight(PapyrusBookView bookView, PapyrusHighlight highlight);

        void bookViewDidRequestToPresentMemoViewWithHighlight(PapyrusBookView bookView, PapyrusHighlight highlight);

        void bookViewDidFireAction(PapyrusBookView bookView, String action,
                                   PapyrusActionDispatcher actionDispatcher, PapyrusActionParams actionParams);
        void bookViewDidSearchText(PapyrusBookView bookView, String text, String disposition);
        void bookViewDidCopyText(PapyrusBookView bookView, String text);
        void bookViewDidRequestToPresentShareViewWithText(PapyrusBookView bookView, String text);

        /**
         * Returning false makes shouldReceiveTouch refuse the touch before any selection, link or
         * highlight handling.
         */
        boolean bookViewShouldReceiveTouch(PapyrusBookView bookView, MotionEvent event);

        /**
         * Sent when beginSelectionAtPoint starts a drag and when endSelection finishes it.
         */
        void bookViewDidBeginSelection(PapyrusBookView bookView);
        void bookViewDidEndSelection(PapyrusBookView bookView);

    }

}
