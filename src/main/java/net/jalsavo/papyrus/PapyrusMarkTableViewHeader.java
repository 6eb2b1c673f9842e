/*
 * Provides the header bar for a mark table: it inflates from the "marktableview_header" layout,
 * takes its title label by tag, and recolors itself from the shared theme data. The theme and
 * orientation setters both end in applyTheme, and the header height is measured once from a
 * throwaway instance and then served from a static cache.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusMarkTableViewHeader extends BKView {

    /**
     * Cached header height shared by all instances, where 0 means not measured yet.
     */
    static private float sHeight = 0;

    protected BKLabel mTitleLabel;

    protected String mTheme;
    protected PapyrusBook.Orientation mOrientation;

    public PapyrusMarkTableViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusMarkTableViewHeader(Context context) {
        super(context);
    }

    public PapyrusMarkTableViewHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The first call inflates a whole header only to read its bounds, and later calls return the
     * cached height; if the measured height is 0, every call inflates again.
     */
    public static float getHeightThatFits() {
        if (sHeight == 0) {
            PapyrusMarkTableViewHeader headerView = PapyrusMarkTableViewHeader.loadFromXml();
            sHeight = headerView.getBounds().height;
        }

        return sHeight;
    }

    public static PapyrusMarkTableViewHeader loadFromXml() {
        return (PapyrusMarkTableViewHeader) BaseKit.loadFromXml("marktableview_header");
    }

    /**
     * The background takes menu color 0 and the title text takes label color 1 of the given theme,
     * so mTitleLabel must already exist when a setter runs.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation)
    {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        setBackgroundColor(themeData.getMenuColorForTheme(0, theme));
        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));
    }

    public BKLabel getTitleLabel() {
        return mTitleLabel;
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // Without attributes there is no layout to search, so a bare label is created so that
        // applyTheme has a label to color.
        if (attrs == null) {
            mTitleLabel = new BKLabel(this.getContext());
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        // On inflation the label tagged "titleLabel" replaces any label made in code.
        mTitleLabel = (BKLabel) findViewWithTag("titleLabel", BKLabel.class);
    }

    /**
     * Each setter stores its own value and re-applies both, so the other value may still be null
     * at that point.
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
