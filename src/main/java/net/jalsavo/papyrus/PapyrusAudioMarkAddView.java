/*
 * Presents a small form for adding an audio mark: it shows the current playback time and how far
 * through the audio that is, collects a note, and reports Done or Cancel to a delegate. Subviews
 * are either built in code (onCreateView with no attributes) or found by tag after inflation
 * (onInflateView), which also wires both buttons. Callers set duration and current time, then call
 * updateStatus to refresh the two labels.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKTextField;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusAudioMarkAddView extends BKView {

    public static interface Delegate {
        public void audioMarkAddViewDidRequsetToAddMarkWithNoteText(PapyrusAudioMarkAddView AudioMarkAddView, String noteText);
        public void audioMarkAddViewDidRequsetToClose(PapyrusAudioMarkAddView audioMarkAddView);
    }

    // Subviews

    protected View mContentView;
    protected BKLabel mTimeLabel;
    protected BKLabel mPositionLabel;
    protected BKTextField mNoteTextField;
    protected BKButton mCancelButton;
    protected BKButton mDoneButton;

    // Properties

    private Delegate mDelegate;
    /**
     * Duration and current time are in milliseconds, since getStringFromTime divides by 1000.
     * Neither setter refreshes the labels, so call updateStatus after changing them.
     */
    private long mDuration;
    private long mCurrentTime;

    public PapyrusAudioMarkAddView(Context context) {
        super(context);
    }

    public PapyrusAudioMarkAddView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusAudioMarkAddView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusAudioMarkAddView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Picks the tablet or phone layout from BaseKit.isTablet and casts the result, so that
     * layout's root must be this class.
     */
    public static PapyrusAudioMarkAddView loadFromXm() {
        if (BaseKit.isTablet()) {
            return (PapyrusAudioMarkAddView)BaseKit.loadFromXml("audiomarkaddview_tablet");
        } else {
            return (PapyrusAudioMarkAddView)BaseKit.loadFromXml("audiomarkaddview_phone");
        }
    }

    // Getters & Setters

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public long getCurrentTime() {
        return mCurrentTime;
    }

    public void setCurrentTime(long currentTime) {
        mCurrentTime = currentTime;
    }

    // Formats milliseconds as m:ss or h:mm:ss
    public String getStringFromTime(long time) {
        // Truncates to whole seconds, then splits into hours, minutes mod 60 and seconds mod 60.
        // For example, 3725000 gives 1:02:05 and 125000 gives 2:05, because the hour field appears
        // only when it is nonzero.
        int t = (int)(time / 1000);
        int h = (t / 3600);
        int m = (t / 60) % 60;
        int s = (t % 60);
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
    }

    public void updateStatus() {
        mTimeLabel.setText(this.getStringFromTime(mCurrentTime));
        // The percentage is truncated, not rounded: 30000 of 120000 gives 0.25 times 100, shown as
        // 25%. The doubled percent sign prints a literal percent.
        mPositionLabel.setText(String.format("%s%%", (int)(((float)mCurrentTime / (float)mDuration) * 100)));
    }

    public void cancelButtonPressed(View sender) {
        // mDelegate is called without a null check, so a delegate must be set before either button
        // can be pressed.
        mDelegate.audioMarkAddViewDidRequsetToClose(this);
    }

    public void doneButtonPressed(View sender) {
        mDelegate.audioMarkAddViewDidRequsetToAddMarkWithNoteText(this, mNoteTextField.getText().toString());
    }

    // Overriden Methods

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // Only views built in code, with no attributes, get fresh subviews here; inflated views
        // get theirs in onInflateView.
        if (attrs == null) {
            mContentView = new View(this.getContext());
            mTimeLabel = new BKLabel(this.getContext());
            mPositionLabel = new BKLabel(this.getContext());
            mNoteTextField = new BKTextField(this.getContext());
            mCancelButton = new BKButton(this.getContext());
            mDoneButton = new BKButton(this.getContext());
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        mContentView = this.findViewWithTag("contentView", View.class);
        mTimeLabel = (BKLabel)this.findViewWithTag("timeLabel", BKLabel.class);
        mPositionLabel = (BKLabel)this.findViewWithTag("positionLabel", BKLabel.class);
        mNoteTextField = (BKTextField)this.findViewWithTag("noteTextField", BKTextField.class);
        mCancelButton = (BKButton)this.findViewWithTag("cancelButton", BKButton.class);
        mDoneButton = (BKButton)this.findViewWithTag("doneButton", BKButton.class);

        // The action strings name the public handler methods above, so renaming a handler means
        // updating its string too.
        mCancelButton.addTargetWithAction(this, "cancelButtonPressed");
        mDoneButton.addTargetWithAction(this, "doneButtonPressed");
    }
}
