/*
 * Bottom toolbar for a book view, holding a title and page-number readout, a group of action
 * buttons, page navigation and a page slider. Its widgets are either built directly in
 * onCreateView or found by tag in onInflateView. After that, applyTheme colours and images them
 * and layoutWithOrientation sizes them. Page data is pulled from a Delegate, and slider drags are
 * pushed back to it as page indices. Those indices are mirrored when mReverseDirection is set.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSlider;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Acts as the page slider's delegate, so drag callbacks arrive here and are translated into
 * Delegate calls.
 */
public class PapyrusBookViewToolbar extends BKView implements BKSlider.Delegate {
    /**
     * Supplies page counts and readout text and receives slider drag events. Every slider callback
     * and updatePageInfo dereferences the delegate without a null check, so one must be set before
     * either can run.
     */
    public interface Delegate {
        int getNumberOfPagesInBookViewToolbar(PapyrusBookViewToolbar toolbar);
        int getCurrentPageInBookViewToolbar(PapyrusBookViewToolbar toolbar);
        /**
         * The returned list is read by position: element 0 goes to the title label and element 1
         * to the page-number label, so it needs at least two entries.
         */
        ArrayList<String> bookViewToolbarGetBalloonTextForPageAtIndex(PapyrusBookViewToolbar toolbar, int pageIndex);
        void bookViewToolbarDidStartDraggingPageSlider(PapyrusBookViewToolbar toolbar);
        void bookViewToolbarDidMovePageSliderToPageAtIndex(PapyrusBookViewToolbar toolbar, int pageIndex);
        void bookViewToolbarDidFinishDraggingPageSlider(PapyrusBookViewToolbar toolbar);
    }

	/**
	 * On tablets this view is moved under the toolbar in initSubviews. On phones it is resized in
	 * layoutWithOrientation.
	 */
	protected View mPageInfoView;
    protected BKLabel mTitleLabel;
    protected BKLabel mPageNoLabel;
    protected BKView mButtonGroup;
    protected BKView mPageNavigation;
	protected BKButton mContentsButton;
	protected BKButton mMarksButton;
	protected BKButton mPrevButton;
	protected BKButton mNextButton;
	protected BKButton mRotateLockButton;
	protected BKButton mRotateUnlockButton;
	protected BKButton mBookmarkButton;
	protected BKButton mSettingsButton;
    protected BKButton mHistoryBackButton;
    protected BKButton mPrevContentsButton;
    protected BKButton mNextContentsButton;
    protected BKSlider mPageSlider;
    protected Delegate mDelegate;
    /**
     * Last orientation given to setOrientation. It is null until then, and setTheme passes it on
     * as is.
     */
    protected PapyrusBook.Orientation mOrientation;
    /**
     * When true, slider positions run opposite to page indices; see sliderDidChangeValue and
     * updatePageInfo.
     */
    protected boolean mReverseDirection;
    /**
     * Theme name reused by setOrientation; null until setTheme is called.
     */
    protected String mTheme;

	public PapyrusBookViewToolbar(Context context) {
        super(context);
	}

