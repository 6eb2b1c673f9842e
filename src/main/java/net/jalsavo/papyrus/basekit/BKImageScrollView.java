/*
 * Shows one drawable inside a zoomable, scrollable area, built as an image view nested in a scroll
 * view that this view owns. Layout runs through layoutImageView, which does several things in
 * order. It sizes the image view from the scale mode and the actual-mode cap, sets the scroll
 * content size, recomputes the zoom limits from the image's natural width, reapplies the stored
 * zoom and optionally centers the image. The scale-mode, alignment, actual-mode and image setters,
 * and size changes, start that path unless lockLayout is in effect; commitLayout runs it once and
 * then unlocks. Zoom events from the scroll view update the stored zoom, re-center the image and
 * are forwarded to an optional Delegate, while a double tap passes a point to the zoomToPoint
 * hook.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BKImageScrollView extends BKView implements BKScrollView.Delegate, GestureRecognizer.Delegate {

    protected BKScrollView mScrollView;
    protected BKImageView mImageView;

    private BKContentMode mScaleMode;
    private boolean mCenterAlign;
    /**
     * Multiplier on the ratio of the image's natural width to the image view's width; 0 selects a
     * default of 2 in setMaximumImageScale.
     */
    private float mMaximumImageScale;
    /**
     * Same ratio multiplier for the lower zoom limit; 0 selects a limit of 1 in
     * setMinimumImageScale.
     */
    private float mMinimumImageScale;
    /**
     * Zoom reapplied after each relayout; kept current by setZoomScale and by
     * scrollViewDidEndZooming.
     */
    protected float mZoomScale;
    private boolean mZoomable;
    private boolean mActualMode;
    /**
     * While true, the setters and size changes skip layoutImageView; commitLayout clears it.
     */
    protected boolean mLockLayout;

    private Delegate mDelegate;

    /**
     * Receives zoom events forwarded from the inner scroll view; each callback is skipped while no
     * delegate is set.
     */
    public interface Delegate {
        public void imageScrollViewWillBeginZooming(BKImageScrollView imageScrollView);
        public void imageScrollViewDidEndZooming(BKImageScrollView imageScrollView, float scale);
        public void imageScrollViewDidZoom(BKImageScrollView imageScrollView);
    }

    /**
     * Keeps the image's aspect ratio and grows it until it covers the rect. For a 300x400 rect and
     * a 600x300 image, the ratio is 2 and the height-matched width of 800 already covers 300, so
     * the result is 800x400.
     */
    static Size getSizeAspectFill(final Rect fromRect, final Size toSize) {
        float mx = toSize.width / toSize.height;
        float my = fromRect.height;
        float mw = my * mx;
        if (mw < fromRect.width) {
            mw = fromRect.width;
            my = mw / mx;
        }
        return new Size(mw, my);
    }

    /**
     * Keeps the image's aspect ratio and shrinks it until it fits inside the rect. For the same
     * 300x400 rect and 600x300 image, the width of 800 exceeds 300, so the width becomes 300 and
     * the height 150.
     */
    static Size getSizeAspectFit(final Rect fromRect, final Size toSize) {
        float mx = toSize.width / toSize.height;
        float my = fromRect.height;
        float mw = my * mx;
        if (mw > fromRect.width) {
            mw = fromRect.width;
            my = mw / mx;
        }
        return new Size(mw, my);
    }

    public BKImageScrollView(final Context context) {
        super(context);
    }

    public BKImageScrollView(final Context context, final Rect frame) {
        super(context, frame);
    }

    public BKImageScrollView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public BKImageScrollView(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
    }

    protected void initAttributes() {
        super.initAttributes();

        this.setBackgroundColor(Color.TRANSPARENT);
        this.setEnabled(true);
        this.setUserInteractionEnabled(true);
        this.setUserInteractionEnabled(true);

        // The default CENTER mode falls through to the natural image size in
        // getImageSizeForScaleMode.
        mScaleMode = BKContentMode.CENTER;
        mCenterAlign = true;
        mMaximumImageScale = 0.0f;
        mMinimumImageScale = 0.0f;
        mZoomScale = 1.0f;
        mZoomable = true;

        initTapRecognizer();
    }

    protected void initSubviews() {
        super.initSubviews();

        mScrollView = new BKScrollView(this.getContext(), this.getBounds());
        mScrollView.setAutoresizingMask(18);
        mScrollView.setBackgroundColor(Color.TRANSPARENT);
        mScrollView.setDelegate(this);
        mScrollView.setPagingEnabled(false);
        mScrollView.setBounces(true);
        mScrollView.setBouncesZoom(true);
        mScrollView.setShowsHorizontalScrollIndicator(true);
        mScrollView.setShowsVerticalScrollIndicator(true);
        this.addView(mScrollView);

        // Starts with an empty frame; layoutImageView gives it its real size once a drawable is
        // set.
        mImageView = new BKImageView(this.getContext(), new Rect(0, 0, 0, 0));
        mImageView.setAutoresizingMask(0);
        mImageView.setBackgroundColor(Color.TRANSPARENT);
        mImageView.setScaleMode(BKContentMode.FILL);
        mScrollView.addView(mImageView);
    }

    private void initTapRecognizer() {
        TapGestureRecognizer tapRecognizer = new TapGestureRecognizer();
        // The action string must match the public method's name for the tap to reach it.
        tapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        tapRecognizer.setDelegate(this);
        tapRecognizer.setNumberOfTapsRequired(2);
        this.addGestureRecognizer(tapRecognizer);
    }

    @Override
    protected void didChangeSize(final Size size) {
        super.didChangeSize(size);
        // Without a drawable there is no natural size to lay out from, so a resize keeps the old
        // frame.
        if (mImageView.getImageDrawable() != null && !mLockLayout) {
            this.layoutImageView();
        }
    }

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(final GestureRecognizer sender, final MotionEvent event) {
        return true;
    }

    // Invoked by name from the tap recognizer
    public void didTapWithGestureRecognizer(final GestureRecognizer sender) {
        if (mZoomable) {
            Point point = sender.getLocationInView(mImageView);
            this.zoomToPoint(point);
        }
    }

    /**
     * Empty here, so a double tap has no visible effect unless a subclass overrides this.
     */
    protected void zoomToPoint(final Point point) {
    }

    public void setDelegate(final Delegate delegate) {
        mDelegate = delegate;
    }

    public BKContentMode getScaleMode() {
        return mScaleMode;
    }

    public boolean isCenterAlign() {
        return mCenterAlign;
    }

    public float getMaximumImageScale() {
        return mMaximumImageScale;
    }

    public float getMinimumImageScale() {
        return mMinimumImageScale;
    }

    public float getZoomScale() {
        return mZoomScale;
    }

    public boolean isZoomable() {
        return mZoomable;
    }

    public boolean isActualMode() {
        return mActualMode;
    }

    public boolean bounces() {
        return mScrollView.bounces();
    }

    public boolean bouncesZoom() {
        return mScrollView.bouncesZoom();
    }

    /**
     * Reports only the horizontal flag; setShowsScrollIndicator keeps both flags equal.
     */
    public boolean showsScrollIndicator() {
        return mScrollView.showsHorizontalScrollIndicator();
    }

    /**
     * Image rect as currently visible: the image view's origin shifted back by the scroll offset,
     * using the image view's bounds size.
     */
    public Rect getImageFrame() {
        float originX = mImageView.getOrigin().x - mScrollView.getContentOffset().x;
        float originY = mImageView.getOrigin().y - mScrollView.getContentOffset().y;
        float sizeW = mImageView.getBounds().width;
        float sizeH = mImageView.getBounds().height;
        return new Rect(originX, originY, sizeW, sizeH);
    }

    public Point getContentOffset() {
        return mScrollView.getContentOffset();
    }

    public Drawable getImageDrawable() {
        return mImageView.getImageDrawable();
    }

    public void setScaleMode(final BKContentMode scaleMode) {
        mScaleMode = scaleMode;
        if (mImageView.getImageDrawable() != null && !mLockLayout) {
            this.layoutImageView();
        }
    }

    public void setCenterAlign(final boolean centerAlign) {
        mCenterAlign = centerAlign;
        if (mImageView.getImageDrawable() != null && !mLockLayout) {
            this.layoutImageView();
        }
    }

    /**
     * Ratio of natural width to image view width, times the multiplier, and never below 1. For a
     * 1200-wide image in a 300-wide view with a multiplier of 1.5, the limit is 4 × 1.5 = 6; with
     * 0 it is 4 × 2 = 8. This is not gated by lockLayout.
     */
    public void setMaximumImageScale(final float maximumImageScale) {
        mMaximumImageScale = maximumImageScale;
        if (mImageView.getImageDrawable() != null) {
            Drawable drawable = mImageView.getImageDrawable();
            float maximumZoomScale = ImageUtils.getImageSize(drawable).width / mImageView.getBounds().width;
            maximumZoomScale *= mMaximumImageScale;
            if (maximumZoomScale == 0.0f) {
                maximumZoomScale = ImageUtils.getImageSize(drawable).width / mImageView.getBounds().width;
                maximumZoomScale *= 2.0f;
            }
            maximumZoomScale = Math.max(maximumZoomScale, 1.0f);
            mScrollView.setMaximumZoomScale(maximumZoomScale);
        }
    }

    /**
     * Same ratio times the multiplier, clamped to at most 1, so the user can never be forced above
     * the laid-out size. For 1200/300 with a multiplier of 0.1 the limit is 0.4; a product of 0
     * gives 1.
     */
    public void setMinimumImageScale(final float minimumImageScale) {
        mMinimumImageScale = minimumImageScale;
        if (mImageView.getImageDrawable() != null) {
            Drawable drawable = mImageView.getImageDrawable();
            float minimumZoomScale = ImageUtils.getImageSize(drawable).width / mImageView.getBounds().width;
            minimumZoomScale *= mMinimumImageScale;
            if (minimumZoomScale == 0.0f) {
                minimumZoomScale = 1.0f;
            }
            minimumZoomScale = Math.min(minimumZoomScale, 1.0f);
            mScrollView.setMinimumZoomScale(minimumZoomScale);
        }
    }

    public void setContentOffset(final Point contentOffset) {
        mScrollView.setContentOffset(contentOffset);
    }

    public void setBounces(final boolean bounces) {
        mScrollView.setBounces(bounces);
    }

    public void setBouncesZoom(final boolean bouncesZoom) {
        mScrollView.setBouncesZoom(bouncesZoom);
    }

    public void setShowsScrollIndicator(final boolean showsScrollIndicator) {
        mScrollView.setShowsHorizontalScrollIndicator(showsScrollIndicator);
        mScrollView.setShowsVerticalScrollIndicator(showsScrollIndicator);
    }

    public void setZoomScale(final float zoomScale) {
        mZoomScale = zoomScale;
        // Applied immediately and also remembered, so the next layoutImageView restores it.
        mScrollView.setZoomScale(mZoomScale);
    }

    public void setZoomable(final boolean zoomable) {
        // Only read by didTapWithGestureRecognizer in this class.
        mZoomable = zoomable;
    }

    public void setActualMode(final boolean actualMode) {
        mActualMode = actualMode;
        if (mImageView.getImageDrawable() != null && !mLockLayout) {
            this.layoutImageView();
        }
    }

    public void setImageDrawable(final Drawable drawable) {
        // A null drawable skips layout, leaving the previous frame in place.
        mImageView.setImageDrawable(drawable);
        if (mImageView.getImageDrawable() != null && !mLockLayout) {
            this.layoutImageView();
        }
    }

    protected Size getImageSizeForScaleMode(BKContentMode scaleMode) {
        Size size;

        if (scaleMode == BKContentMode.FIT) {
            size = getSizeAspectFit(this.getBounds(), ImageUtils.getImageSize(mImageView.getImageDrawable()));
        }
        else if (scaleMode == BKContentMode.FILL) {
            size = getSizeAspectFill(this.getBounds(), ImageUtils.getImageSize(mImageView.getImageDrawable()));
        }
        else if (scaleMode == BKContentMode.SCALE) {
            // Stretches to the view bounds without keeping the aspect ratio.
            size = this.getBounds().size();
        }
        else {
            size = ImageUtils.getImageSize(mImageView.getImageDrawable());
        }

        return size;
    }

    protected Rect getImageFrameForScaleMode(BKContentMode scaleMode) {
        Size size = this.getImageSizeForScaleMode(scaleMode);
        // Actual mode stops the image from being enlarged past its natural width: a 400x300 image
        // fitted into 1000x800 becomes 1000x750 and is then replaced by 400x300.
        if (mActualMode) {
            if (size.width > ImageUtils.getImageSize(mImageView.getImageDrawable()).width) {
                size = ImageUtils.getImageSize(mImageView.getImageDrawable());
            }
        }

        return new Rect(size);
    }

    protected void layoutImageView() {
        // The frame and content size are set at unit zoom, and the stored zoom is reapplied
        // afterwards.
        mScrollView.setZoomScale(1.0f);
        Rect imageFrame = this.getImageFrameForScaleMode(mScaleMode);
        mImageView.setFrame(imageFrame);
        mScrollView.setContentSize(mImageView.getBounds().size());

        // Both limits divide by the image view's width, so they must be recomputed after setFrame.
        this.setMaximumImageScale(mMaximumImageScale);
        this.setMinimumImageScale(mMinimumImageScale);
        mScrollView.setZoomScale(mZoomScale);
        mScrollView.setContentOffset(new Point(0, 0));
        if (mCenterAlign) {
            this.scrollImageToCenter();
        }
    }

    /**
     * Pairs with lockLayout: changes made in between trigger one layout here instead of one per
     * setter, and the lock is then released.
     */
    public void commitLayout() {
        if (mImageView.getImageDrawable() != null) {
            this.layoutImageView();
        }
        mLockLayout = false;
    }

    public void lockLayout() {
        mLockLayout = true;
    }

    /**
     * Centers the image view inside the larger of the view and the content, then scrolls to half
     * the overflow. For a 300x400 view and 600x200 content, the center is (300, 200) and the
     * offset (150, 0), so the image is vertically centered and scrolled to its horizontal middle.
     */
    public void scrollImageToCenter() {
        Size viewSize = mScrollView.getBounds().size();
        Size contentSize = mScrollView.getContentSize();

        float cx = Math.max(viewSize.width, contentSize.width) / 2;
        float cy = Math.max(viewSize.height, contentSize.height) / 2;
        mImageView.setCenter(new Point(cx, cy));

        cx = contentSize.width > viewSize.width ? (contentSize.width - viewSize.width) / 2 : 0;
        cy = contentSize.height > viewSize.height ? (contentSize.height - viewSize.height) / 2 : 0;
        mScrollView.setContentOffset(new Point(cx, cy));
    }

    /**
     * Passes the far-right x and the vertical middle to setRight, then scrolls fully right: with a
     * 300-wide view and 600-wide content, the x offset is 300.
     */
    public void rightImage() {
        Size viewSize = mScrollView.getBounds().size();
        Size contentSize = mScrollView.getContentSize();

        float cx = Math.max(viewSize.width, contentSize.width);
        float cy = Math.max(viewSize.height, contentSize.height) / 2;
        mImageView.setRight(new Point(cx, cy));

        cx = contentSize.width > viewSize.width ? contentSize.width - viewSize.width : 0;
        cy = contentSize.height > viewSize.height ? (contentSize.height - viewSize.height) / 2 : 0;
        mScrollView.setContentOffset(new Point(cx, cy));
    }

    /**
     * Mirror of rightImage: aligns to x 0 and scrolls to x 0, keeping the vertical centering.
     */
    public void leftImage() {
        Size viewSize = mScrollView.getBounds().size();
        Size contentSize = mScrollView.getContentSize();

        float cx = 0;
        float cy = Math.max(viewSize.height, contentSize.height) / 2;
        mImageView.setLeft(new Point(cx, cy));

        cx = 0;
        cy = contentSize.height > viewSize.height ? (contentSize.height - viewSize.height) / 2 : 0;
        mScrollView.setContentOffset(new Point(cx, cy));
    }

    /**
     * The offset that shows the image's bottom edge is the image height minus the view height. It
     * is applied only when that exceeds one view height: with a 400-high view, a 1000-high image
     * scrolls to 600, while a 700-high image does not move. The x offset taken is the image
     * origin's x, not the current scroll x.
     */
    public void scrollToBottom() {
        float ox = mImageView.getOrigin().x;
        float oy = mImageView.getBounds().height - mScrollView.getBounds().height;
        if (oy > mScrollView.getBounds().height) {
            mScrollView.setContentOffset(new Point(ox, oy));
        }
    }

    /**
     * The point is compared against the scroll-adjusted rect from getImageFrame.
     */
    public boolean pointInsideImage(final Point point) {
        return this.getImageFrame().contains(point);
    }

    //
    // ScrollView Delegate
    //

    public View getViewForZoomingInScrollView(final BKScrollViewBase scrollView) {
        return null;
    }

    /**
     * The scrolling callbacks below have no behavior in this class.
     */
    public void scrollViewWillBeginDragging(final BKScrollViewBase scrollView) {
    }

    public void scrollViewDidEndDragging(final BKScrollViewBase scrollView, boolean decelerate) {
    }

    public void scrollViewWillBeginDeceleration(final BKScrollViewBase scrollView) {
    }

    public void scrollViewDidEndDecelerating(final BKScrollViewBase scrollView) {
    }

    public void scrollViewDidEndScrollingAnimation(final BKScrollViewBase scrollView) {
    }

    public void scrollViewDidScroll(final BKScrollViewBase scrollView) {
    }

    public void scrollViewWillBeginZooming(final BKScrollViewBase scrollView, final View view) {
        if (mDelegate != null) {
            mDelegate.imageScrollViewWillBeginZooming(this);
        }
    }

    public void scrollViewDidEndZooming(final BKScrollViewBase scrollView, final View view, float scale) {
        // Recording the gesture's final scale lets a later relayout restore the user's zoom rather
        // than an older value.
        mZoomScale = scale;
        if (mDelegate != null) {
            mDelegate.imageScrollViewDidEndZooming(this, scale);
        }
    }

    public void scrollViewDidZoom(final BKScrollViewBase scrollView) {
        // Re-centering runs on every zoom step and before the delegate is told, so the delegate
        // sees the centered position.
        if (mCenterAlign) {
            this.scrollImageToCenter();
        }
        if (mDelegate != null) {
            mDelegate.imageScrollViewDidZoom(this);
        }
    }
}
