/*
 * A themed title bar that holds a content view, a title label, and home, review and search
 * buttons. The widgets are built in code by onCreateView when there are no attributes, or looked
 * up by tag in onInflateView after inflation, and each can be replaced through its setter.
 * setTheme and setOrientation store their value and re-run applyTheme with both stored values, and
 * setOrientation also resizes the bar on phones. applyTheme touches the label and all three
 * buttons, so they must be set before either setter runs; the content view is only held and handed
 * out.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusBookViewTitleBar extends BKView {
    protected String mTheme;
    protected PapyrusBook.Orientation mOrientation;

    /* Widgets */
    protected BKView mContentView;
    protected BKLabel mTitleLabel;
    protected BKButton mHomeButton;
    protected BKButton mSearchButton;
    protected BKButton mReviewButton;

    public PapyrusBookViewTitleBar(Context context) {
        super(context);
    }

    public PapyrusBookViewTitleBar(Context context, Rect rect) {
        super(context, rect);
    }

    public PapyrusBookViewTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookViewTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The background takes menu color index 1 and the title text takes label color index 0 from
     * the shared theme data. Each button gets its own image from the BookView group for state 0,
     * and one Drawable variable is reused for all three lookups.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));

        Drawable page = themeData.getImageNamed("bookview_titlebar_btn_home.png", theme, "BookView");
        mHomeButton.setImageDrawable(page, 0);

        page = themeData.getImageNamed("bookview_titlebar_btn_review.png", theme, "BookView");
        mReviewButton.setImageDrawable(page, 0);

        page = themeData.getImageNamed("bookview_titlebar_btn_search.png", theme, "BookView");
        mSearchButton.setImageDrawable(page, 0);
    }

    public BKView getContentView() {
        return mContentView;
    }

    public BKButton getHomeButton() {
        return mHomeButton;
    }

    public BKButton getReviewButton() {
        return mReviewButton;
    }

    public BKButton getSearchButton() {
        return mSearchButton;
    }

    public BKLabel getTitleLabel() { return mTitleLabel; }

    @Override
    protected void initSubviews() {
        // After the superclass setup, the title label's font is replaced by the localized font for
        // this bar and label, with its current font as the fallback.
        super.initSubviews();

        /* Setup */
        mTitleLabel.setFont(BKResources.getLocalizedFont("BookViewTitleBar", "TitleLabel", mTitleLabel.getFont()));
    }

    protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        // On phones only, the height becomes 54 dp in pixels for landscape and 64 dp for any other
        // orientation, while origin and width are kept; tablets keep their frame. For example,
        // turning a phone to landscape makes the bar 10 dp shorter.
        if (BaseKit.isTablet() == false) {
            boolean isLandscape = (orientation == PapyrusBook.Orientation.LANDSCAPE) ? true : false;
            setFrame(new Rect(
                    getOrigin().x,
                    getOrigin().y,
                    getBounds().width,
                    DisplayUtils.DP2PX(isLandscape ? 54.0f : 64.0f)));
        }
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // Without attributes the view is built in code, so every widget is created empty here;
        // with attributes, onInflateView fills them instead.
        if (attrs == null) {
            mContentView = new BKView(getContext());
            mTitleLabel = new BKLabel(getContext());
            mHomeButton = new BKButton(getContext());
            mReviewButton = new BKButton(getContext());
            mSearchButton = new BKButton(getContext());
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();
        // Once the superclass has inflated the layout, each widget is found by its tag and
        // expected class.
        mContentView = (BKView)findViewWithTag("contentView", BKView.class);
        mTitleLabel = (BKLabel)findViewWithTag("titleLabel", BKLabel.class);
        mHomeButton = (BKButton)findViewWithTag("homeButton", BKButton.class);
        mReviewButton = (BKButton)findViewWithTag("reviewButton", BKButton.class);
        mSearchButton = (BKButton)findViewWithTag("searchButton", BKButton.class);
    }

    @Override
    public void release() {
        // Adds no cleanup of its own beyond the superclass release.
        super.release();
    }

    public void setContentView(BKView contentView) {
        mContentView = contentView;
    }

    public void setHomeButton(BKButton homeButton) {
        mHomeButton = homeButton;
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        // The theme is applied before the frame changes and uses the stored theme, which is null
        // until setTheme runs.
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
        layoutWithOrientation(mOrientation);
    }

    public void setReviewButton(BKButton reviewButton) {
        mReviewButton = reviewButton;
    }

    public void setSearchButton(BKButton searchButton) {
        mSearchButton = searchButton;
    }

    public void setTheme(String theme) {
        mTheme = theme;
        // Here the argument and mTheme are the same value. The orientation comes from the last
        // setOrientation call, or is null if there was none.
        applyTheme(theme, mOrientation);
    }

    public void setTitleLabel(BKLabel titleLabel) {
        mTitleLabel = titleLabel;
    }
}
