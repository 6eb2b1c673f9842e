/*
 * Shows either a single image or a numbered sequence of frames inside an image subview, configured
 * from object properties in setObject. For a sequence, setObject builds the frame names and
 * collects their images, using the default image for any frame that must be fetched later.
 * didActivate then starts doAnimation, which waits until the image map is published, plays the
 * optional audio and shows frame 0. After the optional delay and fade-in, it starts a repeating
 * timer. On each tick, animationTimerCallback advances mStep and counts finished passes in
 * mRepeatStep, while touches, deactivation and release stop or restart that cycle.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.regex.Pattern;

import net.jalsavo.papyrus.basekit.AffineTransform;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusSpriteView extends PapyrusObjectView implements BKAudioPlayer.Delegate {

    private Handler mHandler;
    private Drawable mImage;
    /**
     * Frame drawables keyed by frame name; null until a complete map is published through
     * setImages, which setAnimationFrame treats as nothing to show yet.
     */
    private HashMap<String, Drawable> mImages;
    /**
     * Frame names in playback order; index i holds the name for frame i + 1.
     */
    private ArrayList<String> mImageNames;
    private String mAudio;
    private int mFrameCount;
    private int mStep;                  // current frame index (base 0)
    private float mFs;                  // frame interval in seconds
    private float mDelay;               // delay time to start animation, in seconds
    private float mScale;
    private String mMotion;
    private int mRepeat;                // repeat count
    private int mRepeatStep;            // counter that decreases each time it passes first frame
    private boolean mHidesWhenStopped;
    private boolean mFadeIn;
    private float mFadeInDuration;
    /**
     * Set when any frame had to be fetched asynchronously; while it is set, doAnimation keeps
     * re-posting itself instead of animating.
     */
    private boolean mLazyPlaying;
    private boolean mPlayWhenTouched;
    private boolean mStopWhenTouched;
    private float mHidesAfterTime;
    private boolean mLastFrameIsFirst;
    private boolean mTouchable;
    private boolean mRotatable;
    /**
     * Non-null exactly while frames are cycling, so isAnimating and the tick handler both read it
     * as the running flag.
     */
    private Timer mTimer;
    private BKImageView mImageView;
    /**
     * Touch-down point that transformSpinnerWithTouchPoint measures its rotation angle against.
     */
    private Point mPreviousPoint;
    private BKAudioPlayer mAudioPlayer;
    private String mActionWhenFinished;
    private HashMap<String, Object> mParamsWhenFinished;
    private String mActionWhenTouched;
    private HashMap<String, Object> mParamsWhenTouched;

    public PapyrusSpriteView(Context context, Rect frame) {
        super(context, frame);
    }

    protected void initAttributes() {
        super.initAttributes();

        mHandler = new Handler();
        mAudioPlayer = new BKAudioPlayer();
        mAudioPlayer.setDelegate(this);
    }

    protected void initSubviews() {
        super.initSubviews();

        mImageView = new BKImageView(getContext(), getBounds());
        mImageView.setAutoresizingMask(18);
        mImageView.setScaleMode(BKView.BKContentMode.FIT);
        mImageView.setBackgroundColor(Color.TRANSPARENT);
        addView(mImageView);
    }

    private BKView.BKContentMode getScaleMode() {
        return mImageView.getScaleMode();
    }

    private void setScaleMode(BKView.BKContentMode mode) {
        mImageView.setScaleMode(mode);
    }
    
    /**
     * Auto-play needs at least one frame and play-when-touched off; otherwise a touch starts
     * playback.
     */
    @Override
    protected void didActivate() {
        super.didActivate();

        if (mFrameCount > 0) {
            if (!mPlayWhenTouched) {
                doAnimation();
            }
        }
    }

    /**
     * Clearing the handler first drops pending delayed starts, hides and lazy-load polls, so none
     * of them can restart or hide the sprite after deactivation.
     */
    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        mHandler.removeCallbacksAndMessages(null);
        stopAnimation();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        final String filename = helper.valueForProperty("filename", "");
        final int frameCount = helper.intValueForProperty("frame-count", 0);
        String repeat = helper.valueForProperty("repeat", "1");
        
        mAudio = helper.valueForProperty("audio", "");
        mFs = helper.floatValueForProperty("fs", 0.2f);
        mDelay = helper.floatValueForProperty("delay", 0.0f);
        mLastFrameIsFirst = helper.boolValueForProperty("last-frame-is-first", false);
        mHidesWhenStopped = helper.boolValueForProperty("hides-when-stopped", false);
        mFadeIn = helper.boolValueForProperty("fadein", false);
        mFadeInDuration = helper.floatValueForProperty("fadein-duration", 0.2f);
        mTouchable = helper.boolValueForProperty("touchable", false);
        mPlayWhenTouched = helper.boolValueForProperty("play-when-touched", false);
        mStopWhenTouched = helper.boolValueForProperty("stop-when-touched", false);
        mHidesAfterTime = helper.floatValueForProperty("hides-after-time", 0.0f);
        mRotatable = helper.boolValueForProperty("rotatable", false);
        mScale = helper.floatValueForProperty("scale", 1.0f);
        mMotion = helper.valueForProperty("motion", "");

        // The filename must contain a dot, and only the text before the first dot and the text
        // after it (up to any second dot) are used: "walk.png" with frame-count 3 gives
        // walk_1.png, walk_2.png and walk_3.png.
        if (frameCount > 0) {
            mFrameCount = frameCount;

            Pattern pattern = Pattern.compile("\\.");
            String[] components = pattern.split(filename);

            final ArrayList<String> imageNames = new ArrayList<String>();
            for (int i = 0 ; i < mFrameCount ; i++) {
                String imageName = String.format("%s_%d.%s", components[0], i + 1, components[1]);
                imageNames.add(imageName);
            }

            final HashMap<String, Drawable> imageDict = new HashMap<String, Drawable>();
            for (final String imageName : imageNames) {
                PapyrusImage image = getImageNamed(imageName, isImageDownloadable());
                if (image != null) {
                    imageDict.put(imageName, image.getDrawable());
                } else {
                    // Every name still gets an entry, using the default image for now. As a
                    // result, the map is full-sized once the callback publishes it, and the
                    // callback swaps in the loaded drawable.
                    mLazyPlaying = true;
                    loadImageForName(imageName, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            PapyrusImage image = (PapyrusImage)param;
                            imageDict.put(imageName, image.getDrawable());
                            setImages(imageDict);
                        }
                    });
                    imageDict.put(imageName, getDefaultImage().getDrawable());
                }
            }

            setImageNames(imageNames);

            // In the lazy case the map is published by the first load callback instead, so mImages
            // stays null until then.
            if (!mLazyPlaying) {
                setImages(imageDict);
            }
        } else {
            PapyrusImage image = getImageNamed(filename, isImageDownloadable());
            if (image != null) {
                setImage(image.getDrawable());
            } else {
                loadImageForName(filename, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        PapyrusImage image = (PapyrusImage)param;
                        setImage(image.getDrawable());
                    }
                });
                setImage(getDefaultImage().getDrawable());
            }
        }

        // "0" means play endlessly. Integer.MAX_VALUE-1 acts as a sentinel that
        // animationTimerCallback's stop check exempts.
        if (repeat.equals("0")) {
            mRepeat = Integer.MAX_VALUE-1;
        } else {
            mRepeat = BKString.getIntegerValue(repeat);
        }

        // Starts transparent so that startAnimation can fade it in to full opacity.
        if (mFadeIn) {
            setAlpha(0);
        }

        mActionWhenFinished = valueForProperty("action-when-finished", null);
        if (mActionWhenFinished != null) {
            mParamsWhenFinished = paramsForProperty("params-when-finished");
        }

        mActionWhenTouched = valueForProperty("action-when-touched", null);
        if (mActionWhenTouched != null) {
            mParamsWhenTouched = paramsForProperty("params-when-touched");
        }

        setAnimationFrame(0);
    }

    /**
     * Uses "content-size" when it is non-zero; otherwise it takes the size of the first frame
     * image, or of the plain filename, and then falls back to "default-image" if that still gives
     * 0 by 0. For example, "walk.png" with frame-count 3 is measured from walk_1.png.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        Size size = helper.resolveSizeForProperty("content-size");
        
        if (size.equals(new Size(0, 0))) {
            String filename = helper.valueForProperty("filename");
            int frameCount = BKString.getIntegerValue(helper.valueForProperty("frame-count"));
            
            if (frameCount > 0) {
                String[] components = filename.split("\\.");
                String imageName = String.format("%s_1.%s", components[0], components[1]);
                size = getSizeForImageNamed(imageName, helper);
            } else if (filename.length() > 0) {
                size = getSizeForImageNamed(filename, helper);
            }
            
            if (size.equals(new Size(0, 0))) {
                String defaultImageName = helper.valueForProperty("default-image");
                if (defaultImageName.length() > 0) {
                    size = getSizeForImageNamed(defaultImageName, helper);
                }
            }
        }
        
        return size;
    }
    
    /**
     * Cancels the timer and pending posts before dropping the image data, so no late tick or post
     * reads the nulled fields.
     */
    @Override
    public void release() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mHandler.removeCallbacksAndMessages(null);
        mAudioPlayer.release();

        mImageView.setImageDrawable(null);

        mImageNames = null;
        mImages = null;
        mAudio = null;
        mMotion = null;
        mActionWhenFinished = null;
        mActionWhenTouched = null;            
    }

    public void setAudio(String audio) {
        mAudio = audio;
    }

    public Drawable getImage() {
        return mImageView.getImageDrawable();
    }

    public void setImage(Drawable image) {
        mImageView.setImageDrawable(image);
    }

    public ArrayList<String> getImageNames() {
        return mImageNames;
    }

    public void setImageNames(ArrayList<String> imageNames) {
        mImageNames = imageNames;
    }
    
    public void setImages(HashMap<String, Drawable> images) {
        mImages = images;
    }
    
    /**
     * In lazy mode it polls every 10 ms, re-posting before checking, so one more poll runs after
     * the flag clears and that poll starts the real animation. Because missing frames hold default
     * images, the sizes match as soon as any load callback has published the map.
     */
    private void doAnimation() {
        if (mLazyPlaying) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doAnimation();
                }
            }, 10);
            
            if (mImages != null && getImageNames().size() == mImages.size()) {
                mLazyPlaying = false;
            }
            
            return;
        }    

        if (mAudio.length() > 0) {
            playAudio();
        }
        
        if (mFadeIn) {
            setAlpha(0);
        }

        // Cancels any cycle already running so that a restart does not leave two timers ticking.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        setAnimationFrame(0);    // show first frame
        
        // mDelay is in seconds, so 0.5 gives a 500 ms wait before startAnimation.
        if (mDelay > 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startAnimation();
                }
            }, (long)(mDelay * 1000));
        } else {
            startAnimation();
        }
        
        // Hiding is timed from this call, not from the end of the delay.
        if (mHidesAfterTime > 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideAnimation();
                }
            }, (long)(mHidesAfterTime * 1000));
        }
    }

    private void setAnimationFrame(int index) {
        // Out-of-range indices, or frames not yet published, are ignored instead of being looked up.
        if (index >= mFrameCount || mImages == null) {
            return;
        }

        // mStep only moves when a frame is actually shown.
        mStep = index;
        String imageKey = mImageNames.get(index);
        Drawable image = mImages.get(imageKey);
        mImageView.setImageDrawable(image);
    }

    /**
     * With fade-in, alpha animates to 1 over fadein-duration seconds (default 0.2 gives 200 ms),
     * and the frame timer starts only when that fade completes.
     */
    private void startAnimation() {
        if (!mFadeIn) {
            setAlpha(1);
        }

        if (mFadeIn) {
            BKAnimator.animateWithDuration((long)(mFadeInDuration * 1000), new Runnable() {
                @Override
                public void run() {
                    setAlpha(1);
                }
            }, new BKAnimator.AnimationHandler() {
                @Override
                public void onComplete() {
                    tickTimer();
                }
            });
        } else {
            tickTimer();
        }
    }

    /**
     * Resets the frame index and the remaining pass count on every start. The tick interval is fs
     * seconds, so the default 0.2 gives 200 ms per frame.
     */
    private void tickTimer() {
        mStep = 0;
        mRepeatStep = mRepeat;

        mTimer = TimerUtils.createScheduledTimer((long)(mFs * 1000), true, true, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Drops ticks that were already queued when the timer was cancelled.
                if (mTimer != null) {
                    animationTimerCallback();
                }
            }
        });
    }

    private void stopAnimation() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;

        // hides-when-stopped wins over last-frame-is-first for visibility, since hiding sets alpha
        // to 0 even though frame 0 is shown.
        if (mHidesWhenStopped) {
            hideAnimation();
        }

        if (mLastFrameIsFirst) {
            setAnimationFrame(0);  // show first frame
        }
    }

    private void hideAnimation() {
        setAlpha(0);
        setAnimationFrame(0);
    }

    private boolean isAnimating() {
        return mTimer != null;
    }

    /**
     * With 3 frames and repeat 1, it shows frames 0 to 2. The wrap back to 0 then drops
     * mRepeatStep to 0 and stops before frame 0 reappears. With repeat 2, frame 0 is shown again
     * and the second wrap stops playback.
     */
    private void animationTimerCallback() {
        if (!isAnimating()) {
            return;
        }

        int nextStep = mStep + 1;

        if (nextStep >= mFrameCount) {
            nextStep = 0;
            // one pass through all frames is done
            if (mRepeatStep > 0) {
                mRepeatStep--;
            }
        }

        if (mRepeatStep != Integer.MAX_VALUE-1 && mRepeatStep == 0) {
            stopAnimation();
            return;
        }

        setAnimationFrame(nextStep);
    }

    /**
     * Applies the scale property and full opacity whenever mMotion is non-null; it returns true
     * only for "scale-zoom", which animates to scale-to (0 becomes 0.01) and then fires
     * action-when-finished.
     */
    private boolean doMotion() {
        if (mMotion != null) {
            setAlpha(1);
            mImageView.setTransform(AffineTransform.makeScale(mScale, mScale));

            if (mMotion.equals("scale-zoom")) {
                float scaleTo = floatValueForProperty("scale-to", 0);
                float motionDuration = floatValueForProperty("motion-duration", 3);
                final float finalScale = (scaleTo == 0) ? 0.01f : scaleTo;
                // The duration is truncated to whole seconds before conversion, so 2.5 gives 2000
                // ms.
                BKAnimator.animateWithDuration((long) motionDuration * 1000L, new Runnable() {
                    @Override
                    public void run() {
                        mImageView.setTransform(AffineTransform.makeScale(finalScale, finalScale));
                    }
                }, new BKAnimator.AnimationHandler() {
                    @Override
                    public void onComplete() {
                        if (mActionWhenFinished.length() > 0) {
                            PapyrusActionParams params;
                            if (mParamsWhenFinished != null) {
                                params = new PapyrusDataActionParams(mParamsWhenFinished);
                            } else {
                                params = new PapyrusObjectActionParams(getObject());
                                params.setPrefix("finished-");
                            }
                            getDelegate().objectViewDidFireAction(PapyrusSpriteView.this, mActionWhenFinished, params);
                        }
                    }
                });

                return true;
            }
        }

        return false;
    }
    
    @Override
    public void touchesBegan(MotionEvent event) {
        super.touchesBegan(event);
        mPreviousPoint = BKView.getLocationInView(event, this);
    }

    /**
     * A configured touch action takes priority over play and stop handling. Without one, a touch
     * stops a running animation only when stop-when-touched is set, and it restarts frames through
     * startAnimation. That path skips audio, delay and lazy waiting.
     */
    @Override
    public void touchesEnded(MotionEvent event) {
        super.touchesEnded(event);
        
        if (!mTouchable) {
            return;
        }
        
        if (mActionWhenTouched != null && mActionWhenTouched.length() > 0) {
            PapyrusActionParams params;
            if (mParamsWhenTouched != null) {
                params = new PapyrusDataActionParams(mParamsWhenTouched);
            } else {
                params = new PapyrusObjectActionParams(getObject());
                params.setPrefix("touched-");
            }
            getDelegate().objectViewDidFireAction(this, mActionWhenTouched, params);
        } else {
            if (isAnimating()) {
                if (mStopWhenTouched) {
                    mTimer.cancel();
                    stopAnimation();
                    stopAudio();
                }
            } else {
                startAnimation();
            }
        }
    }
    
    @Override
    public void touchesMoved(MotionEvent event) {
        super.touchesMoved(event);
        
        if (mRotatable) {
            Point p = BKView.getLocationInView(event, this);
            transformSpinnerWithTouchPoint(p);
        }
    }
    
    /**
     * The angle is absolute, measured from the current touch to the touch-down point rather than
     * added to the previous rotation. A drag straight left gives 0 degrees and a drag straight
     * right gives 180. The rotation applies to the whole view, while scale applies only to
     * mImageView.
     */
    private void transformSpinnerWithTouchPoint(Point p) {
        double dx = mPreviousPoint.x - p.x; 
        double dy = mPreviousPoint.y - p.y;
        double angle = Math.atan2(dy, dx);
        setTransform(AffineTransform.makeRotation((float)Math.toDegrees(angle)));
    }
    
    /**
     * Looks the name up in the "Audios" resources; if it resolves to no path, nothing plays.
     */
    private void playAudio() {
        String filePath = getResourcePathWithName(mAudio, "Audios");
        if (filePath != null) {
            mAudioPlayer.playWithURL(URLUtils.getFileURLWithPath(filePath), BKMediaTime.getFullTime());
        }
    }

    private void stopAudio() {
        mAudioPlayer.stop();
    }

    // BKAudioPlayer.Delegate
    @Override
    public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer player, boolean succeed) {
    }
}
