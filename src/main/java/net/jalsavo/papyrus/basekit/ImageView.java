/*
 * Plays a frame animation on an Android ImageView from a list of drawables. startAnimating builds
 * an AnimationDrawable that splits the total duration evenly across the frames and shows it. When
 * a repeat count is set, it also posts a delayed stop on mStopHandler. stopAnimating halts the
 * current animation and drops that pending stop.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;

import java.util.ArrayList;

public class ImageView extends android.widget.ImageView {

    private ArrayList<Drawable> mAnimationDrawables;
    private Handler mStopHandler;
    private AnimationDrawable mAnimation;
    private long mDuration;
    private int mRepeatCount;

    public ImageView(Context context) {
        super(context);
        onCreateView(null);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreateView(attrs);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onCreateView(attrs);
    }

    public ArrayList<Drawable> getAnimationDrawables() {
        return mAnimationDrawables;
    }

    public long getDuration() {
        return mDuration;
    }

    public int getRepeatCount() {
        return mRepeatCount;
    }

    protected void onCreateView(AttributeSet attrs) {
        // The Handler is bound to the Looper of the thread that constructs the view.
        mStopHandler = new Handler();
    }

    public void setAnimationDrawables(ArrayList<Drawable> animationImages) {
        mAnimationDrawables = animationImages;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setRepeatCount(int repeatCount) {
        mRepeatCount = repeatCount;
    }

    public void startAnimating() {
        stopAnimating();
        // Clears a stop still queued from an earlier run even when the repeat count is now 0, a
        // case stopAnimating skips.
        mStopHandler.removeCallbacksAndMessages(null);

        AnimationDrawable animation = createAnimationDrawable();
        mAnimation = animation;
        setImageDrawable(animation);
        animation.start();

        // The stop fires after duration times repeat count, so 1000 ms with 3 repeats stops after
        // 3000 ms. With a count of 0 the animation keeps looping until stopAnimating is called.
        if (mRepeatCount > 0) {
            mStopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopAnimating();
                }
            }, mDuration * getRepeatCount());
        }
    }

    public void stopAnimating() {
        AnimationDrawable animation = mAnimation;

        if (animation != null) {
            animation.stop();

            if (mRepeatCount > 0) {
                mStopHandler.removeCallbacksAndMessages(null);
            }
        }

        mAnimation = null;
    }

    private AnimationDrawable createAnimationDrawable() {
        AnimationDrawable result = new AnimationDrawable();
        // Each frame gets an equal share, so 1000 ms over 4 drawables gives 250 ms each. Math.max
        // keeps an empty list from dividing by zero, but setAnimationDrawables must have been
        // called first.
        long delay = mDuration / Math.max(mAnimationDrawables.size(), 1);

        for (Drawable drawable : mAnimationDrawables) {
            result.addFrame(drawable, (int)delay);
        }

        return result;
    }
}
