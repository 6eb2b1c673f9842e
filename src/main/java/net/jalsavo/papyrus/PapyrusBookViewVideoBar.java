/*
 * Shows a video player with a control bar (time slider, playing and duration labels, play and
 * pause buttons) inside a book media bar, and plays a book's videos in it. A video name is
 * resolved to a URI by playVideoNamed, then loaded into the video view and played at once. The
 * widget fields are filled in one of three ways: built in code by onCreateView when no layout
 * attributes are given, looked up by tag in onInflateView, or set through the setters. Every
 * playback call uses mVideoView directly, so one of these must have set it first.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKSlider;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKVideoView;
import net.jalsavo.papyrus.basekit.BKView;

public class PapyrusBookViewVideoBar extends PapyrusBookViewMediaBar implements BKSlider.Delegate
{
    /**
     * Adds no methods to the media bar delegate; it only gives setDelegate its own parameter type.
     */
    public interface Delegate extends PapyrusBookViewMediaBar.Delegate
    { }

    protected BKVideoView mVideoView;
    protected BKView mControlBar;
    protected BKSlider mTimeSlider;
    protected BKLabel mPlayingTimeLabel;
    protected BKLabel mDuringTimeLabel;
    protected BKButton mPlayButton;
    protected BKButton mPauseButton;
    /**
     * Assigned only through setDelegate; nothing in this class calls it.
     */
    protected Delegate mDelegate;

    public PapyrusBookViewVideoBar(Context context)
    {
        super(context);
    }

    public PapyrusBookViewVideoBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PapyrusBookViewVideoBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Forwards to the video view with no null check, so it needs mVideoView to be set already.
     */
    public void pause()
    {
        this.mVideoView.pause();
    }

    /**
     * Tries two places in turn and returns the first one found. It looks for a packaged resource
     * under the Videos folder of the book's resource loader, then for a recording in the book's
     * Records data folder.
     */
    protected Uri getURLForVideoNamed(String fileName, PapyrusBook book)
    {
        PapyrusResourceLoader resourceLoader = book.getResourceLoader();

        // /Videos/{videoFileName}
        String videoFilePath = resourceLoader.getResourcePathWithName(fileName, "Videos");
        // A null path means the loader has no such video, so the Records lookup runs next.
        if ( videoFilePath !=  null )
        {
            return resourceLoader.getURLForFileAtPath(videoFilePath);
        }

        // /Records/{videoFileName}.mp4
        videoFilePath = book.getDataPathWithName(fileName, "Records");
        // The recording's own extension is swapped for mp4, so a name such as take1.m4a is checked
        // as take1.mp4 in Records.
        videoFilePath = BKString.getStringByDeletingPathExtension(videoFilePath);
        videoFilePath = BKString.getStringByAppendingPathExtension(videoFilePath, "mp4");
        if ( BKFileManager.fileExistsAtPath(videoFilePath) )
        {
            return resourceLoader.getURLForFileAtPath(videoFilePath);
        }

        // Neither place has the file; callers must handle a null URI.
        return null;
    }

    public void playVideoNamed(String fileName, PapyrusBook book)
    {
        Uri videoURL = this.getURLForVideoNamed(fileName, book);
        // An unresolved name starts nothing and reports no error to the caller.
        if ( videoURL != null )
        {
            // Loading is always followed by play, so each call restarts playback from whatever the
            // loaded media begins with.
            this.mVideoView.loadWithURL(videoURL, BKMediaTime.getFullTime());
            this.mVideoView.play();
        }
    }

    /**
     * Unlike playVideoNamed, this does not check the URI for null before passing it to the video
     * view.
     */
    public void playVideoWithURL(Uri videoURL)
    {
        this.mVideoView.loadWithURL(videoURL, BKMediaTime.getFullTime());
        this.mVideoView.play();
    }

    public void stop()
    {
        this.mVideoView.stop();
    }

    // accessors

    public BKVideoView getVideoView()
    {
        return mVideoView;
    }

    public void setVideoView(BKVideoView videoView)
    {
        this.mVideoView = videoView;
    }

    public BKView getControlBar()
    {
        return mControlBar;
    }

    public void setControlBar(BKView controlBar)
    {
        this.mControlBar = controlBar;
    }

    public void setDelegate(Delegate delegate)
    {
        mDelegate = delegate;
    }

    public BKSlider getTimeSlider()
    {
        return mTimeSlider;
    }

    public void setTimeSlider(BKSlider timeSlider)
    {
        this.mTimeSlider = timeSlider;
    }

    public BKLabel getPlayingTimeLabel()
    {
        return mPlayingTimeLabel;
    }

    public void setPlayingTimeLabel(BKLabel playingTimeLabel)
    {
        this.mPlayingTimeLabel = playingTimeLabel;
    }

    public BKLabel getDuringTimeLabel()
    {
        return mDuringTimeLabel;
    }

    public void setDuringTimeLabel(BKLabel duringTimeLabel)
    {
        this.mDuringTimeLabel = duringTimeLabel;
    }

    public BKButton getPlayButton()
    {
        return mPlayButton;
    }

    public void setPlayButton(BKButton playButton)
    {
        this.mPlayButton = playButton;
    }

    public BKButton getPauseButton()
    {
        return mPauseButton;
    }

    public void setPauseButton(BKButton pauseButton)
    {
        this.mPauseButton = pauseButton;
    }

    // onCreateView(AttributeSet)

    // @override PapyrusBookViwMediaBar
    protected void onCreateView(AttributeSet attrs)
    {
        super.onCreateView(attrs);

        // Widgets are built in code only when there are no layout attributes. With attributes,
        // this method leaves the fields untouched, and onInflateView or the setters must fill
        // them.
        if ( attrs == null )
        {
            this.mVideoView = new BKVideoView(this.getContext());
            this.mControlBar = new BKView(this.getContext());
            this.mTimeSlider = new BKSlider(this.getContext());
            this.mPlayingTimeLabel = new BKLabel(this.getContext());
            this.mDuringTimeLabel = new BKLabel(this.getContext());
            this.mPlayButton = new BKButton(this.getContext());
            this.mPauseButton = new BKButton(this.getContext());
        }
    }

    // onInflateView()

    // @override PapyrusBookViwMediaBar
    protected void onInflateView()
    {
        super.onInflateView();

        // Each widget is found by a fixed tag string and an expected class, so the layout must use
        // these exact tags. Any widgets that onCreateView built earlier are replaced.
        this.mVideoView = (BKVideoView)this.findViewWithTag("videoView", BKVideoView.class);
        this.mControlBar = (BKView)this.findViewWithTag("controlBar", BKView.class);
        this.mTimeSlider = (BKSlider)this.findViewWithTag("timeSlider", BKSlider.class);
        this.mPlayingTimeLabel = (BKLabel)this.findViewWithTag("playingTimeLabel", BKLabel.class);
        this.mDuringTimeLabel = (BKLabel)this.findViewWithTag("duringTimeLabel", BKLabel.class);
        this.mPlayButton = (BKButton)this.findViewWithTag("playButton", BKButton.class);
        this.mPauseButton = (BKButton)this.findViewWithTag("pauseButton", BKButton.class);
    }

    // sliderDidChangeValue(BKSLider, float)

    // @override BKSlider.Delegate
    public void sliderDidChangeValue(BKSlider slider, float value)
    {
    }

    // sliderTouchDown(BKSlider)

    // @override BKSlider.Delegate
    public void sliderTouchDown(BKSlider slider)
    {
    }

    // sliderTouchUp(BKSlider)

    // @override BKSlider.Delegate
    public void sliderTouchUp(BKSlider slider)
    {
    }
}
