/*
 * Shows a book's marks in a table, filtered by a mode tab, an optional highlight-color tab and an
 * optional episode. The list is ordered either by book position, grouped under page titles, or by
 * marked time with the newest first. Subviews come from XML tags in onInflateView, or are built in
 * code when onCreateView gets no attributes. Each tab menu reports to
 * tabMenuViewDidSelectMenuAtIndex, which updates mViewMode, mSortType or mColorIndex and calls
 * reloadMarks; reloadMarks rebuilds mMarks and, in book order, mSections, which the table
 * data-source methods then read. Taps outside the content view, or on the close button, ask the
 * delegate to close, and a row tap passes that mark's location to the delegate.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Comparator;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKDate;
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

public class PapyrusMarksView extends BKView
implements BKTableView.DataSource, BKTableView.Delegate,
        BKTabMenuView.Delegate, GestureRecognizer.Delegate {
    /**
     * Ordinals must match the mode menu's button order (all, underline, memo, bookmark), because
     * tab selection maps an index with values()[index] and setViewMode selects a tab by ordinal.
     */
    public enum PapyrusMarksViewMode {
        ALL,
        HIGHLIGHT,
        MEMO,
        BOOKMARK
    }

    /**
     * Ordinals match the sort menu's button order: index 0 is the book-order button and index 1
     * the recent button.
     */
    public enum PapyrusMarksSortType {
        BOOK,
        RECENT
    }

    public interface Delegate {
        void marksViewDidSwitchToMode(PapyrusMarksView view, PapyrusMarksViewMode mode);
        void marksViewDidSelectItemOfLocation(PapyrusMarksView view, long location);
        void marksViewDidRequestToClose(PapyrusMarksView view);
        void marksViewDidDeleteMark(PapyrusMarksView view, PapyrusMark mark);
    }

    /**
     * Mode switches, close-button presses and row taps call this without a null check, so it must
     * be set before any of them happens; only the tap-outside path checks it for null.
     */
    protected Delegate mDelegate;

    /**
     * Passed to applyTheme and to every cell and header the table builds; it stays null until
     * setTheme is called.
     */
    protected String mTheme;
    protected PapyrusBook.Orientation mOrientation;
    protected PapyrusFont mHeaderFont;
    /**
     * Filled from label color 2 of the theme each time applyTheme runs.
     */
    protected int mHeaderColor;

    protected View mContentView;
    protected View mTitleBar;
    protected BKLabel mTitleLabel;
    protected BKButton mCloseButton;
    protected BKButton mSortButton;
    protected BKTabMenuView mSortMenu;
    protected BKTabMenuView mModeMenu;
    protected BKTabMenuView mColorMenu;
    protected BKButton mColorButton;
    protected BKButton mCloseColorButton;
    protected BKTableView mMarksTable;
    protected TapGestureRecognizer mTapRecognizer;

    /**
     * Must be set before reloadMarks produces anything; while it is null reloadMarks returns
     * without touching the table.
     */
    private PapyrusBook mBook;
    /**
     * Episode identifier used to narrow the marks; null keeps the marks of the whole book.
     */
    private String mEpisode;
    protected PapyrusMarksViewMode mViewMode;
    protected PapyrusMarksSortType mSortType;
    /**
     * 0 means every color; a value n > 0 keeps highlights whose color index is n - 1, matching the
     * color menu, where button 0 is "all" and buttons 1 to 6 show colors 0 to 5.
     */
    protected int mColorIndex;
    /**
     * Filtered (and in recent order, sorted) marks from the last reloadMarks; null until the first
     * reload.
     */
    protected ArrayList<PapyrusMark> mMarks;
    /**
     * Runs of consecutive marks that share a page title; rebuilt only in book order, and read only
     * in that order.
     */
    protected ArrayList<ArrayList<PapyrusMark>> mSections;

    public PapyrusMarksViewMode getViewMode() {
        return mViewMode;
    }

    public void setViewMode(PapyrusMarksViewMode viewMode) {
        setViewMode(viewMode, false);
    }

    /**
     * Does nothing when the mode is unchanged. mColorIndex is not reset here, so a color filter
     * picked in one colored mode still applies after switching to the other. The delegate is told
     * only after the table has been reloaded.
     */
    public void setViewMode(PapyrusMarksViewMode viewMode, boolean animated) {
        if (mViewMode != viewMode) {
            mViewMode = viewMode;

            // Keeps the tab in step when the mode is set in code. If the menu reports this
            // selection back, the nested setViewMode is a no-op because mViewMode already holds
            // the new value.
            if (mModeMenu != null)
                mModeMenu.selectMenuAtIndex(viewMode.ordinal());

            // The color button shows only for HIGHLIGHT and MEMO, the two modes whose marks carry
            // a color.
            mColorButton.setHidden(!hasColorForMode(mViewMode));

            reloadMarks();

            mDelegate.marksViewDidSwitchToMode(this, mViewMode);
        }
    }

    public PapyrusMarksView(Context context) {
        super(context);
    }

    public PapyrusMarksView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusMarksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusMarksView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 셀 생성
     *
     * @param reuseIdentifier
     * @return
     */
    private PapyrusMarkTableViewCell createMarkCellWithReuseIdentifier(String reuseIdentifier) {
        // The transparent background lets the content view's themed color show behind each row.
        PapyrusMarkTableViewCell cell = PapyrusMarkTableViewCell.loadFromXmlWithReuseIdentifier(reuseIdentifier);

        cell.setBackgroundColor(Color.TRANSPARENT);
        return cell;
    }

    /**
     * 하이라이트 색상별 아이콘 생성
     *
     * @param index
     * @return
     */
    private Drawable getIconImageForColorAtIndex(int index) {
        // Draws a 17dp oval filled with the color at the given index; the index must fall inside
        // the array from getAvailableColors, and callers pass 0 to 5.
        int[] colors = PapyrusHighlight.getAvailableColors();
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        int width = (int)DisplayUtils.DP2PX(17);
        int height = (int)DisplayUtils.DP2PX(17);
        drawable.setIntrinsicHeight(height);
        drawable.setIntrinsicWidth(width);
        drawable.setBounds(0, 0, width, height);
        drawable.getPaint().setColor(colors[index]);

        // For index 5 the icon becomes two layers: a white oval underneath and a second oval in
        // the real color, with 5dp padding on every side.
        if (index == 5) {
            ShapeDrawable layerDrawable = new ShapeDrawable(new OvalShape());
            int padding = (int)DisplayUtils.DP2PX(5);
            layerDrawable.setIntrinsicHeight(height);
            layerDrawable.setIntrinsicWidth(width);
            layerDrawable.setBounds(0, 0, width, height);
            layerDrawable.setPadding(padding, padding, padding, padding);
            layerDrawable.getPaint().setColor(colors[index]);

            drawable.getPaint().setColor(Color.WHITE); // 바깥 원은 흰색, 안쪽 원은 해당 색상
            return new LayerDrawable(new Drawable[] { drawable, layerDrawable });
        }
        else {
            return drawable;
        }
    }

    /**
     * 챕터의 마크들만 필터링 해서 목록 가져오기
     *
     * @param episodeId
     * @return
     */
    private ArrayList<PapyrusMark> getMarksForEpisode(String episodeId) {
        // With no episode, or an identifier for which no section is found, section stays null and
        // every mark in the book is kept.
        PapyrusEpisodeSection section = null;
        if (episodeId != null) {
            section = mBook.getEpisodeSectionForIdentifier(episodeId);
        }

        ArrayList<PapyrusMark> marks = new ArrayList<PapyrusMark>();
        for (PapyrusMark mark : mBook.getMarks()) {
            if (section != null) {
                // Marks whose location falls outside the episode's section are skipped; the book's
                // mark order is otherwise kept.
                if (!section.containsLocation(mark.getLocation()))
                    continue;
            }
            marks.add(mark);
        }
        return marks;
    }

    /**
     * 보기 모드와 색상 인덱스로 마크 목록 필터링
     *
     * @param viewMode
     * @param colorIndex
     * @return
     */
    private ArrayList<PapyrusMark> getMarksForMode(PapyrusMarksViewMode viewMode, int colorIndex) {
        // Each branch filters the episode's marks by type. ALL keeps PapyrusReadingMark instances;
        // HIGHLIGHT keeps highlights with empty note text and MEMO those with note text; BOOKMARK
        // keeps PapyrusBookmark instances. For example, with colorIndex 3 the two highlight
        // branches keep only highlights whose getColorIndex() is 2.
        ArrayList<PapyrusMark> marks = new ArrayList<PapyrusMark>();

        if (viewMode == PapyrusMarksViewMode.ALL) {
            for (PapyrusMark mark : getMarksForEpisode(mEpisode)) {
                if (mark instanceof PapyrusReadingMark)
                    marks.add(mark);
            }
        }
        else if (viewMode == PapyrusMarksViewMode.HIGHLIGHT) {
            for (PapyrusMark mark : getMarksForEpisode(mEpisode)) {
                if (mark instanceof PapyrusHighlight) {
                    PapyrusHighlight highlight = (PapyrusHighlight)mark;
                    // An empty note text is what separates a plain highlight from a memo; the same
                    // highlight type backs both modes.
                    if (highlight.getNoteText().length() == 0) {
                        if (colorIndex == 0 || highlight.getColorIndex() == (colorIndex - 1))
                            marks.add(mark);
                    }
                }
            }
        }
        else if (viewMode == PapyrusMarksViewMode.MEMO) {
            for (PapyrusMark mark : getMarksForEpisode(mEpisode)) {
                if (mark instanceof PapyrusHighlight) {
                    PapyrusHighlight highlight = (PapyrusHighlight)mark;
                    if (highlight.getNoteText().length() > 0) {
                        if (colorIndex == 0 || highlight.getColorIndex() == (colorIndex - 1))
                            marks.add(mark);
                    }
                }
            }
        }
        else if (viewMode == PapyrusMarksViewMode.BOOKMARK) {
            for (PapyrusMark mark : getMarksForEpisode(mEpisode)) {
                if (mark instanceof PapyrusBookmark)
                    marks.add(mark);
            }
        }
        else {
            // Reached only when viewMode is none of the four values, which means it is null.
            return null;
        }

        return marks;
    }

    /**
     * 정렬 타입에 따른 셀의 인티티파이어 문자열 가져오기
     *
     * @param sortType
     * @return
     */
    private String getReuseIdentifierForSortType(PapyrusMarksSortType sortType) {
        // The identifier picks both the cell layout and the row height, so cells built for book
        // order are never reused in recent order.
        if (sortType == PapyrusMarksSortType.BOOK) {
            return "PapyrusMarkTableViewCell-Book";
        }
        else {
            return "PapyrusMarkTableViewCell-Recent";
        }
    }

    /**
     * 마크 데이터로 섹션 가져오기
     *
     * @param marks
     * @return
     */
    private ArrayList<ArrayList<PapyrusMark>> getSectionsForMarks(ArrayList<PapyrusMark> marks) {
        // Only adjacent marks are grouped, so the input order decides the sections: titles A, A,
        // B, A give three sections, [A, A], [B] and [A]. The first mark always opens a section,
        // since equals(null) is false; empty input gives an empty list.
        String previousTitle = null;
        ArrayList<PapyrusMark> currentSection = null;
        ArrayList<ArrayList<PapyrusMark>> sections = new ArrayList<ArrayList<PapyrusMark>>();

        for (PapyrusMark mark : marks) {
            String title = getTitleForMark(mark);

            if (!title.equals(previousTitle)) {
                currentSection = new ArrayList<PapyrusMark>();
                sections.add(currentSection);
                previousTitle = title;
            }
            // currentSection is never null here, because the first pass through the loop has
            // already created it.
            currentSection.add(mark);
        }

        return sections;
    }

    /**
     * 모드의 이미지 가져오기
     *
     * @param button
     * @return
     */
    private Drawable getSelectedImageForModeButton(BKButton button) {
        // Renders a 1dp-wide strip as tall as the button, transparent except for a 2dp gray bar
        // along its bottom edge. applyTheme uses the result as the background for button states 4
        // and 5.
        BKView containerView = new BKView(getContext(), new Rect(0, 0, 0, 0));
        BKView underlineView = new BKView(getContext(), new Rect(0, 0, 0, 0));

        // 컨테이너 뷰 설정
        float width = DisplayUtils.DP2PX(1);
        float height = button.getBounds().height;
        containerView.setFrame(new Rect(0, 0, width, height));
        containerView.setBackgroundColor(Color.TRANSPARENT);

        float x = 0;
        // Puts the bar at the bottom: for a button 44px tall the bar starts at 44 minus 2dp and
        // runs to the bottom edge.
        float y = button.getBounds().height - DisplayUtils.DP2PX(2);
        width = DisplayUtils.DP2PX(1);
        height = DisplayUtils.DP2PX(2);
        underlineView.setFrame(new Rect(x, y, width, height));
        underlineView.setBackgroundColor(Color.argb(255, 115, 115, 115));
        containerView.addView(underlineView);

        return ImageUtils.getImageWithView(containerView);
    }

    /**
     * 마크에 따른 제목 String 가져오기
     *
     * @param mark
     * @return
     */
    private String getTitleForMark(PapyrusMark mark) {
        // Uses the title of the page that contains the mark's location. Marks on unknown pages get
        // "", so they group together under a blank header.
        int pageIndex = mBook.getPageIndexForLocation(mark.getLocation());
        if (pageIndex != BaseKit.NotFound) {
            return mBook.getTitleForPageAtIndex(pageIndex);
        }
        else {
            return "";
        }
    }

    /**
     * 하이라이트, 메모 모드일때는 색상이 있기에 구분하기 위해서
     *
     * @param mode
     * @return
     */
    private boolean hasColorForMode(PapyrusMarksViewMode mode) {
        if (mode == PapyrusMarksViewMode.HIGHLIGHT)
            return true;
        else if (mode == PapyrusMarksViewMode.MEMO)
            return true;
        else
            return false;
    }

    /**
     * 디바이스 제스처 처리 객체 초기화
     */
    private void initTapRecognizer() {
        // The action is looked up by name, so the string must match the public method
        // didTapWithGestureRecognizer. Making this view the delegate lets
        // gestureRecognizerShouldReceiveTouch drop touches inside the content view.
        mTapRecognizer = new TapGestureRecognizer();
        mTapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        mTapRecognizer.setDelegate(this);
        mTapRecognizer.setNumberOfTapsRequired(1);

        addGestureRecognizer(mTapRecognizer);
    }

    /**
     * 색상 메뉴의 활성화 상태 반환
     *
     * @return
     */
    private boolean isColorMenuVisible() {
        // The color menu is hidden by moving its x to its own width. It counts as visible while x
        // is less than the mode menu's width: hidden x = W fails W < W when both menus are W wide,
        // and shown x = 0 passes. This relies on the two menus having the same width.
        float position = mColorMenu.getFrame().x;
        float width = mModeMenu.getBounds().width;

        if (position < width)
            return true;
        else
            return false;
    }

    /**
     * 정렬 메뉴의 활성화 상태 반환
     *
     * @return boolean
     */
    private boolean isSortMenuVisible() {
        // The sort menu and the sort button swap alpha, so the menu's alpha alone tells the state.
        if (mSortMenu.getAlpha() > 0.0f)
            return true;
        else
            return false;
    }

    /**
     * Inflates the tablet or phone controller layout and returns its first direct child of this
     * type; children nested deeper are not searched, and null is returned when none is found.
     */
    public static PapyrusMarksView loadFromXml() {
        BKView controller;
        if (BaseKit.isTablet())
            controller = (BKView)BaseKit.loadFromXml("bookview_controller_tablet");
        else
            controller = (BKView)BaseKit.loadFromXml("bookview_controller_phone");

        for (int i = 0; i < controller.getChildCount(); i++) {
            View childView = controller.getChildAt(i);
            if (childView instanceof PapyrusMarksView)
                return (PapyrusMarksView)childView;
        }

        return null;
    }

    /**
     * 색상 메뉴의 표시 여부 설정
     *
     * @param visible
     * @param animated
     */
    private void setColorMenuVisible(boolean visible, boolean animated) {
        // Nothing happens when the menu is already in the asked-for state, which keeps
        // layoutSubviews and initSubviews from restarting an animation. Only x changes: 0 slides
        // the menu in and its own width slides it out, while y and size are kept.
        if (isColorMenuVisible() != visible) {
            final float x       = visible ? 0.0f : mColorMenu.getBounds().width;
            final float y       = mColorMenu.getOrigin().y;
            final float width   = mColorMenu.getBounds().width;
            final float height  = mColorMenu.getBounds().height;

            if (animated) {
                BKAnimator.animateWithDuration(300,
                        new Runnable() {
                            @Override
                            public void run() {
                                mColorMenu.setFrame(new Rect(x, y, width, height));
                            }
                        });
            }
            else {
                mColorMenu.setFrame(new Rect(x, y, width, height));
            }
        }
    }

    /**
     * 정렬 메뉴의 표시 여부 설정
     *
     * @param visible
     * @param animated
     */
    private void setSortMenuVisible(final boolean visible, boolean animated) {
        // Skipped when the state already matches. The menu fades in while the sort button fades
        // out, and the reverse, over 300 ms when animated.
        if (isSortMenuVisible() != visible) {

            if (animated) {
                BKAnimator.animateWithDuration(300,
                        new Runnable() {
                            @Override
                            public void run() {
                                mSortMenu.setAlpha(visible ? 1.0f : 0.0f);
                                mSortButton.setAlpha(visible ? 0.0f : 1.0f);
                            }
                        });
            }
            else {
                mSortMenu.setAlpha(visible ? 1.0f : 0.0f);
                mSortButton.setAlpha(visible ? 0.0f : 1.0f);
            }
        }
    }

    /**
     * 테마 적용
     *
     * @param theme
     * @param orientation
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        // Theme label colors 0 to 2 and menu colors 0 and 1 are spread over the views; each menu
        // button gets label color 2 for title state 0 and label color 1 for states 1 and 5. Ending
        // with reloadData makes every visible cell receive the new theme through
        // tableViewGetCellForRowAtIndexPath.
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));
        mContentView.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));
        mTitleBar.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mModeMenu.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mColorMenu.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mSortMenu.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));

        for (View view : mSortMenu.getButtons()) {
            BKButton button = (BKButton)view;
            button.setTitleColor(themeData.getLabelColorForTheme(2, theme), 0);
            int color = themeData.getLabelColorForTheme(1, theme);
            button.setTitleColor(color, 1);
            button.setTitleColor(color, 5);
        }

        for (View view : mModeMenu.getButtons()) {
            BKButton button = (BKButton)view;
            button.setTitleColor(themeData.getLabelColorForTheme(2, theme), 0);
            int color = themeData.getLabelColorForTheme(1, theme);
            button.setTitleColor(color, 1);
            button.setTitleColor(color, 5);
            // The underline image is sized from each button's current bounds, so it is rebuilt on
            // every theme change rather than shared.
            Drawable image = getSelectedImageForModeButton(button);
            button.setBackgroundDrawable(image, 4);
            button.setBackgroundDrawable(image, 5);
        }

        for (View view : mColorMenu.getButtons()) {
            BKButton button = (BKButton)view;
            button.setTitleColor(themeData.getLabelColorForTheme(2, theme), 0);
            int color = themeData.getLabelColorForTheme(1, theme);
            button.setTitleColor(color, 1);
            button.setTitleColor(color, 5);
            Drawable image = getSelectedImageForModeButton(button);
            button.setBackgroundDrawable(image, 4);
            button.setBackgroundDrawable(image, 5);
        }

        int themeLabelColor = themeData.getLabelColorForTheme(2, theme);
        mSortButton.setTitleColor(themeLabelColor, 0);
        mSortButton.setTitleColor(themeLabelColor, 5);

        Drawable image = themeData.getImageNamed("bookview_btn_next.png", theme, "BookView");
        mColorButton.setImageDrawable(image, 0);

        image = themeData.getImageNamed("bookview_btn_back.png", theme, "BookView");
        mCloseColorButton.setImageDrawable(image, 0);

        image = themeData.getImageNamed("bookview_btn_close.png", theme, "BookView");
        mCloseButton.setImageDrawable(image, 0);

        // Header color follows the same label color as the idle menu titles.
        mHeaderColor = themeData.getLabelColorForTheme(2, theme);

        mMarksTable.reloadData();
    }

    /**
     * 닫기 버튼 처리
     *
     * @param sender
     */
    public void closeButtonPressed(View sender) {
        mDelegate.marksViewDidRequestToClose(this);
    }

    /**
     * Closing the color menu also clears the color filter back to 0 (all colors) and reloads, so
     * the list never stays filtered once the menu has gone.
     */
    public void closeColorButtonPressed(View sender) {
        setColorMenuVisible(false, true);
        mColorIndex = 0;
        reloadMarks();
    }

    public void colorButtonPressed(View sender) {
        // Selects the current filter first, so the menu shows the active color as it slides in.
        mColorMenu.selectMenuAtIndex(mColorIndex);
        setColorMenuVisible(true, true);
    }

    /**
     * 탭 제스처 처리
     *
     * @param recognizer
     */
    public void didTapWithGestureRecognizer(GestureRecognizer recognizer) {
        // Because gestureRecognizerShouldReceiveTouch rejects touches inside the content view,
        // taps that reach here normally fall outside it; the bounds check repeats that test before
        // asking to close.
        Point point = recognizer.getLocationInView(mContentView);
        Rect bounds = BKView.getBounds(mContentView);
        if (!bounds.contains(point)) {
            if (mDelegate != null) {
                mDelegate.marksViewDidRequestToClose(this);
            }
        }
    }

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer recognizer, MotionEvent touch) {
        // Returning false for touches inside the content view leaves those taps to the table and
        // buttons instead of the close gesture.
        if (touch.getPointerCount() > 0) {
            Point point = BKView.getLocationInView(touch, mContentView);
            Rect bounds = BKView.getBounds(mContentView);
            if (bounds.contains(point)) {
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

    public BKButton getCloseColorButton() {
        return mCloseColorButton;
    }

    public BKButton getColorButton() {
        return mColorButton;
    }

    public BKTabMenuView getColorMenu() {
        return mColorMenu;
    }

    public View getContentView() {
        return mContentView;
    }

    public String getEpisode() {
        return mEpisode;
    }

    public BKTableView getMarksTable() {
        return mMarksTable;
    }

    public BKTabMenuView getModeMenu() {
        return mModeMenu;
    }

    @Override
    public int getNumberOfSectionsInTableView(BKTableView tableView) {
        // Book order gives one table section per page-title run; recent order uses one flat
        // section.
        if (mSortType == PapyrusMarksSortType.BOOK)
            return mSections.size();
        else
            return 1;
    }

    public BKButton getSortButton() {
        return mSortButton;
    }

    public BKTabMenuView getSortMenu() {
        return mSortMenu;
    }

    public View getTitleBar() {
        return mTitleBar;
    }

    public BKLabel getTitleLabel() {
        return mTitleLabel;
    }

    // Delegate for BKTableView

    @Override
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        // Returning null turns off zooming for the marks table.
        return null;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // Defaults: all marks, book order, no color filter. An empty section list makes the table
        // report 0 sections before the first reload.
        mViewMode = PapyrusMarksViewMode.ALL;
        mSortType = PapyrusMarksSortType.BOOK;
        mColorIndex = 0;
        mSections = new ArrayList<ArrayList<PapyrusMark>>();
    }

    @Override
    protected void initSubviews() {
        // Applies localized titles and fonts, with fixed fallback text. The index lookups assume
        // four mode buttons, two sort buttons and seven color buttons, as onCreateView and
        // onInflateView set up. Color buttons 1 to 6 get the icons for colors 0 to 5, the same
        // offset of one that getMarksForMode undoes with colorIndex - 1.
        super.initSubviews();

        // title label
        mTitleLabel.setText(BKResources.getLocalizedString(AppResourceIds.string.label_note, "노트"));
        mTitleLabel.setFont(BKResources.getLocalizedFont("MarksView", "TitleLabel", null));

        // mode menu
        BKButton buttonForModeAll = mModeMenu.getButtons().get(0);
        buttonForModeAll.setTitle(BKResources.getLocalizedString(AppResourceIds.string.label_all, "전체"), 0);
        buttonForModeAll.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", buttonForModeAll.getTitleFont()));

        BKButton buttonForModeHighlight = mModeMenu.getButtons().get(1);
        buttonForModeHighlight.setTitle(BKResources.getLocalizedString(AppResourceIds.string.label_highlight, "밑줄"), 0);
        buttonForModeHighlight.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", buttonForModeHighlight.getTitleFont()));

        BKButton buttonForModeMemo = mModeMenu.getButtons().get(2);
        buttonForModeMemo.setTitle(BKResources.getLocalizedString(AppResourceIds.string.label_memo, "메모"), 0);
        buttonForModeMemo.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", buttonForModeMemo.getTitleFont()));

        BKButton buttonForModeBookmark = mModeMenu.getButtons().get(3);
        buttonForModeBookmark.setTitle(BKResources.getLocalizedString(AppResourceIds.string.label_bookmark, "책갈피"), 0);
        buttonForModeBookmark.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", buttonForModeBookmark.getTitleFont()));

        // Sort
        BKButton buttonForSortByContent = mSortMenu.getButtons().get(0);
        buttonForSortByContent.setTitle(BKResources.getLocalizedString(AppResourceIds.string.label_sort_contents, "차례순"), 0);
        buttonForSortByContent.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", buttonForSortByContent.getTitleFont()));

        BKButton buttonForSortByDate = mSortMenu.getButtons().get(1);
        buttonForSortByDate.setTitle(BKResources.getLocalizedString(AppResourceIds.string.label_sort_recent, "최신순"), 0);
        buttonForSortByDate.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", buttonForSortByDate.getTitleFont()));

        // State 0 carries the book-order title and state 4 the recent-order title;
        // tabMenuViewDidSelectMenuAtIndex marks this button selected for any sort index other than
        // 0.
        mSortButton.setTitle(BKResources.getLocalizedString(AppResourceIds.string.label_sort_contents, "차례순"), 0);
        mSortButton.setTitle(BKResources.getLocalizedString(AppResourceIds.string.label_sort_recent, "최신순"), 4);

        // color menu
        BKButton allButton = mColorMenu.getButtons().get(0);
        allButton.setTitle(BKResources.getLocalizedString(AppResourceIds.string.label_all, "전체"), 0);
        allButton.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", allButton.getTitleFont()));

        BKButton blueButton = mColorMenu.getButtons().get(1);
        blueButton.setImageDrawable(getIconImageForColorAtIndex(0), 0);

        BKButton greenButton = mColorMenu.getButtons().get(2);
        greenButton.setImageDrawable(getIconImageForColorAtIndex(1), 0);

        BKButton pinkButton = mColorMenu.getButtons().get(3);
        pinkButton.setImageDrawable(getIconImageForColorAtIndex(2), 0);

        BKButton orangeButton = mColorMenu.getButtons().get(4);
        orangeButton.setImageDrawable(getIconImageForColorAtIndex(3), 0);

        BKButton lifacButton = mColorMenu.getButtons().get(5);
        lifacButton.setImageDrawable(getIconImageForColorAtIndex(4), 0);

        BKButton redButton = mColorMenu.getButtons().get(6);
        redButton.setImageDrawable(getIconImageForColorAtIndex(5), 0);

        mHeaderFont = BKResources.getLocalizedFont("MarkTableViewCell", "TitleLabel", null);

        // With the default ALL mode the color button starts hidden.
        mColorButton.setHidden(!hasColorForMode(mViewMode));
        // Both menus start closed, with no animation; the tap recognizer is installed last, after
        // the content view exists.
        setSortMenuVisible(false, false);
        setColorMenuVisible(false, false);
        initTapRecognizer();
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // Runs on every layout pass, so a relayout closes any open sort or color menu.
        setSortMenuVisible(false, false);
        setColorMenuVisible(false, false);
    }

    @Override

    protected void onCreateView(AttributeSet attrs) {
        // With no XML attributes every subview is built in code; the button counts match the
        // indices initSubviews and the tab mapping expect.
        super.onCreateView(attrs);

        if (attrs == null) {
            mContentView = new View(getContext());
            mTitleBar = new View(getContext());
            mTitleLabel = new BKLabel(getContext());
            mCloseButton = new BKButton(getContext());
            mSortButton = new BKButton(getContext());
            mSortMenu = new BKTabMenuView(getContext());
            mModeMenu = new BKTabMenuView(getContext());
            mColorButton = new BKButton(getContext());
            mCloseColorButton = new BKButton(getContext());
            mColorMenu = new BKTabMenuView(getContext());
            mMarksTable = new BKTableView(getContext());

            mSortMenu.setButtons(BKArrayList.getArrayWithObjects(new BKButton(getContext()), new BKButton(getContext())));

            mModeMenu.setButtons(BKArrayList.getArrayWithObjects(new BKButton(getContext()), new BKButton(getContext()),
                    new BKButton(getContext()), new BKButton(getContext())));

            mColorMenu.setButtons(BKArrayList.getArrayWithObjects(new BKButton(getContext()), new BKButton(getContext()),
                    new BKButton(getContext()), new BKButton(getContext()), new BKButton(getContext()),
                    new BKButton(getContext()), new BKButton(getContext())));

            mMarksTable.setDelegate(this);
            mMarksTable.setDataSource(this);
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        // Each field is found by its tag in the inflated layout; a missing tag leaves that field
        // with whatever findViewWithTag returns.
        mContentView = findViewWithTag("contentView", View.class);

        mTitleBar = findViewWithTag("titleBar", View.class);
        mTitleLabel = (BKLabel)findViewWithTag("titleLabel", BKLabel.class);
        mCloseButton = (BKButton)findViewWithTag("closeButton", BKButton.class);

        mSortButton = (BKButton)findViewWithTag("sortButton", BKButton.class);
        mSortMenu = (BKTabMenuView)findViewWithTag("sortMenu", BKTabMenuView.class);
        mModeMenu = (BKTabMenuView)findViewWithTag("modeMenu", BKTabMenuView.class);
        mColorButton = (BKButton)findViewWithTag("colorButton", BKButton.class);
        mCloseColorButton = (BKButton)findViewWithTag("closeColorButton", BKButton.class);
        mColorMenu = (BKTabMenuView)findViewWithTag("colorMenu", BKTabMenuView.class);
        mMarksTable = (BKTableView)findViewWithTag("marksTable", BKTableView.class);

        // sort buttons
        ArrayList<BKButton> buttons = new ArrayList<BKButton>();
        buttons.add((BKButton)mSortMenu.findViewWithTag("bookButton", BKButton.class));
        // Each button hands its press to its menu's menuButtonPressed, which in turn reports the
        // selection to this view as the menu delegate.
        buttons.get(0).addTargetWithAction(mSortMenu, "menuButtonPressed");
        buttons.add((BKButton)mSortMenu.findViewWithTag("recentButton", BKButton.class));
        buttons.get(1).addTargetWithAction(mSortMenu, "menuButtonPressed");
        mSortMenu.setButtons(buttons);
        mSortMenu.setDelegate(this);

        // view mode buttons
        buttons = new ArrayList<BKButton>();
        buttons.add((BKButton)mModeMenu.findViewWithTag("allButton", BKButton.class));
        buttons.get(0).addTargetWithAction(mModeMenu, "menuButtonPressed");
        buttons.add((BKButton)mModeMenu.findViewWithTag("underlineButton", BKButton.class));
        buttons.get(1).addTargetWithAction(mModeMenu, "menuButtonPressed");
        buttons.add((BKButton)mModeMenu.findViewWithTag("memoButton", BKButton.class));
        buttons.get(2).addTargetWithAction(mModeMenu, "menuButtonPressed");
        buttons.add((BKButton)mModeMenu.findViewWithTag("bookmarkButton", BKButton.class));
        buttons.get(3).addTargetWithAction(mModeMenu, "menuButtonPressed");
        mModeMenu.setButtons(buttons);
        mModeMenu.setDelegate(this);

        // color buttons
        buttons = new ArrayList<BKButton>();
        buttons.add((BKButton)mColorMenu.findViewWithTag("colorButton01", BKButton.class));
        buttons.get(0).addTargetWithAction(mColorMenu, "menuButtonPressed");
        buttons.add((BKButton)mColorMenu.findViewWithTag("colorButton02", BKButton.class));
        buttons.get(1).addTargetWithAction(mColorMenu, "menuButtonPressed");
        buttons.add((BKButton)mColorMenu.findViewWithTag("colorButton03", BKButton.class));
        buttons.get(2).addTargetWithAction(mColorMenu, "menuButtonPressed");
        buttons.add((BKButton)mColorMenu.findViewWithTag("colorButton04", BKButton.class));
        buttons.get(3).addTargetWithAction(mColorMenu, "menuButtonPressed");
        buttons.add((BKButton)mColorMenu.findViewWithTag("colorButton05", BKButton.class));
        buttons.get(4).addTargetWithAction(mColorMenu, "menuButtonPressed");
        buttons.add((BKButton)mColorMenu.findViewWithTag("colorButton06", BKButton.class));
        buttons.get(5).addTargetWithAction(mColorMenu, "menuButtonPressed");
        buttons.add((BKButton)mColorMenu.findViewWithTag("colorButton07", BKButton.class));
        buttons.get(6).addTargetWithAction(mColorMenu, "menuButtonPressed");
        mColorMenu.setButtons(buttons);
        mColorMenu.setDelegate(this);

        mMarksTable.setDelegate(this);
        mMarksTable.setDataSource(this);

        // attach actions
        mSortButton.addTargetWithAction(this, "sortButtonPressed");
        mColorButton.addTargetWithAction(this, "colorButtonPressed");
        mCloseColorButton.addTargetWithAction(this, "closeColorButtonPressed");
        mCloseButton.addTargetWithAction(this, "closeButtonPressed");
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * 마크 데이터 업데이트
     */
    public void reloadMarks() {
        // Filters by mode and color, optionally re-sorts, then copies the result into mMarks. For
        // example, in book order, marks on pages titled A, A, B become mMarks of size 3 and two
        // sections.
        if (mBook != null) {
            ArrayList<PapyrusMark> marks = getMarksForMode(mViewMode, mColorIndex);
            if (mSortType == PapyrusMarksSortType.RECENT) {
                marks = BKArrayList.getSortedArray(marks, new Comparator<PapyrusMark>() {
                    @Override
                    public int compare(PapyrusMark lhs, PapyrusMark rhs) {
                        // The arguments are swapped (rhs before lhs) so later marked times come
                        // first.
                        return BKDate.compareTo(rhs.getMarkedTime(), lhs.getMarkedTime());
                    }
                });
            }

            mMarks = new ArrayList<PapyrusMark>(marks);

            // In recent order mSections is left as it was, because the data-source methods read
            // only mMarks then.
            if (mSortType == PapyrusMarksSortType.BOOK) {
                ArrayList<ArrayList<PapyrusMark>> sections = getSectionsForMarks(mMarks);
                mSections = new ArrayList<ArrayList<PapyrusMark>>(sections);
            }
            mMarksTable.reloadData();
        }
    }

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

    public void setBook(PapyrusBook book) {
        mBook = book;

        // A comic keeps the marks view but shows the bookmark label as its title. This only
        // changes the label; it does not reload the marks.
        if (mBook.isComic()) {
            // 만화 일땐 북마크로 표기
            mTitleLabel.setText(BKResources.getLocalizedString(AppResourceIds.string.label_bookmark, "책갈피"));
        }
    }

    public void setCloseButton(BKButton closeButton) {
        mCloseButton = closeButton;
    }

    public void setCloseColorButton(BKButton closeColorButton) {
        mCloseColorButton = closeColorButton;
    }

    public void setColorButton(BKButton colorButton) {
        mColorButton = colorButton;
    }

    public void setColorMenu(BKTabMenuView colorMenu) {
        mColorMenu = colorMenu;
    }

    public void setContentView(View contentView) {
        mContentView = contentView;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setEpisode(String episode) {
        mEpisode = episode;
    }

    public void setMarksTable(BKTableView marksTable) {
        mMarksTable = marksTable;
    }

    public void setModeMenu(BKTabMenuView modeMenu) {
        mModeMenu = modeMenu;
    }

    /**
     * Re-applies the theme, which also reloads the table so cells pick up the new orientation.
     */
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
    }

    public void setSortButton(BKButton sortButton) {
        mSortButton = sortButton;
    }

    public void setSortMenu(BKTabMenuView sortMenu) {
        mSortMenu = sortMenu;
    }

    /**
     * Same as setOrientation: the stored theme is applied at once and the table is reloaded.
     */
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

    public void sortButtonPressed(View sender) {
        setSortMenuVisible(true, true);
    }

    @Override
    public void tabMenuViewDidSelectMenuAtIndex(BKTabMenuView tabMenuView, int index) {
        // The selected index becomes the sort type straight away and must be 0 or 1. The menu
        // fades out before the reload rebuilds the list in the new order.
        if (tabMenuView == mSortMenu) {
            mSortButton.setSelected(index != 0);
            mSortType = PapyrusMarksSortType.values()[index];
            setSortMenuVisible(false, true);
            reloadMarks();
        }
        else if (tabMenuView == mModeMenu) {
            // Routed through setViewMode, so the color button visibility and the delegate update
            // along with the list.
            setViewMode(PapyrusMarksViewMode.values()[index]);
        }
        else if (tabMenuView == mColorMenu) {
            // The tab index is stored as-is: index 0 clears the color filter and index n keeps
            // color n - 1.
            mColorIndex = index;
            reloadMarks();
        }
    }

    @Override
    public void tableViewDidSelectRowAtIndexPath(BKTableView tableView, BKTableView.IndexPath indexPath) {
        // The mark is read back from the cell at that row, not from mMarks or mSections.
        PapyrusMarkTableViewCell cell = (PapyrusMarkTableViewCell)tableView.getCellForRowAtIndexPath(indexPath);
        mDelegate.marksViewDidSelectItemOfLocation(this, cell.getMark().getLocation());
    }

    @Override
    public View tableViewGetCellForRowAtIndexPath(BKTableView tableView, BKTableView.IndexPath indexPath) {
        // Reuses a cell of the current sort's layout, or builds one when none is free.
        String reuseIdentifier = getReuseIdentifierForSortType(mSortType);
        PapyrusMarkTableViewCell cell = (PapyrusMarkTableViewCell)tableView.dequeueReusableCellWithIdentifier(reuseIdentifier);

        if (cell == null) {
            cell = createMarkCellWithReuseIdentifier(reuseIdentifier);
        }

        ArrayList<PapyrusMark> marks = mMarks;

        // In book order the row indexes into its page-title section; in recent order it indexes
        // the flat list.
        if (mSortType == PapyrusMarksSortType.BOOK) {
            marks = mSections.get(indexPath.section);
        }
        // Theme, orientation and book are set again on every reuse, since a dequeued cell may come
        // from before a theme change.
        cell.setTheme(mTheme);
        cell.setOrientation(mOrientation);
        cell.setBook(mBook);
        cell.setMark(marks.get(indexPath.row));

        return cell;
    }

    @Override
    public float tableViewGetHeightForHeaderInSection(BKTableView tableView, int section) {
        // Section headers appear only in book order; recent order uses a 0 header height.
        if (mSortType == PapyrusMarksSortType.BOOK)
            return PapyrusMarkTableViewHeader.getHeightThatFits();
        else
            return 0.0f;
    }

    @Override
    public float tableViewGetHeightForRowAtIndexPath(BKTableView tableView, BKTableView.IndexPath indexPath) {
        // Every row in a sort order has the same fixed height for that order's cell layout.
        return PapyrusMarkTableViewCell.getHeightThatFitsWithReuseIdentifier(getReuseIdentifierForSortType(mSortType));
    }

    @Override
    public int tableViewGetNumberOfRowsInSection(BKTableView tableView, int section) {
        // Recent order reports 0 rows until the first reload has filled mMarks.
        if (mSortType == PapyrusMarksSortType.BOOK)
            return mSections.get(section).size();
        else
            return (mMarks != null) ? mMarks.size() : 0;
    }

    @Override
    public View tableViewGetViewForHeaderInSection(BKTableView tableView, int section) {
        // A new header is inflated on each call. Its title comes from the section's first mark;
        // getSectionsForMarks never makes an empty section, so get(0) always has a mark.
        PapyrusMarkTableViewHeader headerView = PapyrusMarkTableViewHeader.loadFromXml();
        ArrayList<PapyrusMark> marks = mSections.get(section);
        PapyrusMark mark = marks.get(0);
        headerView.getTitleLabel().setText(getTitleForMark(mark));
        headerView.setTheme(mTheme);
        return headerView;
    }
}
