/*
 * A slider input control that wraps a BKSlider seek bar and maps float values onto its integer
 * progress, counted in thousandths above the minimum. setObject reads range, position, step,
 * orientation, colors and images from the object's properties. The seek bar callbacks then fire
 * the configured actions and scripts and notify registered observers on touch down and touch up.
 * While the user drags, mSliding makes setMinValue, setMaxValue and setPosition ignore their
 * calls, and it is cleared 100 ms after release only if no new touch has started.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKSlider;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusSlider extends PapyrusInputControl implements SeekBar.OnSeekBarChangeListener {
    /**
     * Uses content-size unless it resolves to 0x0. In that case it falls back to the size of the
     * named track image, and returns the zero size when no track-image name is given.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect deviceBounds) {
        Size contentSize = helper.resolveSizeForProperty("content-size");
        if (contentSize.equals(new Size(0, 0))) {
            // lookup track-image
            String trackImageName = helper.valueForProperty("track-image");
            if (trackImageName.length() > 0) {
                contentSize = PapyrusObjectView.getSizeForImageNamed(trackImageName, helper);
            }
        }
        return contentSize;
    }

    private float mMinValue;
    private float mMaxValue;
    private float mStep;
    private BKGeometry.BKOrientation mOrientation;
    private int mTrackColor;
    private int mScrollColor;
    private int mScrollThumbColor;
    private PapyrusImage mTrackImage;
    private PapyrusImage mScrollImage;
    private PapyrusImage mScrollThumbImage;
    /**
     * True from touch start until shortly after touch end.
     */
    private boolean mSliding;
    /**
     * Raised on each touch start so the delayed reset in onStopTrackingTouch can tell whether a
     * newer drag has begun.
     */
    private int mTouchCount;

    protected BKSlider mSlider;

    public PapyrusSlider(Context context, Rect rect) {
        super(context, rect);
    }

    public float getMaxValue() {
        return mMaxValue;
    }

    public float getMinValue() {
        return mMinValue;
    }

    public BKGeometry.BKOrientation getOrientation() {
        return mOrientation;
    }

    public float getPosition() {
        // Progress is thousandths above the minimum, so min 2 and progress 1500 give 3.5.
        return mSlider.getProgress() / 1000.0f + mMinValue;
    }

    public float getStep() {
        return mStep;
    }

    public String getValue() {
        float newValue = mSlider.getProgress() / 1000.0f + mMinValue;
        return String.valueOf(newValue);
    }

    public void setMaxValue(float maxValue) {
        if (!mSliding) {
            mMaxValue = maxValue;
            // The seek bar range is the value span in thousandths: min 0 and max 1 give 1000. The
            // cast truncates toward zero.
            mSlider.setMax((int)((maxValue - mMinValue) * 1000));
        }
    }

    public void setMinValue(float minValue) {
        if (!mSliding) {
            mMinValue = minValue;
            // The maximum is recomputed because the range is relative to the minimum. The stored
            // progress is not shifted, so getPosition moves by the change in minimum.
            mSlider.setMax((int)((mMaxValue - minValue) * 1000));
        }
    }

    public void setOrientation(BKGeometry.BKOrientation orientation) {
        mOrientation = orientation;
    }

    public void setPosition(float position) {
        if (!mSliding) {
            // With min 0, position 0.25 becomes progress 250.
            mSlider.setProgress((int)((position - mMinValue) * 1000));
        }
    }

    public void setStep(float step) {
        mStep = step;
    }

    protected void initAttributes() {
        super.initAttributes();
        // addObserver and the touch callbacks rely on this list existing.
        mObservers = new ArrayList<Observer>();
    }

    protected void initSubviews() {
        super.initSubviews();

        Rect frame = getBounds();
        // The seek bar fills the control's bounds and reports its changes back to this object.
        mSlider = new BKSlider(getContext(), frame);
        mSlider.setAutoresizingMask(18);
        mSlider.setBackgroundColor(Color.TRANSPARENT);
        mSlider.setOnSeekBarChangeListener(this);
        addView(mSlider);
    }

    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // The minimum is set before the maximum so the range is computed against the new minimum.
        // Position comes last so it is converted with the final range. The defaults give a 0 to 1
        // range at position 0.
        setMinValue(floatValueForProperty("min-value", 0.0f));
        setMaxValue(floatValueForProperty("max-value", 1.0f));
        setPosition(floatValueForProperty("position", 0.0f));
        setStep(floatValueForProperty("step", 0.1f));

        setOrientation(orientationForProperty("orientation", BKGeometry.BKOrientation.Horizontal));
        // With a transparent default, the color setters leave the seek bar's current drawables in
        // place.
        setTrackColor(colorForProperty("track-color", Color.TRANSPARENT));
        setScrollColor(colorForProperty("scroll-color", Color.TRANSPARENT));
        setScrollThumbColor(colorForProperty("scroll-thumb-color", Color.TRANSPARENT));

        // Images are applied after colors, so a configured image replaces the color drawable for
        // the same part.
        setTrackImage(imageForProperty("track-image", false));
        setScrollImage(imageForProperty("scroll-image", false));
        setScrollThumbImage(imageForProperty("scroll-thumb-image", false));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs on every progress change, including those from setPosition, because fromUser is not
        // checked.
        performActionWhenChanged();
        performScriptWhenChanged();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        performActionWhenTouchedDown();
        performScriptWhenTouchedDown();
        // Iterates over a copy so an observer can add or remove observers during its callback
        // without disturbing the loop.
        ArrayList<Observer> observers = new ArrayList<Observer>(mObservers);
        for (Observer observer : observers) {
            observer.sliderDidTouchedDown(this);
        }
        mTouchCount++;
        // Set after the touch-down handlers and observers have run.
        mSliding = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        performActionWhenTouchedUp();
        performScriptWhenTouchedUp();
        invokeAction();
        ArrayList<Observer> observers = new ArrayList<Observer>(mObservers);

        for (Observer observer : observers) {
            observer.sliderDidTouchedUp(this);
        }

        // The delayed block compares against this captured count. If another touch starts within
        // 100 ms the counts differ, and mSliding stays true for the new drag.
        final int touchCount = mTouchCount;
        BaseKit.performBlockAfterDelay(100, new Runnable() {
            @Override
            public void run() {
                if (touchCount == mTouchCount) {
                    mSliding = false;
                }
            }
        });
    }

    // Event Dispatch

    public void performActionWhenChanged() {
        // Fires only when an action name is configured. Its parameters come from the matching
        // params property and are passed to the delegate.
        String action = valueForProperty("action-when-changed", null);
        if (action != null) {
            HashMap<String, Object> params = paramsForProperty("params-when-changed");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    public void performActionWhenTouchedDown() {
        String action = valueForProperty("action-when-touched-down", null);
        if (action != null) {
            HashMap<String, Object> params = paramsForProperty("params-when-touched-down");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    public void performActionWhenTouchedUp() {
        String action = valueForProperty("action-when-touched-up", null);
        if (action != null) {
            HashMap<String, Object> params = paramsForProperty("params-when-touched-up");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    public void performScriptWhenChanged() {
        // Requests the named script handler with the optional form code, which may be null.
        String handlerName = valueForProperty("script-when-changed", null);
        if (handlerName != null) {
            String code = valueForProperty("form-when-changed", null);
            getDelegate().objectViewDidRequestToPerformScript(this, handlerName, code);
        }
    }

    public void performScriptWhenTouchedDown() {
        String handlerName = valueForProperty("script-when-touched-down", null);
        if (handlerName != null) {
            String code = valueForProperty("form-when-touched-down", null);
            getDelegate().objectViewDidRequestToPerformScript(this, handlerName, code);
        }
    }

    public void performScriptWhenTouchedUp() {
        String handlerName = valueForProperty("script-when-touched-up", null);
        if (handlerName != null) {
            String code = valueForProperty("form-when-touched-up", null);
            getDelegate().objectViewDidRequestToPerformScript(this, handlerName, code);
        }
    }

    protected ArrayList<Observer> mObservers;

    /**
     * Lets other code follow the start and end of a drag on this slider.
     */
    public interface Observer {
        void sliderDidTouchedDown(PapyrusSlider slider);
        void sliderDidTouchedUp(PapyrusSlider slider);
    }

    public void addObserver(Observer observer) {
        // Duplicates are ignored, so each observer gets one notification per event.
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void removeObserver(Observer observer) {
        mObservers.remove(observer);
    }

    public void setTrackColor(int color) {
        mTrackColor = color;
        // Transparent acts as unset and never replaces a drawable. The track color goes to the
        // maximum-track part.
        if (mTrackColor != Color.TRANSPARENT) {
            mSlider.setMaximumTrackImageDrawable(new ColorDrawable(mTrackColor), 0);
        }
    }

    public void setScrollColor(int color) {
        mScrollColor = color;
        if (mScrollColor != Color.TRANSPARENT) {
            // The scroll color fills the minimum-track part.
            mSlider.setMinimumTrackImageDrawable(new ColorDrawable(mScrollColor), 0);
        }
    }

    public void setScrollThumbColor(int color) {
        mScrollThumbColor = color;
        if (mScrollThumbColor != Color.TRANSPARENT) {
            mSlider.setThumbImageDrawable(new ColorDrawable(mScrollThumbColor), 0);
        }
    }

    public void setTrackImage(PapyrusImage image) {
        // The previous image is released before the new one is retained. A null image drops the
        // reference but leaves the drawable already on the slider.
        releaseImage(mTrackImage);
        mTrackImage = retainImage(image);

        if (mTrackImage != null) {
            Drawable drawable = mTrackImage.getDrawable();
            mSlider.setMaximumTrackImageDrawable(drawable, 0);
        }
    }

    public void setScrollImage(PapyrusImage image) {
        releaseImage(mScrollImage);
        mScrollImage = retainImage(image);

        if (mScrollImage != null) {
            Drawable drawable = mScrollImage.getDrawable();
            mSlider.setMinimumTrackImageDrawable(drawable, 0);
        }
    }

    public void setScrollThumbImage(PapyrusImage image) {
        releaseImage(mScrollThumbImage);
        mScrollThumbImage = retainImage(image);

        if (mScrollThumbImage != null) {
            Drawable drawable = mScrollThumbImage.getDrawable();
            // Half the thumb's intrinsic width is used as left and right padding.
            int haldWidth = drawable.getIntrinsicWidth() / 2;
            mSlider.setThumbImageDrawable(mScrollThumbImage.getDrawable(), 0);
            mSlider.setPadding(haldWidth, 0, haldWidth, 0);
        }
    }

    /**
     * Releases the three images retained by the image setters.
     */
    public void release() {
        super.release();
        releaseImage(mTrackImage);
        releaseImage(mScrollImage);
        releaseImage(mScrollThumbImage);
    }
}
