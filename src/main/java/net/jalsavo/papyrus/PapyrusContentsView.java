/*
 * Shows a book's table of contents as a single-section table inside a panel, acting as the table's
 * data source and delegate and as host for section views drawn inside rows. reloadContents copies
 * the book's TOC sections, filtered to the current episode, into mTocSections, and each row then
 * shows an image, a rendered section or the raw value string. Selecting a row reports a location
 * to the Delegate, and a tap outside the panel asks it to close. The book must be set before
 * setTheme or setOrientation, since both end in reloadContents, and the table offset is kept per
 * book in a static map.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTableView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewBase;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusContentsView extends BKView implements
        PapyrusSbmlView.Delegate, BKTableView.DataSource, BKTableView.Delegate, GestureRecognizer.Delegate {

    /**
     * Receiver of the view's two outgoing events: the close button and outside taps request
     * closing, and selection passes a location, or -1 for hidden entries.
     */
    public interface Delegate {
        public void contentsViewDidRequestToClose(PapyrusContentsView view);

        public void contentsViewDidSelectItemOfLocation(PapyrusContentsView view, long location);
    }

    protected PapyrusBook mBook;
    protected View mContentView;
    protected View mTitleBar;
    protected BKLabel mTitleLabel;
    protected BKButton mCloseButton;
    protected BKTableView mContentsTable;
    /**
     * Rows of the table, index for index; filled only by reloadContents.
     */
    protected ArrayList<PapyrusTocSection> mTocSections;

    /**
     * Episode identifier that narrows the listing; null lists every TOC section.
     */
    protected String mEpisode;
    protected Delegate mDelegate;

    protected PapyrusBook.Orientation mOrientation;
    protected String mTheme;

    protected long mLocation;

    /**
     * Shared by all instances and kept across them: the last vertical table offset per book
     * identifier, created on the first save.
     */
    static HashMap<String, Float> contentOffsets;

    public PapyrusContentsView(Context context) {
        super(context);
    }

    public PapyrusContentsView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusContentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusContentsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The action is looked up by this name string, so renaming didTapWithGestureRecognizer must
     * update it.
     */
    private void initTapRecognizer() {
        TapGestureRecognizer tapRecognizer = new TapGestureRecognizer();
        tapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        tapRecognizer.setDelegate(this);
        tapRecognizer.setNumberOfTapsRequired(1);

        addGestureRecognizer(tapRecognizer);
    }

    public static PapyrusContentsView loadFromXml() {
        // The contents view of the reader's layout, taken out of it so that it can be shown alone.
        ViewGroup view = (ViewGroup) BaseKit.loadFromXml(BaseKit.isTablet() ? "bookview_controller_tablet" : "bookview_controller_phone");

        // Only direct children of the inflated layout are searched; the first match is detached
        // from its parent so it can be added elsewhere, and null comes back when none is found.
        for (int v = 0; v < view.getChildCount(); v++) {
            View subview = view.getChildAt(v);
            if (subview instanceof PapyrusContentsView) {
                view.removeView(subview);
                return (PapyrusContentsView) subview;
            }
        }

        return null;
    }

    /**
     * Title text uses label slot 0, the title bar menu slot 1 and the panel menu slot 0; the close
     * icon is fetched per theme. Ending in reloadContents makes the table rebuild its cells with
     * the new theme, which needs mBook already set.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        int labelColor = themeData.getLabelColorForTheme(0, theme);
        mTitleLabel.setTextColor(labelColor);

        int menuColor = themeData.getMenuColorForTheme(1, theme);
        mTitleBar.setBackgroundColor(menuColor);

        mContentView.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));

        Drawable closeButtonImage = themeData.getImageNamed("bookview_btn_close.png", theme, "BookView");
        mCloseButton.setImageDrawable(closeButtonImage, 0);

        reloadContents();
    }

    /**
     * Target of the close button, bound by this name in onInflateView, so the two must match.
     */
    public void closeButtonPressed(View sender) {
        mDelegate.contentsViewDidRequestToClose(this);
    }

    protected PapyrusContentsTableViewCell createContentsCellWithReuseIdentifier(String reuseIdentifier) {
        PapyrusContentsTableViewCell contentsCell = new PapyrusContentsTableViewCell(getContext());
        return contentsCell;
    }

    /**
     * Only taps landing outside the content panel, measured in its own coordinates, close the
     * view; taps inside do nothing here.
     */
    public void didTapWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        Point location = gestureRecognizer.getLocationInView(mContentView);

        Rect rect = BKView.getBounds(mContentView);
        if (!rect.contains(location)) {
            mDelegate.contentsViewDidRequestToClose(this);
        }
    }

    /**
     * An action index of 0 is the first pointer and is always accepted; a further pointer whose
     * location falls inside the content panel is refused.
     */
    @Override
    public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent event) {
        if (event.getActionIndex() > 0) {
            Point location = BKView.getLocationInView(event, mContentView);
            Rect rect = BKView.getBounds(mContentView);
            if (rect.contains(location)) {
                return false;
            }
        }
        return true;
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    public BKButton getCloseButton() {
        return mCloseButton;
    }

    public View getContentView() {
        return mContentView;
    }

    public BKTableView getContentsTable() {
        return mContentsTable;
    }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    public String getEpisode() {
        return mEpisode;
    }

    @Override
    public ViewGroup getFullscreenViewForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    /**
     * Row indexes map straight onto mTocSections, so this relies on reloadContents having run.
     */
    protected long getLocationAtIndex(int index) {
        PapyrusTocSection tocSection = mTocSections.get(index);
        return tocSection.getLocation();
    }

    @Override
    public int getNumberOfSectionsInTableView(BKTableView tableView) {
        return 1;
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return mBook.getResourceLoader();
    }

    @Override
    public BKViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) {
        return BKViewController.getRootViewController();
    }

    public View getTitleBar() {
        return mTitleBar;
    }

    public BKLabel getTitleLabel() {
        return mTitleLabel;
    }

    /**
     * Picks what a row shows, in order: the book's TOC image when the value ends in jpg or png
     * (case is ignored, so "Cover.PNG" gives "png"); otherwise, once the book is loaded, the
     * section rendered from its identifier in the "toc" layout and sized to fit; otherwise the raw
     * value string. Both the height and the cell callbacks call this, so each gets its own result.
     */
    protected Object getTocDataForCellAtIndex(int index) {
        PapyrusTocSection tocSection = mTocSections.get(index);

        Object tocData = null;

        String tocPath = BKString.getPathExtension(BKString.safeString(tocSection.getValue()));
        tocPath = tocPath.toLowerCase();
        if (tocPath.equals("jpg") || tocPath.equals("png")) {
            tocData = mBook.getTocImageNamed(tocSection.getValue());
        }

        // A missing image also falls through to here, since tocData is still null.
        if (tocData == null && mBook.isLoaded()) {
            PapyrusSbmlView sbmlView = new PapyrusSbmlView(getContext(), mContentsTable.getBounds());
            sbmlView.setAutoresizingMask(18);
            sbmlView.setBackgroundColor(Color.TRANSPARENT);
            sbmlView.setDelegate(this);

            if (sbmlView.loadSectionForIdentifier(tocSection.getIdentifier(), mBook, "toc")) {
                sbmlView.sizeToFit();
                tocData = sbmlView;
            }
        }

        // Also covers a failed section load and an unloaded book.
        if (tocData == null) {
            tocData = tocSection.getValue();
        }

        return tocData;
    }

    @Override
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        return null;
    }

    /**
     * The title gets a localized string with a built-in default and a localized font, then the
     * outside-tap recognizer is attached.
     */
    @Override
    public void initSubviews() {
        super.initSubviews();

        {
            int stringId = AppResourceIds.string.label_contents;
            String defaultString = "차례";
            String string = BKResources.getLocalizedString(stringId, defaultString);
            mTitleLabel.setText(string);

            mTitleLabel.setFont(BKResources.getLocalizedFont("ContentsView", "TitleLabel", mTitleLabel.getFont()));
        }

        initTapRecognizer();
    }

    /**
     * Hidden sections are shown as previews: dimmed cells whose selection reports -1.
     */
    protected boolean isPreviewCellAtIndex(int index) {
        PapyrusTocSection tocSection = mTocSections.get(index);
        return tocSection.isHidden();
    }

    /**
     * A null attribute set means the view is built in code, so the children are created here;
     * inflated views get theirs in onInflateView instead.
     */
    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        if (attrs == null) {
            mContentView = new View(getContext());
            mTitleBar = new View(getContext());
            mTitleLabel = new BKLabel(getContext());
            mCloseButton = new BKButton(getContext());
            mContentsTable = new BKTableView(getContext());
            mContentsTable.setDelegate(this);
            mContentsTable.setDataSource(this);
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        // Children are matched by tag, so the layout must carry these five tags and the last three
        // must be of the cast types.
        mContentView = findViewWithTag("contentView", View.class);
        mTitleBar = findViewWithTag("titleBar", View.class);
        mTitleLabel = (BKLabel) findViewWithTag("titleLabel", BKLabel.class);
        mCloseButton = (BKButton) findViewWithTag("closeButton", BKButton.class);
        mContentsTable = (BKTableView) findViewWithTag("contentsTable", BKTableView.class);
        mContentsTable.setDelegate(this);
        mContentsTable.setDataSource(this);

        mCloseButton.addTargetWithAction(this, "closeButtonPressed");
    }

    /**
     * The offset is saved after the base release, so it is remembered each time the view is
     * released.
     */
    @Override
    public void release() {
        super.release();
        saveContentsOffset();
    }

    public void reloadContents() {
        PapyrusEpisodeSection episodeSection = null;
        // With an episode set, only sections whose location lies inside that episode stay; if the
        // book has no episode with that identifier, every section stays.
        if (mEpisode != null) {
            episodeSection = mBook.getEpisodeSectionForIdentifier(mEpisode);
        }

        ArrayList<PapyrusTocSection> tocSections = new ArrayList<PapyrusTocSection>();

        for (int i = 0; i < mBook.getNumberOfTocSections(); i++) {
            PapyrusTocSection tocSection = mBook.getTocSectionAtIndex(i);
            if (episodeSection == null || episodeSection.containsLocation(tocSection.getLocation())) {
                tocSections.add(tocSection);
            }
        }

        // Built in a local list and assigned at once, then the table is reloaded to read it.
        mTocSections = tocSections;
        mContentsTable.reloadData();
    }

    /**
     * Only the vertical offset is restored, and nothing happens without a book or without a saved
     * value for its identifier.
     */
    protected void restoreContentsOffset() {
        if (mBook != null && contentOffsets != null) {
            Float savedOffset = contentOffsets.get(mBook.getIdentifier());
            if (savedOffset != null) {
                float offsetY = savedOffset.floatValue();
                mContentsTable.setContentOffset(new Point(0, offsetY));
            }
        }
    }

    /**
     * The map is created lazily, and a later save for the same book identifier overwrites the
     * earlier offset.
     */
    protected void saveContentsOffset() {
        if (contentOffsets == null) {
            contentOffsets = new HashMap<String, Float>();
        }
        if (mBook != null) {
            float offsetY = mContentsTable.getContentOffset().y;
            contentOffsets.put(mBook.getIdentifier(), offsetY);
        }
    }

    /**
     * Scroll and zoom callbacks from the table are not used.
     */
    @Override
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate) {
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale) {
    }

    @Override
    public void scrollViewDidScroll(BKScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidZoom(BKScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view) {
    }

    /**
     * Most section-view callbacks below are empty or return null or false; object creation, the
     * resource loader and the root controller are the ones that do work.
     */
    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operation) {
    }

    /**
     * Stock object views are built as usual; a label whose type is reading-progress and which
     * names a reading track has its text set to that step's progress as a percentage with one
     * decimal.
     */
    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper helper) {
        PapyrusObjectView objectView = sbmlView.createViewForStockObject(object, this, helper);

        if (objectView instanceof PapyrusLabel) {
            PapyrusLabel label = (PapyrusLabel) objectView;
            String type = object.valueForProperty("type");

            if (type.equals("reading-progress")) {
                String readingTrack = object.valueForProperty("reading-track");
                if (readingTrack.length() > 0) {
                    PapyrusReadingStep readingStep = mBook.getReadingStepForIdentifier(readingTrack);
                    // Float division before scaling: progress 3 of length 8 gives 0.375, shown as
                    // "37.5%".
                    float progress = (float) readingStep.getProgress() / readingStep.getLength();
                    label.setText(String.format("%.1f%%", progress * 100));
                }
            } else if (type.equals("score")) {
                String examId = object.valueForProperty("exam");
                if (examId.length() > 0) {
                }
            }
        }

        return objectView;
    }

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean correct) {
    }

    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, PapyrusObject object) {
    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
    }

    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String action, PapyrusActionParams params) {
    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
    }

    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject object) {
    }

    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects) {
    }

    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message) {
    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, String identifier) {
    }

    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView) {
    }

    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object) {
        return null;
    }

    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String group) {
        return null;
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String owner) {
        return null;
    }

    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) {
        return false;
    }

    @Override
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    /**
     * Must be called before setTheme or setOrientation, which reload contents from this book.
     */
    public void setBook(PapyrusBook book) {
        mBook = book;
    }

    public void setCloseButton(BKButton closeButton) {
        mCloseButton = closeButton;
    }

    public void setContentView(View contentView) {
        mContentView = contentView;
    }

    public void setContentsTable(BKTableView contentsTable) {
        mContentsTable = contentsTable;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Takes effect at the next reloadContents, not at once.
     */
    public void setEpisode(String episode) {
        mEpisode = episode;
    }

    /**
     * The orientation is stored and the theme reapplied, which also reloads the table.
     */
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
    }

    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }

    public void setTitleBar(View titleBar) {
        mTitleBar = titleBar;
    }

    public void setTitleLabel(BKLabel titleLabel) {
        mTitleLabel = titleLabel;
    }

    /**
     * Hidden (preview) entries report -1 instead of their location, and the row is deselected with
     * animation after the delegate has been told.
     */
    @Override
    public void tableViewDidSelectRowAtIndexPath(BKTableView tableView, BKTableView.IndexPath indexPath) {
        long location = getLocationAtIndex(indexPath.row);

        if (isPreviewCellAtIndex(indexPath.row)) {
            location = -1;
        }

        mDelegate.contentsViewDidSelectItemOfLocation(this, location);
        tableView.deselectRowAtIndexPath(indexPath, true);
    }

    /**
     * Cells are reused under one identifier. Content goes in before setPreview so the dimming
     * reaches the new background view, and orientation then theme are applied on every reuse so a
     * recycled cell does not keep an old look.
     */
    @Override
    public View tableViewGetCellForRowAtIndexPath(BKTableView tableView, BKTableView.IndexPath indexPath) {
        String reuseIdentifiter = "PapyrusContentsTableViewCell";
        PapyrusContentsTableViewCell tocCell = (PapyrusContentsTableViewCell) tableView.dequeueReusableCellWithIdentifier(reuseIdentifiter);

        if (tocCell == null) {
            tocCell = createContentsCellWithReuseIdentifier(reuseIdentifiter);
        }

        Object tocData = getTocDataForCellAtIndex(indexPath.row);

        tocCell.setTocData(tocData);
        tocCell.setPreview(isPreviewCellAtIndex(indexPath.row));
        tocCell.setOrientation(mOrientation);
        tocCell.setTheme(mTheme);

        return tocCell;
    }

    @Override
    public float tableViewGetHeightForHeaderInSection(BKTableView tableView, int index) {
        return 0;
    }

    /**
     * Views that are BKViewBase report their bounds height, images their drawable's height, and
     * anything else, such as plain text, 40 dp in pixels.
     */
    @Override
    public float tableViewGetHeightForRowAtIndexPath(BKTableView tableView, BKTableView.IndexPath indexPath) {
        Object tocData = getTocDataForCellAtIndex(indexPath.row);

        if (tocData instanceof BKViewBase) {
            return ((BKViewBase) tocData).getBounds().height;
        } else if (tocData instanceof PapyrusImage) {
            return ImageUtils.getImageSize(((PapyrusImage) tocData).getDrawable()).height;
        }

        return DisplayUtils.DP2PX(40);
    }

    /**
     * One row per entry of mTocSections, in the single section.
     */
    @Override
    public int tableViewGetNumberOfRowsInSection(BKTableView tableView, int index) {
        return mTocSections.size();
    }

    @Override
    public View tableViewGetViewForHeaderInSection(BKTableView tableView, int index) {
        return null;
    }
}
