/*
 * Wraps an Android VideoView inside a BKView and adds a loading indicator, a preview overlay,
 * optional alternate and fullscreen controls, and a playable window bounded by a BKMediaTime.
 * loadWithURL builds the player on first use, drops the current video and end timer, loads the
 * URI, resets the time state and shows the preview. onPrepared marks the video loaded and plays it
 * if autoplay is on or play() was called earlier. play, pause and stop share the loaded,
 * deferred-play and started flags and report to one Delegate. A 100 ms end-time poll and
 * Date-stamped delayed tasks enforce the end time, the minimum preview time and control auto-hide,
 * all in milliseconds.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import java.util.Date;
import java.util.Timer;

import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BKVideoView extends BKView implements
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener
{
	// sub views
	protected VideoView mVideoView;  // ビデオプレイヤー
	protected MediaController mMediaController; // Android内部の再生コントロール (android.widget.MediaController)
    protected ActivityIndicator mActivityIndicator; // ローディングインジケータ
	protected BKView mAlternateControl;  // 代替コントロール
	protected BKView mFullscreenControl; // フルスクリーンコントロール
    protected BKView mPreviewView;  // プレビュービュー

	// video instance
	private Uri mUrl;            // このVideoViewで表示しているビデオのURL
	/**
	 * Positions reported and accepted by this view are relative to the begin time. An end time of
	 * 0 plays to the video's natural end, and a positive end time turns on the end-time poll.
	 */
	protected BKMediaTime mPlayingTime;  // 再生の開始・終了時点
    private Drawable mPreviewDrawable; // プレビュー用のDrawable
	private Delegate mDelegate;

	// playing state
	private boolean mAutoplay; // 読み込み完了時に自動再生するか
	protected boolean mVideoLoaded; // ビデオの読み込み完了
	protected boolean mStartPlaying; // ビデオが再生開始しているか
	protected boolean mReachedEndTime; // ビデオが最終時点に達したか
	private boolean mRepeats; // ビデオを繰り返すか
	private boolean mControlHidden; // 再生コントロールを隠すか
    private long mMinimumPreviewTime; // 非自動再生時に表示するプレビューの最短時間
    private long mMinimumControlTime; // 再生中に表示するコントロールの最短時間
    private boolean mSimulatesFullscreen; // フルスクリーンを擬似的に行う
    private boolean mPlaysWhenLoad; // 読み込み完了時に再生を開始する(読み込み前のplay()でセットし、pause(), stop()でクリア)
    protected boolean mControlLocked; // コントロールの自動非表示を止めるか(lockControl, unlockControl)

    /**
     * Non-null only while the end-time poll runs; stopEndTimer cancels it and sets it back to
     * null.
     */
    protected Timer mEndTimer;
    /**
     * When the preview was last shown; while non-null, play() may hold playback until the minimum
     * preview time has passed.
     */
    protected Date mPreviewDate;
    /**
     * Start of the current control-visible period, or null when no auto-hide is pending. Each
     * restart replaces the object, so a hide task scheduled earlier sees a different value and
     * does nothing.
     */
    protected Date mControlDate;

	public BKVideoView(Context context) {
		super(context);
	}

	public BKVideoView(Context context, Rect rect) {
		super(context, rect);
	}

    public BKVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        // Added at creation and already animating; layoutSubviews recenters it on every layout.
        mActivityIndicator = new ActivityIndicator(getContext(), null, android.R.attr.progressBarStyleInverse);
        mActivityIndicator.setLayoutParams(new BKView.BKLayoutParams(getBounds()));
        mActivityIndicator.startAnimating();
        addView(mActivityIndicator);
    }

	@Override
	protected void layoutSubviews() {
		super.layoutSubviews();

        BKView.setCenter(mActivityIndicator, getIndicatorBounds().getCenter());
	}

    /**
     * The player is created lazily on the first loadWithURL and fills this view's bounds. This
     * view receives its prepared, completion and error callbacks, and a system MediaController is
     * anchored to it.
     */
    protected void loadPlayer() {
        mVideoView = new VideoView(getContext());
        BKView.setFrame(mVideoView, getBounds());
        BKView.setAutoresizingMask(mVideoView, 18);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);

        // プレビューがあればその背後に配置する
        if (mPreviewView != null) {
            // A child inserted at the preview's index draws beneath it, so the preview keeps
            // covering the video.
            addView(mVideoView, indexOfChild(mPreviewView));
        } else {
            addView(mVideoView);
        }

        mMediaController = new MediaController(getContext());
        mMediaController.setMediaPlayer(mVideoView);
        mMediaController.setAnchorView(mVideoView);
        mMediaController.setFocusable(false);
        // Applies a setControlHidden call made before the player existed; later calls toggle the
        // visibility directly.
        if (mControlHidden) {
            mMediaController.setVisibility(View.GONE);
        }
        mVideoView.setMediaController(mMediaController);

        // 代替コントロールがnullで、ビデオビューがこのビューの中にある場合は、代替コントロールを有効にする
        if (mAlternateControl == null) {
            // The alternate control is only built while the video sits inside this view, not while
            // it is attached to the root view.
            if (BKView.isDescendantOfView(mVideoView, this)) {
                enableAlternateControl();
            }
        }

        // 代替コントロールが最終的にnullで、コントロールを隠す場合はタッチに反応しないようにする
        if (mAlternateControl == null) {
            if (mControlHidden) {
                // With no alternate control and the system controller hidden, this view stops
                // taking touches.
                setUserInteractionEnabled(false);
            }
        }
    }

    /**
     * Requires a loaded player; afterwards mVideoView is null, so the next loadWithURL builds a
     * new one.
     */
    protected void unloadPlayer() {
        BKView.removeFromSuperview(mVideoView);
        mVideoView.setMediaController(null);
        mMediaController = null;
        mVideoView = null;
    }

	protected void configureTime(BKMediaTime playingTime) {
		// 再生の開始・終了時点の属性を初期化
		mPlayingTime = playingTime;
		mReachedEndTime = false;
	}

    /**
     * Restamps the preview time even when a preview view already exists, which restarts the
     * minimum preview window for the new video.
     */
    protected void configurePreview() {
        mPreviewDate = new Date();
        if (mPreviewView == null) {
            enablePreviewView();
        }
        if (mDelegate != null) {
            mDelegate.videoViewDidShowPreview(this);
        }
    }

    protected void enablePreviewView() {
        BKView previewView = getPreviewView();
        if (previewView != null) {
            previewView.setFrame(BKView.getFrame(mVideoView));
            // Matches the video's frame and goes one index above the video, so it covers the
            // video.
            addView(previewView, indexOfChild(mVideoView) + 1);
        }
        mPreviewView = previewView;
    }

	protected void loadVideoWithURL(Uri url) {
		// 引数で指定されたURLを読み込む
		mVideoView.setVideoURI(url);
	}

	/**
	 * The player must exist before unloadCurrentVideo and loadVideoWithURL, since both call into
	 * it. Clearing the loaded flag makes any play() before onPrepared a deferred request.
	 */
	public void loadWithURL(Uri url, BKMediaTime playingTime) {

        mUrl = url;

		// プレイヤーを読み込む
		if (mVideoView == null) {
			loadPlayer();
		}

		// 現在のビデオを解放する
		unloadCurrentVideo();
		if (mEndTimer != null) {
			stopEndTimer();
		}

		// 引数で指定されたURLを読み込む
		loadVideoWithURL(url);

		// 再生に関係する値の初期化
		configureTime(playingTime);

		// プレビューを表示する
		configurePreview();
	}

    @Override
    public void release() {
        if (mVideoView != null) {
            unload();
        }
        super.release();
    }

	public boolean repeats() {
		// このVideoViewで表示している動画を無限ループするか
		return mRepeats;
	}

	public void setRepeats(boolean repeats) {
		mRepeats = repeats;
	}

	public Uri getUrl() {
		// このVideoViewで表示している動画のURL
		return mUrl;
	}

	public Drawable getPreviewDrawable() {
		// このViewにセットされたプレビュー画像を取得する
		return mPreviewDrawable;
	}

	public void setPreviewDrawable(Drawable drawable) {
		// このViewに表示するプレビュー画像をセットする
		mPreviewDrawable = drawable;
	}

    public long getMinimumPreviewTime() {
        return mMinimumPreviewTime;
    }

    public void setMinimumPreviewTime(long minimumPreviewTime) {
        mMinimumPreviewTime = minimumPreviewTime;
    }

    public long getMinimumControlTime() {
        return mMinimumControlTime;
    }

    public void setMinimumControlTime(long minimumControlTime) {
        mMinimumControlTime = minimumControlTime;
    }

	public Delegate getDelegate() {
		// 📖 1つのBKVideoViewインスタンスに複数のdelegateを紐づけることはできない(1対1限定)
		return mDelegate;
	}

	public void setDelegate(Delegate delegate) {
		// 📖 1つのBKVideoViewインスタンスに複数のdelegateを紐づけることはできない(1対1限定)
		mDelegate = delegate;
	}

	/**
	 * Returns the length of the window, not of the file. With begin 2000: end 0 and a 10000 ms
	 * video gives 8000; end 5000 gives 3000; an end before the begin is clamped to 0.
	 */
	public long getDuration() {
		// このVideoViewで読み込んでいる動画の総時間(ms)を取得する

        long videoDuration = mVideoView.getDuration();
        if (mPlayingTime.getEndTime() == 0) {
			// 終了時点の指定なし
            return Math.max(videoDuration - mPlayingTime.getBeginTime(), 0);
        } else if (mPlayingTime.getEndTime() > 0) {
            return Math.max(mPlayingTime.getEndTime() - mPlayingTime.getBeginTime(), 0);
        } else {
			// 終了時点の指定あるが、変な数値
            return 0;
        }
	}

	public long getCurrentTime() {
		// このVideoViewで読み込んでいる動画の現在の再生時間(ms)を取得する
		final long vctms = mVideoView.getCurrentPosition();
		// With begin 2000, player position 3500 reports 1500, and position 1000 reports 0.
		return mPlayingTime.getBeginTime() > 0 ? Math.max(vctms - mPlayingTime.getBeginTime(), 0) : vctms;
	}

	public void seekTo(long time) {
		// 指定時間へ移動
        mVideoView.seekTo((int)(time + mPlayingTime.getBeginTime()));
		// The control auto-hide period restarts only while one is already active and the control
		// is not locked; play, pause and stop follow the same rule.
		if (mControlDate != null) {
			if (!mControlLocked) {
				startControlTime();
			}
		}
	}

    protected boolean isLandscape() {
        // ランドスケーププロパティを取得
        if (mDelegate != null) {
            return mDelegate.videoViewIsInLandscape(this);
        }
        return false;
    }

    protected AffineTransform getTransformForFullscreen() {
        if (isLandscape()) {
            return AffineTransform.identity();
        } else {
            return AffineTransform.identity();
        }
    }

	protected Size getScreenSizeForFullscreen() {
        if (isLandscape()) {
            return BKView.getBounds(getRootView()).size();
        } else {
            return BKView.getBounds(getRootView()).size();
        }
	}

    protected BKView getFullscreenControl() {
        if (mDelegate != null) {
            return mDelegate.getFullscreenControlForVideoView(this);
        } else {
            return null;
        }
    }

    /**
     * The control copies the video's transform and frame and starts dimmed, with alpha 0.1 and all
     * children hidden, as after an auto-hide. It is added to the root view, not to this view.
     */
    protected void enableFullscreenControl() {
        BKView fullscreenControl = getFullscreenControl();

        // コントロールを有効にする(初期化)
        if (fullscreenControl != null) {
            fullscreenControl.setUserInteractionEnabled(true);
            fullscreenControl.setTouchResponder(this);

            AffineTransform transform = BKView.getTransform(mVideoView);
            fullscreenControl.setTransform(transform);
            fullscreenControl.setFrame(BKView.getFrame(mVideoView));

            fullscreenControl.setAlpha(0.1f);
            for (int i = 0; i < fullscreenControl.getChildCount(); i++) {
                View childView = fullscreenControl.getChildAt(i);
                BKView.setHidden(childView, true);
            }

            BKView.addView((ViewGroup)getRootView(), fullscreenControl);
        }
        mFullscreenControl = fullscreenControl;
    }

    protected void removeFullscreenControl() {
        if (mFullscreenControl != null) {
            mFullscreenControl.removeFromSuperview();
        }
        mFullscreenControl = null;
    }

	public void enterFullscreen() {
	}

	public void exitFullscreen() {
	}

	public boolean isFullscreenMode() {
		// VideoViewがフルスクリーンモードかどうかを返す
		return !BKView.isDescendantOfView(mVideoView, this);
	}

	public void play() {
		// 再生準備が完了していない場合は読み込み完了時に再生する
        if (!mVideoLoaded) {
	        // onPrepared will call play() again once loading completes; pause() or stop() before
	        // then clears the request.
	        mPlaysWhenLoad = true;
            return;
        }

		// ビデオ再生開始
        mVideoView.start();

        // The end-time poll runs only for a positive end time and is not restarted if it already
        // runs.
        if (mPlayingTime.getEndTime() > 0) {
            if (mEndTimer == null) {
                startEndTimer();
            }
        }
		if (mControlDate != null) {
			if (!mControlLocked) {
				startControlTime();
			}
		}
        // When the minimum preview time has not yet passed, the playback just started is paused at
        // once, which also sends the pause notification, and schedulePreviewTime resumes it later.
        // Otherwise the preview is removed 300 ms later.
        if (mPreviewDate != null && !reachesMinimumPreviewTime()) {
            pause();
            schedulePreviewTime();
        } else {
            BaseKit.performBlockAfterDelay(300, new Runnable() {
                @Override
                public void run() {
                    removePreviewView();
                }
            });
        }

		// このフラグはpausing中にtrue, stopped中にfalseとなる
        mStartPlaying = true;

		// デリゲートが定義されていれば、start playingを通知する
        if (mDelegate != null) {
            mDelegate.videoViewDidStartPlaying(this);
        }
	}

	/**
	 * Rewinds to the begin time and pauses, keeping the video loaded so play() can resume it.
	 */
	public void stop() {
        if (!mVideoLoaded) {
	        mPlaysWhenLoad = false;
            return;
        }

        mVideoView.seekTo((int)mPlayingTime.getBeginTime());
        mVideoView.pause();  // stop()はリリースでなく一時停止のため

		if (mPlayingTime.getEndTime() > 0) {
            if (mEndTimer != null) {
                stopEndTimer();
            }
		}

		if (mControlDate != null) {
			if (!mControlLocked) {
				startControlTime();
			}
		}

		mStartPlaying = false;
		mPlaysWhenLoad = false;

        if (mDelegate != null) {
            // The flag is true only when the end-time poll triggered this stop; it is cleared
            // after the report so a later manual stop reports false.
            mDelegate.videoViewDidFinishPlaying(this, mReachedEndTime);
        }

		mReachedEndTime = false;
	}

	public void pause() {
        if (!mVideoLoaded) {
	        mPlaysWhenLoad = false;
            return;
        }

		mVideoView.pause();

        if (mControlDate != null) {
            if (!mControlLocked) {
                startControlTime();
            }
        }

		mPlaysWhenLoad = false;

        if (mDelegate != null) {
            mDelegate.videoViewDidPausePlaying(this);
        }
	}

	public boolean isStopped() {
		// Stopped means playback has not been started or has finished
		return !mStartPlaying;
	}

	public boolean isPaused() {
		// Paused means playback has been started but the video is not currently playing
		return mStartPlaying && !mVideoView.isPlaying();
	}

	public boolean isPlaying() {
		// Playing means the video is currently playing back. It is not paused or stopped.
		return mStartPlaying && mVideoView.isPlaying();
	}

	public void mute() {
	}

	public void unmute() {
	}

	public void volumeUp() {
	}

	public void volumeDown() {
	}

	/**
	 * Clears the loaded flag so play, pause and stop are deferred until the next onPrepared.
	 */
	protected void unloadCurrentVideo() {
		mVideoView.setVideoURI(null);
		mVideoLoaded = false;
	}

	/**
	 * Tears down the player and the end-time poll and clears the URL; the next loadWithURL
	 * rebuilds the player.
	 */
	public void unload() {
        unloadPlayer();
		if (mEndTimer != null) {
			stopEndTimer();
        }

		mUrl = null;
	}

	public boolean isAutoplay() {
		// 動画を自動的に再生するか
		return mAutoplay;
	}

	public void setAutoplay(boolean autoplay) {
		mAutoplay = autoplay;
	}

	public void updateFullscreen() {
	}

	public boolean isControlHidden() {
		// 再生コントロールを隠すか
		return mControlHidden;
	}

	public void setControlHidden(boolean hidden) {
		mControlHidden = hidden;
        if (mMediaController != null) {
            mMediaController.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
	}

	@Override
	public void onPrepared(MediaPlayer player) {
        // play() runs 10 ms later, after the flag below has been set, so it passes the loaded
        // check instead of deferring again.
        if (mAutoplay || mPlaysWhenLoad) {
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    play();
                }
            });
        }

		mVideoLoaded = true;

        if (mDelegate != null) {
            mDelegate.videoViewDidReadyToPlay(this);
        }
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		// 映像ロードができなかったときの処理

        didFinishPlaying(false);

		// Returning true marks the error as handled, so MediaPlayer does not also invoke
		// onCompletion.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// ファイル読み取りに関してもエラーが生じた場合はOnErrorに飛ぶ

        didFinishPlaying(true);
	}

    /**
     * Only a natural end can repeat; an error always ends playback. Both paths rewind to the begin
     * time, and only the ending path clears the started flag and notifies the delegate.
     */
    private void didFinishPlaying(boolean reachedEnd) {
        if (mRepeats && reachedEnd) {
            mVideoView.seekTo((int)mPlayingTime.getBeginTime());
            mVideoView.start();
        } else {
            mVideoView.seekTo((int)mPlayingTime.getBeginTime());  // 初期位置に戻す
            mStartPlaying = false;
            if (mDelegate != null) {
                mDelegate.videoViewDidFinishPlaying(this, reachedEnd);
            }
        }
    }

	protected void startEndTimer()
	{
		// 終了時点への到達を100msごとに確認する
        mEndTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mEndTimer != null) {
                    handleEndTimer();
                }
            }
        });
	}

    protected void handleEndTimer() {
        // With end 5000, a position of 5050 triggers, so playback can run up to one poll interval
        // past the end. Repeating seeks back and keeps playing; otherwise stop() ends the poll and
        // reports that the end time was reached.
        if (mPlayingTime.getEndTime() < mVideoView.getCurrentPosition()) {
            if (mRepeats) {
                mVideoView.seekTo((int)mPlayingTime.getBeginTime());
            } else {
                mReachedEndTime = true;
                stop();
            }
        }
    }

	protected void stopEndTimer() {
		mEndTimer.cancel();
        mEndTimer = null;
	}

    /**
     * With a 2000 ms minimum and 500 ms already elapsed, the resume waits 1500 ms. The captured
     * date makes the task a no-op if a newer loadWithURL restamped the preview. Clearing the date
     * before play() lets that call skip the preview check and remove the preview.
     */
    protected void schedulePreviewTime() {
        // プレビュー開始から最短プレビュー時間が経過した後に再生を再開する
        final Date lastPreviewDate = mPreviewDate;
        long elapsedTime = new Date().getTime() - mPreviewDate.getTime();
        long remainingTime = Math.max(mMinimumPreviewTime - elapsedTime, 0);
        BaseKit.performBlockAfterDelay(remainingTime, new Runnable() {
            @Override
            public void run() {
                if (mPreviewDate != null) {
                    if (lastPreviewDate.equals(mPreviewDate)) {
                        mPreviewDate = null;
                        play();
                    }
                }
            }
        });
    }

    protected void removePreviewView() {
        if (mPreviewView != null) {
            mPreviewView.removeFromSuperview();
        }
        mPreviewView = null;
    }

    protected BKView getPreviewView() {
        BKView previewView = null;
        if (mDelegate != null) {
            previewView = mDelegate.getPreviewViewForVideoView(this);
        }
        if (previewView == null) {
            previewView = getDefaultPreviewView();
        }
        return previewView;
    }

    /**
     * Fills the bounds with the preview drawable and stays hidden when none was set, leaving the
     * transparent background.
     */
    protected BKView getDefaultPreviewView() {
        BKImageView imageView = new BKImageView(getContext(), getBounds());
        imageView.setAutoresizingMask(18);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setScaleMode(BKView.BKContentMode.FILL);
        imageView.setImageDrawable(mPreviewDrawable);
        imageView.setHidden(mPreviewDrawable == null);
        return imageView;
    }

    protected void cancelControlTime() {
        mControlDate = null;
    }

    /**
     * Requires mControlDate to be set. When the remaining time is up and no newer period has
     * started, it dims whichever control belongs to the current mode: the fullscreen one when the
     * video is outside this view, otherwise the alternate one.
     */
    protected void scheduleControlTime() {
        final Date lastControlDate = mControlDate;
        long elapsedTime = new Date().getTime() - mControlDate.getTime();
        long remainingTime = Math.max(mMinimumControlTime - elapsedTime, 0);
        BaseKit.performBlockAfterDelay(remainingTime, new Runnable() {
            @Override
            public void run() {
                if (mControlDate != null) {
                    if (lastControlDate.equals(mControlDate)) {
                        BKView controlView;
                        if (isFullscreenMode()) {
                            controlView = mFullscreenControl;
                        } else {
                            controlView = mAlternateControl;
                        }
                        if (controlView != null) {
                            controlView.setAlpha(0.1f);
                            for (int i = 0; i < controlView.getChildCount(); i++) {
                                View childView = controlView.getChildAt(i);
                                BKView.setHidden(childView, true);
                            }
                        }
                        mControlDate = null;
                    }
                }
            }
        });
    }

    protected boolean reachesMinimumPreviewTime() {
        // プレビュー開始から、minimumPreviewTimeを経過したかを返す
        return new Date().getTime() - mPreviewDate.getTime() > mMinimumPreviewTime;
    }

	protected boolean reachesMinimumControlTime() {
		// Requires mControlDate to be set.
		return new Date().getTime() - mControlDate.getTime() > mMinimumControlTime;
	}

    protected void attachVideoViewToRootView() {
        // The bounds are converted into root-view coordinates so the video keeps its on-screen
        // position after being reparented.
        BKView.setFrame(mVideoView, BKView.convertRect(getBounds(), this, getRootView()));
        BKView.addView((ViewGroup) getRootView(), mVideoView);
    }

    protected void putVideoViewBackInPlace() {
        // The frame goes back to local bounds, undoing the root-view coordinates set by
        // attachVideoViewToRootView.
        BKView.setFrame(mVideoView, getBounds());
        addView(mVideoView);
    }

	protected BKView getAlternateControl() {
        BKView alternateControl = null;
        if (mDelegate != null) {
            alternateControl = mDelegate.getAlternateControlForVideoView(this);
		}
		return alternateControl;
	}

    /**
     * Built only when the delegate supplies a control. It starts dimmed like the fullscreen
     * control, takes the video's frame and is added last, so it draws above the video.
     */
    protected void enableAlternateControl() {
        BKView alternateControl = getAlternateControl();
        // コントロールを有効にする(初期化)
        if (alternateControl != null) {
            alternateControl.setUserInteractionEnabled(true);
            alternateControl.setTouchResponder(this);
            alternateControl.setFrame(BKView.getFrame(mVideoView));
            alternateControl.setAlpha(0.1f);
            for (int i = 0; i < alternateControl.getChildCount(); i++) {
                View childView = alternateControl.getChildAt(i);
                BKView.setHidden(childView, true);
            }
            // video上に配置
            addView(alternateControl);
        }
        mAlternateControl = alternateControl;
    }

    protected void removeAlternateControl() {
        if (mAlternateControl != null) {
            mAlternateControl.removeFromSuperview();
        }
        mAlternateControl = null;
    }

    public void showAlternateControl() {
        if (mAlternateControl != null) {
            // Acts only while the video is inside this view; while the video sits in the root
            // view, this control is left unchanged.
            if (BKView.isDescendantOfView(mVideoView, this)) {
                mAlternateControl.setAlpha(1.0f);
                for (int i = 0; i < mAlternateControl.getChildCount(); i++) {
                    View childView = mAlternateControl.getChildAt(i);
                    BKView.setHidden(childView, false);
                }
                if (!mControlLocked) {
                    startControlTime();
                }
            }
        }
    }

    public void hideAlternateControl() {
        if (mAlternateControl != null) {
			if (BKView.isDescendantOfView(mVideoView, this)) {
				mAlternateControl.setAlpha(0.1f);
				for (int i = 0; i < mAlternateControl.getChildCount(); i++) {
					View childView = mAlternateControl.getChildAt(i);
					BKView.setHidden(childView, true);
				}
				// Clearing the date turns any pending auto-hide task into a no-op.
				cancelControlTime();
			}
        }
    }

    /**
     * With a minimum control time of 0, no hide is scheduled and the controls stay visible until
     * hidden explicitly.
     */
    protected void startControlTime() {
        mControlDate = new Date();
        if (mMinimumControlTime > 0) {
            scheduleControlTime();
        }
    }

    /**
     * Cancels any pending hide, and the locked flag stops play, pause, stop, seekTo and
     * showAlternateControl from starting a new one until unlockControl.
     */
    public void lockControl() {
        cancelControlTime();
        mControlLocked = true;
    }

    public void unlockControl() {
        mControlLocked = false;
        startControlTime();
    }

	/**
	 * Mixes playback notifications with providers for the preview, alternate and fullscreen
	 * controls; the view falls back to its own defaults or to no control when a provider returns
	 * null.
	 */
	public interface Delegate {
        void videoViewDidStartPlaying(BKVideoView videoView);
        void videoViewDidFinishPlaying(BKVideoView videoView, boolean reachedEndTime);
        void videoViewNotAvailable(BKVideoView videoView, String url);
        void videoViewDidBeginFullscreen(BKVideoView fullscreenVideoView);
        void videoViewDidEndFullscreen(BKVideoView fullscreenVideoView);
        void videoViewDidReadyToPlay(BKVideoView videoView);
        void videoViewDidPausePlaying(BKVideoView videoView);
        void videoViewDidShowPreview(BKVideoView videoView);
        BKView getAlternateControlForVideoView(BKVideoView videoView);
        BKView getPreviewViewForVideoView(BKVideoView videoView);
        BKView getFullscreenControlForVideoView(BKVideoView videoView);

        boolean videoViewIsInLandscape(BKVideoView videoView);
	}
}
