/*
 * Displays a drawable inside a clipping mask view and sizes and places both from a scale mode, a
 * gravity and an actual-size cap. Every setter, and layoutSubviews, funnels into layoutImageView
 * unless lockLayout has been called; commitLayout clears the lock and lays out once.
 * layoutImageView picks an image size, clips it to this view's bounds to get the mask frame, then
 * offsets the image inside the mask so any overflow is aligned by gravity. zoomTo scales the view,
 * the enclosing scroll view's content and the image matrix from the first laid-out frame.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BKImageView extends BKView {

    /**
     * Zero-sized until the first layout that has a drawable; zoomTo scales from this frame.
     */
    private Rect mOriginalFrame;
    private android.widget.ImageView mImageView;
    private BKView.BKContentMode mScaleMode;
    private BKGeometry.BKGravity mGravity;
    private boolean mFloating;
    private boolean mActualMode;
    /**
     * While true, setters only store their value; commitLayout does the deferred layout.
     */
    private boolean mLockLayout;
    /**
     * Visible image area and clip for mImageView; border width, color and corner radius are
     * forwarded to it.
     */
    private BKView mMaskView;

    private Matrix mZoomMatrix;

    static public void setImageDrawable(android.widget.ImageView imageView, Drawable drawable, int[] attrs) {
    }

    public BKImageView(Context context) {
        super(context);
    }

    public BKImageView(Context context, Rect frame) {
        super(context, frame);
    }

    public void setImageDrawable(Drawable drawable) {
        mImageView.setImageDrawable(drawable);

        if (mImageView.getDrawable() != null && !mLockLayout) {
            layoutImageView();
        }
    }

    public BKImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void floatRandomly() {
    }

    /**
     * Places the image relative to the mask's bounds, so offsets can be negative. For example, a
     * mask of 100x50 and an image of 200x50 give x = -50 when centered, 0 for left gravity and
     * -100 for right gravity, which hides the overflow on the opposite side.
     */
    private Rect getImageFrameForImageSize(Size imageSize, BKGeometry.BKGravity gravity) {
        float localX = (mMaskView.getBounds().width - imageSize.width) / 2;
        float localY = (mMaskView.getBounds().height - imageSize.height) / 2;
        float localWidth = imageSize.width;
        float localHeight = imageSize.height;

        if (BKGeometry.BKGravity.isLeft(gravity)) {
            localX = 0;
        } else if (BKGeometry.BKGravity.isRight(gravity)) {
            localX = mMaskView.getBounds().width - imageSize.width;
        }

        if (BKGeometry.BKGravity.isTop(gravity)) {
            localY = 0;
        } else if (BKGeometry.BKGravity.isBottom(gravity)) {
            localY = mMaskView.getBounds().height - imageSize.height;
        }

        return new Rect(localX, localY, localWidth, localHeight);
    }

    /**
     * AUTOMATIC fills when the bounds and the image share an orientation and fits otherwise. SCALE
     * stretches to the bounds, and any other mode keeps the drawable's own size.
     */
    private Size getImageSizeForScaleMode(BKContentMode scaleMode) {
        Size imageSize;

        if (scaleMode == BKContentMode.AUTOMATIC) {
            if (getBounds().size().hasSameOrientation(ImageUtils.getImageSize(mImageView.getDrawable()))) {
                imageSize = getSizeAspectFill(getBounds(), ImageUtils.getImageSize(mImageView.getDrawable()));
            } else {
                imageSize = getSizeAspectFit(getBounds(), ImageUtils.getImageSize(mImageView.getDrawable()));
            }
        } else if (scaleMode == BKContentMode.FIT) {
            imageSize = getSizeAspectFit(getBounds(), ImageUtils.getImageSize(mImageView.getDrawable()));
        } else if (scaleMode == BKContentMode.FILL) {
            imageSize = getSizeAspectFill(getBounds(), ImageUtils.getImageSize(mImageView.getDrawable()));
        } else if (scaleMode == BKContentMode.SCALE) {
            imageSize = getBounds().size();
        } else {
            imageSize = ImageUtils.getImageSize(mImageView.getDrawable());
        }

        return imageSize;
    }

    /**
     * The mask is the image size clamped to this view's bounds, then aligned by gravity. For
     * example, bounds of 100x100 and an image of 200x50 give a 100x50 mask at (0, 25) when
     * centered.
     */
    private Rect getMaskFrameForImageSize(Size imageSize, BKGeometry.BKGravity gravity) {
        float localWidth = Math.min(imageSize.width, getBounds().width);
        float localHeight = Math.min(imageSize.height, getBounds().height);
        float localX = (getBounds().width - localWidth) / 2;
        float localY = (getBounds().height - localHeight) / 2;

        if (BKGeometry.BKGravity.isLeft(gravity)) {
            localX = 0;
        } else if (BKGeometry.BKGravity.isRight(gravity)) {
            localX = getBounds().width - localWidth;
        }

        if (BKGeometry.BKGravity.isTop(gravity)) {
            localY = 0;
        } else if (BKGeometry.BKGravity.isBottom(gravity)) {
            localY = getBounds().height - localHeight;
        }

        return new Rect(localX, localY, localWidth, localHeight);
    }

    private float getRandomDistance() {
        return 0;
    }

    /**
     * Starts from the container height and widens when that leaves a gap. For example, a 100x50
     * container and a square image give width 50, which is below 100, so the result is 100x100 and
     * overflows vertically.
     */
    static public Size getSizeAspectFill(Rect containerRect, Size imageSize) {
        float ratio = imageSize.width / imageSize.height;
        float width = containerRect.height * ratio;
        float height = containerRect.height;

        if (width < containerRect.width) {
            width = containerRect.width;
            height = width / ratio;
        }

        return new Size(width, height);
    }

    /**
     * Starts from the container height and narrows when that overflows. For example, a 100x100
     * container and a 200x100 image (ratio 2) give width 200, which is above 100, so the result is
     * 100x50.
     */
    static public Size getSizeAspectFit(Rect containerRect, Size imageSize) {
        float ratio = imageSize.width / imageSize.height;
        float width = containerRect.height * ratio;
        float height = containerRect.height;

        if (width > containerRect.width) {
            width = containerRect.width;
            height = width / ratio;
        }

        return new Size(width, height);
    }

    private void layoutImageView() {
        Size imageSize;

        imageSize = getImageSizeForScaleMode(mScaleMode);

        // Actual mode blocks upscaling: when the computed width exceeds the drawable's width, the
        // drawable's own size is used for both dimensions.
        if (mActualMode && imageSize.width > ImageUtils.getImageSize(mImageView.getDrawable()).width) {
            imageSize = ImageUtils.getImageSize(mImageView.getDrawable());
        }

        // A ColorDrawable has no meaningful image size, so it always covers the whole bounds.
        if (mImageView.getDrawable() instanceof ColorDrawable) {
            imageSize = getBounds().size();
        }

        mMaskView.setFrame(getMaskFrameForImageSize(imageSize, mGravity));
        BKView.setFrame(mImageView, getImageFrameForImageSize(imageSize, mGravity));
        // Clears any transform so the new frame is applied unscaled.
        BKView.setTransform(mImageView, AffineTransform.identity());

        // Remember the first laid-out frame as the base for zooming
        if (mOriginalFrame.width == 0 && mOriginalFrame.height == 0) {
            mOriginalFrame = getFrame();
        }

        if (mFloating) {
            floatRandomly();
        }
    }

    /**
     * Lays out before clearing the lock; layoutImageView does not consult the lock itself.
     */
    public void commitLayout() {
        if (mImageView.getDrawable() != null) {
            layoutImageView();
        }

        mLockLayout = false;
    }

    @Override
    public int getBorderColor() {
        return mMaskView.getBorderColor();
    }

    @Override
    public float getBorderWidth() {
        return mMaskView.getBorderWidth();
    }

    @Override
    public float getCornerRadius() {
        return mMaskView.getCornerRadius();
    }

    public BKGeometry.BKGravity getGravity() {
        return mGravity;
    }

    public Drawable getImageDrawable() {
        return mImageView.getDrawable();
    }

    /**
     * Returns the mask frame, which is the visible part of the image in this view's coordinates.
     */
    public Rect getImageFrame() {
        return mMaskView.getFrame();
    }

    public BKView.BKContentMode getScaleMode() {
        return mScaleMode;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        setBackgroundColor(0);
        setUserInteractionEnabled(false);

        // Defaults are stretch-to-bounds and centered.
        mScaleMode = BKContentMode.SCALE;
        mGravity = BKGeometry.BKGravity.Center;
        mOriginalFrame = new Rect(0, 0, 0, 0);
        mZoomMatrix = new Matrix();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // Autoresizing is cleared on both subviews; their frames are set explicitly by
        // layoutImageView.
        mMaskView = new BKView(getContext());
        mMaskView.setAutoresizingMask(0);
        mMaskView.setBackgroundColor(0);
        mMaskView.setUserInteractionEnabled(false);
        addView(mMaskView);

        mImageView = new android.widget.ImageView(getContext());
        BKView.setAutoresizingMask(mImageView, 0);
        mImageView.setBackgroundColor(0);
        // FIT_XY stretches the drawable to whatever frame layoutImageView assigns, so the frame
        // alone controls the image size.
        mImageView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
        mMaskView.addView(mImageView);
    }

    public boolean isActualMode() {
        return mActualMode;
    }

    public boolean isFloating() {
        return mFloating;
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        if (mImageView.getDrawable() != null) {
            if (!mLockLayout) {
                layoutImageView();
            }
        }
    }

    public void lockLayout() {
        mLockLayout = true;
    }

    /**
     * Uses the mask frame, so points in the empty margins around a fitted image, or outside the
     * clipped area, return false.
     */
    public boolean pointInsideImage(Point location) {
        return mMaskView.getFrame().contains(location);
    }

    public void setActualMode(boolean actualMode) {
        mActualMode = actualMode;

        if (mImageView.getDrawable() != null) {
            if (!mLockLayout) {
                layoutImageView();
            }
        }
    }

    @Override
    public void setBorderColor(int color) {
        mMaskView.setBorderColor(color);
    }

    @Override
    public void setBorderWidth(float borderWidth) {
        mMaskView.setBorderWidth(borderWidth);
    }

    @Override
    public void setCornerRadius(float cornerRadius) {
        mMaskView.setCornerRadius(cornerRadius);
    }

    public void setFloating(boolean floating) {
        mFloating = floating;

        if (mImageView.getDrawable() != null) {
            if (!mLockLayout) {
                layoutImageView();
            }
        }
    }

    public void setGravity(BKGeometry.BKGravity gravity) {
        mGravity = gravity;

        if (mImageView.getDrawable() != null) {
            if (!mLockLayout) {
                layoutImageView();
            }
        }
    }

    public void setScaleMode(BKContentMode scaleMode) {
        mScaleMode = scaleMode;

        if (mImageView.getDrawable() != null) {
            if (!mLockLayout) {
                layoutImageView();
            }
        }
    }

    /**
     * Keeps the touched point at the same relative position while the content grows. For example,
     * with an original width of 200, viewScale 2 and a touch at half the content width (ratioX
     * 0.5), the content becomes 400 wide and the offset is 200 * 1 * 0.5 = 100.
     */
    public void zoomTo(float viewScale, float[] location, BKScrollView scrollView) {
        float locationX, locationY;
        float contentLocationX, contentLocationY;
        float ratioX, ratioY; // [0..1]
        float contentOffsetX, contentOffsetY;
        float imageWidth, imageHeight;

        if (mImageView.getDrawable() != null) {
            // The image matrix is only honored by the MATRIX scale type, so the switch is needed
            // before setImageMatrix.
            if (mImageView.getScaleType() != android.widget.ImageView.ScaleType.MATRIX) {
                mImageView.setScaleType(android.widget.ImageView.ScaleType.MATRIX);
            }

            // Touch coordinates are made relative to this view's origin and clamped to its bounds
            // before the scroll offset is added.
            locationX = Math.min(Math.max(location[0] - getOrigin().x, 0), getBounds().width);
            locationY = Math.min(Math.max(location[1] - getOrigin().y, 0), getBounds().height);
            contentLocationX = locationX + scrollView.getContentOffset().x;
            contentLocationY = locationY + scrollView.getContentOffset().y;
            // The ratio is capped at 1 so the offset never passes the added size.
            ratioX = Math.min((contentLocationX / scrollView.getContentSize().width), 1.0f);
            ratioY = Math.min((contentLocationY / scrollView.getContentSize().height), 1.0f);
            contentOffsetX = mOriginalFrame.width * (viewScale - 1) * ratioX;
            contentOffsetY = mOriginalFrame.height * (viewScale - 1) * ratioY;

            scrollView.getContentSize().width = mOriginalFrame.width * viewScale;
            scrollView.getContentSize().height = mOriginalFrame.height * viewScale;
            scrollView.setContentOffset(new Point(contentOffsetX, contentOffsetY));

            // Grows the frame symmetrically around the original frame, with the origin clamped at
            // 0.
            setFrame(new Rect(
                    Math.max(mOriginalFrame.x - ((mOriginalFrame.width * (viewScale - 1)) / 2), 0),
                    Math.max(mOriginalFrame.y - ((mOriginalFrame.height * (viewScale - 1)) / 2), 0),
                    mOriginalFrame.width * viewScale,
                    mOriginalFrame.height * viewScale));

            imageWidth = mImageView.getDrawable().getIntrinsicWidth();
            imageHeight = mImageView.getDrawable().getIntrinsicHeight();

            Rect localFrame = mOriginalFrame;

            // The matrix scale maps the intrinsic drawable size onto the original frame, then
            // multiplies by viewScale. For example, an original width of 200, an intrinsic width
            // of 400 and viewScale 2 give a horizontal scale of 1.0.
            float scaleH = localFrame.width / imageWidth;
            float scaleV = localFrame.height / imageHeight;

            mZoomMatrix.reset();
            mZoomMatrix.postScale(scaleH * viewScale, scaleV * viewScale);
            mImageView.setImageMatrix(mZoomMatrix);

            BKView.requestLayout(scrollView);
        }
    }
}
