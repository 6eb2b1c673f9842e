/*
 * A single thumbnail tile whose content is either a PapyrusImage drawn in mImageView or an
 * embedded BKView, such as the PapyrusSbmlView built by the thumbnails view. The embedded view is
 * inserted beneath all other layers. Above the content sit a selection mask image, a page-number
 * label and a dim overlay shown for preview entries. setTheme and setOrientation both rerun
 * applyTheme, which sets the selection colour and mask image and passes the theme to any embedded
 * PapyrusSbmlView, so content should be set before the theme.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTileViewCell;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusThumbnailsViewCell extends BKTileViewCell {

    private BKImageView mImageView;
    private BKImageView mSelectedImageView;
    private BKLabel mPageNoLabel;
    private BKView mDimView;

    private int mIndex;
    private String mTheme;
    private PapyrusBook.Orientation mOrientation;
    private boolean mSelected;
    private boolean mPreview;

    public PapyrusThumbnailsViewCell(Context context) {
        super(context);
    }

    public PapyrusThumbnailsViewCell(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusThumbnailsViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusThumbnailsViewCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //
    // Subviews
    //

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // The order of addView sets the drawing order: the image, then the selection mask, then
        // the label.
        if (mImageView == null) {
            mImageView = new BKImageView(getContext(), getBounds());
            mImageView.setScaleMode(BKView.BKContentMode.FILL);
            mImageView.setBackgroundColor(Color.TRANSPARENT);
            mImageView.setClipChildren(true);
            addView(mImageView);
        }

        if (mSelectedImageView == null) {
            mSelectedImageView = new BKImageView(getContext(), getBounds());
            mSelectedImageView.setBackgroundColor(Color.TRANSPARENT);
            mSelectedImageView.setClipChildren(true);
            addView(mSelectedImageView);
        }

        if (mPageNoLabel == null) {
            mPageNoLabel = new BKLabel(getContext(), getBounds());
            mPageNoLabel.setFont(BKResources.getLocalizedFont("ThumbnailsViewCell", "PageNoLabel", mPageNoLabel.getFont()));
            mPageNoLabel.setBackgroundColor(Color.TRANSPARENT);
            addView(mPageNoLabel);
        }

        // Added last so it draws over all other layers. It stays hidden until setPreview(true).
        mDimView = new BKView(getContext(), getBounds());
        mDimView.setBackgroundColor(PapyrusUtil.getColorFromString("#00000077"));
        mDimView.setHidden(true);
        addView(mDimView);
    }

    //
    // Properties
    //

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
    }

    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }

    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        // Orientation chooses the landscape or portrait variant of the selection mask image.
        boolean landscape = mOrientation == PapyrusBook.Orientation.LANDSCAPE;

        setSelectedColor(themeData.getMenuColorForTheme(1, theme));
        mSelectedImageView.setImageDrawable(themeData.getImageNamed("storyview_selected_mask.png", theme, "BookView", landscape));

        // An embedded SBML view keeps its own theme, so the theme is passed to it here.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof PapyrusSbmlView) {
                ((PapyrusSbmlView)view).setTheme(theme);
            }
        }
    }

    @Override
    public void setSelected(boolean selected) {
        mSelected = selected;
        // The mask is visible only while the cell is selected.
        mSelectedImageView.setHidden(!mSelected);
    }

    public void setTocData(Object tocData) {
        // Any other value, including null, leaves the current content as it is.
        if (tocData instanceof BKView) {
            setView((BKView)tocData);
        }
        else if (tocData instanceof PapyrusImage) {
            setImage((PapyrusImage)tocData);
        }
    }

    public void setPreview(boolean preview) {
        mPreview = preview;
        mDimView.setHidden(!mPreview);
    }

    private void setImage(PapyrusImage image) {
        // Removes any embedded SBML view so the previous view does not stay behind the new image.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof PapyrusSbmlView) {
                ((PapyrusSbmlView)child).removeFromSuperview();
            }
        }
        mImageView.setImageDrawable(image.getDrawable());
    }

    private void setView(BKView view) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof PapyrusSbmlView) {
                ((PapyrusSbmlView)child).removeFromSuperview();
            }
        }
        // Index 0 puts the view beneath the image, mask, label and dim layers.
        addView(view, 0);
        // Clears any old image so it does not cover the inserted view.
        mImageView.setImageDrawable(null);
    }
}
