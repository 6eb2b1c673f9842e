/*
 * Table cell showing one search hit in a book: a one-line text preview around the hit, the title
 * of its page and a page-number or cover label. Instances come from a tablet or phone XML layout,
 * and the height of that layout is measured once and cached for all cells. setBook must be called
 * before setLocation, which reads the book to fill all three labels. Theme colors are reapplied
 * whenever the theme or orientation changes.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTableViewCell;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusSearchResultTableViewCell extends BKTableViewCell {

    protected BKView mBackgroundView;
    protected BKLabel mPreviewLabel;
    protected BKLabel mTitleLabel;
    protected BKLabel mPositionLabel;

    protected int mLocation;
    protected PapyrusBook mBook;
    protected String mTheme;
    protected PapyrusBook.Orientation mOrientation;

    /**
     * Cached height of the XML cell; 0 means not measured yet.
     */
    static float sHeight;

    public PapyrusSearchResultTableViewCell(Context context) {
        super(context);
    }

    public PapyrusSearchResultTableViewCell(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusSearchResultTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusSearchResultTableViewCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Colors come from the shared theme data for the given theme: index 2 of the menu colors for
     * the background, label color 0 for the preview and 1 for the title and position.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        int backgroundColor = themeData.getMenuColorForTheme(2, theme);
        mBackgroundView.setBackgroundColor(backgroundColor);

        mPreviewLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));
        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));
        mPositionLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));
    }

    /**
     * The first call inflates a throwaway cell only to read its height; later calls return the
     * cached value unless the measured height was 0.
     */
    public static float heightFromXml() {
        if (sHeight == 0)
            sHeight = loadFromXml().getBounds().height;

        return sHeight;
    }

    public static PapyrusSearchResultTableViewCell loadFromXml() {
        PapyrusSearchResultTableViewCell instance = null;

        if (BaseKit.isTablet())
            instance = (PapyrusSearchResultTableViewCell)BaseKit.loadFromXml("searchresulttableview_cell_tablet");
        else
            instance = (PapyrusSearchResultTableViewCell)BaseKit.loadFromXml("searchresulttableview_cell_phone");

        return instance;
    }

    /**
     * Positive indexes give a localized page-number string, e.g. index 3 is formatted with 3;
     * index 0 or below gives the cover label.
     */
    protected String getPositionTextForPageAtIndex(int index) {
        if (index > 0)
            return String.format(BaseKit.getLocalizedString(R.string.label_page_number, "%d 페이지"), index);
        else
            return BaseKit.getLocalizedString(R.string.label_book_cover, "표지");
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // Each label's current font is passed along with the lookup keys.
        mPreviewLabel.setFont(BKResources.getLocalizedFont("SearchResultTableViewCell", "PreviewLabel", mPreviewLabel.getFont()));
        mTitleLabel.setFont(BKResources.getLocalizedFont("SearchResultTableViewCell", "TitleLabel", mTitleLabel.getFont()));
        mPositionLabel.setFont(BKResources.getLocalizedFont("SearchResultTableViewCell", "PositionLabel", mPositionLabel.getFont()));
    }

    /**
     * A cell built in code has no attrs, so its subviews are created here; an inflated cell gets
     * them from onInflateView by tag.
     */
    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        if (attrs == null) {
            mBackgroundView = new BKView(getContext());
            mPreviewLabel = new BKLabel(getContext());
            mTitleLabel = new BKLabel(getContext());
            mPositionLabel = new BKLabel(getContext());
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        mBackgroundView = findViewWithTag("backgroundView", BKView.class);
        mPreviewLabel = findViewWithTag("previewLabel", BKLabel.class);
        mTitleLabel = findViewWithTag("titleLabel", BKLabel.class);
        mPositionLabel = findViewWithTag("positionLabel", BKLabel.class);
    }

    public void setBook(PapyrusBook book) {
        mBook = book;
    }

    /**
     * The preview starts 8 characters before the hit, clamped at 0, and is read as Range(start,
     * 40): location 20 gives start 12, location 5 gives start 0. Newlines become spaces so the
     * preview stays on one line.
     */
    public void setLocation(int location) {
        mLocation = location;

        int pageIndex = mBook.getPageIndexForLocation(mLocation);

        int location_;
        if (mLocation > 8)
            location_ = mLocation - 8;
        else
            location_ = 0;

        String previewText = mBook.getTextInRange(new Range(location_, 40));
        mPreviewLabel.setText(previewText.replace("\n", " "));

        String title = mBook.getTitleForPageAtIndex(pageIndex);
        mTitleLabel.setText(title);

        String position = getPositionTextForPageAtIndex(pageIndex);
        mPositionLabel.setText(position);
    }

    /**
     * Both setters reapply the theme with the current stored pair, so they can be called in either
     * order.
     */
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
    }

    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }
}
