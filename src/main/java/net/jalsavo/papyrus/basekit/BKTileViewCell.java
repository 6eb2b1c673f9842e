/*
 * An abstract BKView cell that tracks highlighted and editing flags and holds a content view and a
 * selected view. The selected view is a child that fades in when the cell is highlighted and out
 * when it is not. Inflated cells find both views by tag in initAttributes, and initSubviews makes
 * the selected view transparent at the start.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.sbml.Rect;

public abstract class BKTileViewCell extends BKView {

    private boolean mHighlighted;
    private boolean mEditing;
    private View mContentView;
    private View mSelectedView;

    ///////////////////////////////////////////////////////////////
    // P U B L I C   M E T H O D S
    ///////////////////////////////////////////////////////////////

    public BKTileViewCell(Context appContext, Rect frame) {
        super(appContext, frame);
    }

    public BKTileViewCell(Context appContext) {
        super(appContext);
    }

    public BKTileViewCell(Context appContext, AttributeSet attrs, int defStyle) {
        super(appContext, attrs, defStyle);
    }

    public BKTileViewCell(Context appContext, AttributeSet attrs) {
        super(appContext, attrs);
    }

    public void setSelectedColor(int selectedColor) {
    }

    public boolean isHighlighted() {
        return mHighlighted;
    }

    public boolean isEditing() {
        return mEditing;
    }

    ///////////////////////////////////////////////////////////////
    // P U B L I C   C O N T R O L   M E T H O D S
    ///////////////////////////////////////////////////////////////

    public void setEditing(boolean editing) {
        mEditing = editing;
    }

    public void setHighlighted(boolean highlighted) {
        mHighlighted = highlighted;

        if(mSelectedView != null) {
            // Brought to front so the fade overlays the other children. The runnable reads
            // mHighlighted when it runs, not when it is scheduled.
            mSelectedView.bringToFront();
            BKAnimator.animateWithDuration(60, new Runnable() {
                @Override
                public void run() {
                    mSelectedView.setAlpha(mHighlighted ? 1.0f : 0.0f);
                }
            });
        }
    }

    public void setContentView(View contentView) {
        mContentView = contentView;
    }

    public View getContentView() {
        return mContentView;
    }

    /**
     * The argument must not be null, because setAlpha is called on it. Any previous selected view
     * is removed from the cell first.
     */
    public void setSelectedView(View selectedView) {
        if(mSelectedView != null) {
            removeView(mSelectedView);
        }
        mSelectedView = selectedView;
        // Starts transparent unless the cell is already highlighted, matching what setHighlighted
        // would show.
        if(!mHighlighted) {
            mSelectedView.setAlpha(0);
        }
        addView(mSelectedView);
    }

    public View getSelectedView() {
        return mSelectedView;
    }


    ///////////////////////////////////////////////////////////////
    // D A T A   S O U R C E
    ///////////////////////////////////////////////////////////////

    protected void initAttributes() {
        super.initAttributes();

        // Tags are matched by equals, so layouts must use these exact strings, case included.
        mSelectedView = findViewWithTag("selectedView");
        mContentView = findViewWithTag("contentVIew");
    }

    protected void initSubviews() {
        super.initSubviews();

        if(mSelectedView != null) {
            mSelectedView.setAlpha(0);
        }
    }
}
