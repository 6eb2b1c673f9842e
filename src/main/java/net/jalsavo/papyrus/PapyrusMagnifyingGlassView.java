/*
 * Shows a magnified snapshot of the book's content view near a touch point. The constructor draws
 * the content view once into a bitmap, which MirrorView uses as a clamped shader, so later content
 * changes are not shown by this instance. updateWithViewPoint sets the shape and power, places
 * this view near the view point within the parent's horizontal edges, then tells the mirror which
 * content point to center. changeAlpha sets opacity through a zero-length alpha animation.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BitmapUtils;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusMagnifyingGlassView extends BKView {

    protected PapyrusBookView mBookView;

    private MirrorView mMirrorView;
    private ImageView mBezelView;

    /**
     * Last requested opacity. It is kept here because an alpha animation does not change the
     * view's own alpha property.
     */
    private float mAlpha;

    /**
     * Snapshot of the content view, taken once in the constructor. It is the shader source for
     * MirrorView.
     */
    private Bitmap mCapturedBitmap;
    private Canvas mCapturedCanvas;

    private PapyrusMagnifyingGlassShape mGlassShape;

    private int mCircleImageResID;
    private int mHRectImageResID;
    private int mVRectImageResID;

    private RectF mCirclePadding;
    private RectF mHRectPadding;
    private RectF mVRectPadding;

    private float mVercialRectOffset;

    public PapyrusMagnifyingGlassView(Context context, PapyrusBookView bookView) {
        super(context);

        mBookView = bookView;

        mMirrorView = new MirrorView(getContext(), mBookView);
        this.addView(mMirrorView);


        mBezelView = new ImageView(getContext());
        this.addView(mBezelView);

        mAlpha = 1.0f;
        // Drawing the content view into the bitmap's canvas fills the snapshot before the mirror
        // takes it as its shader.
        mCapturedBitmap = BitmapUtils.createBitmap(mBookView.getContentView(), Bitmap.Config.ARGB_8888);
        mCapturedCanvas = new Canvas(mCapturedBitmap);
        mBookView.getContentView().draw(mCapturedCanvas);
        mMirrorView.setBitmap(mCapturedBitmap);
    }



    /**
     * Finds the bezel drawables by name in the app package; getIdentifier returns 0 for a missing
     * name. Paddings are scaled from dp to pixels by density, so at density 2 the circle's bottom
     * padding becomes 18 px.
     */
    private void init(Context context) {
        Resources resources = this.getResources();
        mCircleImageResID = resources.getIdentifier("magnifying_glass_circle","drawable",  getContext().getPackageName() );
        mHRectImageResID = resources.getIdentifier("magnifying_glass_rect_h","drawable",  getContext().getPackageName() );
        mVRectImageResID = resources.getIdentifier("magnifying_glass_rect_v","drawable",  getContext().getPackageName() );

        float density = resources.getDisplayMetrics().density;

        mCirclePadding = new RectF(3 * density, 2 * density, 3 * density, 9 * density);
        mHRectPadding = new RectF(3 * density, 1 * density, 3 * density, 16 * density);
        mVRectPadding = new RectF(1 * density, 3 * density, 16 * density, 3 * density);
        mVercialRectOffset = 10 * density;
    }

    public void changeAlpha(float alphaValue) {

        // Equal values return early, so repeated calls do not restart the animation.
        if (mAlpha == alphaValue) {
            return;
        } else {
            mAlpha = alphaValue;
        }

        // An animation from and to the same value, with fillAfter set, holds the view at that
        // opacity after it ends.
        Animation newAnimation = new AlphaAnimation(alphaValue, alphaValue);
        newAnimation.setDuration(0);
        newAnimation.setFillAfter(true);
        this.startAnimation(newAnimation);
    }


    public float getAlphaValue() {
        return mAlpha;
    }

    public void updateWithViewPoint(Point mirrorPoint, Point viewPoint, float magnifyingPower, PapyrusMagnifyingGlassShape glassShape) {
        if (mGlassShape != glassShape) {
            mGlassShape = glassShape;
        }

        // A power of 0 or less keeps the mirror's current power, which starts at 1.2.
        if (magnifyingPower > 0) {
            mMirrorView.setMagnifyingPower(magnifyingPower);
        }
        delayedUpdateWithViewPoint(mirrorPoint, viewPoint);
    }


    private void delayedUpdateWithViewPoint(Point mirrorPoint, Point viewPoint) {

        // Starts with the glass centered horizontally on the point and its bottom edge at the
        // point. A point of (300,400) with a 200x100 glass gives x 200 and y 300.
        Rect rect = new Rect(
                viewPoint.x - this.getBounds().width / 2,
                viewPoint.y - this.getBounds().height,
                getBounds().width,
                getBounds().height
        );

        // For the horizontal shape, x is kept within 0 and the parent's right edge. The glass is
        // then raised 20, so the example above ends at y 280, and y is floored at 0.
        if (mGlassShape == PapyrusMagnifyingGlassShape.HORIZONTAL_RECT) {

            if (rect.x < 0) {
                rect.x = 0;
            } else if (rect.getMaxX() > BKView.getFrame((View) getParent()).getMaxX()) {
                rect.x -= rect.getMaxX() - BKView.getFrame((View) getParent()).getMaxX();
            }
            rect.y = rect.y - 20;
            if (rect.y < 0) {
                rect.y = 0;
            }
        } else {

            // Any other shape, including none, shifts the glass a further full width left and half
            // its height down before the same clamping. The example above then gives x 0 and y
            // 350.
            rect.x = rect.x - getBounds().width;
            if (rect.x < 0) {
                rect.x = 0;
            } else if (rect.getMaxX() > BKView.getFrame((View) getParent()).getMaxX()) {
                rect.x -= rect.getMaxX() - BKView.getFrame((View) getParent()).getMaxX();
            }
            rect.y = rect.y + getBounds().height / 2;
            if (rect.y < 0) {
                rect.y = 0;
            }
        }

        setFrame(rect);

        // The frame is set first, so the mirror centers the content point in the new bounds.
        mMirrorView.updateWithMirrorPoint(mirrorPoint);
    }



    public enum PapyrusMagnifyingGlassShape {
        HORIZONTAL_RECT,
        VERTICAL_RECT
    }


    /**
     * Draws the captured bitmap scaled by the magnifying power and shifted so that the mirror
     * point lands at this view's center.
     */
    private class MirrorView extends View {

        private float mRadius;
        private Matrix mMatrix;
        private Paint mPaint;

        protected PapyrusBookView mBookView;
        protected float mMagnifyingPower;
        protected Point mMirrorPoint;

        public MirrorView(Context context, PapyrusBookView bookView) {
            super(context);

            setWillNotDraw(false);
            setBackgroundColor(Color.WHITE);

            mBookView = bookView;
            mMagnifyingPower = 1.2f;
            mMatrix = new Matrix();
            mPaint = new Paint();
        }

        public void setFrame(RectF target) {

        }

        public void setBitmap(Bitmap bitmap) {
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mPaint.setShader(shader);
        }

        public void setMagnifyingPower(float magnifyingPower) {
            mMagnifyingPower = magnifyingPower;
        }


        public void setRadius(float radius) {
            mRadius = radius;

        }

        public void updateWithMirrorPoint(Point mirrorPoint) {
            mMirrorPoint = mirrorPoint;

            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {

            // Nothing is drawn until both a mirror point and the bitmap shader are set.
            if (mMirrorPoint == null || mPaint.getShader() == null) {
                return;
            }

            Point location = getBounds().getCenter();
            float scaleValue = mMagnifyingPower;
            // The offset places the scaled mirror point at the center. With center (100,50), power
            // 2 and point (300,200), the offset is (-500,-350), so content point (300,200) appears
            // at (100,50).
            float x = location.x - ( mMirrorPoint.x * scaleValue);
            float y = location.y - ( mMirrorPoint.y * scaleValue);
            mMatrix.reset();    // reset the matrix to an identity matrix.
            // Scaling comes before translation, so the offset is not itself scaled; reversing the
            // order would move the content away from the center.
            mMatrix.postScale(scaleValue, scaleValue);
            mMatrix.postTranslate(x, y);
            mPaint.getShader().setLocalMatrix(mMatrix);

            canvas.save();
            // The whole view is filled. CLAMP tiling repeats the edge pixels wherever the window
            // extends past the bitmap.
            canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
            canvas.restore();
        }
    }
}
