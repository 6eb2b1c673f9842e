/*
 * Shows one page of a book as a stack of layered subviews and keeps those layers in step with the
 * page index and theme. setIndex drives a full reload: it closes any footnote, rebuilds the page's
 * object views inside the content view, resets the background, and redraws the content, selection,
 * highlight and memo-button layers. While the page has highlights, the content is split in two: a
 * background content view draws everything except text at the back, the highlight view sits above
 * it, and the main content view draws only text on top. The optional Delegate supplies selection
 * ranges, hidden sections and custom object views, and it receives button, checkbox, memo and
 * state-change events. setBook must be called before setIndex or setTheme, because nearly every
 * redraw reads mBook at mIndex.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKBookPageView;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Also acts as the data source for both of its content views, forwarding their questions to the
 * Delegate.
 */
public class PapyrusPageView extends BKBookPageView implements PapyrusPageContentView.DataSource {

    /**
     * Objects of the current page, filled by reloadObjects and set to null by destroyObjects; each
     * entry's view field points at the object view added to mContentView.
     */
    protected ArrayList<PapyrusObject> mObjects;
    private PapyrusBook mBook;
    /**
     * Current page index; stays BaseKit.NotFound until setIndex gives a real page, and the redraws
     * in setIndex are skipped while it holds that value.
     */
    private int mIndex;
    private PapyrusPageViewTheme mTheme;

    /**
     * Found again on every attach in didMoveToSuperview, so it is null while the page is outside a
     * book view.
     */
    protected PapyrusBookView mContainingBookView;
    /**
     * Exists only while the page has at least one highlight; it draws the non-text content at the
     * very back so the highlight view can lie between it and the text.
     */
    protected PapyrusPageContentView mContentBackgroundView;
    protected PapyrusPageContentView mContentView;
    protected PapyrusHighlightView mHighlightView;
    protected PapyrusSelectionView mSelectionView;
    protected PapyrusFootnoteView mFootnoteView;
    /**
     * Kept parallel to mMemoHighlights: the button at position i belongs to the highlight at
     * position i, and memoButtonPressed depends on that pairing.
     */
    protected ArrayList<BKButton> mMemoButtons;
    protected ArrayList<PapyrusHighlight> mMemoHighlights;
    protected Delegate mDelegate;

    public enum PapyrusPageViewTheme {
        WHITE,
        SEPIA,
        GRAY,
        PAPER,
        NIGHT,
        COMIC
    }

    /**
     * Optional; every call site checks for null and falls back to a default or does nothing.
     */
    public interface Delegate {
        int getNumberOfSelectionRangesInPageView(PapyrusPageView pageView);
        Range pageViewGetSelectionRangeAtIndex(PapyrusPageView pageView, int index);
        Set<String> getIdentifiersForHiddenSectionsInPageView(PapyrusPageView pageView);
        void pageViewDidPressButton(PapyrusPageView pageView, PapyrusButton button, PapyrusObject object);
        void pageViewDidPressCheckBox(PapyrusPageView pageView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> targets);
        void pageViewDidPressMemoButton(PapyrusPageView pageView, View button, PapyrusHighlight highlight);
        void pageViewDidChangeStateForControl(PapyrusPageView pageView, PapyrusInputControl control, PapyrusObject object);
        PapyrusObjectView pageViewCreateViewForObject(PapyrusPageView pageView, PapyrusObject object, PapyrusObjectHelper helper);
    }

    public PapyrusPageView(Context context, String s) {
        super(context, s);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        mMemoButtons = new ArrayList<>();
        mMemoHighlights = new ArrayList<>();
        // marks the page index as not yet set
        mIndex = BaseKit.NotFound;
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        mContentView = new PapyrusPageContentView(getContext(), getBounds());
        // flexible width and height
        mContentView.setAutoresizingMask(18);
        mContentView.setBackgroundColor(Color.TRANSPARENT);
        // The content view asks this page for selection ranges and hidden section identifiers, and
        // those answers come from the Delegate.
        mContentView.setDataSource(this);
        mContentView.setTouchResponder(this);
        // Draws text and non-text content together until highlights cause
        // rearrangeContentViewsWithHighlightCount to split them.
        mContentView.setContentType(PapyrusPageContentView.PapyrusPageContentType.ALL);
        addView(mContentView);
    }

