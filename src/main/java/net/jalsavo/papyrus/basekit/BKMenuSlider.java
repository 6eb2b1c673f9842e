/*
 * Combines a BKSlider with a minimum and a maximum BKButton and relays their events to its own
 * Delegate, passing itself as the sender. The slider and both buttons must be assigned through
 * their setters before the value, range, thumb and icon setters are used, because those setters
 * write straight into them. Track images are held back until layoutSubviews has run once and are
 * then applied to the slider as a pair. After that, a change to either track image is applied at
 * once if the other one is also set.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.sbml.Rect;

public class BKMenuSlider extends BKView implements BKSlider.Delegate {

    /**
     * Copy of the range last passed to the slider, defaulting to 0 to 1. The getters return this
     * copy, not a value read back from the slider.
     */
    private float mMinimumValue = 0.0f;
    private float mMaximumValue = 1.0f;
    private Drawable mThumbImage;
    private Drawable mMinimumTrackImage;
    private Drawable mMaximumTrackImage;
    /**
     * Stays false until the first layoutSubviews; until then the track image setters only store
     * their image.
     */
    private boolean mLayoutDone;

    private BKSlider mSlider;
    private BKButton mMinButton;
    private BKButton mMaxButton;

    private Delegate mDelegate;

    public interface Delegate {
        public void menuSliderDidChangeValue(BKMenuSlider slider, float value);
        public void menuSliderTouchDown(BKMenuSlider slider);
        public void menuSliderTouchUp(BKMenuSlider slider);
        public void menuSliderDidPressMinButton(BKMenuSlider slider, View button);
        public void menuSliderDidPressMaxButton(BKMenuSlider slider, View button);
    }

    public BKMenuSlider(Context context) {
        super(context);
    }

    public BKMenuSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKMenuSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BKMenuSlider(Context context, Rect frameRect) {
        super(context, frameRect);
    }

    public BKButton getMaxButton() {
        return mMaxButton;
    }

    public Drawable getMaxIcon() {
        // Icons are the buttons' images at index 0, matching setMaxIcon and setMinIcon.
        return mMaxButton.getImageDrawable(0);
    }

    public Drawable getMaximumTrackImage() {
        return mMaximumTrackImage;
    }

    public float getMaximumValue() {
        return mMaximumValue;
    }

    public BKButton getMinButton() {
        return mMinButton;
    }

    public Drawable getMinIcon() {
        return mMinButton.getImageDrawable(0);
    }

    public Drawable getMinimumTrackImage() {
        return mMinimumTrackImage;
    }

    public float getMinimumValue() {
        return mMinimumValue;
    }

    public BKSlider getSlider() {
        return mSlider;
    }

    public Drawable getThumbImage() {
        return mThumbImage;
    }

    /**
     * The value is not stored here; it always comes from the slider.
     */
    public float getValue() {
        return mSlider.getValue();
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();
        // setProgressDrawable takes both images, so nothing is applied until each is set; the
        // maximum image goes first and the minimum second.
        if (mMinimumTrackImage != null && mMaximumTrackImage != null) {
            mSlider.setProgressDrawable(mMaximumTrackImage, mMinimumTrackImage);
        }

        mLayoutDone = true;
    }

    /**
     * Does nothing when no delegate is set.
     */
    public void maxButtonPressed(View button) {
        if (mDelegate != null) {
            mDelegate.menuSliderDidPressMaxButton(this, button);
        }
    }

    public void minButtonPressed(View button) {
        if (mDelegate != null) {
            mDelegate.menuSliderDidPressMinButton(this, button);
        }
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setMaxButton(BKButton maxButton) {
        mMaxButton = maxButton;
    }

    public void setMaxIcon(Drawable maxIcon) {
        mMaxButton.setImageDrawable(maxIcon, 0);
    }

    public void setMaximumTrackImage(Drawable maximumTrackImage) {
        mMaximumTrackImage = maximumTrackImage;

        // Before the first layout the image is only stored, and layoutSubviews applies it later.
        if (mMinimumTrackImage != null && mLayoutDone) {
            mSlider.setProgressDrawable(maximumTrackImage, mMinimumTrackImage);
        }
    }

    public void setMaximumValue(float maximumValue) {
        mMaximumValue = maximumValue;
        mSlider.setMaximumValue(mMaximumValue);
    }

    public void setMinButton(BKButton minButton) {
        mMinButton = minButton;
    }

    public void setMinIcon(Drawable minIcon) {
        mMinButton.setImageDrawable(minIcon, 0);
    }

    public void setMinimumTrackImage(Drawable minimumTrackImage) {
        mMinimumTrackImage = minimumTrackImage;

        if (mMaximumTrackImage != null && mLayoutDone) {
            mSlider.setProgressDrawable(mMaximumTrackImage, minimumTrackImage);
        }
    }

    public void setMinimumValue(float minimumValue) {
        mMinimumValue = minimumValue;
        mSlider.setMinimumValue(mMinimumValue);
    }

    public void setSlider(BKSlider slider) {
        mSlider = slider;
    }

    public void setThumbImage(Drawable thumbImage) {
        mThumbImage = thumbImage;
        // The thumb is applied at index 0 of the slider's images.
        mSlider.setThumbImageDrawable(mThumbImage, 0);
    }

    public void setValue(float value) {
        mSlider.setValue(value);
    }

    // MARK: Delegate (BKSlider)

    @Override
    public void sliderDidChangeValue(BKSlider slider, float value) {
        // Passes this view rather than the inner slider as the sender, so delegates never see the
        // BKSlider.
        if (mDelegate != null) {
            mDelegate.menuSliderDidChangeValue(this, value);
        }
    }

    @Override
    public void sliderTouchDown(BKSlider slider) {
        if (mDelegate != null) {
            mDelegate.menuSliderTouchDown(this);
        }
    }

    @Override
    public void sliderTouchUp(BKSlider slider) {
        if (mDelegate != null) {
            mDelegate.menuSliderTouchUp(this);
        }
    }

}
