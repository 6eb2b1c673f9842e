/*
 * Renders one bookmark or highlight as a table row. It shows the title of the page the mark falls
 * on, the page label, the position as a percentage, the marked date, the preview or note text, and
 * an icon. Cells are inflated from a phone or tablet layout: onInflateView binds the subviews by
 * tag, while onCreateView builds them directly when there are no attributes. setBook must come
 * before setMark, because setMark reads the book. setTheme and setOrientation re-run applyTheme,
 * which recolors labels and rebuilds the icon for whichever mark is set at that time.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTableViewCell;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ColorUtils;
import net.jalsavo.papyrus.basekit.DisplayUtils;

public class PapyrusMarkTableViewCell extends BKTableViewCell {
    protected BKView mBackgroundView;
    protected PapyrusBook.Orientation mOrientation;
    protected String mTheme;
    protected BKImageView mIconView;
    protected BKLabel mTitleLabel;
    protected BKLabel mPreviewLabel;
    protected BKLabel mPageNoLabel;
    protected BKLabel mPositionLabel;
    protected BKLabel mDateLabel;

    private PapyrusBook mBook;
    private PapyrusMark mMark;

    /**
     * A process-wide cache from reuse identifier to row height, created lazily and shared by every
     * cell.
     */
    protected static HashMap<String, Float> sHeightMap;

    public PapyrusMarkTableViewCell(Context context) {
        super(context);
    }

    public PapyrusMarkTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusMarkTableViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static float getHeightThatFitsWithReuseIdentifier(String reuseIdentifier) {

        // The first request for an identifier inflates a throwaway cell to read its layout height.
        // Later requests are served from the map.
        if (sHeightMap == null) {
            sHeightMap = new HashMap<String, Float>();
        }

        Float height = sHeightMap.get(reuseIdentifier);
        if (height == null) {
            PapyrusMarkTableViewCell tableViewCell = loadFromXmlWithReuseIdentifier(reuseIdentifier);
            height = tableViewCell.getBounds().height;
            sHeightMap.put(reuseIdentifier, height);
        }

        return height.floatValue();
    }

    private Drawable getIconImageForBookmark() {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        String imageName = "contentsview_icon_bookmark.png";
        String colorTheme = mTheme;
        String prefix = "ContentsView";

        return themeData.getImageNamed(imageName, colorTheme, prefix);
    }

    private Drawable getIconImageForColorAtIndex(int colorIndex) {
        int[] availableColors = PapyrusHighlight.getAvailableColors();

        // The icon is a 17dp disc in the highlight color picked by colorIndex, which must be a
        // valid index into the available colors.
        ShapeDrawable shape1 = new ShapeDrawable(new OvalShape());
        int w = (int) DisplayUtils.DP2PX(17.0F);
        int h = (int) DisplayUtils.DP2PX(17.0F);
        shape1.setIntrinsicHeight(h);
        shape1.setIntrinsicWidth(w);
        shape1.setBounds(0, 0, w, h);
        shape1.getPaint().setColor(availableColors[colorIndex]);

        // For color index 5 the outer disc turns white, and a second disc in the palette color is
        // drawn on top, inset by 5dp, as a layered drawable.
        if (colorIndex == 5) {
            ShapeDrawable shape2 = new ShapeDrawable(new OvalShape());
            int padding = (int) DisplayUtils.DP2PX(5);
            shape2.setIntrinsicHeight(h);
            shape2.setIntrinsicWidth(w);
            shape2.setBounds(0, 0, w, h);
            shape2.setPadding(padding, padding, padding, padding);
            shape2.getPaint().setColor(availableColors[colorIndex]);
            shape1.getPaint().setColor(Color.WHITE);
            return new LayerDrawable(new Drawable[] { shape1, shape2 });
        } else {
            return shape1;
        }
    }

    private Drawable getIconImageForMemo() {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        String imageName = "contentsview_icon_memo.png";
        String colorTheme = mTheme;
        String prefix = "ContentsView";

        return themeData.getImageNamed(imageName, colorTheme, prefix);
    }

    private String getStringFromMarkedTime(Date markedTime) {
        DateFormat dateFormatter;
        if (markedTime.before(new Date(markedTime.getTime() - (2 * 24 * 3600L)))) {
            dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
        } else {
            dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
        }

        // The returned text uses the default locale's medium date style.
        return dateFormatter.format(markedTime);
    }

    private String getStringFromPageAtIndex(int pageIndex) {
        String pageNoString;
        // The page index is zero-based. Without a cover it becomes one-based, so the first page
        // reads 1. With a cover, index 0 is labelled as the cover and index n reads n.
        if (!mBook.hasCover()) {
            ++pageIndex;
        }

        if (mBook.hasCover() && pageIndex == 0) {
            int coverResId = AppResourceIds.string.label_book_cover;
            pageNoString = BKResources.getLocalizedString(coverResId, "표지");
        } else {
            int resId = AppResourceIds.string.label_page_number;
            // The localized page-number format is filled with the adjusted index, and a built-in
            // fallback format is used if no localized string is found.
            pageNoString = String.format(BKResources.getLocalizedString(resId, "%d 페이지"), pageIndex);
        }

        return pageNoString;
    }

    public static PapyrusMarkTableViewCell loadFromXmlWithReuseIdentifier(String reuseIdentifier) {
        PapyrusMarkTableViewCell tableViewCell;
        if (BaseKit.isTablet()) {
            // The layout root is cast to this class, so each cell layout has to declare it as its
            // root view.
            tableViewCell = (PapyrusMarkTableViewCell) BaseKit.loadFromXml("marktableview_cell_tablet");
        } else {
            tableViewCell = (PapyrusMarkTableViewCell) BaseKit.loadFromXml("marktableview_cell_phone");
        }
        tableViewCell.setReuseIdentifier(reuseIdentifier);
        return tableViewCell;
    }

    protected void applyTheme(String colorTheme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        // The background uses menu color 2. Selection uses menu color 1 at alpha 76 of 255.
        mBackgroundView.setBackgroundColor(themeData.getMenuColorForTheme(2, colorTheme));
        
        int color = themeData.getMenuColorForTheme(1, colorTheme);
        setSelectedColor(ColorUtils.getColorWithAlpha(color, 76));

        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(1, colorTheme));
        // The preview text uses label color 0, while the title and metadata labels use label color
        // 1.
        mPreviewLabel.setTextColor(themeData.getLabelColorForTheme(0, colorTheme));
        mPageNoLabel.setTextColor(themeData.getLabelColorForTheme(1, colorTheme));
        mPositionLabel.setTextColor(themeData.getLabelColorForTheme(1, colorTheme));
        mDateLabel.setTextColor(themeData.getLabelColorForTheme(1, colorTheme));

        // With no mark set yet, instanceof is false, and the bookmark icon is shown. The icon is
        // rebuilt here because the memo and bookmark images depend on the theme.
        if (mMark instanceof PapyrusHighlight) {
            PapyrusHighlight highlight = (PapyrusHighlight) mMark;
            // A non-empty note takes priority over the highlight color.
            if (highlight.getNoteText().length() > 0) {
                mIconView.setImageDrawable(getIconImageForMemo());
            } else {
                mIconView.setImageDrawable(getIconImageForColorAtIndex(highlight.getColorIndex()));
            }
        } else {
            mIconView.setImageDrawable(getIconImageForBookmark());
        }
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    public PapyrusMark getMark() {
        return mMark;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // Each label's font is replaced by a localized one looked up by cell and label name, and
        // the inflated font is kept as the fallback.
        mTitleLabel.setFont(BKResources.getLocalizedFont("MarkTableViewCell", "TitleLabel", mTitleLabel.getFont()));
        mPreviewLabel.setFont(BKResources.getLocalizedFont("MarkTableViewCell", "PreviewLabel", mPreviewLabel.getFont()));
        mPageNoLabel.setFont(BKResources.getLocalizedFont("MarkTableViewCell", "PageNoLabel", mPageNoLabel.getFont()));
        mPositionLabel.setFont(BKResources.getLocalizedFont("MarkTableViewCell", "PositionLabel", mPositionLabel.getFont()));
        mDateLabel.setFont(BKResources.getLocalizedFont("MarkTableViewCell", "DateLabel", mDateLabel.getFont()));
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // Null attrs means the cell is built in code, so bare subviews are created here. When
        // inflated, onInflateView supplies them instead.
        if (attrs == null) {
            mBackgroundView = new BKView(getContext());
            mIconView = new BKImageView(getContext());
            mTitleLabel = new BKLabel(getContext());
            mPreviewLabel = new BKLabel(getContext());
            mPageNoLabel = new BKLabel(getContext());
            mPositionLabel = new BKLabel(getContext());
            mDateLabel = new BKLabel(getContext());
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();
        mBackgroundView = (BKView) findViewWithTag("backgroundView", BKView.class);
        mIconView = (BKImageView) findViewWithTag("iconView", BKImageView.class);
        mTitleLabel = (BKLabel) findViewWithTag("titleLabel", BKLabel.class);
        mPreviewLabel = (BKLabel) findViewWithTag("previewLabel", BKLabel.class);
        mPageNoLabel = (BKLabel) findViewWithTag("pageNoLabel", BKLabel.class);
        mPositionLabel = (BKLabel) findViewWithTag("positionLabel", BKLabel.class);
        mDateLabel = (BKLabel) findViewWithTag("dateLabel", BKLabel.class);
    }

    public void setBook(PapyrusBook book) {
        mBook = book;
    }

    public void setMark(PapyrusMark mark) {
        mMark = mark;

        // The book must already be set, because the page index, title and volume all come from it.
        int pageIndex = mBook.getPageIndexForLocation(mMark.getLocation());
        // Position is measured against the last location. For example, a volume of 1001 and a
        // location of 500 gives 500/1000 = 0.5, which displays as "50%" after rounding with %.0f.
        float percentage = (float) mMark.getLocation() / (mBook.getVolume() - 1L);

        mTitleLabel.setText(mBook.getTitleForPageAtIndex(pageIndex));
        mPageNoLabel.setText(getStringFromPageAtIndex(pageIndex));
        mPositionLabel.setText(String.format("%.0f%%", percentage * 100.0f));
        mDateLabel.setText(getStringFromMarkedTime(mMark.getMarkedTime()));

        if (mMark instanceof PapyrusHighlight) {
            PapyrusHighlight highlight = (PapyrusHighlight) mMark;
            String noteText = highlight.getNoteText();
            if (noteText.length() > 0) {
                // When a note exists, it replaces the marked text in the preview and the memo icon
                // is used. Newlines are removed so the preview stays on one line.
                mPreviewLabel.setText(BKString.getStringByIgnoringNewline(noteText));
                mIconView.setImageDrawable(getIconImageForMemo());
            } else {
                mPreviewLabel.setText(BKString.getStringByIgnoringNewline(mMark.getPreviewText()));
                mIconView.setImageDrawable(getIconImageForColorAtIndex(highlight.getColorIndex()));
            }
        } else {
            String previewText = mMark.getPreviewText();
            mPreviewLabel.setText(BKString.getStringByIgnoringNewline(previewText));
            mIconView.setImageDrawable(getIconImageForBookmark());
        }
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        // The stored theme is reused, and it is still null if setTheme has not yet been called.
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
    }

    public void setTheme(String colorTheme) {
        mTheme = colorTheme;
        // The stored orientation is passed along, and it may still be null.
        applyTheme(mTheme, mOrientation);
    }
}
