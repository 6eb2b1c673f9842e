/*
 * Puts a BKImageView inside a pinch-zoom container: the image view fills the bounds, resizes with
 * them and starts out centering its image. Nearly every public method forwards to it.
 * isPointInsideImage converts a point from this view's coordinates into the image view's before
 * asking it, and release frees the container first, then the image view.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class BKPinchImageView extends BKPinchZoomView {

    //
    // Attributes
    //

    private BKImageView mImageView;

    //
    // Methods
    //

    public BKPinchImageView(Context context) {
        super(context);
    }

    public BKPinchImageView(Context context, Rect _f) {
        super(context, _f);
    }

    public BKPinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKPinchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        mImageView = new BKImageView(getContext(), getBounds());
        mImageView.setAutoresizingMask(18);
        mImageView.setBackgroundColor(Color.TRANSPARENT);
        // CENTER is only the starting mode; setScaleMode replaces it.
        mImageView.setScaleMode(BKView.BKContentMode.CENTER);
        addView(mImageView);
    }

    public void commitLayout() {
        mImageView.commitLayout();
    }

    /**
     * mBaseView belongs to BKPinchZoomView; this getter and setBaseView only expose it.
     */
    public BKView getBaseView() {
        return mBaseView;
    }

    public BKGeometry.BKGravity getGravity() {
        return mImageView.getGravity();
    }

    public Drawable getImageDrawable() {
        return mImageView.getImageDrawable();
    }

    public Rect getImageFrame() {
        return mImageView.getImageFrame();
    }

    public BKView.BKContentMode getScaleMode() {
        return mImageView.getScaleMode();
    }

    public boolean isPointInsideImage(Point point) {
        Point p = convertPoint(point, this, mImageView);
        return mImageView.pointInsideImage(p);
    }

    public void lockLayout() {
        mImageView.lockLayout();
    }

    @Override
    public void release() {
        super.release();
        mImageView.release();
    }

    public void setBaseView(BKView view) {
        mBaseView = view;
    }

    public void setGravity(BKGeometry.BKGravity gravity) {
        mImageView.setGravity(gravity);
    }

    public void setImageDrawable(Drawable drawable) {
        mImageView.setImageDrawable(drawable);
    }

    public void setScaleMode(BKView.BKContentMode scaleMode) {
        mImageView.setScaleMode(scaleMode);
    }
}
