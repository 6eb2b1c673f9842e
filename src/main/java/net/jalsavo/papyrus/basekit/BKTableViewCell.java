/*
 * Table row view with one full-bounds, tail-truncating BKLabel and an optional background view
 * placed behind it. The reuse identifier is what BKTableView.dequeueReusableCellWithIdentifier
 * compares against, and the measured height comes from setHeightThatFits rather than from the
 * children. onTouchEvent always returns false, so the cell never consumes a touch.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.jalsavo.papyrus.sbml.Rect;

public class BKTableViewCell extends BKView {
    private BKLabel mTextLabel, mDetailTextLabel;
    private android.widget.ImageView mImageView;
    private View mBackgroundView;
    private String mReuseIdentifier;
    /**
     * Stored and returned only; nothing in this class applies it.
     */
    private int mSelectedColor;
    /**
     * Height used by onMeasure, which stays 0 until setHeightThatFits is called.
     */
    private float mHeightThatFits;

    public BKTableViewCell(Context context) {
        super(context);
    }

    public BKTableViewCell(Context context, Rect frame) {
        super(context, frame);
    }

    public BKTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKTableViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void initAttributes() {
        super.initAttributes();
    }

    protected void initSubviews() {
        super.initSubviews();

        mTextLabel = new BKLabel(getContext(), getBounds());
        mTextLabel.setAutoresizingMask(18);
        mTextLabel.setBackgroundColor(Color.TRANSPARENT);
        mTextLabel.setLineBreakMode(BKView.BKLineBreakMode.TruncatingTail);
        addView(mTextLabel);
    }

    public String getReuseIdentifier() {
        return mReuseIdentifier;
    }

    public void setReuseIdentifier(String reuseIdentifier) {
        mReuseIdentifier = reuseIdentifier;
    }

    public int getSelectedColor() {
        return mSelectedColor;
    }

    public void setSelectedColor(int selectedColor) {
        mSelectedColor = selectedColor;
    }

    public View getBackgroundView() {
        return mBackgroundView;
    }

    public void setBackgroundView(View backgroundView) {
        // The previous background leaves the hierarchy first, so only one background view is ever
        // held.
        if (mBackgroundView != null) {
            BKView.removeFromSuperview(mBackgroundView);
        }

        if (backgroundView != null) {
            // Child index 0 draws the background beneath the text label added in initSubviews.
            addView(backgroundView, 0);
        }

        mBackgroundView = backgroundView;
    }

    public BKLabel getTextLabel() {
        return mTextLabel;
    }

    public void setHeightThatFits(float heightThatFits) {
        mHeightThatFits = heightThatFits;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the width from the normal measure but truncates the stored height to int, e.g.
        // 44.7 measures as 44.
        setMeasuredDimension(getMeasuredWidth(), (int) mHeightThatFits);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // pass through
        return false;
    }

}
