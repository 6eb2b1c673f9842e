/*
 * Horizontal seek-bar-based progress view that positions itself by an explicit frame rect and
 * draws a two-layer track and fill image. Frame setters call changeLayout, which lays the view out
 * at once and records a pending frame that getFrame returns until onLayout stores the real bounds
 * in mFrame and clears it. The first global layout runs layoutSubviews, which builds the scaled
 * track and progress bitmaps; later size changes repeat that build only after that first pass.
 * Progress is kept as a float and mapped onto the bar's 0–1000 integer range, and visibility and
 * alpha changes go through BKView's shared visibility map and BKAnimator when it is ready.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BKProgressView extends SeekBar implements BKViewBase {
    /**
     * Last laid-out frame in parent pixels; onLayout overwrites it and getFrame falls back to it
     * when no change is pending.
     */
    private Rect mFrame = new Rect(0, 0, 0, 0);
    private boolean mUserInteractionEnabled = true;
    /**
     * Set by onSizeChanged and cleared at the end of each onLayout, so only a layout that follows
     * a size change rebuilds the drawables.
     */
    private boolean mSizeChanged;
    /**
     * Becomes true after the first global layout; before that, onLayout leaves drawable building
     * to the global layout listener.
     */
    private boolean mGlobalLayout;
    /**
     * Once layoutSubviews has run, the image setters rebuild the progress drawable immediately
     * instead of waiting for a layout.
     */
    private boolean mLayoutDone;
    /**
     * Progress as the caller gave it, before scaling to the integer range.
     */
    private float mProgress = 0;
    /**
     * Frame requested by changeLayout but not yet confirmed by onLayout.
     */
    private Rect mFrameToChange;

    /**
     * Track and fill images, each wrapped in a single wildcard state so they draw the same in
     * every state.
     */
    private StateListDrawable mTrackImage;
    private StateListDrawable mProgressImage;

    /**
     * Keeps the autoresizing mask of the current BK layout params, if any, so moving or resizing
     * the view does not reset it.
     */
    protected void setLayoutParams(Rect frame) {
        BKView.BKLayoutParams params = new BKView.BKLayoutParams(frame);
        if (getLayoutParams() instanceof BKView.BKLayoutParams) {
            BKView.BKLayoutParams oldParams = (BKView.BKLayoutParams) getLayoutParams();
            params.autoresizingMask = oldParams.autoresizingMask;
        }
        setLayoutParams(params);
    }

    protected void setLayoutParams(Point origin, Size size) {
        BKView.BKLayoutParams params = new BKView.BKLayoutParams(origin, size);
        if (getLayoutParams() instanceof BKView.BKLayoutParams) {
            BKView.BKLayoutParams oldParams = (BKView.BKLayoutParams) getLayoutParams();
            params.autoresizingMask = oldParams.autoresizingMask;
        }
        setLayoutParams(params);
    }

    /**
     * Code-created views get their default images, global layout hook and init callbacks right
     * away, since no inflation pass follows.
     */
    public BKProgressView(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);

        onCreateView(null);
        enableGlobalLayout();
        initAttributes();
        initSubviews();
    }

    public BKProgressView(Context context, Rect frame) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        mFrame = frame;

        setLayoutParams(new BKView.BKLayoutParams(mFrame));

        onCreateView(null);
        enableGlobalLayout();
        initAttributes();
        initSubviews();
    }

    /**
     * Inflated views read their frame from the XML layout attributes; initAttributes and
     * initSubviews are deferred to onFinishInflate.
     */
    public BKProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFrame = getLayoutFrame(context, attrs);

        setLayoutParams(new BKView.BKLayoutParams(getContext(), attrs));
        onCreateView(attrs);
        enableGlobalLayout();
    }

    /**
     * Unlike the two-argument form this does not register the global layout listener here;
     * onFinishInflate does that for inflated views.
     */
    public BKProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mFrame = getLayoutFrame(context, attrs);

        setLayoutParams(new BKView.BKLayoutParams(getContext(), attrs));
        onCreateView(attrs);
    }

    private int mBackgroundColor;
    private float mBorderWidth;
    private int mBorderColor;
    private float mCornerRadius;

    /**
     * With a border or rounded corners the color goes into a rebuilt GradientDrawable, because a
     * plain color background would discard the border and radius.
     */
    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
        else {
            super.setBackgroundColor(color);
        }
    }
    public int getBorderColor() { return mBorderColor; }
    public void setBorderColor(int value) {
        mBorderColor = value;
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }
    public float getBorderWidth() { return mBorderWidth; }
    /**
     * Dropping the width to zero with no corner radius reverts to a plain color background, but
     * only if a border was showing before.
     */
    public void setBorderWidth(float value) {
        float oldBorderWidth = mBorderWidth;
        mBorderWidth = value;
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
        else if (oldBorderWidth > 0) {
            super.setBackgroundColor(mBackgroundColor);
        }
    }
    public float getCornerRadius() { return mCornerRadius; }
    public void setCornerRadius(float value) {
        mCornerRadius = value;
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }



    public boolean isUserInteractionEnabled() { return mUserInteractionEnabled; }
    public void setUserInteractionEnabled(boolean value) { mUserInteractionEnabled = value; }


    @Override
    public void release() {
    }

    protected void initAttributes() {
    }

    protected void initSubviews() {
    }

    public int getAutoresizingMask() {
        if (getLayoutParams() instanceof BKView.BKLayoutParams) {
            return ((BKView.BKLayoutParams) getLayoutParams()).autoresizingMask;
        }
        else {
            return 0;
        }
    }

    public void setAutoresizingMask(int value) {
        if (!(getLayoutParams() instanceof BKView.BKLayoutParams)) {
            Rect frame = new Rect(0, 0, 0, 0);
            setLayoutParams(new BKView.BKLayoutParams(frame));
        }
        ((BKView.BKLayoutParams) getLayoutParams()).autoresizingMask = value;
    }

    public void removeFromSuperview() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    /**
     * Returning false leaves every touch unconsumed, so the seek bar never responds to dragging.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The same hook runs on both attach and detach so subclasses can react to either.
        didMoveToSuperview();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        didMoveToSuperview();
    }

    protected void didMoveToSuperview() {
    }

    /**
     * Reads layout_x, layout_y, layout_width and layout_height in pixels; negative layout
     * dimensions such as match_parent or wrap_content become 0. Any failure yields a zero rect,
     * and the typed array is recycled in finally whenever it was obtained.
     */
    protected Rect getLayoutFrame(Context c, AttributeSet attrs) {
        TypedArray attributes = null;
        try {
            attributes = c.obtainStyledAttributes(attrs, AppResourceIds.styleable.BKView_Layout);
            float x = attributes.getDimensionPixelOffset(AppResourceIds.styleable.BKView_Layout_android_layout_x, 0);
            float y = attributes.getDimensionPixelOffset(AppResourceIds.styleable.BKView_Layout_android_layout_y, 0);
            float w = attributes.getLayoutDimension(AppResourceIds.styleable.BKView_Layout_android_layout_width, 0) < 0 ? 0 : attributes.getDimensionPixelOffset(AppResourceIds.styleable.BKView_Layout_android_layout_width, 0);
            float h = attributes.getLayoutDimension(AppResourceIds.styleable.BKView_Layout_android_layout_height, 0) < 0 ? 0 : attributes.getDimensionPixelOffset(AppResourceIds.styleable.BKView_Layout_android_layout_height, 0);
            return new Rect(x, y, w, h);
        } catch (Exception e) {
        } finally {
            if (attributes != null) {
                attributes.recycle();
            }
        }

        return new Rect(0, 0, 0, 0);
    }

    /**
     * Installs default opaque track and fill colors and the 0–1000 range that setProgressValue
     * scales into.
     */
    protected void onCreateView(AttributeSet attrs) {
        mTrackImage = new StateListDrawable();
        mTrackImage.addState(StateSet.WILD_CARD, new ColorDrawable(Color.argb(255, 182, 181, 182)));
        mProgressImage = new StateListDrawable();
        mProgressImage.addState(StateSet.WILD_CARD, new ColorDrawable(Color.argb(255, 21, 124, 247)));


        setMax(1000);
    }

    protected void onInflateView() {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        onInflateView();
        enableGlobalLayout();

        // Posting to the main looper runs initAttributes and initSubviews after the current call
        // chain returns rather than during inflation.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                initAttributes();
                initSubviews();
            }
        };
        handler.sendEmptyMessage(0);
    }

    /**
     * Lays out immediately and remembers the requested frame as x, y, width, height so getFrame
     * reflects it before the next onLayout; e.g. (10, 20, 110, 60) records a 100×40 frame at (10,
     * 20).
     */
    private void changeLayout(int x, int y, int r, int b) {
        mFrameToChange = new Rect(x, y, r - x, b - y);
        layout(x, y, r, b);
    }

    protected void enableGlobalLayout() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removed on its first call so the initial build happens once; later rebuilds come
                // from onLayout.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                layoutSubviews();

                // From now on, size changes seen in onLayout rebuild the drawables.
                mGlobalLayout = true;
            }
        });
    }

    /**
     * Rebuilds the drawable from the current images at the current height, since
     * getScaledTrackImage sizes its bitmaps to the view's bounds.
     */
    protected void layoutSubviews() {
        setProgressDrawable(mTrackImage, mProgressImage);

        mLayoutDone = true;
    }

    @Override
    public boolean isHidden() {
        // The visibility recorded by setHidden takes precedence over the live one, which setAlpha
        // may have switched to INVISIBLE for a zero alpha.
        int visibility = BKView.sVisibilities.containsKey(this) ? BKView.sVisibilities.get(this) : this.getVisibility();
        return visibility != VISIBLE;
    }

    @Override
    public void setHidden(boolean hidden) {
        if (hidden) {
            setVisibility(INVISIBLE);
        } else {
            setVisibility(VISIBLE);
        }
        // Records the chosen visibility so setAlpha can restore it when alpha returns above zero.
        BKView.sVisibilities.put(this, this.getVisibility());
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        mSizeChanged = true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        Size delta = new Size(r - l - mFrame.width, b - t - mFrame.height);

        // The laid-out rectangle becomes the confirmed frame and replaces any pending one.
        mFrame = new Rect(l, t, r - l, b - t);
        mFrameToChange = null;

        // Rebuild only after a real size change and once the first global layout has happened, so
        // the scaled bitmaps match the new height.
        if (mSizeChanged) {
            if (mGlobalLayout) {
                layoutSubviews();
            }
        }
        mSizeChanged = false;
    }


    @Override
    public void setAlpha(float value) {
        super.setAlpha(value);
        // When BKAnimator is ready it takes the value too; otherwise visibility follows alpha
        // directly: above zero restores the visibility recorded by setHidden or VISIBLE, zero
        // makes the view INVISIBLE.
        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setAlpha(this, value);
        } else {
            if (value > 0) {
                setVisibility(BKView.sVisibilities.containsKey(this) ? BKView.sVisibilities.get(this) : VISIBLE);
            } else {
                setVisibility(INVISIBLE);
            }
        }
    }


    @Override
    public Rect getFrame() {
        return (mFrameToChange != null ? mFrameToChange : mFrame);
    }

    @Override
    public void setFrame(Rect frame) {
        // The rect is converted to left, top, right, bottom with fractions truncated, e.g. x 10.7
        // with width 50 gives left 10 and right 60.
        changeLayout((int) frame.x, (int) frame.y, (int) (frame.x + frame.width), (int) (frame.y + frame.height));
        setLayoutParams(frame);
        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setFrame(this, frame);
        }
    }

    @Override
    public Rect getBounds() {
        // Bounds are built from the frame's size only.
        return new Rect(getFrame().size());
    }

    @Override
    public void setBounds(Rect bounds) {
        Rect frame = getFrame();
        // Keeps the current origin and applies the new width and height.
        changeLayout((int) frame.x, (int) frame.y, (int) (frame.x + bounds.width), (int) (frame.y + bounds.height));
        setLayoutParams(getOrigin(), bounds.size());
        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setBounds(this, bounds);
        }
    }

    @Override
    public Point getCenter() {
        Rect frame = getFrame();
        float x = frame.x + frame.width / 2.0f;
        float y = frame.y + frame.height / 2.0f;
        return new Point(x, y);
    }

    @Override
    public void setCenter(Point center) {
        Rect frame = getFrame();
        // Centers the current size on the point, e.g. center (100, 50) with a 40×20 frame gives
        // left 80, top 40, right 120, bottom 60.
        int l = (int) (center.x - frame.width / 2.0f);
        int t = (int) (center.y - frame.height / 2.0f);
        int r = (int) (center.x + frame.width / 2.0f);
        int b = (int) (center.y + frame.height / 2.0f);
        changeLayout(l, t, r, b);
        setLayoutParams(new Point(l, t), frame.size());
        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setCenter(this, center);
        }
    }

    @Override
    public Point getOrigin() {
        Rect frame = getFrame();
        float x = frame.x;
        float y = frame.y;
        return new Point(x, y);
    }

    @Override
    public void setOrigin(Point origin) {
        Rect frame = getFrame();
        int l = (int) (origin.x);
        int t = (int) (origin.y);
        int r = (int) (origin.x + frame.width);
        int b = (int) (origin.y + frame.height);
        changeLayout(l, t, r, b);
        setLayoutParams(origin, mFrame.size());
        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setOrigin(this, origin);
        }
    }
    @Override
    public AffineTransform getTransform() {
        // No transform is tracked here, so this is always the identity; setTransform only forwards
        // to BKAnimator when it is ready.
        return AffineTransform.identity();
    }

    @Override
    public void setTransform(AffineTransform transform) {
        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setTransform(this, transform);
        }
    }



    @Override
    public void sizeToFit() {
        // getSizeThatFits returns the current frame size, so this re-lays out at the same origin
        // and size unless a subclass overrides it.
        Size size = getSizeThatFits();
        Rect frame = getFrame();
        int l = (int) frame.x;
        int t = (int) frame.y;
        int r = (int) (frame.x + size.width);
        int b = (int) (frame.y + size.height);
        changeLayout(l, t, r, b);
        setLayoutParams(new Point(l, t), size);
    }


    public Drawable getProgressImageDrawble() { return mProgressImage; }
    public Drawable getTrackImageDrawble() { return mTrackImage; }
    /**
     * Each setter replaces its wildcard state list; once the first layout is done the combined
     * drawable is rebuilt at once, otherwise layoutSubviews picks the new image up.
     */
    public void setProgressImageDrawable(Drawable progressImage) {
        mProgressImage = new StateListDrawable();
        mProgressImage.addState(StateSet.WILD_CARD, progressImage);

        if (mLayoutDone) {
            setProgressDrawable(mTrackImage, mProgressImage);
        }
    }

    public void setTrackImageDrawable(Drawable trackImage) {
        mTrackImage = new StateListDrawable();
        mTrackImage.addState(StateSet.WILD_CARD, trackImage);

        if (mLayoutDone) {
            setProgressDrawable(mTrackImage, mProgressImage);
        }
    }

    public float getProgressValue() {
        return mProgress;
    }

    public void setProgressValue(float value) {
        mProgress = value;

        // Maps a fraction onto the 0–1000 range set in onCreateView, e.g. 0.25 becomes 250; the
        // product is truncated, and primary and secondary progress get the same value.
        int progress = (int) (value * 1000);
        setProgress(progress);
        setSecondaryProgress(progress);
    }

    /**
     * Layer 0 is the track, tagged android.R.id.background; layer 1 clips the fill from the left
     * and is tagged android.R.id.progress, so ProgressBar sets the clip level from the current
     * progress.
     */
    protected void setProgressDrawable(Drawable track, Drawable progress) {
        track = getScaledTrackImage(track);
        progress = getScaledTrackImage(progress);
        Drawable[] layers = new Drawable[2];
        layers[0] = track;
        ClipDrawable clipDrawable = new ClipDrawable(progress, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        layers[1] = clipDrawable;
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.progress);
        setProgressDrawable(layerDrawable);
    }

    protected Drawable getScaledTrackImage(Drawable track) {
        // Intrinsic sizes below 1dp, including the -1 a ColorDrawable reports, are raised to 1dp.
        int w = Math.max(track.getIntrinsicWidth(), (int)DisplayUtils.DP2PX(1.0f));
        int h = Math.max(track.getIntrinsicHeight(), (int)DisplayUtils.DP2PX(1.0f));
        int v_h = Math.max((int)getBounds().height, (int)DisplayUtils.DP2PX(1.0f));
        // The bitmap is as tall as the view and the image is drawn vertically centered, e.g. an
        // image 4 px high in a 20 px view spans rows 8 to 12.
        Bitmap image = BitmapUtils.createBitmap(w, v_h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        int t = Math.max((v_h - h) / 2, 0);
        int b = Math.min((h + v_h) / 2, v_h);
        track.setBounds(0, t, w, b);
        track.draw(canvas);
        return new BitmapDrawable(BaseKit.getResources(), image);
    }

    @Override
    public Size getSizeThatFits() {
        return getFrame().size();
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * Rectangle filled with the background color and rounded when a radius is set; a stroke is
     * added only when border width and border color are both nonzero, with a width of at least 1.
     */
    private void reloadBackgroundDrawable() {
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundDrawable.setColor(mBackgroundColor);
        if (mCornerRadius > 0) {
            backgroundDrawable.setCornerRadius(mCornerRadius);
        }
        if (mBorderWidth > 0 && mBorderColor != 0) {
            backgroundDrawable.setStroke((int)Math.max(mBorderWidth, 1), mBorderColor);
        }
        setBackground(backgroundDrawable);
    }
}
