/*
 * A bottom-sheet style panel lists a book's audio marks, lets the user switch between contents
 * order and newest-first order, and reports taps back to a delegate. It is built either in code
 * (onCreateView) or from a layout whose children are found by tag (onInflateView). reloadMarks
 * filters the book's marks into mMarks, and the table data-source callbacks read rows from that
 * snapshot, choosing a cell layout by the current sort type. The sort menu and the sort button
 * fade in place of each other through their alpha, and that alpha also counts as the menu's
 * visibility state. setBook must come before reloadMarks, because the mark list and page titles
 * are read from mBook.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Comparator;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKTabMenuView;
import net.jalsavo.papyrus.basekit.BKTableView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusAudioMarksView extends BKView implements BKTableView.DataSource, BKTableView.Delegate, BKTabMenuView.Delegate, GestureRecognizer.Delegate {

    /**
     * Callbacks to the owner: a deleted mark, a request to dismiss the panel, and a chosen mark's
     * location and playback time.
     */
    public static interface Delegate {
        void audioMarksViewDidDeleteMark(PapyrusAudioMarksView audioMarksView, PapyrusAudioMark mark);
        void audioMarksViewDidRequestToClose(PapyrusAudioMarksView audioMarksView);
        void audioMarksViewDidSelectItemForLocationWithTime(PapyrusAudioMarksView audioMarksView, long location, long time);
    }

    protected View mContentView;
    protected View mTitleBar;
    protected BKLabel mTitleLabel;
    protected BKButton mCloseButton;
    protected BKButton mSortButton;
    protected BKTabMenuView mSortMenu;
    protected BKTableView mMarksTable;

    /**
     * Only stored by setEpisode; nothing in this view reads it.
     */
    protected String mEpisode;
    private PapyrusBook.Orientation mOrientation;
    private String mTheme;
    /**
     * Starts as BOOK in initAttributes; it selects both the row order in reloadMarks and the cell
     * reuse identifier.
     */
    private PapyrusMarksView.PapyrusMarksSortType mSortType;
    /**
     * Snapshot of the rows shown in the table; it stays null until the first reloadMarks, and
     * tableViewGetNumberOfRowsInSection then reports zero rows.
     */
    private ArrayList<PapyrusAudioMark> mMarks;
    protected PapyrusBook mBook;
    protected Delegate mDelegate;

    public PapyrusAudioMarksView(Context context) {
        super(context);
    }

    public PapyrusAudioMarksView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusAudioMarksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusAudioMarksView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Cells come from a layout keyed by the reuse identifier, so book-order and recent-order cells
     * can differ in layout and height.
     */
    private PapyrusAudioMarkTableViewCell createMarkCellWithReuseIdentifier(String reuseIdentifier) {
        PapyrusAudioMarkTableViewCell cell = PapyrusAudioMarkTableViewCell.loadFromXmlWithReuseIdentifier(reuseIdentifier);
        cell.setBackgroundColor(Color.TRANSPARENT);
        return cell;
    }

    /**
     * Any sort type other than BOOK gets the recent-order layout.
     */
    private String getReuseIdentifierForSortType(PapyrusMarksView.PapyrusMarksSortType sortType) {
        if (sortType == PapyrusMarksView.PapyrusMarksSortType.BOOK) {
            return "PapyrusAudioMarkTableViewCell-Book";
        }
        return "PapyrusAudioMarkTableViewCell-Recent";
    }

    /**
     * Renders a 1dp-wide transparent strip as tall as the button, with a 2dp grey bar at its
     * bottom. For example, a 44px button with a 4px bar puts the bar at y 40.
     */
    private Drawable getSelectedImageForModeButton(BKButton modeButton) {
        BKView buttonView = new BKView(this.getContext(), new Rect(0,0,0,0));
        BKView selectedIndicatorView = new BKView(this.getContext(), new Rect(0,0,0,0));
        float leftGap = DisplayUtils.DP2PX(1);
        float selectedIndicatorWidth = DisplayUtils.DP2PX(1);
        float selectedIndicatorHeight = DisplayUtils.DP2PX(2);
        float selectedIndicatorY = modeButton.getBounds().height - selectedIndicatorHeight;
        buttonView.setFrame(new Rect(0,0,leftGap,modeButton.getBounds().height));
        buttonView.setBackgroundColor(Color.argb(0,0,0,0));
        selectedIndicatorView.setFrame(new Rect(0,selectedIndicatorY,selectedIndicatorWidth,selectedIndicatorHeight));
        selectedIndicatorView.setBackgroundColor(Color.argb(255,115,115,115));
        buttonView.addView(selectedIndicatorView);
        return ImageUtils.getImageWithView(buttonView);
    }

    /**
     * Any alpha above zero counts as visible, so a menu still fading out is treated as shown.
     */
    private boolean isSortMenuVisible() {
        return mSortMenu.getAlpha() > 0;
    }

    /**
     * Inflates the whole controller layout for the device class and returns the first direct child
     * of this type, or null if there is none; deeper descendants are not searched.
     */
    public static PapyrusAudioMarksView loadFromXml() {
        BKView controllerView;

        if (BaseKit.isTablet()) {
            controllerView = (BKView)BaseKit.loadFromXml("bookview_controller_tablet");
        }
        else {
            controllerView = (BKView)BaseKit.loadFromXml("bookview_controller_phone");
        }
        for (int i = 0 ; i < controllerView.getChildCount() ; i++) {
            View subview = controllerView.getChildAt(i);
            if (subview instanceof PapyrusAudioMarksView) {
                return (PapyrusAudioMarksView)subview;
            }
        }
        return null;
    }

    private void setSortMenuVisible(boolean visible, boolean animated) {
        // Returns early when nothing would change, so repeated hide calls from layoutSubviews cost
        // nothing.
        if (isSortMenuVisible() == visible) return;
        if (animated) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                public void run() {
                    // The menu and the sort button always get opposite alphas, so one takes the
                    // other's place on screen.
                    mSortMenu.setAlpha(visible ? 1 : 0);
                    mSortButton.setAlpha(!visible ? 1 : 0);
                }
            });
        }
        else {
            mSortMenu.setAlpha(visible ? 1 : 0);
            mSortButton.setAlpha(!visible ? 1 : 0);
        }
    }

    /**
     * Applies theme colours to the chrome and to every sort-menu button, sets the close image,
     * then reloads the table so that recycled cells pick up the theme too.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData ThemeData = PapyrusThemeData.getSharedData();

        mTitleLabel.setTextColor(ThemeData.getLabelColorForTheme(0, theme));
        mContentView.setBackgroundColor(ThemeData.getMenuColorForTheme(0, theme));
        mTitleBar.setBackgroundColor(ThemeData.getMenuColorForTheme(1, theme));
        mSortMenu.setBackgroundColor(ThemeData.getMenuColorForTheme(1, theme));

        for (BKButton sortButton : mSortMenu.getButtons()) {
            // The title colour is set per numeric button state; the same state numbers are used
            // for mSortButton below.
            sortButton.setTitleColor(ThemeData.getLabelColorForTheme(2, theme), 0);
            sortButton.setTitleColor(ThemeData.getLabelColorForTheme(1, theme), 1);
            sortButton.setTitleColor(ThemeData.getLabelColorForTheme(1, theme), 5);
        }

        mSortButton.setTitleColor(ThemeData.getLabelColorForTheme(2, theme), 0);
        mSortButton.setTitleColor(ThemeData.getLabelColorForTheme(2, theme), 4);
        mSortButton.setTitleColor(ThemeData.getLabelColorForTheme(1, theme), 1);
        mSortButton.setTitleColor(ThemeData.getLabelColorForTheme(1, theme), 5);

        Drawable closeButtonImage = ThemeData.getImageNamed("bookview_btn_close.png", theme, "BookView");
        mCloseButton.setImageDrawable(closeButtonImage, 0);

        mMarksTable.reloadData();
    }

    public void closeButtonPressed(View sender) {
        mDelegate.audioMarksViewDidRequestToClose(this);
    }

    /**
     * Only taps outside the content panel ask the delegate to close, so taps on the panel itself
     * keep it open.
     */
    public void didTapWithGestureRecognizer(GestureRecognizer recognizer) {
        Point point = recognizer.getLocationInView(mContentView);
        if (!BKView.getBounds(mContentView).contains(point)) {
            mDelegate.audioMarksViewDidRequestToClose(this);
        }
    }

    /**
     * Touches from the first pointer always reach the tap recognizer. Extra pointers are refused
     * only when they land inside the content panel.
     */
    public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent touch) {
        if (touch.getActionIndex() > 0) {
            Point point = BKView.getLocationInView(touch, mContentView);
            if (BKView.getBounds(mContentView).contains(point)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the book's own order and skips every mark that is not an audio mark; it needs mBook to
     * be set.
     */
    public ArrayList<PapyrusAudioMark> getAudioMarks() {
        ArrayList<PapyrusAudioMark> audioMarks = new ArrayList<PapyrusAudioMark>();
        for (PapyrusMark mark : mBook.getMarks()) {
            if (mark instanceof PapyrusAudioMark) {
                audioMarks.add((PapyrusAudioMark)mark);
            }
        }
        return new ArrayList<PapyrusAudioMark>(audioMarks);
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public int getNumberOfSectionsInTableView(BKTableView tableView) {
        return 1;
    }

    /**
     * Returns an empty string when the mark's location maps to no page.
     */
    public String getTitleForMark(PapyrusMark mark) {
        int pageIndex = mBook.getPageIndexForLocation(mark.getLocation());
        if (pageIndex != BaseKit.NotFound) {
            return mBook.getTitleForPageAtIndex(pageIndex);
        }
        return "";
    }

    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        return null;
    }

    /**
     * Makes book order the default before any menu choice, which matches index 0 of the sort menu.
     */
    protected void initAttributes() {
        super.initAttributes();
        mSortType = PapyrusMarksView.PapyrusMarksSortType.BOOK;
    }

    public void initSubviews() {
        super.initSubviews();

        // Each localized string comes with a built-in fallback text in case no resource is found.
        mTitleLabel.setText(BKResources.getLocalizedString(R.string.label_note, "노트"));
        mTitleLabel.setFont(BKResources.getLocalizedFont("MarksView", "TitleLabel", mTitleLabel.getFont()));

        // The buttons are read by position, so the menu must hold the book-order button first and
        // the recent-order button second.
        BKButton bookSortButton = mSortMenu.getButtons().get(0);
        bookSortButton.setTitle(BKResources.getLocalizedString(R.string.label_sort_contents, "차례순"), 0);
        bookSortButton.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", bookSortButton.getTitleFont()));

        BKButton recentSortButton = mSortMenu.getButtons().get(1);
        recentSortButton.setTitle(BKResources.getLocalizedString(R.string.label_sort_recent, "최신순"), 0);
        recentSortButton.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", recentSortButton.getTitleFont()));

        // The sort button gets a title for each order, set on two different state numbers.
        mSortButton.setTitle(BKResources.getLocalizedString(R.string.label_sort_contents, "차례순"), 0);
        mSortButton.setTitle(BKResources.getLocalizedString(R.string.label_sort_recent, "최신순"), 4);

        // The menu starts hidden without animation, which leaves the sort button fully opaque.
        setSortMenuVisible(false, false);

        initTapRecognizer();
    }

    /**
     * One tap on this whole view, which includes the area around the content panel, reaches
     * didTapWithGestureRecognizer, filtered first by gestureRecognizerShouldReceiveTouch.
     */
    public void initTapRecognizer() {
        TapGestureRecognizer tapRecognizer = new TapGestureRecognizer();
        tapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        tapRecognizer.setDelegate(this);
        tapRecognizer.setNumberOfTapsRequired(1);
        this.addGestureRecognizer(tapRecognizer);
    }

    public void layoutSubviews() {
        super.layoutSubviews();
        // Every layout pass hides the sort menu at once, so a relayout while it is open closes it
        // without a fade.
        setSortMenuVisible(false, false);
    }

    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // A null attrs means the view is built in code, so the subviews and a two-button sort menu
        // are created here rather than inflated.
        if (attrs == null) {
            mContentView = new View(getContext());
            mTitleBar = new View(getContext());
            mTitleLabel = new BKLabel(getContext());
            mCloseButton = new BKButton(getContext());
            mSortButton = new BKButton(getContext());
            mSortMenu = new BKTabMenuView(getContext());
            mMarksTable = new BKTableView(getContext());

            ArrayList<BKButton> buttons = new ArrayList<BKButton>();
            buttons.add(new BKButton(getContext()));
            buttons.add(new BKButton(getContext()));
            mSortMenu.setButtons(buttons);

            mSortMenu.setDelegate(this);
            mMarksTable.setDelegate(this);
            mMarksTable.setDataSource(this);
        }
    }

    protected void onInflateView() {
        super.onInflateView();
        // Each subview is found by its tag in the layout, so renaming a tag in the layout breaks
        // the lookup here.
        mContentView = this.findViewWithTag("contentView", View.class);
        mTitleBar = this.findViewWithTag("titleBar", View.class);
        mTitleLabel = findViewWithTag("titleLabel", BKLabel.class);
        mCloseButton = findViewWithTag("closeButton", BKButton.class);
        mSortButton = findViewWithTag("sortButton", BKButton.class);
        mSortMenu = findViewWithTag("sortMenu", BKTabMenuView.class);
        mMarksTable = findViewWithTag("marksTable", BKTableView.class);

        // The sort buttons in menu order: the contents order, then the recent order.
        ArrayList<BKButton> buttons = new ArrayList<BKButton>();
        buttons.add(mSortMenu.findViewWithTag("bookButton", BKButton.class));
        buttons.get(0).addTargetWithAction(mSortMenu, "menuButtonPressed");
        buttons.add(mSortMenu.findViewWithTag("recentButton", BKButton.class));
        buttons.get(1).addTargetWithAction(mSortMenu, "menuButtonPressed");
        // The position of each button is the index passed to tabMenuViewDidSelectMenuAtIndex,
        // which turns it straight into a sort type.
        mSortMenu.setButtons(buttons);
        mSortMenu.setDelegate(this);

        mMarksTable.setDelegate(this);
        mMarksTable.setDataSource(this);

        // The action is given by method name, so these strings must stay in step with the public
        // handler methods below.
        mSortButton.addTargetWithAction(this, "sortButtonPressed");
        mCloseButton.addTargetWithAction(this, "closeButtonPressed");
    }

    public void release() {
        super.release();
    }

    /**
     * Book order keeps getAudioMarks' order. Recent order compares the second mark's time with the
     * first's, which puts the newest first. The table is then reloaded from the new snapshot.
     */
    public void reloadMarks() {
        ArrayList<PapyrusAudioMark> marks = getAudioMarks();
        if (mSortType == PapyrusMarksView.PapyrusMarksSortType.RECENT) {
            marks = BKArrayList.getSortedArray(marks, new Comparator<PapyrusAudioMark>() {
                public int compare(PapyrusAudioMark markA, PapyrusAudioMark markB) {
                    return markB.getMarkedTime().compareTo(markA.getMarkedTime());
                }
            });
        }
        mMarks = new ArrayList<PapyrusAudioMark>(marks);
        mMarksTable.reloadData();
    }

    /**
     * Scroll and zoom callbacks are not needed by this panel and do nothing.
     */
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {
    }

    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate) {
    }

    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {
    }

    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View subview, float scale) {
    }

    public void scrollViewDidScroll(BKScrollViewBase scrollView) {
    }

    public void scrollViewDidZoom(BKScrollViewBase scrollView) {
    }

    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {
    }

    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {
    }

    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View subview) {

    }

    /**
     * Comic books relabel the title; other books keep the label set in initSubviews.
     */
    public void setBook(PapyrusBook book) {
        mBook = book;
        if (mBook.isComic()) {
            mTitleLabel.setText(BKResources.getLocalizedString(R.string.label_bookmark, "책갈피"));
        }
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setEpisode(String episode) {
        mEpisode = episode;
    }

    /**
     * Changing the orientation or the theme reapplies the whole theme and reloads the table.
     */
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        applyTheme(mTheme, orientation);
    }

    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }

    public void sortButtonPressed(View sender) {
        setSortMenuVisible(true, true);
    }

    /**
     * The index picks the enum constant by its ordinal, so the menu order must match the
     * declaration order of PapyrusMarksSortType. With the default order, index 1 gives RECENT,
     * selects the sort button, fades the menu out and re-sorts the rows.
     */
    public void tabMenuViewDidSelectMenuAtIndex(BKTabMenuView tabMenuView, int selectedIndex) {
        if (tabMenuView == mSortMenu) {
            mSortButton.setSelected(selectedIndex != 0);
            mSortType = PapyrusMarksView.PapyrusMarksSortType.values()[selectedIndex];
            setSortMenuVisible(false, true);
            reloadMarks();
        }
    }

    /**
     * The mark is read from the cell the table holds for this row rather than from mMarks, and the
     * row is deselected with animation before the delegate is told.
     */
    public void tableViewDidSelectRowAtIndexPath(BKTableView tableView, BKTableView.IndexPath indexPath) {
        PapyrusAudioMarkTableViewCell markTableCell = (PapyrusAudioMarkTableViewCell)tableView.getCellForRowAtIndexPath(indexPath);
        tableView.deselectRowAtIndexPath(indexPath, true);
        mDelegate.audioMarksViewDidSelectItemForLocationWithTime(this, markTableCell.getMark().getLocation(), markTableCell.getMark().getTime());
    }

    /**
     * A recycled cell may carry another row's theme, book or mark, so all four are set again on
     * every call.
     */
    public View tableViewGetCellForRowAtIndexPath(BKTableView tableView, BKTableView.IndexPath indexPath) {
        String reuseIdentifier = getReuseIdentifierForSortType(mSortType);
        PapyrusAudioMarkTableViewCell markTableCell = (PapyrusAudioMarkTableViewCell)tableView.dequeueReusableCellWithIdentifier(reuseIdentifier);
        if (markTableCell == null) {
            markTableCell = createMarkCellWithReuseIdentifier(reuseIdentifier);
        }
        markTableCell.setTheme(mTheme);
        markTableCell.setOrientation(mOrientation);
        markTableCell.setBook(mBook);
        markTableCell.setMark(mMarks.get(indexPath.row));
        return markTableCell;
    }

    public float tableViewGetHeightForHeaderInSection(BKTableView tableView, int section) {
        return 0;
    }

    /**
     * Every row shares one height, taken from the layout for the current sort type.
     */
    public float tableViewGetHeightForRowAtIndexPath(BKTableView tableView, BKTableView.IndexPath indexPath) {
        String reuseIdentifier = getReuseIdentifierForSortType(mSortType);
        return PapyrusAudioMarkTableViewCell.getHeightThatFitsWithReuseIdentifier(reuseIdentifier);
    }

    public int tableViewGetNumberOfRowsInSection(BKTableView tableView, int section) {
        return mMarks != null ? mMarks.size() : 0;
    }

    /**
     * No section headers: this returns a null view, and the header height above is zero.
     */
    public View tableViewGetViewForHeaderInSection(BKTableView tableView, int section) {
        return null;
    }
}
