/*
 * Shows a photo with an optional caption and lets the user enlarge the photo to fill the host view
 * by tapping it or pinching outward. setObject reads the object's properties into fields and picks
 * the image in this order: the object's own file, a cached or downloaded image-url, or an async
 * filename load, with a default image meanwhile. To maximize, the photo view is moved into the
 * host view at the same on-screen spot, animated to the host bounds, then swapped for a zoomable
 * scroll view, while a dim view fades in beneath it and the book view is frozen. A tap or back
 * press reverses the steps in order, and mPhotoMaximized decides which path each gesture takes.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKImageScrollView;
import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.PinchGestureRecognizer;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusPhotoPlusView extends PapyrusObjectView
{
    private PapyrusImage mImage;
    /**
     * Half of mImage used in half mode, built lazily by getImageForHalfMode and released each time
     * setImage runs.
     */
    private PapyrusImage mHalfImage;
    private boolean mHalfMode;
    /**
     * A half side of Center means the whole image is shown even when half mode is on.
     */
    private BKGeometry.BKGravity mHalfSide, mGravity;
    /**
     * mScaleMode applies in the normal state and mMaximizeScaleMode while the photo fills the
     * host.
     */
    private BKView.BKContentMode mScaleMode, mMaximizeScaleMode;
    private int mBorderColor, mShadowColor, mDimColor;
    private float mBorderWidth;
    private boolean mPhotoHidden;
    /**
     * Zero means the caption view's own height is used in layoutSubviews.
     */
    private float mCaptionHeight;
    /**
     * When true the caption overlays the bottom of the photo instead of taking space below it.
     */
    private boolean mInnerCaption;
    private int mCaptionColor, mSubcaptionColor, mCaptionBackgroundColor;

    protected BKImageView mPhotoView;
    protected BKImageScrollView mMaximizedView;
    protected PapyrusCaptionView mCaptionView;
    protected TapGestureRecognizer mTapRecognizer;
    protected PinchGestureRecognizer mPinchRecognizer;

    protected boolean mPhotoMaximized;
    /**
     * Photo frame in host-view coordinates, captured when the photo is attached to the host; the
     * restore animation returns to it.
     */
    protected Rect mNormalPhotoFrame;
    /**
     * Set by dimOutBackground and cleared only when the fade-out in dimUpBackground finishes for
     * this same instance.
     */
    protected BKView mDimView;

    public PapyrusPhotoPlusView(Context context, Rect frame)
    {
        super(context, frame);
    }

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect container)
    {
        // Delegates sizing to PapyrusPhotoView, so both views measure the same way for a given
        // helper and container.
        return PapyrusPhotoView.getSizeWithHelper(helper, container);
    }

    @Override
    protected void initAttributes()
    {
        super.initAttributes();

        // Defaults: a fully transparent border and shadow, an opaque white dim, black caption and
        // grey subcaption text; setObject falls back to these when properties are absent.
        mBorderColor = Color.argb(0, 0, 0, 0);
        mShadowColor = Color.argb(0, 0, 0, 0);
        mDimColor = Color.argb(255, 255, 255, 255);
        mCaptionColor = Color.argb(255, 0, 0, 0);
        mSubcaptionColor = Color.argb(255, 179, 179, 179);
        mCaptionBackgroundColor = Color.TRANSPARENT;

        mScaleMode = BKView.BKContentMode.FILL;
        mMaximizeScaleMode = BKView.BKContentMode.FIT;
        mGravity = BKGeometry.BKGravity.Center;
        mHalfSide = BKGeometry.BKGravity.Center;

        // Recognizers are created here so they are attached before any touch arrives.
        initTapRecognizer();
        initPinchRecognizer();
    }

    @Override
    protected void initSubviews()
    {
        super.initSubviews();

        // The photo starts at this view's bounds; autoresizing is off because layoutSubviews sets
        // its frame.
        mPhotoView = new BKImageView(getContext(), getBounds());
        mPhotoView.setAutoresizingMask(0);
        mPhotoView.setBackgroundColor(Color.TRANSPARENT);
        mPhotoView.setScaleMode(mScaleMode);
        this.addView(mPhotoView);

        // A zero frame makes the first layoutSubviews pass size the caption to fit.
        mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0,0,0,0));
        mCaptionView.setAutoresizingMask(0);
        mCaptionView.setTextAlignment(BKView.BKTextAlignment.Left);
        this.addView(mCaptionView);

        normalBorder();
        normalShadow();
    }

    private void initTapRecognizer()
    {
        mTapRecognizer = new TapGestureRecognizer();
        // The action is given as a method name, so it has to match the didTapWithGestureRecognizer
        // override below.
        mTapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        mTapRecognizer.setDelegate(this);
        mTapRecognizer.setNumberOfTapsRequired(1);
        this.addGestureRecognizer(mTapRecognizer);
    }

    private void initPinchRecognizer()
    {
        mPinchRecognizer = new PinchGestureRecognizer();
        mPinchRecognizer.addTargetWithAction(this, "didPinchWithGestureRecognizer");
        mPinchRecognizer.setDelegate(this);
        this.addGestureRecognizer(mPinchRecognizer);
    }

    @Override
    protected void didChangeTheme(String themeName) {
        super.didChangeTheme(themeName);

        // Example: an outer caption at night gets a transparent background and the Night theme; an
        // inner caption at night sits on the photo, so it gets the White theme with its background
        // color resolved for White.
        if ((!mInnerCaption) && themeName.equals("Night")) {
            /* inject Night theme if applicable */
            mCaptionView.setBackgroundColor(Color.TRANSPARENT);
            mCaptionView.setTheme("Night");
        } else {
            /* inner caption uses White theme at night */
            if (mInnerCaption && themeName.equals("Night")) themeName = "White";
            mCaptionView.setBackgroundColor(PapyrusUtil.getColorForTheme(themeName, mCaptionBackgroundColor));
            mCaptionView.setTheme(themeName);
        }
    }

    private void freezeBookView()
    {
        // Does nothing when this view has no enclosing book view; unfreezeBookView mirrors this
        // with false.
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        if (bookView != null)
            bookView.setFrozen(true, true);
    }

    private void unfreezeBookView()
    {
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        if (bookView != null)
            bookView.setFrozen(false, true);
    }

    private void normalBorder()
    {
        // Restores the configured width and color; hideBorder zeros them during transitions, and
        // each animation's completion calls this again.
        mPhotoView.setBorderWidth(mBorderWidth);
        mPhotoView.setBorderColor(mBorderColor);
    }

    private void hideBorder()
    {
        mPhotoView.setBorderWidth(0);
        mPhotoView.setBorderColor(0);
    }

    private void normalShadow()
    {
    }

    private void hideShadow()
    {
    }

    private void resizeShadow()
    {
    }

    private void dimOutBackground()
    {
        final ViewGroup host = getHostView();

        // The dim view covers the whole host, starts transparent and reaches full dim color over
        // 500 ms.
        mDimView = new BKView(getContext(), BKView.getBounds(host));
        mDimView.setTouchResponder(this);
        mDimView.setAutoresizingMask(18);
        mDimView.setBackgroundColor(mDimColor);
        mDimView.setAlpha(0);

        // Added on top first, then re-inserted at the index of the maximized or photo view when
        // either is already in the host, so the dim layer sits beneath the photo that
        // attachPhotoToHostView moved there.
        BKView.addView(host, mDimView);
        if (mMaximizedView != null && mMaximizedView.getParent() == host)
            BKView.addView(host, mDimView, host.indexOfChild(mMaximizedView));
        if (mPhotoView != null && mPhotoView.getParent() == host)
            BKView.addView(host, mDimView, host.indexOfChild(mPhotoView));

        BKAnimator.animateWithDuration(500, new Runnable() {
            @Override
            public void run() {
                mDimView.setAlpha(1);
            }
        });
    }

    private void dimUpBackground()
    {
        // Captures the current dim view so the completion removes the one that faded, and clears
        // mDimView only if no newer dim view replaced it meanwhile.
        final BKView dimView = mDimView;
        BKAnimator.animateWithDuration(500, new Runnable() {
            @Override
            public void run() {
                dimView.setAlpha(0);
            }
        }, new BKAnimator.AnimationHandler() {
            @Override
            public void onComplete() {
                dimView.removeFromSuperview();
                if (mDimView == dimView) {
                    mDimView = null;
                }
            }
        });
    }

    private void attachPhotoToHostView()
    {
        final ViewGroup host = getHostView();
        // Runs only while the photo is still a child of this view; its frame is converted into
        // host coordinates so it stays in the same place on screen.
        if (!BKView.isDescendantOfView(mPhotoView, this)) return;
        mPhotoView.setFrame(BKView.convertRect(mPhotoView.getFrame(), this, host));

        /* set photoView's normal frame */
        mNormalPhotoFrame = mPhotoView.getFrame();

        BKView.addView(host, mPhotoView);
    }

    private void putPhotoBackInPlace()
    {
        final ViewGroup host = getHostView();
        // Runs only while the photo is outside this view; the host-space frame is converted back
        // into this view's coordinates.
        if (BKView.isDescendantOfView(mPhotoView, this)) return;

        mPhotoView.setFrame(BKView.convertRect(mPhotoView.getFrame(), host, this));
        BKView.addView(this, mPhotoView);

        /* ensure caption above the photo */
        this.bringChildToFront(mCaptionView);
    }

    private void didMoveToSuperView()
    {
        // Both the maximized view and the dim view live in the host view rather than this view, so
        // they are taken out of it here.
        if (mPhotoMaximized)
            mMaximizedView.removeFromSuperview();

        if (mDimView != null)
            mDimView.removeFromSuperview();
    }

    private void maximizePhoto()
    {
        final ViewGroup host = getHostView();
        // Requires attachPhotoToHostView to have moved the photo into the host first.
        if (!BKView.isDescendantOfView(mPhotoView, host)) return;

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                // lockLayout and commitLayout wrap the frame, mode and gravity changes so they
                // animate together to the host bounds.
                mPhotoView.lockLayout();
                mPhotoView.setFrame(BKView.getBounds(host));
                mPhotoView.setScaleMode(mMaximizeScaleMode);
                mPhotoView.setGravity(BKGeometry.BKGravity.Center);
                mPhotoView.setActualMode(true);
                mPhotoView.commitLayout();
            }
        }, new BKAnimator.AnimationHandler() {
            @Override
            public void onComplete() {
                // Only after the grow animation ends is the photo view replaced by the zoomable
                // scroll view.
                presentMaximizedPhoto();
                normalBorder();
                normalShadow();

                mTapRecognizer.setEnabled(true);
            }
        });

        // Taps stay off from here until the animation completes; the flag and delegate notice are
        // set at the start, not at the end.
        mTapRecognizer.setEnabled(false);
        mPhotoMaximized = true;

        if (getDelegate() != null)
            getDelegate().objectViewWillMaximizeContent(this);
    }

    private void restorePhoto()
    {
        final ViewGroup host = getHostView();
        if (!BKView.isDescendantOfView(mPhotoView, host)) return;

        // Shrinking takes 500 ms, against 300 ms for growing.
        BKAnimator.animateWithDuration(500, new Runnable() {
            @Override
            public void run() {
                mPhotoView.lockLayout();
                // Animates back to the host-space frame saved in attachPhotoToHostView;
                // putPhotoBackInPlace converts it to local coordinates afterwards.
                mPhotoView.setFrame(mNormalPhotoFrame);
                mPhotoView.setScaleMode(mScaleMode);
                mPhotoView.setGravity(mGravity);
                mPhotoView.setActualMode(false);
                mPhotoView.commitLayout();

                resizeShadow();
            }
        }, new BKAnimator.AnimationHandler() {
            @Override
            public void onComplete() {
                putPhotoBackInPlace();
                normalBorder();
                normalShadow();

                mTapRecognizer.setEnabled(true);
            }
        });

        mTapRecognizer.setEnabled(false);
        // Cleared up front, so scale-mode and gravity setters called during the animation target
        // the photo view again.
        mPhotoMaximized = false;

        if (getDelegate() != null)
            getDelegate().objectViewDidRestoreContent(this);
    }

    private void presentMaximizedPhoto()
    {
        final ViewGroup host = getHostView();

        // Created once and reused; the user may zoom between half and three times the image scale.
        if (mMaximizedView == null) {
            mMaximizedView = new BKImageScrollView(getContext(), new Rect(0,0,0,0));
            mMaximizedView.setBackgroundColor(Color.TRANSPARENT);
            mMaximizedView.setMaximumImageScale(3);
            mMaximizedView.setMinimumImageScale(0.5f);
        }

        mMaximizedView.lockLayout();
        mMaximizedView.setFrame(BKView.getBounds(host));
        // Zoom resets to 1 on each presentation, and the scroll view shows the same drawable as
        // the photo view.
        mMaximizedView.setZoomScale(1);
        mMaximizedView.setImageDrawable(mPhotoView.getImageDrawable());
        mMaximizedView.setScaleMode(mMaximizeScaleMode);
        mMaximizedView.setActualMode(true);
        mMaximizedView.setTouchResponder(this);
        mMaximizedView.commitLayout();

        // The photo view leaves the host and the scroll view takes its place at full host bounds.
        mPhotoView.removeFromSuperview();
        BKView.addView(host, mMaximizedView);

        /* swap tapRecognizer so that user can tap to dismiss maximized photo */
        this.removeGestureRecognizer(mTapRecognizer);
        mMaximizedView.addGestureRecognizer(mTapRecognizer);
    }

    private void dismissMaximizedPhoto()
    {
        final ViewGroup host = getHostView();

        mMaximizedView.setOnClickListener(null);
        // The photo view starts at the frame the scroll view reports for its image, so the restore
        // animation begins from the current zoom and pan.
        mPhotoView.setFrame(mMaximizedView.getImageFrame());
        mPhotoView.setActualMode(false);
        mMaximizedView.removeFromSuperview();
        // Putting the photo back in the host is what lets restorePhoto pass its host check, so
        // this must run before restorePhoto.
        BKView.addView(host, mPhotoView);

        /* move tapRecognizer back to this view */
        mMaximizedView.removeGestureRecognizer(mTapRecognizer);
        this.addGestureRecognizer(mTapRecognizer);
    }

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent event)
    {
        // Tap and pinch recognizers always receive touches; any other recognizer gets none.
        if (gestureRecognizer instanceof TapGestureRecognizer)
            return true;
        else if (gestureRecognizer instanceof PinchGestureRecognizer)
            return true;

        return false;
    }

    @Override
    public void didTapWithGestureRecognizer(GestureRecognizer tapRecognizer)
    {
        if (!mPhotoMaximized) {
            // Taps outside the drawn image, in photo-view coordinates, go to the superclass
            // handling instead of maximizing.
            Point hit = tapRecognizer.getLocationInView(mPhotoView);
            if (!mPhotoView.pointInsideImage(hit)) {
                super.didTapWithGestureRecognizer(tapRecognizer);
                return;
            }

            // Order matters: the photo must be in the host before maximizePhoto checks for it and
            // before dimOutBackground inserts the dim layer beneath it.
            if (canMaximizeContent()) {
                attachPhotoToHostView();
                maximizePhoto();
                freezeBookView();
                dimOutBackground();
                hideBorder();
                hideShadow();
            }
        } else {
            // Reverse order: dismissMaximizedPhoto puts the photo view in the host so restorePhoto
            // can animate it.
            dismissMaximizedPhoto();
            restorePhoto();
            unfreezeBookView();
            dimUpBackground();
            hideBorder();
            hideShadow();
        }
    }

    @Override
    public void didPinchWithGestureRecognizer(GestureRecognizer gestureRecognizer)
    {
        PinchGestureRecognizer pinchRecognizer = (PinchGestureRecognizer)gestureRecognizer;

        // Only an outward pinch (scale above 1) on a non-maximized photo enlarges it; every other
        // pinch goes to the superclass.
        if (!mPhotoMaximized && pinchRecognizer.getScale() > 1 && canMaximizeContent()) {
            attachPhotoToHostView();
            maximizePhoto();
            freezeBookView();
            dimOutBackground();
            hideBorder();
            hideShadow();
        } else {
            super.didPinchWithGestureRecognizer(gestureRecognizer);
        }
    }

    @Override
    public boolean handleBackPressed()
    {
        if (mPhotoMaximized) {
            // During the grow animation the flag is already set but the scroll view is not yet
            // presented, so the back press is consumed without changes.
            if (mMaximizedView == null || mMaximizedView.getParent() == null)
                return true;
            dismissMaximizedPhoto();
            restorePhoto();
            unfreezeBookView();
            dimUpBackground();
            hideBorder();
            hideShadow();
            return true;
        }

        // When not maximized, the superclass decides whether the back press is handled.
        return super.handleBackPressed();
    }

    @Override
    protected void layoutSubviews()
    {
        super.layoutSubviews();

        /* layout captionView */
        if (mCaptionView.getBounds().size().equals(new Size(0, 0)) && mCaptionHeight == 0) {
            mCaptionView.setFrame(getBounds());
            mCaptionView.sizeToFit();
        }

        // Example: bounds height 300, caption height 40, outer caption and DP2PX(8) returning 16
        // give a photo height of 300 - 56 = 244; an inner caption leaves the photo at 300 and
        // overlays it.
        float realCaptionHeight = mCaptionHeight != 0 ? mCaptionHeight : mCaptionView.getHeight();
        boolean hasExternalCaption = (realCaptionHeight > 0 && !mInnerCaption ? true : false);
        float photoWidth = getBounds().width;
        float photoHeight = getBounds().height - (hasExternalCaption ? realCaptionHeight + DisplayUtils.DP2PX(8) : 0);

        /* layout photoView */
        if (!mPhotoView.getBounds().equals(new Size(photoWidth, photoHeight)) && !mPhotoMaximized)
            mPhotoView.setFrame(new Rect(0, 0, photoWidth, photoHeight));

        /* layout captionView */
        float captionViewX = 0;
        // The caption is pinned to the bottom edge at full width and is moved only when its origin
        // differs.
        float captionViewY = getBounds().height - realCaptionHeight;
        float captionViewWidth = getBounds().width;
        float captionViewHeight = realCaptionHeight;
        if (!mCaptionView.getOrigin().equals(new Point(captionViewX, captionViewY)))
            mCaptionView.setFrame(new Rect(captionViewX, captionViewY, captionViewWidth, captionViewHeight));

        resizeShadow();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.setObject(object, helper);

        // Lazy-loading objects get no image here, so the fallback chain below runs for them.
        PapyrusImage image = (object.isLazyLoading() ? null : imageForProperty("filename", isImageDownloadable()));

        this.setImage(image);

        /* format caption */
        this.setCaption(valueForProperty("caption"));
        this.setSubcaption(valueForProperty("subcaption"));

        /* format photo */
        this.setScaleMode(contentModeForProperty("scale-mode", mScaleMode));
        this.setMaximizeScaleMode(contentModeForProperty("maximize-scale-mode", mMaximizeScaleMode));
        this.setGravity(gravityForProperty("content-gravity", mGravity));
        this.setHalfMode(boolValueForProperty("half-mode", false));
        this.setHalfSide(gravityForProperty("half-side", BKGeometry.BKGravity.Center));
        this.setBorderColor(colorForProperty("content-border-color", mBorderColor));
        this.setShadowColor(colorForProperty("shadow-color", mShadowColor));
        this.setDimColor(colorForProperty("dim-color", mDimColor));
        this.setPhotoHidden(boolValueForProperty("photo-hidden", false));

        /* format caption */
        this.setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
        this.setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
        this.setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionView.getTextAlignment2()));
        this.setCaptionHeight(helper.resolveLengthForProperty("caption-height"));
        // setInnerCaption runs before the caption background line, whose default depends on the
        // mInnerCaption it sets.
        this.setInnerCaption(boolValueForProperty("inner-caption", false));
        this.setCaptionColor(colorForProperty("caption-color", mCaptionColor));
        this.setSubcaptionColor(colorForProperty("subcaption-color", mSubcaptionColor));
        this.setCaptionBackgroundColor(colorForProperty("caption-background-color", mInnerCaption ? Color.argb(156, 255, 255, 255) : mCaptionBackgroundColor));

        // With no image yet, image-url is tried first, using the cached copy if present, otherwise
        // loading it asynchronously; without a URL the filename property is loaded asynchronously.
        if (this.getImage() == null) {
            /* check if `image-url' property set */
            Uri imageURL = URLForProperty("image-url");
            if (imageURL != null) {
                String cachedImageName = getImageCacheNameForURL(imageURL);
                PapyrusImage cachedImage = getResourceLoader().cachedImageNamed(cachedImageName);
                if (cachedImage == null) {
                    this.loadImageAtURL(imageURL, null, new RunBlock() {
                        @Override
                        public void run(Object result) {
                            PapyrusImage image = (PapyrusImage)result;
                            // The loaded image replaces whatever is shown, including the default
                            // image set below.
                            PapyrusPhotoPlusView.this.didLoadImage(image);
                        }
                    });
                } else {
                    this.setImage(cachedImage);
                }
            } else {
                this.loadImageForProperty("filename", new RunBlock() {
                    @Override
                    public void run(Object result) {
                        PapyrusImage image = (PapyrusImage)result;
                        PapyrusPhotoPlusView.this.didLoadImage(image);
                    }
                });
            }

            // If the load has not delivered an image by now, the default image is shown until it
            // does.
            if (this.getImage() == null)
                this.setImage(this.getDefaultImage());
        }

        this.normalBorder();
        this.normalShadow();

        this.requestLayout();
    }

    private Drawable getImageForHalfMode(boolean halfMode, BKGeometry.BKGravity halfSide)
    {
        // With half mode off or a Center side, the full image drawable is returned.
        if (!halfMode || halfSide == BKGeometry.BKGravity.Center)
            return mImage.getDrawable();

        if (mHalfImage == null)
            mHalfImage = retainImage(mImage.getHalfImageWithGravity(halfSide));

        return mHalfImage.getDrawable();
    }

    public void didLoadImage(PapyrusImage image)
    {
        this.setImage(image);
    }

    @Override
    public void release()
    {
        super.release();

        /* notify delegate of restore if photo is maximized */
        if (mPhotoMaximized && getDelegate() != null)
            getDelegate().objectViewDidRestoreContent(this);

        // Releases both images this view retained in setImage and getImageForHalfMode.
        releaseImage(mImage);
        releaseImage(mHalfImage);

        mPhotoView.release();
        mCaptionView.release();
    }

    ///// PROPERTY ACCESSING
    public PapyrusImage getImage() {
        return mImage;
    }

    public void setImage(PapyrusImage image) {
        // The old image is released before the new one is retained; the half image is dropped
        // because it derives from the old image, and a null image clears the photo view.
        releaseImage(mImage);

        mImage = retainImage(image);

        /* dispatch half-mode */
        releaseImage(mHalfImage);
        mHalfImage = null;

        Drawable drawable = (mImage != null ? getImageForHalfMode(mHalfMode, mHalfSide) : null);
        mPhotoView.setImageDrawable(drawable);
    }

    public BKView.BKContentMode getScaleMode() {
        return mScaleMode;
    }

    public void setScaleMode(BKView.BKContentMode scaleMode) {
        mScaleMode = scaleMode;

        // While maximized only the field changes; restorePhoto applies it when shrinking back.
        if (!mPhotoMaximized)
            mPhotoView.setScaleMode(mScaleMode);
    }

    public BKView.BKContentMode getMaximizeScaleMode() {
        return mMaximizeScaleMode;
    }

    public void setMaximizeScaleMode(BKView.BKContentMode maximizeScaleMode)
    {
        mMaximizeScaleMode = maximizeScaleMode;

        // Applied immediately only while maximized; otherwise presentMaximizedPhoto and
        // maximizePhoto use the field.
        if (mPhotoMaximized)
            mPhotoView.setScaleMode(mMaximizeScaleMode);
    }

    public BKGeometry.BKGravity getGravity() {
        return mGravity;
    }

    public void setGravity(BKGeometry.BKGravity gravity)
    {
        mGravity = gravity;

        if (!mPhotoMaximized)
            mPhotoView.setGravity(mGravity);
    }

    public boolean isHalfMode() {
        return mHalfMode;
    }

    public void setHalfMode(boolean halfMode) {
        mHalfMode = halfMode;

        if (mImage != null)
            mPhotoView.setImageDrawable(getImageForHalfMode(mHalfMode, mHalfSide));
    }

    public BKGeometry.BKGravity getHalfSide() {
        return mHalfSide;
    }

    public void setHalfSide(BKGeometry.BKGravity halfSide) {
        mHalfSide = halfSide;

        if (mImage != null)
            mPhotoView.setImageDrawable(getImageForHalfMode(mHalfMode, mHalfSide));
    }

    @Override
    public int getBorderColor() {
        return mBorderColor;
    }

    @Override
    public void setBorderColor(int borderColor) {
        // Only stored; normalBorder applies it, as at the end of setObject and after each
        // animation.
        mBorderColor = borderColor;
    }

    @Override
    public float getBorderWidth() {
        return mBorderWidth;
    }

    @Override
    public void setBorderWidth(float borderWidth)
    {
        mBorderWidth = borderWidth;
    }

    public int getShadowColor() {
        return mShadowColor;
    }

    public void setShadowColor(int shadowColor) {
        mShadowColor = shadowColor;
    }

    @Override
    public int getDimColor() {
        return mDimColor;
    }

    public void setDimColor(int dimColor) {
        // Used the next time dimOutBackground creates a dim view.
        mDimColor = dimColor;
    }

    public boolean isInnerCaption() {
        return mInnerCaption;
    }

    public int getCaptionColor() {
        return mCaptionColor;
    }

    public void setCaptionColor(int captionColor) {
        mCaptionColor = captionColor;
        mCaptionView.setCaptionColor(captionColor);
    }

    public int getSubcaptionColor() {
        return mSubcaptionColor;
    }

    public void setSubcaptionColor(int subcaptionColor) {
        mSubcaptionColor = subcaptionColor;
        mCaptionView.setSubcaptionColor(subcaptionColor);
    }

    public int getCaptionBackgroundColor() {
        return mCaptionBackgroundColor;
    }

    public void setCaptionBackgroundColor(int captionBackgroundColor) {
        mCaptionBackgroundColor = captionBackgroundColor;
        mCaptionView.setBackgroundColor(captionBackgroundColor);
    }

    private boolean isPhotoHidden() {
        return mPhotoHidden;
    }

    private void setPhotoHidden(boolean photoHidden)
    {
        mPhotoHidden = photoHidden;

        // A false value leaves the photo view's visibility as it is.
        if (mPhotoHidden)
            mPhotoView.setVisibility(View.INVISIBLE);
    }

    public void setCaption(String caption)
    {
        mCaptionView.setCaption(caption);
        // Requests layout because the caption text can change the fitted caption height.
        requestLayout();
    }

    public String getCaption() {
        return mCaptionView.getCaption();
    }

    public void setSubcaption(String subcaption)
    {
        mCaptionView.setSubcaption(subcaption);
        requestLayout();
    }

    public String getSubcaption() {
        return mCaptionView.getSubcaption();
    }

    public float getCaptionHeight() {
        // Uses getHeightThatFits when no positive explicit height is set, whereas layoutSubviews
        // uses the caption view's current height.
        return (mCaptionHeight > 0 ? mCaptionHeight : mCaptionView.getHeightThatFits());
    }

    public void setCaptionHeight(float captionHeight) {
        // Zero restores the automatic height used by layoutSubviews.
        mCaptionHeight = captionHeight;
        requestLayout();
    }

    public BKView.BKTextAlignment getCaptionAlignment() {
        return mCaptionView.getTextAlignment2();
    }

    public void setCaptionAlignment(BKView.BKTextAlignment alignment) {
        mCaptionView.setTextAlignment(alignment);
    }

    public PapyrusFont getCaptionFont() {
        return mCaptionView.getCaptionFont();
    }

    public void setCaptionFont(PapyrusFont font) {
        mCaptionView.setCaptionFont(font);
    }

    public PapyrusFont getSubcaptionFont() {
        return mCaptionView.getSubcaptionFont();
    }

    public void setSubcaptionFont(PapyrusFont font) {
        mCaptionView.setSubcaptionFont(font);
    }

    public void setInnerCaption(boolean innerCaption)
    {
        mInnerCaption = innerCaption;

        // Turning inner caption on gives the caption a semi-transparent white background; turning
        // it off leaves the background unchanged.
        if (innerCaption)
            mCaptionView.setBackgroundColor(Color.argb(156, 255, 255, 255));

        requestLayout();
    }
}
