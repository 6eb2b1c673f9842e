/*
 * Offers five playback rates, 0.8, 1.0, 1.2, 1.5 and 2.0, each with a button and a check mark
 * image at the same index. Tapping a button marks its rate with setRate and reports the rate to
 * the delegate. A tap outside the content view asks the delegate to close. Callers can also use
 * setRate to mark the current rate without notifying anyone.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusAudioRateView extends BKView implements GestureRecognizer.Delegate {
    public interface Delegate {
        void audioRateViewDidSelectToRate(PapyrusAudioRateView view, float rate);
        void audioRateViewDidRequestToClose(PapyrusAudioRateView view);
    }

    /**
     * Index i holds the mark for audioRates[i]. onInflateView fills it in that order, and setRate
     * depends on it.
     */
    private ArrayList<BKImageView> mSelectMarks = new ArrayList<BKImageView>();
    private View mContentView;
    private Delegate mDelegate;
    /**
     * Shared by all instances. Its order must match the buttons' select methods and mSelectMarks.
     */
    static float audioRates[] = {0.8f, 1.0f, 1.2f, 1.5f, 2.0f};

    public PapyrusAudioRateView(Context context) {
        super(context);
    }

    public PapyrusAudioRateView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusAudioRateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusAudioRateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initTapRecognizer() {
        TapGestureRecognizer recognizer = new TapGestureRecognizer();
        // On a single tap the recognizer calls didTapWithGestureRecognizer by name.
        // gestureRecognizerShouldReceiveTouch returns true, so it sees every touch.
        recognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        recognizer.setDelegate(this);
        recognizer.setNumberOfTapsRequired(1);
        addGestureRecognizer(recognizer);
    }

    public static PapyrusAudioRateView loadFromXml() {
        PapyrusAudioRateView view;

        if (BaseKit.isTablet()) {
            view = (PapyrusAudioRateView)BaseKit.loadFromXml("audiorateview_tablet");
        }
        else {
            view = (PapyrusAudioRateView)BaseKit.loadFromXml("audiorateview_phone");
        }

        return view;
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();
        mContentView = findViewWithTag("contentView");
        // Buttons and marks are found by tag, and each button's action selects the rate at its
        // mark's index.
        BKButton rate08Button = (BKButton)findViewWithTag("rate08Button");
        BKButton rate10Button = (BKButton)findViewWithTag("rate10Button");
        BKButton rate12Button = (BKButton)findViewWithTag("rate12Button");
        BKButton rate15Button = (BKButton)findViewWithTag("rate15Button");
        BKButton rate20Button = (BKButton)findViewWithTag("rate20Button");
        mSelectMarks.add(0, (BKImageView)findViewWithTag("rate08ImageView"));
        mSelectMarks.add(1, (BKImageView)findViewWithTag("rate10ImageView"));
        mSelectMarks.add(2, (BKImageView)findViewWithTag("rate12ImageView"));
        mSelectMarks.add(3, (BKImageView)findViewWithTag("rate15ImageView"));
        mSelectMarks.add(4, (BKImageView)findViewWithTag("rate20ImageView"));
        rate08Button.addTargetWithAction(this, "selectFirst");
        rate10Button.addTargetWithAction(this, "selectSecond");
        rate12Button.addTargetWithAction(this, "selectThird");
        rate15Button.addTargetWithAction(this, "selectFourth");
        rate20Button.addTargetWithAction(this, "selectFifth");
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        PapyrusThemeData theme = PapyrusThemeData.getSharedData();
        for (BKImageView view : mSelectMarks)
            view.setImageDrawable(theme.getImageNamed("bookview_mediabar_icon_selected.png", "White", "BookView"));
        initTapRecognizer();
    }

    public void closeButtonPressed(View v) {
        mDelegate.audioRateViewDidRequestToClose(this);
    }

    public void didTapWithGestureRecognizer(GestureRecognizer recognizer) {
        // The tap is converted into the content view's coordinates and tested against its bounds.
        // Only taps outside the content count as a request to close, and nothing happens if no
        // delegate is set.
        Point locationInView = recognizer.getLocationInView(mContentView);
        Rect contentFrame = BKView.getBounds(mContentView);
        if (!contentFrame.contains(locationInView)) {
            if (mDelegate != null)
                mDelegate.audioRateViewDidRequestToClose(this);
        }
    }

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent event) {
        return true;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void selectFirst(View v) {
        float value = audioRates[0];
        // The rate is marked first and then reported. The delegate must be set before any rate
        // button is used.
        setRate(value);
        mDelegate.audioRateViewDidSelectToRate(this, value);
    }

    public void selectSecond(View v) {
        float value = audioRates[1];
        setRate(value);
        mDelegate.audioRateViewDidSelectToRate(this, value);
    }

    public void selectThird(View v) {
        float value = audioRates[2];
        setRate(value);
        mDelegate.audioRateViewDidSelectToRate(this, value);
    }

    public void selectFourth(View v) {
        float value = audioRates[3];
        setRate(value);
        mDelegate.audioRateViewDidSelectToRate(this, value);
    }

    public void selectFifth(View v) {
        float value = audioRates[4];
        setRate(value);
        mDelegate.audioRateViewDidSelectToRate(this, value);
    }

    public void setRate(float rate) {
        BKView matchMark = null;
        for (int i=0; i<audioRates.length; i++) {
            // Compares with a 0.001 tolerance so float rates still match; 1.2f matches index 2. A
            // rate not in the table leaves matchMark null, so every mark stays hidden.
            if (Math.abs(audioRates[i] - rate) < 0.001f) {
                matchMark = mSelectMarks.get(i);
                break;
            }
        }
        // All marks are hidden before the match is shown, so at most one is visible.
        for (BKImageView view : mSelectMarks) {
            view.setHidden(true);
        }
        if (matchMark != null)
            matchMark.setHidden(false);
    }
}