    public PapyrusBookViewToolbar(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusBookViewToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookViewToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Reads every colour and image from the shared theme data, so calling it again after a theme
     * change replaces all of them. Every widget field must be non-null here.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        // The toolbar and the page-info strip take menu colours from different indices, so the
        // strip can contrast with the bar behind it.
        this.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mPageInfoView.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));

        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));
        mPageNoLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));

        Drawable thumbImage = getThumbImageForTheme(theme);
        mPageSlider.setThumbImageDrawable(thumbImage, 0);

        // A single 1x1 semi-transparent grey image is used for both track sides, so the filled and
        // unfilled parts of the slider look the same.
        Drawable trackImage = ImageUtils.getImageWithColor(Color.argb(180, 115, 115, 115), new Size(1.0f, 1.0f));
        mPageSlider.setMinimumTrackImageDrawable(trackImage, 0);
        mPageSlider.setMaximumTrackImageDrawable(trackImage, 0);

        Drawable contentsImage = themeData.getImageNamed("bookview_toolbar_btn_contents.png", theme, "BookView");
        mContentsButton.setImageDrawable(contentsImage, 0);

        Drawable marksImage = themeData.getImageNamed("bookview_toolbar_btn_marks.png", theme, "BookView");
        mMarksButton.setImageDrawable(marksImage, 0);

        Drawable prevImage = themeData.getImageNamed("bookview_toolbar_btn_prev.png", theme, "BookView");
        mPrevButton.setImageDrawable(prevImage, 0);

        Drawable nextImage = themeData.getImageNamed("bookview_toolbar_btn_next.png", theme, "BookView");
        mNextButton.setImageDrawable(nextImage, 0);

        Drawable rotateLockImage = themeData.getImageNamed("bookview_toolbar_btn_rotate_lock.png", theme, "BookView");
        mRotateLockButton.setImageDrawable(rotateLockImage, 0);

        // The rotate-lock button gets a second image under index 2, in addition to its index-0
        // image; the rotate-unlock and history-back buttons follow the same pattern below.
        Drawable rotateLockDisabledImage = themeData.getImageNamed("bookview_toolbar_btn_rotate_lock_disabled.png", theme, "BookView");
        mRotateLockButton.setImageDrawable(rotateLockDisabledImage, 2);

        Drawable rotateUnlockImage = themeData.getImageNamed("bookview_toolbar_btn_rotate_unlock.png", theme, "BookView");
        mRotateUnlockButton.setImageDrawable(rotateUnlockImage, 0);

        Drawable rotateUnlockDisabledImage = themeData.getImageNamed("bookview_toolbar_btn_rotate_unlock_disabled.png", theme, "BookView");
        mRotateUnlockButton.setImageDrawable(rotateUnlockDisabledImage, 2);

        Drawable bookmarkImage = themeData.getImageNamed("bookview_toolbar_btn_bookmark.png", theme, "BookView");
        mBookmarkButton.setImageDrawable(bookmarkImage, 0);

        Drawable settingsImage = themeData.getImageNamed("bookview_toolbar_btn_settings.png", theme, "BookView");
        mSettingsButton.setImageDrawable(settingsImage, 0);

        Drawable historyBackImage = themeData.getImageNamed("bookview_toolbar_btn_history_back.png", theme, "BookView");
        mHistoryBackButton.setImageDrawable(historyBackImage, 0);

        Drawable historyBackDisabledImage = themeData.getImageNamed("bookview_toolbar_btn_history_back_disabled.png", theme, "BookView");
        mHistoryBackButton.setImageDrawable(historyBackDisabledImage, 2);

        Drawable prevContentsImage = themeData.getImageNamed("bookview_toolbar_btn_prev_contents.png", theme, "BookView");
        mPrevContentsButton.setImageDrawable(prevContentsImage, 0);

        Drawable nextContentsImage = themeData.getImageNamed("bookview_toolbar_btn_next_contents.png", theme, "BookView");
        mNextContentsButton.setImageDrawable(nextContentsImage, 0);
    }

    public BKButton getBookmarkButton() {
        return mBookmarkButton;
    }

    public BKView getButtonGroup() {
        return mButtonGroup;
    }

    public BKButton getContentsButton() {
        return mContentsButton;
    }

    public BKButton getHistoryBackButton() {
        return mHistoryBackButton;
    }

    public BKButton getMarksButton() {
        return mMarksButton;
    }

    public BKButton getNextButton() {
        return mNextButton;
    }

    public BKButton getNextContentsButton() {
        return mNextContentsButton;
    }

    public View getPageInfoView() {
        return mPageInfoView;
    }

    public BKView getPageNavigation() {
        return mPageNavigation;
    }

    public BKLabel getPageNoLabel() {
        return mPageNoLabel;
    }

    public BKSlider getPageSlider() {
        return mPageSlider;
    }

    public BKButton getPrevButton() {
        return mPrevButton;
    }

    public BKButton getPrevContentsButton() {
        return mPrevContentsButton;
    }

    public BKButton getRotateLockButton() {
        return mRotateLockButton;
    }

    public BKButton getRotateUnlockButton() {
        return mRotateUnlockButton;
    }

    public BKButton getSettingsButton() {
        return mSettingsButton;
    }

    /**
     * Builds the slider thumb in code rather than loading a file, so the thumb is the same grey
     * dot under every theme.
     */
    protected Drawable getThumbImageForTheme(String theme) {
        // The only entry is added with an empty state set, which a StateListDrawable matches in
        // every state, so the thumb never changes appearance on press.
        StateListDrawable drawable = new StateListDrawable();
        // Both dimensions are 12dp, so the oval's bounds are square and it draws as a circle 12dp
        // across.
        int circleRadius = (int)DisplayUtils.DP2PX(12);
        int circleDiameter = (int)DisplayUtils.DP2PX(12);
        ShapeDrawable circleDrawable = new ShapeDrawable(new OvalShape());
        circleDrawable.setIntrinsicHeight(circleRadius);
        circleDrawable.setIntrinsicWidth(circleDiameter);
        circleDrawable.setBounds(0, 0, circleDiameter, circleRadius);
        circleDrawable.getPaint().setColor(Color.argb(255, 114, 114, 114));
        drawable.addState(new int[0], circleDrawable);
        return drawable;
    }

    public BKLabel getTitleLabel() {
        return mTitleLabel;
    }

    /**
     * After the base setup, moves the page-info view into the toolbar on tablets and swaps both
     * labels' fonts for localized ones.
     */
    @Override
    protected void initSubviews() {
        super.initSubviews();

        if (BaseKit.isTablet()) {
            // Runs only when the view already has a parent; its frame is converted from that
            // parent's coordinates into this toolbar's before addView, so it keeps its on-screen
            // position after being re-parented.
            if (mPageInfoView.getParent() != null) {
                View rootView = (View)mPageInfoView.getParent();
                Rect frame = BKView.convertRect(BKView.getFrame(mPageInfoView), rootView, this);
                BKView.setFrame(mPageInfoView, frame);
                addView(mPageInfoView);
            }
        }

        // The label's current font is passed along with the lookup keys for the localized font.
        mTitleLabel.setFont(BKResources.getLocalizedFont("BookViewToolbar", "TitleLabel", mTitleLabel.getFont()));
        mPageNoLabel.setFont(BKResources.getLocalizedFont("BookViewToolbar", "PageNoLabel", mPageNoLabel.getFont()));
    }

    public boolean isReverseDirection() {
        return mReverseDirection;
    }

    /**
     * On phones, resizes and stacks the toolbar's parts for the given orientation. On tablets,
     * only recentres the page-info view. In both cases it then refreshes the readout and slider.
     */
    protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        boolean landscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);
        if (!BaseKit.isTablet()) {
            float viewX = this.getFrame().x;
            // Pins the toolbar to the bottom of its parent by subtracting its own height, 109dp in
            // landscape or 139dp in portrait. For example, a 640dp-tall parent in portrait puts
            // the top at 501dp. The toolbar must already have a parent.
            float viewY = BKView.getBounds((View)getParent()).height - (landscape ? DisplayUtils.DP2PX(109) : DisplayUtils.DP2PX(139));
            float viewWidth = this.getBounds().width;
            float viewHeight = landscape ? DisplayUtils.DP2PX(109) : DisplayUtils.DP2PX(139);
            this.setFrame(new Rect(viewX, viewY, viewWidth, viewHeight));

            float pageInfoViewX = BKView.getOrigin(mPageInfoView).x;
            float pageInfoViewWidth = BKView.getBounds(mPageInfoView).width;
            // The portrait heights stack exactly to the toolbar height: 35 + 60 + 44 = 139dp. In
            // landscape the extra 5dp gap above the button group is taken back by the navigation
            // row, giving 25 + 5 + 44 - 5 + 40 = 109dp.
            float pageInfoViewHeight = DisplayUtils.DP2PX(landscape ? 25 : 35);
            BKView.setFrame(mPageInfoView, new Rect(pageInfoViewX, 0, pageInfoViewWidth, pageInfoViewHeight));

            // Centres the fixed-width button group horizontally. For example, a 400dp-wide toolbar
            // in portrait gives (400 - 284) / 2 = 58dp.
            float buttonGroupOriginX = (this.getBounds().width - (landscape ? DisplayUtils.DP2PX(344) : DisplayUtils.DP2PX(284))) / 2;
            float buttonGroupOriginY = BKView.getBounds(mPageInfoView).height + (landscape ? DisplayUtils.DP2PX(5) : 0);
            float buttonGroupWidth = landscape ? DisplayUtils.DP2PX(344) : DisplayUtils.DP2PX(284);
            float buttonGroupHeight = landscape ? DisplayUtils.DP2PX(44) : DisplayUtils.DP2PX(60);
            mButtonGroup.setFrame(new Rect(buttonGroupOriginX, buttonGroupOriginY, buttonGroupWidth, buttonGroupHeight));

            float pageNavigationOriginX = mPageNavigation.getOrigin().x;
            // Starts the navigation row at the button group's bottom edge. In landscape it is
            // moved up by the same 5dp the group was moved down.
            float pageNavigationOriginY = mButtonGroup.getOrigin().y + mButtonGroup.getBounds().height - (landscape ? DisplayUtils.DP2PX(5) : 0);
            float pageNavigationWidth = mPageNavigation.getBounds().width;
            float pageNavigationHeight = landscape ? DisplayUtils.DP2PX(40) : DisplayUtils.DP2PX(44);
            mPageNavigation.setFrame(new Rect(pageNavigationOriginX, pageNavigationOriginY, pageNavigationWidth, pageNavigationHeight));
        } else {
            // Keeps the page-info view's vertical centre but lines its horizontal centre up with
            // the slider's, so the readout sits above the slider.
            float x = BKView.getCenter(mPageSlider).x;
            float y = BKView.getCenter(mPageInfoView).y;
            BKView.setCenter(mPageInfoView, new Point(x, y));
        }
        updatePageInfo();
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        if (attrs == null) {
            mPageInfoView = new View(getContext());
            mTitleLabel = new BKLabel(this.getContext());
            mPageNoLabel = new BKLabel(this.getContext());
            mButtonGroup = new BKView(getContext());
            mPageNavigation = new BKView(getContext());
            mContentsButton = new BKButton(getContext());
            mMarksButton = new BKButton(getContext());
            mPrevButton = new BKButton(getContext());
            mNextButton = new BKButton(getContext());
            mRotateLockButton = new BKButton(getContext());
            mRotateUnlockButton = new BKButton(getContext());
            mBookmarkButton = new BKButton(getContext());
            mSettingsButton = new BKButton(getContext());
            mHistoryBackButton = new BKButton(getContext());
            mPrevContentsButton = new BKButton(getContext());
            mNextContentsButton = new BKButton(getContext());
            mPageSlider = new BKSlider(getContext());
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();
        // Each widget is found by a fixed tag, so a layout must use these exact tag strings for
        // the fields to be filled.
        mPageInfoView = findViewWithTag("pageInfoView", View.class);
        mTitleLabel = (BKLabel)findViewWithTag("titleLabel", BKLabel.class);
        mPageNoLabel = (BKLabel)findViewWithTag("pageNoLabel", BKLabel.class);
        mButtonGroup = (BKView)findViewWithTag("buttonGroup", BKView.class);
        mPageNavigation = (BKView)findViewWithTag("pageNavigation", BKView.class);
        mContentsButton = (BKButton)findViewWithTag("contentsButton", BKButton.class);
        mMarksButton = (BKButton)findViewWithTag("marksButton", BKButton.class);
        mPrevButton = (BKButton)findViewWithTag("prevButton", BKButton.class);
        mNextButton = (BKButton)findViewWithTag("nextButton", BKButton.class);
        mRotateLockButton = (BKButton)findViewWithTag("rotateLockButton", BKButton.class);
        mRotateUnlockButton = (BKButton)findViewWithTag("rotateUnlockButton", BKButton.class);
        mBookmarkButton = (BKButton)findViewWithTag("bookmarkButton", BKButton.class);
        mSettingsButton = (BKButton)findViewWithTag("settingsButton", BKButton.class);
        mHistoryBackButton = (BKButton)findViewWithTag("historyBackButton", BKButton.class);
        mPrevContentsButton = (BKButton)findViewWithTag("prevContentsButton", BKButton.class);
        mNextContentsButton = (BKButton)findViewWithTag("nextContentsButton", BKButton.class);
        mPageSlider = (BKSlider)findViewWithTag("pageSlider", BKSlider.class);
        // Registering here routes the slider's touch and value callbacks to the methods below.
        mPageSlider.setDelegate(this);
    }

    @Override
    public void release() {
        super.release();
    }

    public void setBookmarkButton(BKButton bookmarkButton) {
        mBookmarkButton = bookmarkButton;
    }

    public void setButtonGroup(BKView footerGroup) {
        mButtonGroup = footerGroup;
    }

    public void setContentsButton(BKButton contentsButton) {
        mContentsButton = contentsButton;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setHistoryBackButton(BKButton historyBackButton) {
        mHistoryBackButton = historyBackButton;
    }

    public void setMarksButton(BKButton marksButton) {
        mMarksButton = marksButton;
    }

    public void setNextButton(BKButton nextButton) {
        mNextButton = nextButton;
    }

    public void setNextContentsButton(BKButton nextContentsButton) {
        mNextContentsButton = nextContentsButton;
    }

    /**
     * Re-applies the theme before laying out, so images and colours are in place when
     * updatePageInfo refreshes the readout at the end of layout.
     */
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        this.applyTheme(mTheme, mOrientation);
        this.layoutWithOrientation(mOrientation);
    }

    public void setPageInfoView(View pageInfoView) {
        mPageInfoView = pageInfoView;
    }

    public void setPageNavigation(BKView pageNavigation) {
        mPageNavigation = pageNavigation;
    }

    public void setPageNoLabel(BKLabel pageNoLabel) {
        mPageNoLabel = pageNoLabel;
    }

    public void setPageSlider(BKSlider pageSlider) {
        mPageSlider = pageSlider;
    }

    public void setPrevButton(BKButton prevButton) {
        mPrevButton = prevButton;
    }

    public void setPrevContentsButton(BKButton prevContentsButton) {
        mPrevContentsButton = prevContentsButton;
    }

    public void setReverseDirection(boolean reverseDirection) {
        mReverseDirection = reverseDirection;
    }

    public void setRotateLockButton(BKButton rotateLockButton) {
        mRotateLockButton = rotateLockButton;
    }

    public void setRotateUnlockButton(BKButton rotateUnlockButton) {
        mRotateUnlockButton = rotateUnlockButton;
    }

    public void setSettingsButton(BKButton settingsButton) {
        mSettingsButton = settingsButton;
    }

    /**
     * Reapplies all colours and images at once, passing the stored orientation, which may still be
     * null if setOrientation has not run.
     */
    public void setTheme(String theme) {
        mTheme = theme;
        this.applyTheme(mTheme, mOrientation);
    }

    public void setTitleLabel(BKLabel titleLabel) {
        mTitleLabel = titleLabel;
    }

    /**
     * Maps the slider value to a page index, shows that page's readout while dragging and reports
     * the index to the delegate. The float value is truncated, not rounded. For example, with 10
     * pages and reverse direction, a value of 2.7 becomes 2 and maps to page 10 - 2 - 1 = 7.
     */
    @Override
    public void sliderDidChangeValue(BKSlider slider, float value) {
        int numberOfPages = mDelegate.getNumberOfPagesInBookViewToolbar(this);
        int pageIndex = mReverseDirection ? (numberOfPages - (int)value - 1) : (int)value;
        // The labels are updated before the delegate is told about the move, so the readout
        // already matches the page when the delegate reacts.
        ArrayList<String> balloonText = mDelegate.bookViewToolbarGetBalloonTextForPageAtIndex(this, pageIndex);
        mTitleLabel.setText(balloonText.get(0));
        mPageNoLabel.setText(balloonText.get(1));
        mDelegate.bookViewToolbarDidMovePageSliderToPageAtIndex(this, pageIndex);
    }

    @Override
    public void sliderTouchDown(BKSlider slider) {
        mDelegate.bookViewToolbarDidStartDraggingPageSlider(this);
    }

    @Override
    public void sliderTouchUp(BKSlider slider) {
        mDelegate.bookViewToolbarDidFinishDraggingPageSlider(this);
    }

    /**
     * Syncs the readout and slider with the delegate's current page. This is the reverse of the
     * mapping in sliderDidChangeValue.
     */
    public void updatePageInfo() {
        int numberOfPages = mDelegate.getNumberOfPagesInBookViewToolbar(this);
        int pageIndex = mDelegate.getCurrentPageInBookViewToolbar(this);
        // 2147483646 marks an undefined page index
        if (pageIndex == BaseKit.NotFound || pageIndex >= numberOfPages) {
            return;
        }
        ArrayList<String> balloonText = mDelegate.bookViewToolbarGetBalloonTextForPageAtIndex(this, pageIndex);
        mTitleLabel.setText(balloonText.get(0));
        mPageNoLabel.setText(balloonText.get(1));
        // The range is set before the value, so the new value is placed within the current page
        // count.
        mPageSlider.setMinimumValue(0);
        mPageSlider.setMaximumValue(numberOfPages-1);
        // In reverse direction page 0 sits at the slider's far end. For example, with 10 pages,
        // page 0 gives value 9 and page 9 gives value 0.
        float value = mReverseDirection ? (numberOfPages - pageIndex - 1) : (float)pageIndex;
        mPageSlider.setValue(value);
    }
}
