package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import net.jalsavo.papyrus.sbml.Rect;

/**
 * Counts down whole seconds, showing in its image view the image the delegate gives for each
 * second, and tells the delegate when it reaches zero.
 */
public class BKCountDownView extends BKView {

    public interface Delegate {
        void countDownViewDidReachToZero(BKCountDownView countDownView);
        Drawable countDownViewGetImageForSecond(BKCountDownView countDownView, int second);
    }

    private static final long SECOND = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Delegate mDelegate;
    private BKImageView mImageView;
    private int mSecond;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mSecond--;
            if (mSecond > 0) {
                showSecond();
                mHandler.postDelayed(this, SECOND);
            } else if (mDelegate != null) {
                mDelegate.countDownViewDidReachToZero(BKCountDownView.this);
            }
        }
    };

    public BKCountDownView(Context context) {
        super(context);
    }

    public BKCountDownView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKCountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKCountDownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setImageView(BKImageView imageView) {
        mImageView = imageView;
    }

    public int getSecond() {
        return mSecond;
    }

    /**
     * Shows second, then second - 1, ... 1, one a second, then reaches zero.
     */
    public void startWithSecond(int second) {
        cancel();
        mSecond = second;
        if (mSecond <= 0) {
            if (mDelegate != null) {
                mDelegate.countDownViewDidReachToZero(this);
            }
            return;
        }
        showSecond();
        mHandler.postDelayed(mTick, SECOND);
    }

    public void cancel() {
        mHandler.removeCallbacks(mTick);
    }

    private void showSecond() {
        if (mImageView != null && mDelegate != null) {
            mImageView.setImageDrawable(mDelegate.countDownViewGetImageForSecond(this, mSecond));
        }
    }
}