    @Override
    protected void didMoveToSuperview() {
        // Touches on this page are passed to the enclosing book view when one is found; otherwise
        // the responder set earlier is left unchanged.
        mContainingBookView = PapyrusBookView.getBookViewForDescendant(this);
        if (mContainingBookView != null) {
            setTouchResponder(mContainingBookView);
        }
    }

    @Override
    public void release() {
        super.release();

        // The content view is created in initSubviews and is never null here, so it is released
        // unconditionally after the superclass release.
        mContentView.release();
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // Memo buttons are placed from the content view's width, so they are rebuilt on every
        // layout, but only after the book has loaded, since they query its highlights and rects.
        if (mBook != null && mBook.isLoaded()) {
            this.reloadMemoButtons();
        }
    }

    /**
     * Collects each distinct non-empty group name of the page's top-level objects; the set removes
     * duplicates, so the order of the result is not defined.
     */
    public ArrayList<String> enumerateGroups() {
        HashSet<String> set = new HashSet<>();

        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            if (object.getGroup().length() > 0) {
                set.add(object.getGroup());
            }
        }
        return new ArrayList<>(set);
    }

    public void buttonPressed(PapyrusInputControl sender) {
        final Delegate delegate = getDelegate();
        if (delegate != null) {
            // The cast holds because createViewForStockObject registers this action only on
            // PapyrusButton views.
            delegate.pageViewDidPressButton(this, (PapyrusButton)sender, sender.getObject());
        }
    }

    public void checkBoxPressed(PapyrusInputControl sender) {
        // Works out the affected objects (pair, then group, then the control itself) before the
        // delegate check, using the book view for pairs and groups.
        ArrayList<PapyrusObject> objects = this.getObjectsForInputControl(sender);
        final Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.pageViewDidPressCheckBox(this, (PapyrusCheckBox)sender, objects);
        }
    }

    /**
     * Builds a built-in view and connects its input events to this page; the actions are given as
     * method-name strings that match the public buttonPressed and checkBoxPressed methods below.
     */
    public PapyrusObjectView createViewForStockObject(PapyrusObject object, PapyrusObjectView.Delegate delegate, PapyrusObjectHelper helper) {
        PapyrusObjectView view = PapyrusObjectView.createViewForObject(object, this, delegate, helper);
        // Buttons and checkboxes are tested before the general PapyrusInputControl case so they
        // receive their targets; any other input control is returned without a target here.
        if (view instanceof PapyrusButton) {
            ((PapyrusButton)view).addTargetWithAction(this, "buttonPressed");
            return view;
        } else if (view instanceof PapyrusCheckBox) {
            ((PapyrusCheckBox)view).addTargetWithAction(this, "checkBoxPressed");
            return view;
        } else if (view instanceof PapyrusInputControl) {
            return view;
        } else {
            // On a two-sided comic book, each page shows one half of the image. For example, index
            // 4 in normal direction shows rightImage and index 3 shows leftImage, and reverse
            // direction swaps the two.
            if (view instanceof PapyrusComicView && this.getBook().isTwoSided()) {
                if (this.getIndex() % 2 == 0) {
                    if (this.getContainingBookView().isReverseDirection()) {
                        ((PapyrusComicView)view).getImageView().leftImage();
                    } else {
                        ((PapyrusComicView)view).getImageView().rightImage();
                    }
                } else {
                    if (this.getContainingBookView().isReverseDirection()) {
                        ((PapyrusComicView)view).getImageView().rightImage();
                    } else {
                        ((PapyrusComicView)view).getImageView().leftImage();
                    }
                }
            }
            return view;
        }
    }

    @Override
    public int getNumberOfSelectionRangesInPageContentView(PapyrusPageContentView contentView) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            return delegate.getNumberOfSelectionRangesInPageView(this);
        } else {
            // Without a delegate the content view sees no selection at all.
            return 0;
        }
    }

    @Override
    public Range pageContentViewGetSelectionRangeAtIndex(PapyrusPageContentView contentView, int i) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            return delegate.pageViewGetSelectionRangeAtIndex(this, i);
        } else {
            // An empty range at location zero stands for the missing selection.
            return new Range(0L, 0L);
        }
    }

    @Override
    public Set<String> getIdentifiersForHiddenSectionsInPageContentView(PapyrusPageContentView contentView) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            return delegate.getIdentifiersForHiddenSectionsInPageView(this);
        } else {
            // Returns null rather than an empty set when nothing can supply hidden sections.
            return null;
        }
    }

    public void redrawContent() {
        // The background view exists only while highlights are present, so it is invalidated only
        // when set.
        if (mContentBackgroundView != null) {
            mContentBackgroundView.invalidate();
        }
        mContentView.invalidate();
    }

    public void redrawHighlights() {
        // Needs mBook and mIndex set; the highlight list is read here on every call.
        ArrayList<PapyrusHighlight> highlights = mBook.getHighlightsInPageAtIndex(mIndex);
        int highlightCount = highlights.size();
        if (highlightCount > 0) {
            if (mHighlightView != null) {
                mHighlightView.invalidate();
            } else {
                mHighlightView = new PapyrusHighlightView(getContext(), this);
                // Inserting at the content view's current index places the highlight view just
                // beneath the text, and the background view added later at index 0 stays beneath
                // both.
                addView(mHighlightView, indexOfChild(mContentView));
            }
            // Applied on every redraw, so both a new and an existing highlight view pick up the
            // current theme.
            mHighlightView.setTheme(mTheme);
        } else {
            if (mHighlightView != null) {
                mHighlightView.removeFromSuperview();
                mHighlightView = null;
            }
        }
        // Done after the highlight view is settled so that the content split matches whether
        // highlights exist.
        this.rearrangeContentViewsWithHighlightCount(highlightCount);
    }

    /**
     * Creates or removes the no-text background view, switching mContentView between TEXT and ALL
     * so that no part of the page is drawn twice and none is missing.
     */
    private void rearrangeContentViewsWithHighlightCount(int highlightCount) {
        if (highlightCount > 0) {
            if (mContentBackgroundView == null) {
                mContentBackgroundView = new PapyrusPageContentView(this.getContext(), this.getBounds());
                // flexible width and height
                mContentBackgroundView.setAutoresizingMask(18);
                mContentBackgroundView.setBackgroundColor(Color.TRANSPARENT);
                mContentBackgroundView.setDataSource(this);
                mContentBackgroundView.setContentType(PapyrusPageContentView.PapyrusPageContentType.NOTEXT);
                mContentBackgroundView.setBook(mBook);
                mContentBackgroundView.setIndex(mIndex);
                // Index 0 puts it behind every other child, including the highlight view.
                addView(mContentBackgroundView, 0);
                mContentView.setContentType(PapyrusPageContentView.PapyrusPageContentType.TEXT);

                Log.d("PapyrusPageView", "mContentBackgroundView CREATED");
            }
        } else {
            if (mContentBackgroundView != null) {
                mContentBackgroundView.removeFromSuperview();
                mContentBackgroundView = null;
                // With no background view left, the main content view draws the whole page again.
                mContentView.setContentType(PapyrusPageContentView.PapyrusPageContentType.ALL);

                Log.d("PapyrusPageView", "mContentBackgroundView DESTROYED");
            }
        }
    }

    public void redrawSelection() {
        PapyrusBookView bookView = this.getContainingBookView();
        // Outside a book view the selection is taken as empty, so the selection view is removed
        // unless the book reports an intersection with that empty range.
        Range selectionRange = bookView != null ? bookView.getSelectionRange() : new Range(0L, 0L);
        if (mBook.pageAtIndexIntersectsWithRange(mIndex, selectionRange)) {
            if (mSelectionView != null) {
                mSelectionView.invalidate();
            } else {
                mSelectionView = new PapyrusSelectionView(getContext(), this);
                // One above the content view, so the selection is drawn over the text.
                addView(mSelectionView, indexOfChild(mContentView) + 1);
            }
        } else {
            if (mSelectionView != null) {
                mSelectionView.removeFromSuperview();
                mSelectionView = null;
            }
        }
    }

    /**
     * A null identifier removes and releases the footnote view. Any other identifier reuses or
     * creates it, loads that note, and leaves it parked below the page for setFootnoteVisible to
     * slide in.
     */
    public void setFootnoteIdentifier(String identifier) {
        if (identifier == null) {
            if (mFootnoteView != null) {
                mFootnoteView.removeFromSuperview();
                mFootnoteView.release();
                mFootnoteView = null;
            }
        } else {
            // The footnote takes at most half the page height. For example, on an 800-high page it
            // may be 400 high: a note with content height 250 gets 250, and one with 600 gets 400.
            float footnoteViewHeight = this.getBounds().height / 2;
            Size footnoteViewSize = new Size(this.getBounds().width, footnoteViewHeight);
            if (mFootnoteView == null) {
                mFootnoteView = new PapyrusFootnoteView(getContext(), new Rect(footnoteViewSize), mBook);
                mFootnoteView.setOwner(this);
                mFootnoteView.setTheme(mTheme);
                addView(mFootnoteView);
            }
            mFootnoteView.setNoteIdentifier(identifier);
            mFootnoteView.activateObjects();
            // placed just below the bottom edge until shown
            this.mFootnoteView.setFrame(new Rect(0, this.getBounds().height, this.getBounds().width, Math.min(this.mFootnoteView.getContentSize().height, footnoteViewHeight)));
        }
    }

    /**
     * Reads mFootnoteView without a null check, so setFootnoteIdentifier must already have been
     * called with a non-null identifier.
     */
    public void setFootnoteVisible(final boolean visible, boolean animated) {
        final float x;
        final float y;
        final float w;
        final float h;

        if (visible) {
            x = this.mFootnoteView.getOrigin().x;
            // Bottom-aligned when shown: on an 800-high page a 250-high footnote gets y = 550.
            y = this.getBounds().height - this.mFootnoteView.getBounds().height;
            w = this.mFootnoteView.getBounds().width;
            h = this.mFootnoteView.getBounds().height;
        } else {
            x = this.mFootnoteView.getOrigin().x;
            // When hidden, its top sits on the page's bottom edge, just out of view.
            y = this.getBounds().height;
            w = this.mFootnoteView.getBounds().width;
            h = this.mFootnoteView.getBounds().height;
        }

        // Made visible before any move so that the slide-out animation can also be seen.
        this.mFootnoteView.setVisibility(View.VISIBLE);

        if (animated) {
            // Slides the frame over 200 ms to the target computed above.
            BKAnimator.animateWithDuration(200L,
                    new Runnable() {
                        @Override
                        public void run() {
                            mFootnoteView.setFrame(new Rect(x, y, w, h));
                        }
                    },
                    new BKAnimator.AnimationHandler() {
                        @Override
                        public void onComplete() {
                            // Objects are deactivated and the view hidden only after the slide
                            // ends; hiding earlier would cut the animation off.
                            if (! visible) {
                                mFootnoteView.deactivateObjects();
                                mFootnoteView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
            );
        } else {
            // Without animation the same frame change and hiding happen at once.
            this.mFootnoteView.setFrame(new Rect(x, y, w, h));
            if (! visible) {
                this.mFootnoteView.deactivateObjects();
                this.mFootnoteView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public boolean isFootnoteVisible() {
        // False when no footnote view exists or after a hide has finished.
        return (mFootnoteView != null && mFootnoteView.getVisibility() == View.VISIBLE);
    }

    public void setBook(PapyrusBook book) {
        mBook = book;
    }

    public void setDelegate(Delegate aDelegate) {
        mDelegate = aDelegate;
    }

    /**
     * Order matters here: the footnote is closed first, then the objects are rebuilt for the new
     * index, then the old background split is dropped, and only then do the layers redraw for a
     * real index.
     */
    public void setIndex(int i) {
        mIndex = i;

        this.setFootnoteIdentifier(null);

        this.reloadObjects();
        // The background view still holds the previous index, so it is dropped here and
        // redrawHighlights recreates it if the new page has highlights.
        if (mContentBackgroundView != null) {
            mContentBackgroundView.removeFromSuperview();
            mContentBackgroundView = null;
            mContentView.setContentType(PapyrusPageContentView.PapyrusPageContentType.ALL);
        }

        if (mIndex != BaseKit.NotFound) {
            mContentView.setBook(mBook);
            mContentView.setIndex(mIndex);
            this.resetBackground();
            this.redrawContent();
            this.redrawSelection();
            this.redrawHighlights();
            this.reloadMemoButtons();
        }
    }

    public void setTheme(PapyrusPageViewTheme theme) {
        // Does nothing if the theme is unchanged; otherwise it repaints every layer, then passes
        // the theme name to each object view and the theme to the footnote.
        if (mTheme != theme) {
            mTheme = theme;
            this.resetBackground();
            this.redrawContent();
            this.redrawSelection();
            this.redrawHighlights();
            this.reloadMemoButtons();
            for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
                PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
                if (objectView != null) {
                    objectView.setTheme(PapyrusPageView.getNameForTheme(mTheme));
                }
            }
            if (mFootnoteView != null) {
                mFootnoteView.setTheme(theme);
            }
        }
    }

    /**
     * The nearest PapyrusPageView among the view's ancestors, or null when it is in none.
     */
    public static PapyrusPageView getPageViewForDescendant(View view) {
        ViewParent parent = view.getParent();
        // Walks up the parent chain and stops at the first PapyrusPageView, or ends with null at
        // the root.
        while (parent != null && !(parent instanceof PapyrusPageView)) {
            parent = parent.getParent();
        }
        return (PapyrusPageView) parent;
    }

    /**
     * The match is case-sensitive and any unknown name gives WHITE; name must not be null, because
     * equals is called on it.
     */
    public static PapyrusPageViewTheme getThemeForName(String name) {
        if (name.equals("White")) {
            return PapyrusPageViewTheme.WHITE;
        } else if (name.equals("Sepia")) {
            return PapyrusPageViewTheme.SEPIA;
        } else if (name.equals("Gray")) {
            return PapyrusPageViewTheme.GRAY;
        } else if (name.equals("Paper")) {
            return PapyrusPageViewTheme.PAPER;
        } else if (name.equals("Night")) {
            return PapyrusPageViewTheme.NIGHT;
        } else if (name.equals("Comic")) {
            return PapyrusPageViewTheme.COMIC;
        } else {
            return PapyrusPageViewTheme.WHITE;
        }
    }

    /**
     * Any theme without its own branch falls through to "White".
     */
    public static String getNameForTheme(PapyrusPageViewTheme theme) {
        if (theme == PapyrusPageViewTheme.WHITE) {
            return "White";
        } else if (theme == PapyrusPageViewTheme.SEPIA) {
            return "Sepia";
        } else if (theme == PapyrusPageViewTheme.GRAY) {
            return "Gray";
        } else if (theme == PapyrusPageViewTheme.NIGHT) {
            return "Night";
        } else if (theme == PapyrusPageViewTheme.COMIC) {
            return "Comic";
        } else {
            return "White";
        }
    }

    public static int getTextColorForTheme(PapyrusPageViewTheme theme) {
        PapyrusThemeData theme_data = PapyrusThemeData.getSharedData();
        return theme_data.getTextColorForTheme(PapyrusPageView.getNameForTheme(theme));
    }

    public static Drawable getBackgroundColorForTheme(PapyrusPageViewTheme theme) {
        PapyrusThemeData theme_data = PapyrusThemeData.getSharedData();
        String themeName = PapyrusPageView.getNameForTheme(theme);

        // PAPER is matched by enum value, not by name, and uses a tiled image; every other theme
        // gets a plain color taken from the shared theme data.
        if (theme == PapyrusPageViewTheme.PAPER) {
            return PapyrusPageView.getBackgroundPattern();
        } else {
            return new ColorDrawable(theme_data.getBackgroundColorForTheme(themeName));
        }
    }

    public static Drawable getBackgroundPattern() {
        Drawable pattern = ImageUtils.getResourceImageNamed("bookview_page_bg");
        // Tiling can only be set on a bitmap, so other drawable kinds are returned untouched.
        if (pattern instanceof BitmapDrawable) {
            ((BitmapDrawable)pattern).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        return pattern;
    }

    /**
     * Chooses the page background in this order: the theme's page_background.jpg image (the
     * two-sided flag is passed along), then the book's own color for this page except under NIGHT,
     * then the theme's background color.
     */
    private void resetBackground() {
        PapyrusBook book = this.getBook();
        PapyrusThemeData theme_data = PapyrusThemeData.getSharedData();
        Drawable backgroundImage = theme_data.getImageNamed(
                "page_background.jpg",
                PapyrusPageView.getNameForTheme(mTheme),
                "BookView",
                book.isTwoSided());
        if (backgroundImage == null) {
            // NIGHT skips the page's own color so the dark theme color always applies.
            Drawable backgroundColor = (mTheme != PapyrusPageViewTheme.NIGHT) ? book.getBackgroundColorForPageAtIndex(mIndex) : null;
            if (backgroundColor == null) {
                backgroundColor = PapyrusPageView.getBackgroundColorForTheme(mTheme);
            }
            backgroundImage = backgroundColor;
        }
        this.setBackground(backgroundImage);
    }

    private Drawable makeVerticalMemoImage(PapyrusPageViewTheme theme) {
        PapyrusThemeData theme_data = PapyrusThemeData.getSharedData();
        return theme_data.getImageNamed("bookview_icon_memo_vertical",
                PapyrusPageView.getNameForTheme(theme),
                "BookView");
    }

    /**
     * In a two-sided book, even pages use the left memo icon and odd pages the right one. Each
     * name tries the theme image first and then the bundled resource, and anything still missing
     * falls back to the generic memo icon.
     */
    private Drawable getImageForMemoIconWithTheme(PapyrusPageViewTheme theme) {
        PapyrusThemeData theme_data = PapyrusThemeData.getSharedData();
        String themeName = PapyrusPageView.getNameForTheme(theme);
        Drawable image = null;

        // check if two sided
        //
        if (this.mBook.isTwoSided()) {
            // check if page index is even
            //
            if (mIndex % 2 == 0) {
                image = theme_data.getImageNamed(
                        "bookview_icon_memo_left.png",
                        themeName,
                        "BookView");
                if (image == null) {
                    image = ImageUtils.getResourceImageNamed("bookview_icon_memo_left.png");
                }
            } else {
                image = theme_data.getImageNamed(
                        "bookview_icon_memo_right.png",
                        themeName,
                        "BookView");
                if (image == null) {
                    image = ImageUtils.getResourceImageNamed("bookview_icon_memo_right.png");
                }
            }
        }
        if (image == null) {
            image = theme_data.getImageNamed(
                    "bookview_icon_memo.png",
                    themeName,
                    "BookView");
            if (image == null) {
                image = ImageUtils.getResourceImageNamed("bookview_icon_memo.png");
            }
        }
        return image;
    }

    /**
     * Removes all previous memo buttons and rebuilds one per highlight that carries note text and
     * starts on this page, with the pairing lists cleared and refilled together.
     */
    public void reloadMemoButtons() {
        ArrayList<PapyrusHighlight> highlights = mBook.getHighlightsInPageAtIndex(mIndex);
        for (View button : mMemoButtons) {
            BKView.removeFromSuperview(button);
        }
        mMemoButtons.clear();
        mMemoHighlights.clear();

        if (highlights.size() == 0) {
            return;
        }

        Drawable iconImage = null;
        Drawable iconImageVertical = null;
        // Highlights that begin before this location started on an earlier page, and they are
        // skipped below so that their memo icon is not repeated.
        long pageStartLocation = mBook.getLocationOfPageAtIndex(mIndex);
        // Top of the last horizontal icon placed; each following one is pushed at least one icon
        // height below it.
        float lastMarkBottom = 0;
        // Right limit for vertical-writing icons. It shrinks as each one is placed, so they run
        // leftward without overlapping.
        float xMax = 0;

        iconImage = this.getImageForMemoIconWithTheme(mTheme);
        xMax = this.mContentView.getBounds().width;

        for (PapyrusHighlight highlight : highlights) {
            if (highlight.getNoteText().length() == 0) continue;   // not a memo holder
            if (highlight.getLocation() < pageStartLocation) continue;

            BKButton button = new BKButton(getContext());
            float x = 0;
            float y = 0;
            float w = 0;
            float h = 0;
            Drawable img = null;

            Rect rect = mBook.queryRectForLocation(highlight.getLocation(), mIndex);
            if (mBook.pageAtIndexUsesVerticalWritingAtLocation(mIndex, highlight.getLocation())) {
                if (iconImageVertical == null) {
                    iconImageVertical = this.makeVerticalMemoImage(mTheme);
                }
                x = rect.x;
                // For example, with xMax 600 and an icon 30 wide, a rect at x 590 becomes 570 and
                // xMax becomes 570; a next rect at 580 is then clamped to 540.
                if (x > xMax - iconImageVertical.getIntrinsicWidth()) {
                    x = xMax - iconImageVertical.getIntrinsicWidth();
                }
                y = 0;
                xMax = x;
                img = iconImageVertical;
            } else {
                // Even pages of a two-sided book put the icon at the left edge; all others put it
                // at the content's right edge.
                if (mBook.isTwoSided() && (mIndex % 2 == 0)) {
                    x = 0;
                    y = rect.y;
                    // The first icon is pushed down too, since lastMarkBottom starts at 0. With
                    // icons 40 high, rect.y 10 becomes 40, and a following rect.y 50 becomes 80.
                    if (y < lastMarkBottom + iconImage.getIntrinsicHeight()) {
                        y = lastMarkBottom + iconImage.getIntrinsicHeight();
                    }
                } else {
                    x = mContentView.getBounds().width - iconImage.getIntrinsicWidth();
                    y = rect.y;
                    if (y < lastMarkBottom + iconImage.getIntrinsicHeight()) {
                        y = lastMarkBottom + iconImage.getIntrinsicHeight();
                    }
                }
                lastMarkBottom = y;
                img = iconImage;
            }
            w = img.getIntrinsicWidth();
            h = img.getIntrinsicHeight();
            button.setFrame(new Rect(x, y, w, h));
            button.setImageDrawable(img, 0);
            button.addTargetWithAction(this, "memoButtonPressed");
            // Added to the content view, so the frame uses the content view's coordinates.
            mContentView.addView(button);
            mMemoButtons.add(button);
            mMemoHighlights.add(highlight);
        }
    }

    public void memoButtonPressed(View sender) {
        // The sender must be one of mMemoButtons; its position selects the paired highlight.
        int index = mMemoButtons.indexOf(sender);
        PapyrusHighlight highlight = mMemoHighlights.get(index);
        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.pageViewDidPressMemoButton(this, sender, highlight);
        }
    }

    public void stateChanged(PapyrusInputControl sender) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            // Forwards the change together with the object the control belongs to.
            delegate.pageViewDidChangeStateForControl(this, sender, sender.getObject());
        }
    }

    @Override
    public boolean handleBackPressed() {
        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            PapyrusObjectView view = (PapyrusObjectView)object.getView();
            if (view != null) {
                if (view.handleBackPressed())
                    return true;
            }
        }
        return false;
    }

    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObject object = this.getObjectForIdentifier(identifier);
        // A hidden object yields null even when it has a view.
        if (object == null || object.getDisplay() == PapyrusObject.Display.NONE) {
            return null;
        } else {
            return (PapyrusObjectView)object.getView();
        }
    }

    /**
     * Checks each top-level object and then the objects inside its section view before moving on,
     * and returns the first match.
     */
    public PapyrusObject getObjectForIdentifier(String identifier) {
        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            if (object.getIdentifier().equals(identifier))
                return object;

            // look for the object in a section
            if (object.getView() instanceof PapyrusSectionView) {
                PapyrusObject obj = ((PapyrusSectionView)object.getView()).getObjectForIdentifier(identifier);
                if (obj != null)
                    return obj;
            }
        }
        return null;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObject> objects = this.getObjectsForGroup(group);
        ArrayList<PapyrusObjectView> views = new ArrayList<>();
        for (PapyrusObject object : objects) {
            // Objects without a view or with display NONE are left out, so the result may be
            // shorter than getObjectsForGroup.
            if (object.getView() == null || object.getDisplay() == PapyrusObject.Display.NONE)
                continue;

            views.add((PapyrusObjectView)object.getView());
        }
        return views;
    }

    public ArrayList<PapyrusObject> getObjectsForGroup(String group) {
        ArrayList<PapyrusObject> array = new ArrayList<>();
        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            // Exact, case-sensitive match on the group name.
            if (object.getGroup().equals(group)) {
                array.add(object);
            }
        }
        return array;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObject> objects = this.getObjectsForOwner(owner);
        ArrayList<PapyrusObjectView> views = new ArrayList<>();
        for (PapyrusObject object : objects) {
            // Same filtering as getObjectViewsForGroup, applied to the owner matches.
            if (object.getView() == null || object.getDisplay() == PapyrusObject.Display.NONE)
                continue;

            views.add((PapyrusObjectView)object.getView());
        }
        return views;
    }

    public ArrayList<PapyrusObject> getObjectsForOwner(String owner) {
        ArrayList<PapyrusObject> array = new ArrayList<>();
        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            if (object.getOwner().equals(owner)) {
                array.add(object);
            }
        }
        return array;
    }

    /**
     * Chooses the affected objects in order of precedence: the pair across the book view, then the
     * group across the book view, and otherwise just the control's own object.
     */
    private ArrayList<PapyrusObject> getObjectsForInputControl(PapyrusInputControl control) {
        PapyrusBookView bookView = this.getContainingBookView();
        String pair = control.valueForProperty("pair", null);

        if (pair != null && bookView != null) {
            return bookView.getObjectsForPair(pair);
        }

        String group = control.valueForProperty("group", null);

        if (group != null && bookView != null) {
            return bookView.getObjectsForGroup(group);
        }

        // Also reached when the page is outside a book view, even if pair or group is set.
        return BKArrayList.getArrayWithObjects(new PapyrusObject[]{control.getObject()});
    }

    public ArrayList<PapyrusObject> getObjectsForPair(String pair) {
        ArrayList<PapyrusObject> array = new ArrayList<>();
        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            if (object.getPair().equals(pair)) {
                array.add(object);
            }
        }
        return array;
    }

    public ArrayList<PapyrusObject> getRandomObjectsForGroup(String group) {
        ArrayList<PapyrusObject> array = new ArrayList<>();
        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            // Only objects marked random, from this page's top-level list.
            if (object.isRandom() && object.getGroup().equals(group)) {
                array.add(object);
            }
        }
        return array;
    }

    public PapyrusPageViewTheme getTheme() {
        return mTheme;
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public PapyrusBookView getContainingBookView() {
        return mContainingBookView;
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * Asks every existing object view to refresh its status; objects without a view are skipped.
     */
    public void updateObjectViews() {
        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null) {
                objectView.updateStatus();
            }
        }
    }

    /**
     * Drops the previous page's views, then makes one view per object of mIndex. A single helper
     * is reset for each object, and the theme name is applied before the view is added to
     * mContentView.
     */
    private void reloadObjects() {
        if (mObjects != null) {
            this.destroyObjects();
        }

        mObjects = mBook.enumerateObjectsForPageAtIndex(mIndex);
        if (mObjects.size() > 0) {
            PapyrusPage page = new PapyrusPage(mBook, mIndex);
            PapyrusPageObjectHelper objectHelper = new PapyrusPageObjectHelper(page);
            String theName = PapyrusPageView.getNameForTheme(mTheme);

            for (PapyrusObject object : mObjects) {
                objectHelper.resetWithObject(object);
                PapyrusObjectView objectView = this.createViewForObject(object, objectHelper);
                // An object whose view creation returns null keeps no view and is skipped by the
                // view queries.
                if (objectView != null) {
                    objectView.setTheme(theName);
                    object.setView(objectView);
                    mContentView.addView(objectView);
                }
            }
        }
    }

    public ArrayList<PapyrusObject> getObjects() {
        return mObjects;
    }

    private void buildObjects() {
    }

    private void loadObjects() {
    }

    /**
     * Gives the delegate the first chance to build a view; if it returns null, a built-in view is
     * made with the enclosing book view as its object-view delegate.
     */
    private PapyrusObjectView createViewForObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        PapyrusBookView recipient = PapyrusBookView.getBookViewForDescendant(this);
        PapyrusObjectView objectView = null;

        Delegate delegate = getDelegate();
        if (delegate != null) {
            objectView = delegate.pageViewCreateViewForObject(this, object, objectHelper);
        }

        return (objectView != null) ? objectView : this.createViewForStockObject(object, recipient, objectHelper);
    }

    /**
     * Removes and releases each object's view and clears the object's back-reference, so the
     * objects hold no stale views; it expects mObjects to be non-null.
     */
    private void destroyObjects() {
        for (PapyrusObject object : mObjects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null) {
                objectView.removeFromSuperview();
                objectView.release();
            }
            object.setView(null);
        }

        mObjects = null;
    }

    /*  Selection manipulation     */

    public PapyrusSelectionView.PapyrusSelectionGripType getSelectionGripHitTest(Point screenPoint, Point pageViewPoint) {
        // Grips can be hit only while a selection view exists on this page.
        if (mSelectionView != null) {
            return mSelectionView.getSelectionGripHitTest(screenPoint, pageViewPoint);
        } else {
            return PapyrusSelectionView.PapyrusSelectionGripType.NONE;
        }
    }
}
