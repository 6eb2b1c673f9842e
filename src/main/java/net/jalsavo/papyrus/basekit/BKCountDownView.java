/*
 * Runs a countdown with a Handler on the main looper. startWithSecond shows the first image at
 * once, and each tick one second later lowers the count and shows the next image until the count
 * reaches zero; zero gets no image and calls the delegate instead. For example, startWithSecond(3)
 * shows 3, then 2, then 1, and calls the delegate about 3 s after the start.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import net.jalsavo.papyrus.sbml.Rect;

/**
 * Counts down whole seconds on the main thread, showing the delegate's image for each second in
 * its image view, and tells the delegate when zero is reached.
 */
public class BKCountDownView extends BKView {

	public interface Delegate {
		void countDownViewDidReachToZero(BKCountDownView countDownView);
		Drawable countDownViewGetImageForSecond(BKCountDownView countDownView, int second);
	}

	protected BKImageView mImageView;
	private Delegate mDelegate;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private int mSecond;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			mSecond -= 1;
			if (mSecond > 0) {
				showSecond();
				// The tick is posted again only while the count is above zero, so the chain ends
				// after zero.
				mHandler.postDelayed(mTick, 1000L);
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

	@Override
	protected void onCreateView(AttributeSet attrs) {
		super.onCreateView(attrs);
		// The view makes its own image view only when it is built in code; a view built from a
		// layout needs setImageView.
		if (attrs == null) {
			mImageView = new BKImageView(getContext());
			addView(mImageView);
		}
	}

	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}

	public void setImageView(BKImageView imageView) {
		mImageView = imageView;
	}

	public void startWithSecond(int second) {
		// Removes any pending tick, so a restart does not run two countdowns.
		mHandler.removeCallbacks(mTick);
		// With 0 or less, the image for that number is shown and the delegate is called one second
		// later.
		mSecond = second;
		showSecond();
		mHandler.postDelayed(mTick, 1000L);
	}

	public void cancel() {
		mHandler.removeCallbacks(mTick);
	}

	private void showSecond() {
		if (mDelegate != null && mImageView != null) {
			// A null drawable from the delegate clears the image.
			mImageView.setImageDrawable(mDelegate.countDownViewGetImageForSecond(this, mSecond));
		}
	}
}
