/*
 * Wraps the Android SeekBar as a slider with a float value range, state-dependent thumb and track
 * images, a bordered or rounded background, and a frame-based layout API. Float values map onto
 * integer progress at 100 steps per unit, and SeekBar callbacks are turned back into float values
 * for the Delegate. Image setters only store drawables until the first global layout runs
 * layoutSubviews; after that, each change rebuilds bitmaps sized to the view's height, and
 * onLayout rebuilds them again when the size changes. Frame setters lay the view out at once and
 * record a pending frame, which getFrame reports until onLayout commits the real frame.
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
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;

import java.util.HashMap;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * View object node for slider control.
 * This class is implemented using Android SeekBar.
 *
 */
public class BKSlider extends SeekBar implements BKViewBase, SeekBar.OnSeekBarChangeListener {

    // ==============================
    // Protected Members
    // ==============================

    private boolean mUserInteractionEnabled;

    /**
     * Last frame committed by onLayout; the constructors seed it so onLayout's size difference
     * starts from the declared frame.
     */
    private Rect mFrame;
    /**
     * Frame requested by changeLayout but not yet confirmed by onLayout; null when no change is
     * pending.
     */
    private Rect mFrameToChange;

    /**
     * Becomes true after the first layoutSubviews; before that, the image setters only store
     * drawables, because the scaled bitmaps need the view's height.
     */
    private boolean mLayoutDone;
    /**
     * Set by onSizeChanged and cleared at the end of each onLayout, so only a layout pass that
     * follows a size change rebuilds the images.
     */
    private boolean mSizeChanged;
    /**
     * Set once the one-shot global layout listener has run; onLayout rebuilds images only after
     * this, which stops a rebuild before the first layout.
     */
    private boolean mGlobalLayout;

    private float mCornerRadius;
    private float mBorderWidth;
    private int mBackgroundColor;
    private int mBorderColor;

    // ==============================
    // Private
    // ==============================

    private float mMinimumValue;
    private float mMaximumValue;

    /**
     * State key to drawable; keys 1 and 4 feed the pressed and selected entries and key 0 the
     * fallback, so any other key is stored but never drawn.
     */
    private HashMap<Integer, Drawable> mThumbImages;
    private HashMap<Integer, Drawable> mMinimumTrackImages;
    private HashMap<Integer, Drawable> mMaximumTrackImages;

    /**
     * Built from mThumbImages on every thumb change and scaled into a bitmap before it is handed
     * to SeekBar.
     */
    private StateListDrawable mThumbImage;
    private StateListDrawable mMinimumTrackImage;
    private StateListDrawable mMaximumTrackImage;

    // ==============================
    // Public Interface
    // ==============================

    public interface Delegate {
        void sliderTouchDown(BKSlider slider);
        void sliderTouchUp(BKSlider slider);
        void sliderDidChangeValue(BKSlider slider, float value);
    }

    private Delegate mDelegate;

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public float getMinimumValue() {
        return mMinimumValue;
    }

    /**
     * Resets the SeekBar maximum so progress keeps counting hundredths from the new minimum;
     * progress that is already set is not moved.
     */
    public void setMinimumValue(float value) {
        mMinimumValue = value;
        setMax(getActualMax());
    }

    public float getMaximumValue() {
        return mMaximumValue;
    }

    public void setMaximumValue(float value) {
        mMaximumValue = value;
        setMax(getActualMax());
    }

    public float getValue() {
        // Progress counts hundredths above the minimum, e.g. progress 37 with minimum 0 gives
        // 0.37.
        return getProgress() / 100.0F + mMinimumValue;
    }

    public void setValue(float value) {
        // The cast truncates toward zero, so with minimum 0 a value of 0.375 gives progress 37 and
        // getValue then returns 0.37; values below the minimum give negative progress.
        int progress = (int) ((value * 100) - (mMinimumValue * 100));
        setProgress(progress);
        // Secondary progress mirrors primary progress here.
        setSecondaryProgress(progress);

    }

