/*
 * Shows a photo with an optional caption and lets the reader enlarge the photo to fill the host
 * view, either by tapping inside the image or by pinching past a 1.2 zoom scale. To enlarge, the
 * photo view is moved from this view into the host view with its frame converted between
 * coordinate spaces, animated to the host bounds, and a dim view is inserted just below it;
 * restoring animates back to the saved frame and then re-parents the photo here. mPhotoMaximized
 * is the shared state that the setters, tap handler, pinch callbacks and back handling all branch
 * on. The tap recognizer lives on this view normally and on the photo view while maximized. The
 * shadow hooks are empty here for subclasses to fill.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKGeometry.BKGravity;
import net.jalsavo.papyrus.basekit.BKPinchImageView;
import net.jalsavo.papyrus.basekit.BKPinchZoomView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKView.BKContentMode;
import net.jalsavo.papyrus.basekit.BKView.BKTextAlignment;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusPhotoZoomView extends PapyrusObjectView implements BKPinchZoomView.BKPinchZoomViewDelegate {

    /**
     * Its parent changes: this view normally, the host view from the start of a pinch or maximize
     * until it is put back in place.
     */
    protected BKPinchImageView mPhotoView;
    protected PapyrusCaptionView mCaptionView;
    /**
     * Null until the first dimOutBackground; each dim-out creates a fresh view, and fading it back
     * removes it from its parent but leaves this field set.
     */
    protected BKView mDimView;

    private PapyrusImage mImage;
    private int mBorderColor;
    private float mBorderWidth;
    private int mShadowColor;
    private int mDimColor;
    private int mCaptionColor;
    private int mSubcaptionColor;
    private int mCaptionBackgroundColor;
    /**
     * Zero means the height is measured from the caption view during layout.
     */
    private float mCaptionHeight;
    private BKContentMode mScaleMode;
    /**
     * Applied only after the maximize animation completes, through applyMaximizeScaleMode.
     */
    private BKContentMode mMaximizeScaleMode;
    private BKGravity mGravity;
    private BKTextAlignment mCaptionAlignment;
    /**
     * When true the caption is laid over the bottom of the photo and takes no space below it.
     */
    private boolean mInnerCaption;

    /**
     * Flipped as soon as the maximize or restore animation is started, not when it finishes, so
     * taps and pinches during the animation already see the new state.
     */
    protected boolean mPhotoMaximized;
    /**
     * Photo frame in host view coordinates, captured on attaching to the host; restorePhoto
     * animates back to it before re-parenting.
     */
    protected Rect mNormalPhotoFrame;
    /**
     * Moved between this view and the photo view by the maximize and restore completions so a tap
     * always reaches this class.
     */
    protected TapGestureRecognizer mTapRecognizer;

    public PapyrusPhotoZoomView(Context context, Rect bounds) {
        super(context, bounds);
    }

    @Override
    protected void initAttributes() {
        // Defaults: transparent border, shadow and caption background, an opaque white dim, black
        // caption text, FILL normally and FIT when maximized.
        super.initAttributes();
        this.mBorderColor = Color.argb(0, 0, 0, 0);
        this.mShadowColor = Color.argb(0, 0, 0, 0);
        this.mDimColor = Color.argb(255, 255, 255, 255);
        this.mCaptionColor = Color.argb(255, 0, 0, 0);
        this.mSubcaptionColor = Color.argb(255, 0, 0, 0);
        this.mCaptionBackgroundColor = Color.argb(0, 0, 0, 0);
        this.mScaleMode = BKContentMode.FILL;
        this.mMaximizeScaleMode = BKContentMode.FIT;
        this.mGravity = BKGravity.Center;
        this.mCaptionAlignment = BKTextAlignment.Left;

        initTapRecognizer();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        // Autoresizing is turned off on both subviews because layoutSubviews sets their frames
        // itself.
        this.mPhotoView = new BKPinchImageView(getContext(), getBounds());
        this.mPhotoView.setAutoresizingMask(0);
        this.mPhotoView.setBackgroundColor(Color.TRANSPARENT);
        this.mPhotoView.setScaleMode(this.mScaleMode);
        this.mPhotoView.setPinchEnabled(true);
        // Makes this view receive the pinch begin and end callbacks below.
        this.mPhotoView.setDelegate(this);
        addView(this.mPhotoView);

        this.mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0, 0, 0, 0));
        this.mCaptionView.setAutoresizingMask(0);
        this.mCaptionView.setBackgroundColor(Color.TRANSPARENT);
        // Added after the photo so the caption is drawn above it; putPhotoBackInPlace restores
        // that order after re-parenting.
        addView(this.mCaptionView);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // Sizes the caption to fit only while it has never been sized and no explicit height is
        // set, so later layouts reuse that measured height.
        if (this.mCaptionView.getBounds().size().equals(new Size(0, 0)) && this.mCaptionHeight == 0) {
            this.mCaptionView.setFrame(getBounds());
            this.mCaptionView.sizeToFit();
        }
        float captionHeight = this.mCaptionHeight != 0 ? this.mCaptionHeight : this.mCaptionView.getHeight();

        // An inner caption overlays the photo, so it takes no height from it.
        boolean hasCaption = (captionHeight > 0 && !this.mInnerCaption);

        float width = getBounds().width;
        float contentHeight = getBounds().height;
        if (hasCaption) {
            // The photo loses the caption height plus an 8dp gap; for a 400px-high view, a 40px
            // caption and 8dp equal to 16px, the photo gets 344px.
            contentHeight -= (DisplayUtils.DP2PX(8) + captionHeight);
        }
        // Left alone while maximized, because the photo then sits in the host view with a frame in
        // host coordinates.
        if (!this.mPhotoView.getBounds().equals(new Size(width, contentHeight)) && !this.mPhotoMaximized) {
            this.mPhotoView.setFrame(new Rect(0, 0, width, contentHeight));
        }

        float captionWidth = getBounds().width;
        // The caption is pinned to the bottom edge: with height 400 and a 40px caption it starts
        // at y 360, over the photo's bottom when inner.
        float captionY = getBounds().height - captionHeight;
        if (!this.mCaptionView.getOrigin().equals(new Point(0, captionY))) {
            this.mCaptionView.setFrame(new Rect(0, captionY, captionWidth, captionHeight));
        }

        resizeShadow();
    }

    @Override
    protected void didMoveToSuperview() {
        // A maximized photo sits in the host view, not in this view, so it and the dim view are
        // taken out of the host when this view is moved.
        if (this.mPhotoMaximized) {
            this.mPhotoView.removeFromSuperview();
        }
        if (this.mDimView != null) {
            this.mDimView.removeFromSuperview();
        }
    }

    protected void didMoveToWindow() {
        // Only updates the photo's base view to the host view when a base view was already set and
        // this view has a parent.
        if (getParent() != null && this.mPhotoView.getBaseView() != null) {
            this.mPhotoView.setBaseView((BKView)getHostView());
        }
    }

    @Override
    protected void didChangeTheme(String theme) {
        super.didChangeTheme(theme);
        // An outer caption in the Night theme gets a transparent background and the Night theme.
        if (!this.mInnerCaption && theme.equals("Night")) {
            this.mCaptionView.setBackgroundColor(Color.TRANSPARENT);
            this.mCaptionView.setTheme("Night");
        } else {
            if (this.mInnerCaption && theme.equals("Night")) {
                // An inner caption is styled with the White theme even at Night, so its background
                // is the White theme's mapping of the caption background color.
                theme = "White";
            }
            this.mCaptionView.setBackgroundColor(PapyrusUtil.getColorForTheme(theme, this.mCaptionBackgroundColor));
            this.mCaptionView.setTheme(theme);
        }
    }

    public PapyrusImage getImage() {
        return this.mImage;
    }

    public String getCaption() {
        return this.mCaptionView.getCaption();
    }

    public String getSubcaption() {
        return this.mCaptionView.getSubcaption();
    }

    @Override
    public int getBorderColor() {
        return this.mBorderColor;
    }

    @Override
    public float getBorderWidth() {
        return this.mBorderWidth;
    }

    public PapyrusFont getCaptionFont() {
        return this.mCaptionView.getCaptionFont();
    }

    public PapyrusFont getSubcaptionFont() {
        return this.mCaptionView.getSubcaptionFont();
    }

    public int getCaptionColor() {
        return this.mCaptionColor;
    }

    public int getSubcaptionColor() {
        return this.mSubcaptionColor;
    }

    public int getCaptionBackgroundColor() { return this.mCaptionBackgroundColor; }

    public float getCaptionHeight() {
        // A positive explicit height wins; otherwise the caption view reports the height that fits
        // its text.
        if (this.mCaptionHeight > 0) {
            return this.mCaptionHeight;
        }
        return this.mCaptionView.getHeightThatFits();
    }

    public BKContentMode getScaleMode() {
        return this.mScaleMode;
    }

    private BKContentMode getMaximizeScaleMode() {
        return this.mMaximizeScaleMode;
    }

    public BKGravity getGravity() {
        return this.mGravity;
    }

    public BKTextAlignment getCaptionAlignment2() {
        return this.mCaptionView.getTextAlignment2();
    }

    public void setImage(PapyrusImage image) {
        // The old image is released before the new one is retained; a null image clears the
        // drawable shown.
        releaseImage(this.mImage);
        this.mImage = retainImage(image);

        Drawable drawable = null;
        if (this.mImage != null) {
            drawable = this.mImage.getDrawable();
        }
        this.mPhotoView.setImageDrawable(drawable);
    }

    public void setCaption(String caption) {
        this.mCaptionView.setCaption(caption);
        // Layout is requested because the caption height changes how tall the photo may be.
        requestLayout();
    }

    public void setSubcaption(String subcaption) {
        this.mCaptionView.setSubcaption(subcaption);
        requestLayout();
    }

    @Override
    public void setBorderWidth(float borderWidth) {
        this.mBorderWidth = borderWidth;
    }

    @Override
    public void setBorderColor(int borderColor) {
        this.mBorderColor = borderColor;
    }

    public void setCaptionFont(PapyrusFont captionFont) {
        this.mCaptionView.setCaptionFont(captionFont);
    }

    public void setSubcaptionFont(PapyrusFont subcaptionFont) {
        this.mCaptionView.setSubcaptionFont(subcaptionFont);
    }

    public void setCaptionColor(int captionColor) {
        this.mCaptionColor = captionColor;
        this.mCaptionView.setCaptionColor(captionColor);
    }

    public void setSubcaptionColor(int subcaptionColor) {
        this.mSubcaptionColor = subcaptionColor;
        this.mCaptionView.setSubcaptionColor(subcaptionColor);
    }

    public void setCaptionBackgroundColor(int backgroundColor) {
        this.mCaptionBackgroundColor = backgroundColor;
        this.mCaptionView.setBackgroundColor(backgroundColor);
    }

    public void setCaptionHeight(float captionHeight) {
        this.mCaptionHeight = captionHeight;
        requestLayout();
    }

    public void setScaleMode(BKContentMode scaleMode) {
        this.mScaleMode = scaleMode;
        // While maximized the photo shows the maximize mode, so the new value is only stored and
        // restorePhoto applies it.
        if (!this.mPhotoMaximized) {
            this.mPhotoView.setScaleMode(this.mScaleMode);
        }
    }

    public void setMaximizeScaleMode(BKContentMode scaleMode) {
        this.mMaximizeScaleMode = scaleMode;
        // Outside the maximized state the value is only stored until the next maximize applies it.
        if (this.mPhotoMaximized) {
            this.mPhotoView.setScaleMode(this.mMaximizeScaleMode);
        }
    }

    public void setGravity(BKGravity gravity) {
        this.mGravity = gravity;
        // While maximized the gravity is only stored.
        if (!this.mPhotoMaximized) {
            this.mPhotoView.setGravity(this.mGravity);
        }
    }

    public void setCaptionAlignment(BKTextAlignment captionAlignment) {
        this.mCaptionView.setTextAlignment(captionAlignment);
    }

    /**
     * These four shadow hooks are empty here and are called at each maximize, restore and pinch
     * step so subclasses can style a shadow.
     */
    protected void floatingShadow() {
        // Implemented in sub-classes;
    }
    protected void resizeShadow() {
        // Implemented in sub-classes;
    }
    protected void hideShadow() {
        // Implemented in sub-classes;
    }
    protected void normalShadow() {
        // Implemented in sub-classes;
    }

    /**
     * Hides the border on the photo view while it floats or fills the host; setBorderWidth and
     * setBorderColor only store values that normalBorder reapplies.
     */
    protected void hideBorder() {
        this.mPhotoView.setBorderWidth(0);
        this.mPhotoView.setBorderColor(Color.argb(0, 0, 0, 0));
    }

    protected void normalBorder() {
        this.mPhotoView.setBorderWidth(this.mBorderWidth);
        this.mPhotoView.setBorderColor(this.mBorderColor);
    }

    public boolean isInnerCaption() {
        return this.mInnerCaption;
    }

    public void setInnerCaption(boolean innerCaption) {
        this.mInnerCaption = innerCaption;
        // An inner caption gets a translucent white backdrop; turning it off leaves the current
        // caption background in place.
        if (this.mInnerCaption) {
            this.mCaptionView.setBackgroundColor(Color.argb(156, 255, 255, 255));
        }
        requestLayout();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        PapyrusImage image = null;
        // Lazy-loading objects skip the synchronous lookup, so the image stays null and the
        // asynchronous load below starts.
        if (!object.isLazyLoading()) {
            image = imageForProperty("filename", isImageDownloadable());
        }
        setImage(image);
        setCaption(valueForProperty("caption"));
        setSubcaption(valueForProperty("subcaption"));
        setScaleMode(contentModeForProperty("scale-mode", this.mScaleMode));
        setMaximizeScaleMode(contentModeForProperty("maximize-scale-mode", this.mMaximizeScaleMode));
        setGravity(gravityForProperty("content-gravity", this.mGravity));
        setBorderColor(colorForProperty("content-border-color", this.mBorderColor));
        setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
        setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
        setCaptionAlignment(textAlignmentForProperty("caption-align", this.mCaptionAlignment));
        setCaptionHeight(helper.resolveLengthForProperty("caption-height"));
        setInnerCaption(boolValueForProperty("inner-caption", false));
        setCaptionColor(colorForProperty("caption-color", this.mCaptionColor));
        setSubcaptionColor(colorForProperty("subcaption-color", this.mSubcaptionColor));
        // This runs after setInnerCaption, so a set property replaces the translucent inner-caption
        // backdrop. Without one, an inner caption keeps the backdrop.
        setCaptionBackgroundColor(colorForProperty("caption-background-color", this.mInnerCaption ? Color.argb(156, 255, 255, 255) : this.mCaptionBackgroundColor));

        // Without an image, loading starts from the url property when it has one and from the
        // filename property otherwise; each callback hands its result to setImage.
        if (this.getImage() == null) {
            Uri imageUrl = URLForProperty("url");
            if (imageUrl != null) {
                loadImageAtURL(imageUrl, null, new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        PapyrusImage image = (PapyrusImage)arg;
                        PapyrusPhotoZoomView.this.setImage(image);
                    }
                });
            } else {
                loadImageForProperty("filename", new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        PapyrusImage image = (PapyrusImage)arg;
                        PapyrusPhotoZoomView.this.setImage(image);
                    }
                });
            }
            // The default image is shown while the asynchronous load runs.
            setImage(getDefaultImage());
        }

        // Border and shadow are applied after all property values are stored, so they use the
        // border color just read.
        normalBorder();
        normalShadow();

        requestLayout();
    }

    @Override
    public boolean handleBackPressed() {
        // While maximized, back is consumed and runs the same restore sequence as a tap on the
        // maximized photo.
        if (this.mPhotoMaximized) {
            restorePhoto();
            unfreezeBookView();
            dimUpBackground();
            hideShadow();

            return true;
        }
        return super.handleBackPressed();
    }

    @Override
    public void release() {
        super.release();
        // Matches the objectViewWillMaximizeContent notice sent by maximizePhoto when released
        // while still maximized.
        if (this.mPhotoMaximized && getDelegate() != null) {
            getDelegate().objectViewDidRestoreContent(this);
        }
        releaseImage(this.mImage);
        this.mPhotoView.release();
        this.mCaptionView.release();
    }

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        // Uses the same size rules as PapyrusPhotoView.
        return PapyrusPhotoView.getSizeWithHelper(helper, bounds);
    }

    private void initTapRecognizer() {
        this.mTapRecognizer = new TapGestureRecognizer();
        // The action is named by string, so it must match the didTapWithGestureRecognizer method
        // below.
        this.mTapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        this.mTapRecognizer.setDelegate(this);
        this.mTapRecognizer.setNumberOfTapsRequired(1);
        addGestureRecognizer(this.mTapRecognizer);
    }

    private void attachPhotoToHostView() {
        ViewGroup hostView = getHostView();
        // Only acts while the photo is still a child of this view, so repeated pinches or a tap
        // after a pinch do not attach it twice.
        if (BKView.isDescendantOfView(this.mPhotoView, this)) {
            // The frame is converted into host coordinates so the photo stays where it was on
            // screen once re-parented.
            this.mPhotoView.setFrame(BKView.convertRect(this.mPhotoView.getFrame(), this, hostView));
            this.mNormalPhotoFrame = this.mPhotoView.getFrame();
            hostView.addView(this.mPhotoView);
            // Touches on the photo are routed to this view while it lives in the host.
            this.mPhotoView.setTouchResponder(this);
        }
    }

    private void putPhotoBackInPlace() {
        ViewGroup hostView = getHostView();
        // Inverse of attachPhotoToHostView: converts the host-space frame back into this view's
        // coordinates before adding the photo here.
        if (!BKView.isDescendantOfView(this.mPhotoView, this)) {
            this.mPhotoView.setFrame(BKView.convertRect(this.mPhotoView.getFrame(), hostView, this));
            addView(this.mPhotoView);
            bringChildToFront(this.mCaptionView);
            this.mPhotoView.setTouchResponder(null);
        }
    }

    private void maximizePhoto() {
        ViewGroup hostView = getHostView();
        final Rect hostViewFrame = new Rect(0, 0, hostView.getWidth(), hostView.getHeight());
        // Only runs when the photo is already in the host view, which attachPhotoToHostView
        // ensures for the tap and pinch paths.
        if (BKView.isDescendantOfView(this.mPhotoView, hostView)) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    // Zoom is reset and the frame grown to the host bounds using the normal scale
                    // mode, inside a lock/commit pair, over 300ms.
                    PapyrusPhotoZoomView.this.mPhotoView.resetZoom();
                    PapyrusPhotoZoomView.this.mPhotoView.lockLayout();
                    PapyrusPhotoZoomView.this.mPhotoView.setFrame(hostViewFrame);
                    PapyrusPhotoZoomView.this.mPhotoView.setScaleMode(PapyrusPhotoZoomView.this.mScaleMode);
                    PapyrusPhotoZoomView.this.mPhotoView.commitLayout();
                    PapyrusPhotoZoomView.this.resizeShadow();
                }
            }, new BKAnimator.AnimationHandler() {
                @Override
                public void onComplete() {
                    // After the grow finishes, the scale mode changes to the maximize mode in its
                    // own animation and the tap recognizer moves onto the photo view, so a tap on
                    // the maximized photo reaches didTapWithGestureRecognizer.
                    PapyrusPhotoZoomView.this.applyMaximizeScaleMode();
                    PapyrusPhotoZoomView.this.hideShadow();
                    PapyrusPhotoZoomView.this.mPhotoView.setPinchEnabled(true);
                    PapyrusPhotoZoomView.this.removeGestureRecognizer(PapyrusPhotoZoomView.this.mTapRecognizer);
                    PapyrusPhotoZoomView.this.mPhotoView.addGestureRecognizer(PapyrusPhotoZoomView.this.mTapRecognizer);
                }
            });

            this.mPhotoMaximized = true;
            // Pinching is blocked during the animation and re-enabled by its completion.
            this.mPhotoView.setPinchEnabled(false);
            if (getDelegate() != null) {
                getDelegate().objectViewWillMaximizeContent(this);
            }
        }
    }

    private void applyMaximizeScaleMode() {
        // A separate 1200ms animation so the change of scale mode starts only after the frame has
        // reached the host bounds.
        BKAnimator.animateWithDuration(1200, new Runnable() {
            @Override
            public void run() {
                PapyrusPhotoZoomView.this.mPhotoView.lockLayout();
                PapyrusPhotoZoomView.this.mPhotoView.setScaleMode(PapyrusPhotoZoomView.this.mMaximizeScaleMode);
                PapyrusPhotoZoomView.this.mPhotoView.commitLayout();
            }
        });
    }

    private void restorePhoto() {
        final ViewGroup hostView = getHostView();
        // Mirror of maximizePhoto with a 500ms animation back to mNormalPhotoFrame, which is in
        // host coordinates; the completion then moves the photo back into this view and returns
        // the tap recognizer here.
        if (BKView.isDescendantOfView(this.mPhotoView, hostView)) {
            BKAnimator.animateWithDuration(500, new Runnable() {
                @Override
                public void run() {
                    PapyrusPhotoZoomView.this.mPhotoView.resetZoom();
                    PapyrusPhotoZoomView.this.mPhotoView.lockLayout();
                    PapyrusPhotoZoomView.this.mPhotoView.setFrame(PapyrusPhotoZoomView.this.mNormalPhotoFrame);
                    PapyrusPhotoZoomView.this.mPhotoView.setScaleMode(PapyrusPhotoZoomView.this.mScaleMode);
                    PapyrusPhotoZoomView.this.mPhotoView.commitLayout();
                    PapyrusPhotoZoomView.this.resizeShadow();
                }
            }, new BKAnimator.AnimationHandler() {
                @Override
                public void onComplete() {
                    PapyrusPhotoZoomView.this.putPhotoBackInPlace();
                    PapyrusPhotoZoomView.this.normalBorder();
                    PapyrusPhotoZoomView.this.normalShadow();
                    PapyrusPhotoZoomView.this.mPhotoView.setPinchEnabled(true);
                    PapyrusPhotoZoomView.this.mPhotoView.removeGestureRecognizer(PapyrusPhotoZoomView.this.mTapRecognizer);
                    PapyrusPhotoZoomView.this.addGestureRecognizer(PapyrusPhotoZoomView.this.mTapRecognizer);
                }
            });

            // Cleared right away, like the maximize flag, before the animation ends.
            this.mPhotoMaximized = false;
            this.mPhotoView.setPinchEnabled(false);
            if (getDelegate() != null) {
                getDelegate().objectViewDidRestoreContent(this);
            }
        }
    }

    private void resetPhotoZoom() {
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                PapyrusPhotoZoomView.this.mPhotoView.resetZoom();
            }
        }, new BKAnimator.AnimationHandler() {
            @Override
            public void onComplete() {
                // After a pinch that did not maximize, the photo is returned to this view; a
                // maximized photo stays in the host.
                if (!PapyrusPhotoZoomView.this.mPhotoMaximized) {
                    PapyrusPhotoZoomView.this.putPhotoBackInPlace();
                }
                PapyrusPhotoZoomView.this.mPhotoView.setPinchEnabled(true);
            }
        });
        this.mPhotoView.setPinchEnabled(false);
    }

    public void dimOutBackground() {
        final ViewGroup hostView = getHostView();

        // Each call makes a new dim view that starts fully transparent and fades to the dim color
        // over 500ms.
        this.mDimView = new BKView(getContext(), getBounds());
        this.mDimView.setTouchResponder(this);
        this.mDimView.setAutoresizingMask(18);
        this.mDimView.setBackgroundColor(this.mDimColor);
        this.mDimView.setAlpha(0.0f);
        // Inserted at the photo's index in the host, which places it just beneath the photo; if
        // the photo is not in the host the view is created but never added.
        if (this.mPhotoView.getParent() == hostView) {
            hostView.addView(this.mDimView, hostView.indexOfChild(this.mPhotoView));
        }

        BKAnimator.animateWithDuration(500, new Runnable() {
            @Override
            public void run() {
                PapyrusPhotoZoomView.this.mDimView.setAlpha(1.0f);
            }
        });
    }

    public void dimUpBackground() {
        // Nothing to fade before the background has been dimmed once
        if (this.mDimView == null) {
            return;
        }
        // A local reference makes the completion remove this exact dim view even if a later
        // dimOutBackground has already replaced the field.
        final BKView dimView = this.mDimView;
        BKAnimator.animateWithDuration(500, new Runnable() {
            @Override
            public void run() {
                dimView.setAlpha(0.0f);
            }
        }, new BKAnimator.AnimationHandler() {
            @Override
            public void onComplete() {
                dimView.removeFromSuperview();
            }
        });

    }

    public void freezeBookView() {
        // Freezes the enclosing book view while the photo is pinched or enlarged; without an
        // enclosing book view nothing happens.
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        if (bookView != null) {
            bookView.setFrozen(true, true);
        }
    }

    public void unfreezeBookView() {
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        if (bookView != null) {
            bookView.setFrozen(false, true);
        }
    }

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent event) {
        // Only tap recognizers are let through.
        if (gestureRecognizer instanceof TapGestureRecognizer) {
            return true;
        }
        return false;
    }

    // GestureRecognizer delegate methods

    @Override
    public void didTapWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        if (!this.mPhotoMaximized) {
            // The tap point is taken in the photo view's coordinates; a tap on the photo view
            // outside the drawn image falls through to the superclass.
            Point pt = gestureRecognizer.getLocationInView(this.mPhotoView);
            if (this.mPhotoView.isPointInsideImage(pt)) {
                // Tapped Inside
                if (canMaximizeContent()) {
                    // Attaching must come first, because maximizePhoto only runs once the photo is
                    // in the host view.
                    attachPhotoToHostView();
                    maximizePhoto();
                    freezeBookView();
                    dimOutBackground();
                    hideShadow();
                }
            } else {
                // Tapped Outside
                super.didTapWithGestureRecognizer(gestureRecognizer);
            }
        } else {
            // Any tap while maximized restores the photo, wherever it lands.
            restorePhoto();
            unfreezeBookView();
            dimUpBackground();
            hideShadow();
        }
    }

    // BKPinchZoomViewDelegate Methods

    @Override
    public void zoomViewPinchBegunWithMotionEvent(BKPinchZoomView pinchZoomView, MotionEvent event) {
        // The first pinch moves the photo into the host view and freezes the book; a pinch on a
        // maximized photo is already there.
        if (!this.mPhotoMaximized) {
            attachPhotoToHostView();
            freezeBookView();
        }
        // The dim is removed during every pinch, so the end handler dims out again when the photo
        // stays maximized.
        dimUpBackground();
        hideBorder();
        floatingShadow();
    }

    @Override
    public void zoomViewPinchEndedWithMotionEvent(BKPinchZoomView pinchZoomView, MotionEvent event) {
        // Scale above 1.2 from the normal state maximizes when allowed: 1.5 maximizes, while 1.1
        // falls to the last branch and springs back.
        if (pinchZoomView.getZoomScale() > 1.2 && !this.mPhotoMaximized) {
            // Maximize
            if (canMaximizeContent()) {
                maximizePhoto();
                dimOutBackground();
                hideBorder();
                hideShadow();
            } else {
                resetPhotoZoom();
                unfreezeBookView();
                normalBorder();
                normalShadow();
            }
        } else if (pinchZoomView.getZoomScale() < 0.8 && this.mPhotoMaximized) {
            // Restore
            restorePhoto();
            unfreezeBookView();
            hideBorder();
            hideShadow();
        } else {
            // Any other end resets the zoom and keeps the current state; a maximized photo gets a
            // fresh dim view since the pinch start removed the old one.
            if (this.mPhotoMaximized) {
                resetPhotoZoom();
                dimOutBackground();
                hideBorder();
                hideShadow();
            } else {
                resetPhotoZoom();
                unfreezeBookView();
                normalBorder();
                normalShadow();
            }
        }
    }
}
