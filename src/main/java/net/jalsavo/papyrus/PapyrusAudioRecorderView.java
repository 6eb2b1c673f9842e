/*
 * Popup that records an audio clip for a book page, either at once or after a three-second
 * countdown, and saves it under the book's "Records" data. On activation, prepareToRecord points
 * the recorder at a ".tmp" path built from mFilename. Recording then starts immediately or when
 * the countdown view reports zero, and the timer label polls this class for elapsed time and for
 * its background image. The done button marks the clip for saving and stops the recorder; the
 * recorder's finish callback then renames the ".tmp" file to ".m4a", reports success and closes.
 * Closing while recording pauses and asks whether to continue; the filename, countdown flag and
 * media time must be set before activation.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKCountDownView;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTimerLabel;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusAudioRecorderView extends PapyrusBookPopupView implements
        BKAudioRecorder.Delegate, BKTimerLabel.DataSource, BKCountDownView.Delegate {

    /**
     * When true, activation shows the countdown view and recording waits for it to reach zero.
     */
    private boolean mCountsDown;
    /**
     * Elapsed-time thresholds for the warning and limit timer backgrounds; -1 turns a threshold
     * off.
     */
    private int mWarnSeconds;
    private int mLimitSeconds;
    protected Drawable mNormalImage;
    protected Drawable mWarnImage;
    protected Drawable mLimitImage;
    /**
     * Media time setting handed to the recorder in prepareToRecord; defaults to
     * BKMediaTime.getFullTime().
     */
    private BKMediaTime mTime;
    /**
     * Base name passed to the book's getDataPathWithName under "Records"; both the ".tmp"
     * recording path and the final ".m4a" path derive from it.
     */
    private String mFilename;
    protected BKCountDownView mCountDownView;
    protected View mRecorderView;
    protected ImageView mIconView;
    protected BKTimerLabel mTimerLabel;
    protected AnimationDrawable mRecordingImages;
    protected BKAudioRecorder mAudioRecorder;
    protected BKButton mDoneButton;
    /**
     * Set only by the done button, so only that path turns a finished recording into a saved file.
     */
    protected boolean mRequestToSave;

    public PapyrusAudioRecorderView(Context context) {
        super(context);
    }

    public PapyrusAudioRecorderView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusAudioRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusAudioRecorderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Picks the tablet or phone layout by device and attaches the owner page view; the cast
     * expects the layout's root to be this class.
     */
    public static PapyrusAudioRecorderView loadFromXmlWithOwner(PapyrusPageView owner) {
        PapyrusAudioRecorderView view = null;
        if (BaseKit.isTablet()) view = (PapyrusAudioRecorderView)BaseKit.loadFromXml("audiorecorderview_tablet");
        else view = (PapyrusAudioRecorderView)BaseKit.loadFromXml("audiorecorderview_phone");
        view.setOwner(owner);
        return view;
    }

    /**
     * Loads the three timer backgrounds used by getBackgroundImageInTimerLabel and builds a
     * looping icon animation from frames 00, 01 and 02, each shown for 1000 ms. The subviews must
     * already be bound, since this writes into mTimerLabel, mIconView and mDoneButton.
     */
    @Override
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        super.applyTheme(theme, orientation);
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        boolean isLandscape = orientation == PapyrusBook.Orientation.LANDSCAPE;
        mNormalImage = themeData.getImageNamed("popupview_label_time_normal.png", mTheme, "BookView", isLandscape);
        mWarnImage = themeData.getImageNamed("popupview_label_time_warning.png", mTheme, "BookView", isLandscape);
        mLimitImage = themeData.getImageNamed("popupview_label_time_limit.png", mTheme, "BookView", isLandscape);
        mTimerLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));
        mRecordingImages = new AnimationDrawable();
        for (int i = 0; i < 3; i++) {
            Drawable image = themeData.getImageNamed(String.format("bookview_popup_icon_recording_%02d.png", i), theme, "BookView");
            mRecordingImages.addFrame(image, 1000);
        }
        mRecordingImages.setOneShot(false);
        mIconView.setImageDrawable(mRecordingImages);
        mDoneButton.setBackgroundColor(themeData.getMenuColorForTheme(2, theme));
        mDoneButton.setTitleColor(themeData.getLabelColorForTheme(1, theme), 0);
    }

    /**
     * Saves only when mRequestToSave is set and the recording succeeded, so a stop caused by
     * closing or release moves no file.
     */
    @Override
    public void audioRecorderDidFinishRecordingSuccessfully(BKAudioRecorder recorder, boolean success) {
        if (mRequestToSave && success) {
            // 파일을 정상적으로 녹음한 것으로 보고 새로운 이름으로 바꿉니다.
            String filePath = getOwner().getBook().getDataPathWithName(mFilename, "Records");
            String tmpFilePath = filePath + ".tmp";
            // Example: if the data path is ".../Records/memo.caf", the recorder wrote
            // ".../Records/memo.caf.tmp" and the clip is moved to ".../Records/memo.m4a".
            String newFilePath = BKString.getStringByAppendingPathExtension(
                    BKString.getStringByDeletingPathExtension(filePath), "m4a");
            // An earlier recording with the same name is removed first, so the new clip replaces
            // it.
            if (BKFileManager.fileExistsAtPath(newFilePath)) BKFileManager.removeItemAtPath(newFilePath);
            BKFileManager.moveItemAtPath(tmpFilePath, newFilePath);
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_popup_002, "녹음 파일을 저장하였습니다.");
            // The popup closes only after the user dismisses the success alert; by then the
            // recorder has stopped, so didRequestToClose takes its non-prompting branch.
            alertMessageWithHandler(message, new RunBlock() {
                @Override
                public void run(Object sender) {
                    didRequestToClose();
                }
            });
        }
    }

    /**
     * The recorder view stays hidden during the countdown and appears together with the start of
     * recording.
     */
    @Override
    public void countDownViewDidReachToZero(BKCountDownView countDownView) {
        mCountDownView.setHidden(true);
        BKView.setHidden(mRecorderView, false);
        startRecording();
    }

    /**
     * Maps each countdown second to a themed image, e.g. second 3 gives
     * "bookview_popup_count_3.png".
     */
    @Override
    public Drawable countDownViewGetImageForSecond(BKCountDownView countDownView, int second) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        String name = String.format("bookview_popup_count_%d.png", second);
        return themeData.getImageNamed(name, mTheme, "BookView");
    }

    /**
     * Prepares the recorder before either branch calls record, so it already has its ".tmp" target
     * when recording starts.
     */
    @Override
    protected void didActivate() {
        super.didActivate();
        prepareToRecord();
        if (mCountsDown) {
            BKView.setHidden(mRecorderView, true);
            mCountDownView.setHidden(false);
            mCountDownView.startWithSecond(3);
        } else {
            BKView.setHidden(mRecorderView, false);
            mCountDownView.setHidden(true);
            startRecording();
        }
    }

    /**
     * Tag 1001 is the prompt raised in didRequestToClose while recording. Index 1 tries to close
     * again; any other index resumes the paused recording. Other tags go to the superclass.
     */
    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int tag) {
        if (tag == 1001) {
            if (buttonIndex == 1) didRequestToClose();
            else resumeRecording();
        } else super.didClickButtonAtIndex(buttonIndex, tag);
    }

    /**
     * Cancels a pending countdown when the popup deactivates.
     */
    @Override
    protected void didDeactivate() {
        super.didDeactivate();
        if (mCountsDown) mCountDownView.cancel();
    }

    /**
     * While recording, closing is deferred: recording pauses and the user chooses in a prompt
     * tagged 1001. Otherwise the recorder and timer are stopped before the superclass closes the
     * popup.
     */
    @Override
    public void didRequestToClose() {
        if (mAudioRecorder.isRecording()) {
            String title = BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림");
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_popup_001, "녹음 중 입니다.");
            String continueButtonTitle = BKResources.getLocalizedString(AppResourceIds.string.label_continue, "계속하기");
            String closeButtonTitle = BKResources.getLocalizedString(AppResourceIds.string.label_close, "닫기");
            pauseRecording();
            promptMessageWithNumber(1001, title, message, continueButtonTitle, closeButtonTitle, null);
        } else {
            stopRecording();
            super.didRequestToClose();
        }
    }

    /**
     * Reached through the action name "doneButtonPressed" registered in onInflateView rather than
     * a direct call, so renaming it breaks the button.
     */
    @SuppressWarnings("unused")
    public void doneButtonPressed(View sender) {
        mRequestToSave = true;
        stopRecording();
    }

    /**
     * The limit check wins over the warning. Example: with warn 50 and limit 60, an interval of 55
     * gives the warning image and 65 gives the limit image. A threshold of -1 or a missing image
     * skips that level.
     */
    @Override
    public Drawable getBackgroundImageInTimerLabel(BKTimerLabel timerLabel, int timeInterval) {
        if (mLimitSeconds != -1 && mLimitImage != null && timeInterval >= mLimitSeconds) {
            return mLimitImage;
        } else if (mWarnSeconds != -1 && mWarnImage != null && timeInterval >= mWarnSeconds) {
            return mWarnImage;
        } else return mNormalImage;
    }

    /**
     * Elapsed time comes from the recorder itself, so the label shows the recorded length.
     */
    @Override
    public long getTimeIntervalInTimerLabel(BKTimerLabel timerLabel) {
        return mAudioRecorder.getCurrentTime();
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        mAudioRecorder = new BKAudioRecorder();
        mAudioRecorder.setDelegate(this);
        mTime = BKMediaTime.getFullTime();
        // Both thresholds start just below Integer.MAX_VALUE, so the warning and limit images stay
        // unused until setWarnSeconds or setLimitSeconds lowers them.
        mWarnSeconds = 2147483646;
        mLimitSeconds = 2147483646;
    }

    /**
     * Both content views start hidden; didActivate decides which one to show.
     */
    @Override
    protected void initSubviews() {
        super.initSubviews();
        mCountDownView.setDelegate(this);
        mTimerLabel.setDataSource(this);
        BKView.setHidden(mRecorderView, true);
        BKView.setHidden(mCountDownView, true);
        mTitleLabel.setText(BKResources.getLocalizedString(AppResourceIds.string.label_record_audio, "녹음하기"));
        mDoneButton.setTitle(BKResources.getLocalizedString(AppResourceIds.string.label_done, "완료"), 0);
    }

    /**
     * Without XML attributes the popup is built in code, so bare subviews are created here;
     * inflated popups bind theirs in onInflateView instead.
     */
    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        if (attrs == null) {
            mTitleLabel = new BKLabel(getContext());
            mContentView = new BKView(getContext());
            mTitleBar = new BKView(getContext());
            mCountDownView = new BKCountDownView(getContext());
            mRecorderView = new View(getContext());
            mIconView = new ImageView(getContext());
            mTimerLabel = new BKTimerLabel(getContext());
            mCloseButton = new BKButton(getContext());
            mDoneButton = new BKButton(getContext());
        }
    }

    /**
     * Subviews are found by tag, so every tag string must match the phone and tablet layouts.
     */
    @Override
    protected void onInflateView() {
        super.onInflateView();
        mTitleLabel = (BKLabel)findViewWithTag("titleLabel", BKLabel.class);
        mContentView = (BKView)findViewWithTag("contentView", BKView.class);
        mTitleBar = (BKView)findViewWithTag("titleBar", BKView.class);
        mCountDownView = (BKCountDownView)findViewWithTag("countDownView", BKCountDownView.class);
        mRecorderView = findViewWithTag("recorderView", View.class);
        mIconView = (ImageView)findViewWithTag("iconView", ImageView.class);
        mTimerLabel = (BKTimerLabel)findViewWithTag("timerLabel", BKTimerLabel.class);
        mCloseButton = (BKButton)findViewWithTag("closeButton", BKButton.class);
        mDoneButton = (BKButton)findViewWithTag("doneButton", BKButton.class);

        // The countdown view and timer label get their inner image and text views, found inside
        // their own subtrees, wired in explicitly.
        mCountDownView.setImageView((BKImageView)mCountDownView.findViewWithTag("imageView", BKImageView.class));
        mTimerLabel.setTimeLabel((BKLabel)mTimerLabel.findViewWithTag("timeLabel", BKLabel.class));
        // Actions are bound by method name, which ties these strings to closeButtonPressed and
        // doneButtonPressed.
        mCloseButton.addTargetWithAction(this, "closeButtonPressed");
        mDoneButton.addTargetWithAction(this, "doneButtonPressed");
    }

    /**
     * Pauses the recorder and the timer together so the displayed time stays in step with the
     * clip.
     */
    protected void pauseRecording() {
        mAudioRecorder.pause();
        mTimerLabel.pause();
    }

    /**
     * The recording goes to a ".tmp" sibling of the data path; only a confirmed save renames it.
     */
    protected void prepareToRecord() {
        String filePath = getOwner().getBook().getDataPathWithName(mFilename, "Records");
        filePath = filePath + ".tmp";
        mAudioRecorder.prepareWithURL(URLUtils.getFileURLWithPath(filePath), mTime);
    }

    /**
     * Stops any ongoing recording when the popup is released.
     */
    @Override
    public void release() {
        super.release();
        stopRecording();
    }

    /**
     * Calls record again on the prepared recorder and resumes the timer.
     */
    protected void resumeRecording() {
        mAudioRecorder.record();
        mTimerLabel.resume();
    }

    public void setCountsDown(boolean countsDown) {
        this.mCountsDown = countsDown;
    }

    public void setFilename(String filename) {
        this.mFilename = filename;
    }

    public void setLimitSeconds(int limitSeconds) {
        this.mLimitSeconds = limitSeconds;
    }

    public void setTime(BKMediaTime time) {
        this.mTime = time;
    }

    public void setWarnSeconds(int warnSeconds) {
        this.mWarnSeconds = warnSeconds;
    }

    /**
     * Starts the recorder and the timer label together.
     */
    protected void startRecording() {
        mAudioRecorder.record();
        mTimerLabel.start();
    }

    /**
     * Stopping the recorder leads to audioRecorderDidFinishRecordingSuccessfully, which saves only
     * when mRequestToSave is set.
     */
    protected void stopRecording() {
        mAudioRecorder.stop();
        mTimerLabel.stop();
    }
}