    // ==============================
    // Initializers
    // ==============================

    public BKSlider(Context context) {
        super(context);
        mFrame = new Rect(0.0F, 0.0F, 0.0F, 0.0F);
        mUserInteractionEnabled = true;

        // onCreateView runs before the subclass hooks so the image maps and the value range exist
        // before initAttributes or initSubviews can use them.
        onCreateView(null);

        // The two code-built constructors run the hooks at once; the AttributeSet constructors
        // leave them to onFinishInflate, which runs after XML inflation.
        enableGlobalLayout();
        initAttributes();
        initSubviews();
    }

    public BKSlider(Context context, Rect frame) {
        super(context);
        mFrame = frame;
        mUserInteractionEnabled = true;
        // Layout params are set from the frame so a BKView parent places the slider there.
        setLayoutParams(new BKView.BKLayoutParams(mFrame));

        onCreateView(null);

        enableGlobalLayout();
        initAttributes();
        initSubviews();
    }

    public BKSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The frame comes from the layout_x, layout_y, layout_width and layout_height attributes,
        // so onLayout can measure size changes against it.
        mFrame = getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;
        setLayoutParams(new BKView.BKLayoutParams(getContext(), attrs));

        onCreateView(attrs);
    }

    public BKSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFrame = getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;
        setLayoutParams(new BKView.BKLayoutParams(getContext(), attrs));

        onCreateView(attrs);
    }

    // ==============================
    // Public Methods
    // ==============================

    public Drawable getThumbImageDrawable(int state) {
        return mThumbImages.get(state);
    }

    public void setThumbImageDrawable(Drawable thumb, int state) {
        mThumbImages.put(state, thumb);

        mThumbImage = new StateListDrawable();
        // StateListDrawable returns the first entry that matches, so pressed wins over selected
        // and the wildcard must come last as the fallback.
        mThumbImage.addState(new int[]{android.R.attr.state_pressed}, mThumbImages.get(1));
        mThumbImage.addState(new int[]{android.R.attr.state_selected}, mThumbImages.get(4));
        mThumbImage.addState(StateSet.WILD_CARD, mThumbImages.get(0));

        // Before the first layout the new list is only stored; layoutSubviews applies it later.
        if (mLayoutDone) {
            setThumb(getScaledThumbImage(mThumbImage));
        }
    }

    public Drawable getMinimumTrackImageDrawable(int state) {
        return mMinimumTrackImages.get(state);
    }

    public void setMinimumTrackImageDrawable(Drawable drawable, int state) {
        mMinimumTrackImages.put(state, drawable);

        mMinimumTrackImage = new StateListDrawable();
        mMinimumTrackImage.addState(new int[]{android.R.attr.state_pressed}, mMinimumTrackImages.get(1));
        mMinimumTrackImage.addState(new int[]{android.R.attr.state_selected}, mMinimumTrackImages.get(4));
        mMinimumTrackImage.addState(StateSet.WILD_CARD, mMinimumTrackImages.get(0));

        if (mLayoutDone) {
            // The maximum track is the background layer and the minimum track the clipped progress
            // layer, so both lists are passed even when only one changed.
            setProgressDrawable(mMaximumTrackImage, mMinimumTrackImage);
        }
    }

    public Drawable getMaximumTrackImageDrawable(int state) {
        return mMaximumTrackImages.get(state);
    }

    public void setMaximumTrackImageDrawable(Drawable drawable, int state) {
        mMaximumTrackImages.put(state, drawable);

        mMaximumTrackImage = new StateListDrawable();
        mMaximumTrackImage.addState(new int[]{android.R.attr.state_pressed}, mMaximumTrackImages.get(1));
        mMaximumTrackImage.addState(new int[]{android.R.attr.state_selected}, mMaximumTrackImages.get(4));
        mMaximumTrackImage.addState(StateSet.WILD_CARD, mMaximumTrackImages.get(0));

        if (mLayoutDone) {
            setProgressDrawable(mMaximumTrackImage, mMinimumTrackImage);
        }
    }

    public boolean isUserInteractionEnabled() {
        return mUserInteractionEnabled;
    }

    /**
     * Sets whether or not this slider responds to touch and motion events.
     * @param enabled A value of true allows user interaction, whereas a value of false ignores such events.
     * The default value is true.
     */
    public void setUserInteractionEnabled(boolean enabled) {
        mUserInteractionEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mUserInteractionEnabled) return false;
        return super.onTouchEvent(event);
    }

    public float getBorderWidth() {
        return mBorderWidth;
    }

    public void setBorderWidth(float width) {
        float oldBorderWidth = mBorderWidth;
        mBorderWidth = width;
        // The drawable is rebuilt while a border or rounded corner is in effect; a border taken
        // away goes back to the plain colour.
        if (mBorderWidth > 0 || mCornerRadius > 0) reloadBackgroundDrawable();
        else if (oldBorderWidth > 0) super.setBackgroundColor(mBackgroundColor);
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    public void setBorderColor(int color) {
        mBorderColor = color;
        // With no border and no radius the colour is only stored; it shows once setBorderWidth or
        // setCornerRadius builds the drawable.
        if (mBorderWidth > 0 || mCornerRadius > 0) reloadBackgroundDrawable();
    }

    public float getCornerRadius() {
        return mCornerRadius;
    }

    public void setCornerRadius(float radius) {
        mCornerRadius = radius;
        if (mBorderWidth > 0 || mCornerRadius > 0) reloadBackgroundDrawable();
    }

    @Override
    public void setBackgroundColor(int color) {
        // Stored so that later rebuilds of the GradientDrawable keep this fill colour.
        mBackgroundColor = color;
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
        else {
            super.setBackgroundColor(color);
        }
    }

    // ==============================
    // BKRenderable Implements
    // ==============================

    @Override
    public Point getOrigin() {
        final Rect frame = getFrame();
        float originX = frame.x;
        float originY = frame.y;
        return new Point(originX, originY);
    }

    @Override
    public void setOrigin(Point origin) {
        final Rect frame = getFrame();
        // Keeps the current size: e.g. frame 100x40 moved to origin (10, 20) lays out at (10, 20,
        // 110, 60).
        changeLayout((int) origin.x, (int) origin.y, (int) (origin.x + frame.width), (int) (origin.y + frame.height));
        // Layout params must match too, or the parent's next layout pass would put the slider back
        // at its old place.
        setLayoutParams(origin, mFrame.size());
        // While an animation is being built, the change is also handed to BKAnimator.
        if (BKAnimator.isReadyToAnimate()) BKAnimator.setOrigin(this, origin);
    }

    @Override
    public Size getSizeThatFits() {
        // The slider does not measure its content; it fits the size it already has, so sizeToFit
        // only re-applies the current frame.
        return getFrame().size();
    }

    @Override
    public void sizeToFit() {
        final Size size = getSizeThatFits();
        final Rect frame = getFrame();
        int le = (int) frame.x;
        int to = (int) frame.y;
        int ri = (int) (frame.x + size.width);
        int bo = (int) (frame.y + size.height);
        changeLayout(le, to, ri, bo);
        setLayoutParams(new Point(le, to), size);
    }

    @Override
    public Rect getFrame() {
        // A frame set through changeLayout wins until onLayout confirms it, so chained setters
        // such as setOrigin after setBounds build on the latest request.
        if (mFrameToChange != null) {
            return mFrameToChange;
        }
        return mFrame;
    }

    @Override
    public void setFrame(Rect frame) {
        int le = (int) frame.x;
        int to = (int) frame.y;
        int ri = (int) (frame.x + frame.width);
        int bo = (int) (frame.y + frame.height);
        changeLayout(le, to, ri, bo);
        setLayoutParams(frame);
        if (BKAnimator.isReadyToAnimate()) BKAnimator.setFrame(this, frame);
    }

    @Override
    public Rect getBounds() {
        // Bounds are the frame size at origin (0, 0); the image scaling code reads its height from
        // here.
        return new Rect(getFrame().size());
    }

    @Override
    public void setBounds(Rect bounds) {
        final Rect frame = getFrame();
        int le = (int) frame.x;
        int to = (int) frame.y;
        // Only the size changes; the origin comes from the current frame.
        int ri = (int) (frame.x + bounds.width);
        int bo = (int) (frame.y + bounds.height);
        changeLayout(le, to, ri, bo);
        setLayoutParams(getOrigin(), bounds.size());
        if (BKAnimator.isReadyToAnimate()) BKAnimator.setBounds(this, bounds);
    }

    @Override
    public Point getCenter() {
        Rect frame = getFrame();
        float centerX = frame.x + frame.width / 2;
        float centerY = frame.y + frame.height / 2;
        return new Point(centerX, centerY);
    }

    @Override
    public void setCenter(Point center) {
        final Rect frame = getFrame();
        // Offsets are half the frame size: center (200, 100) with frame 100x40 gives (150, 80,
        // 250, 120).
        int le = (int) (center.x - frame.width / 2);
        int to = (int) (center.y - frame.height / 2);
        int ri = (int) (center.x + frame.width / 2);
        int bo = (int) (center.y + frame.height / 2);
        changeLayout(le, to, ri, bo);
        setLayoutParams(new Point(le, to), frame.size());
        if (BKAnimator.isReadyToAnimate()) BKAnimator.setCenter(this, center);
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setAlpha(this, alpha);
        }
        else {
            // Outside an animation, alpha 0 hides the view and any positive alpha brings back the
            // visibility saved by setHidden, or VISIBLE if none was saved.
            if (alpha > 0.0F) {
                int visibility = BKView.sVisibilities.containsKey(this) ? BKView.sVisibilities.get(this) : View.VISIBLE;
                setVisibility(visibility);
            }
            else {
                setVisibility(INVISIBLE);
            }
        }
    }

    @Override
    public AffineTransform getTransform() {
        // The slider always reports identity; setTransform only hands a transform to BKAnimator
        // and does not store it.
        return AffineTransform.identity();
    }

    @Override
    public void setTransform(AffineTransform transform) {
        if (BKAnimator.isReadyToAnimate()) BKAnimator.setTransform(this, transform);
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    public void removeFromSuperview() {
        final ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    @Override
    public boolean isHidden() {
        int visibility = getVisibility();
        // The visibility saved by setHidden takes precedence, so a view made invisible only by
        // alpha 0 is not reported as hidden.
        if (BKView.sVisibilities.containsKey(this)) visibility = BKView.sVisibilities.get(this);
        return (visibility != View.VISIBLE) ? true : false;
    }

    @Override
    public void setHidden(boolean hidden) {
        setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        // The chosen visibility is saved so setAlpha can restore it after a fade to zero.
        BKView.sVisibilities.put(this, getVisibility());
    }

    public int getAutoresizingMask() {
        return getLayoutParams() instanceof BKView.BKLayoutParams ? ((BKView.BKLayoutParams) getLayoutParams()).autoresizingMask : 0;
    }

    public void setAutoresizingMask(int autoresizingMask) {
        if (!(getLayoutParams() instanceof BKView.BKLayoutParams)) {
            // When the current params are not BKLayoutParams they are replaced with zero-frame
            // params, so the mask has somewhere to live.
            setLayoutParams(new BKView.BKLayoutParams(new Rect(0.0F, 0.0F, 0.0F, 0.0F)));
        }
        ((BKView.BKLayoutParams) getLayoutParams()).autoresizingMask = autoresizingMask;
    }

    @Override
    public void release() {
        // Nothing to do
    }

    // ==============================
    // Protected Methods
    // ==============================

    protected int getActualMax() {
        // Range times 100, truncated: minimum 0 and maximum 1 give 100 steps; 0.5 to 2.5 gives
        // 200.
        return (int) ((mMaximumValue * 100) - (mMinimumValue * 100));
    }

    protected Rect getLayoutFrame(Context context, AttributeSet attrs) {
        try {
            final TypedArray a = context.obtainStyledAttributes(attrs, AppResourceIds.styleable.BKView_Layout);
            final float x = a.getDimensionPixelOffset(AppResourceIds.styleable.BKView_Layout_android_layout_x, 0);
            final float y = a.getDimensionPixelOffset(AppResourceIds.styleable.BKView_Layout_android_layout_y, 0);
            // A negative layout dimension is match_parent or wrap_content rather than a size, so
            // it becomes 0; otherwise the pixel size is read.
            final float w = a.getLayoutDimension(AppResourceIds.styleable.BKView_Layout_android_layout_width, 0) < 0 ? 0 : a.getDimensionPixelOffset(AppResourceIds.styleable.BKView_Layout_android_layout_width, 0);
            final float h = a.getLayoutDimension(AppResourceIds.styleable.BKView_Layout_android_layout_height, 0) < 0 ? 0 : a.getDimensionPixelOffset(AppResourceIds.styleable.BKView_Layout_android_layout_height, 0);
            a.recycle();
            return new Rect(x, y, w, h);
        } catch (Exception e) {
        }
        return new Rect(0.0F, 0.0F, 0.0F, 0.0F);
    }

    /**
     * Sets layout params for the given frame, keeping the current autoresizing mask.
     */
    protected void setLayoutParams(Rect frame) {
        BKView.BKLayoutParams params = new BKView.BKLayoutParams(frame);
        if (getLayoutParams() instanceof BKView.BKLayoutParams) {
            // The autoresizing mask belongs to the old params, so it is copied over or replacing
            // the params would drop it.
            params.autoresizingMask = ((BKView.BKLayoutParams) getLayoutParams()).autoresizingMask;
        }
        setLayoutParams(params);
    }

    /**
     * Sets layout params for the given origin and size, keeping the current autoresizing mask.
     */
    protected void setLayoutParams(Point origin, Size size) {
        BKView.BKLayoutParams params = new BKView.BKLayoutParams(origin, size);
        if (getLayoutParams() instanceof BKView.BKLayoutParams) {
            params.autoresizingMask = ((BKView.BKLayoutParams) getLayoutParams()).autoresizingMask;
        }
        setLayoutParams(params);
    }

    /**
     * Overridable method.
     */
    protected void initAttributes() {}

    /**
     * Overridable method.
     */
    protected void initSubviews() {}

    /**
     * Overridable method.
     */
    protected void onCreateView(AttributeSet attrs) {
        // Fields are set here rather than at their declarations because SeekBar's constructor can
        // call overridden methods before field initialisers run, and this method is called from
        // the constructors.
        mThumbImages = new HashMap<Integer, Drawable>();
        mMinimumTrackImages = new HashMap<Integer, Drawable>();
        mMaximumTrackImages = new HashMap<Integer, Drawable>();

        mMinimumValue = 0.0f;
        mMaximumValue = 1.0f;

        // The SeekBar's own theme thumb is the default image for all three state keys.
        Drawable defaultThumbDrawable = getDefaultThumbImage();
        mThumbImages.put(0, defaultThumbDrawable);
        mThumbImages.put(1, defaultThumbDrawable);
        mThumbImages.put(4, defaultThumbDrawable);

        mThumbImage = new StateListDrawable();
        // Until a setter rebuilds the list, the defaults are added only as a wildcard entry, which
        // covers every state.
        mThumbImage.addState(StateSet.WILD_CARD, defaultThumbDrawable);

        Drawable defaultMinimumTrackDrawable = new ColorDrawable(Color.argb(255, 21, 124, 247));
        mMinimumTrackImages.put(0, defaultMinimumTrackDrawable);
        mMinimumTrackImages.put(1, defaultMinimumTrackDrawable);
        mMinimumTrackImages.put(4, defaultMinimumTrackDrawable);

        mMinimumTrackImage = new StateListDrawable();
        mMinimumTrackImage.addState(StateSet.WILD_CARD, defaultMinimumTrackDrawable);

        Drawable defaultMaximumTrackDrawable = new ColorDrawable(Color.argb(255, 182, 181, 182));
        mMaximumTrackImages.put(0, defaultMaximumTrackDrawable);
        mMaximumTrackImages.put(1, defaultMaximumTrackDrawable);
        mMaximumTrackImages.put(4, defaultMaximumTrackDrawable);

        mMaximumTrackImage = new StateListDrawable();
        mMaximumTrackImage.addState(StateSet.WILD_CARD, defaultMaximumTrackDrawable);

        // With the default 0 to 1 range this sets a maximum of 100 progress steps.
        setMax(getActualMax());
        // The slider is its own change listener and forwards the events to the Delegate.
        setOnSeekBarChangeListener(this);
    }

    /**
     * Overridable method.
     */
    protected void onInflateView() {}

    /**
     * Overridable method.
     */
    protected void layoutSubviews() {
        // The images are built here because the view's height, which they are scaled to, is known
        // only after layout.
        setProgressDrawable(mMaximumTrackImage, mMinimumTrackImage);
        setThumb(getScaledThumbImage(mThumbImage));
        // From now on the image setters apply their changes at once.
        mLayoutDone = true;
    }

    /**
     * Overridable method.
     *
     * Can reach when slider moved to other superview.
     */
    protected void didMoveToSuperview() {
    }

    protected Drawable getDefaultThumbImage() {
        return super.getThumb();
    }

    protected void setProgressDrawable(Drawable maxDrawable, Drawable progDrawable) {
        Drawable maxDrawableScaled = getScaledTrackImage(maxDrawable);
        Drawable progDrawableScaled = getScaledTrackImage(progDrawable);

        Drawable[] layers = new Drawable[2];
        layers[0] = maxDrawableScaled;
        // Gravity.LEFT with horizontal clipping shows the minimum track from the left edge up to
        // the thumb, in step with the progress level.
        layers[1] = new ClipDrawable(progDrawableScaled, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        // These ids let ProgressBar find the track and progress layers in the LayerDrawable.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.progress);

        setProgressDrawable(layerDrawable);
    }

    protected Drawable getScaledThumbImage(Drawable thumb) {
        int w = thumb.getIntrinsicWidth();
        // A drawable with no intrinsic size, such as a ColorDrawable, reports -1, so both sides
        // are raised to at least DP2PX(1.0f) before the aspect ratio is divided.
        w = Math.max(w, (int) DisplayUtils.DP2PX(1.0f));
        int h = thumb.getIntrinsicHeight();
        h = Math.max(h, (int) DisplayUtils.DP2PX(1.0f));

        int H = (int) getBounds().height;
        H = Math.max(H, (int) DisplayUtils.DP2PX(1.0f));
        // The bitmap is as high as the view and keeps the thumb's aspect ratio: a 30x20 thumb in a
        // 40-high view gives a 60x40 bitmap.
        int W = (int) Math.ceil(H * ((float) w / h));

        Bitmap bitmap = BitmapUtils.createBitmap(W, H, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // The thumb is drawn centred at its intrinsic size, not stretched: in the 60x40 example
        // its bounds are (15, 10, 45, 30).
        thumb.setBounds(Math.max((W - w) / 2, 0), Math.max((H - h) / 2, 0), Math.min((W + w) / 2, W), Math.min((H + h) / 2, H));
        thumb.draw(canvas);
        return new BitmapDrawable(BaseKit.getResources(), bitmap);
    }

    protected Drawable getScaledTrackImage(Drawable track) {
        int w = track.getIntrinsicWidth();
        w = Math.max(w, (int) DisplayUtils.DP2PX(1.0f));
        int h = track.getIntrinsicHeight();
        h = Math.max(h, (int) DisplayUtils.DP2PX(1.0f));

        int H = (int) getBounds().height;
        H = Math.max(H, (int) DisplayUtils.DP2PX(1.0f));
        // The width stays intrinsic because a BitmapDrawable stretches its bitmap across whatever
        // bounds the LayerDrawable gives it.
        int W = w;

        Bitmap bitmap = BitmapUtils.createBitmap(W, H, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // The track spans the full bitmap width and is centred vertically at its own height; with
        // H 40 and a 3-pixel-high track its bounds are (0, 18, 3, 21).
        track.setBounds(0, Math.max((H - h) / 2, 0), W, Math.min((H + h) / 2, H));
        track.draw(canvas);
        return new BitmapDrawable(BaseKit.getResources(), bitmap);
    }

    private void changeLayout(int le, int to, int ri, int bo) {
        // The pending frame is recorded before layout() runs, so getFrame already returns it;
        // onLayout then clears it.
        mFrameToChange = new Rect(le, to, ri - le, bo - to);
        // layout() moves the view at once, without waiting for a parent layout pass.
        layout(le, to, ri, bo);
    }

    protected void enableGlobalLayout() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the first layoutSubviews runs only once
                // here; later rebuilds come from onLayout.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                layoutSubviews();
                mGlobalLayout = true;
            }
        });
    }

    // ==============================
    // Internal Methods
    // ==============================

    private void reloadBackgroundDrawable() {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(mBackgroundColor);
        if (mCornerRadius > 0) gd.setCornerRadius(mCornerRadius);
        // The stroke is at least one pixel wide and is left out for a transparent border colour.
        if (mBorderWidth > 0 && mBorderColor != Color.TRANSPARENT) gd.setStroke((int) Math.max(mBorderWidth, 1.0F), mBorderColor);
        // Replacing the background removes any plain colour set earlier through
        // super.setBackgroundColor.
        setBackground(gd);
    }

    // ==============================
    // Methods for Android
    // ==============================

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Uses the same mapping as getValue; the Delegate is told about both user and programmatic
        // changes, because fromUser is not checked.
        final float value = progress / 100.0F + mMinimumValue;
        if (mDelegate != null) {
            mDelegate.sliderDidChangeValue(this, value);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (mDelegate != null) {
            mDelegate.sliderTouchDown(this);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mDelegate != null) {
            mDelegate.sliderTouchUp(this);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mSizeChanged = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Size sizeToAdjust = new Size(0.0F, 0.0F);
        // Difference between the new layout size and the previous committed frame.
        sizeToAdjust.width = (right - left) - mFrame.width;
        sizeToAdjust.height = (bottom - top) - mFrame.height;

        // The frame Android actually laid out becomes the committed frame, replacing any pending
        // request.
        mFrame = new Rect(left, top, right - left, bottom - top);
        mFrameToChange = null;

        // Images are rebuilt only when the size changed and the first global layout has already
        // built them.
        if (mSizeChanged && mGlobalLayout) {
            layoutSubviews();
        }
        mSizeChanged = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Attach and detach both call the same hook, so a subclass must check getParent() to tell
        // them apart.
        didMoveToSuperview();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        didMoveToSuperview();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The subclass hooks run here for inflated sliders because the AttributeSet constructors
        // do not call them.
        onInflateView();

        enableGlobalLayout();
        initAttributes();
        initSubviews();
    }

}
