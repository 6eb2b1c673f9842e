/*
 * Shows a running clock in a child label, adding elapsed milliseconds to mTimeInterval while a
 * timer with period 100 posts to a main-looper handler. start, resume, pause and stop open or
 * close that timer. Each tick adds the time since mLastTime and calls updateStatus, which formats
 * the total or a DataSource value. mTimeLabel must be set before any text, font or status call.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;

import net.jalsavo.papyrus.PapyrusFont;
import net.jalsavo.papyrus.sbml.Rect;

public class BKTimerLabel extends BKView
{
	public interface DataSource
	{
		Drawable getBackgroundImageInTimerLabel(BKTimerLabel timerLabel, int seconds);
		long getTimeIntervalInTimerLabel(BKTimerLabel timerLabel);
	}

	protected BKLabel mTimeLabel;
	private DataSource mDataSource;
	protected View mBackgroundView;
	protected Timer mUpdateTimer;
	protected long mLastSeconds;
	protected long mLastTime;
	protected long mTimeInterval;

	public BKTimerLabel (Context context)
	{
		super(context);
	}

	public BKTimerLabel (Context context, Rect bounds)
	{
		super(context, bounds);
	}

	public BKTimerLabel (Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public BKTimerLabel (Context context, AttributeSet attrs, int defaultStyle)
	{
		super(context, attrs, defaultStyle);
	}

	private String getStringFromTime (long timeInterval)
	{
		// msec holds whole seconds; for example 3725000 ms gives 3725, shown as 1:02:05, while
		// 65000 ms has no hours and shows 1:05.
		long msec = timeInterval / 1000;
		int elapsedHours = (int) msec / (60 * 60);
		int elapsedMinutes = (int) (msec / 60) % 60;
		int elapsedSeconds = (int) msec % 60;

		if (elapsedHours > 0) {
			return String.format("%d:%02d:%02d", elapsedHours, elapsedMinutes, elapsedSeconds);
		} else {
			return String.format("%d:%02d", elapsedMinutes, elapsedSeconds);
		}
	}

	private long getTimeInterval ()
	{
		// A data source, when set, replaces the accumulated total as the shown value.
		if (mDataSource != null) {
			return mDataSource.getTimeIntervalInTimerLabel(this);
 		} else {
			return mTimeInterval;
		}
	}

	private void handleUpdateTimer ()
	{
		// The slice since mLastTime is added before mLastTime moves forward; swapping the two
		// would drop each slice.
		recalcTimeInterval();
		recordLastDate();
		updateStatus();
	}

	private void recalcTimeInterval ()
	{
		long now = System.currentTimeMillis();
		long interval = now - mLastTime;
		mTimeInterval += interval;
	}

	private void recordLastDate ()
	{
		mLastTime = System.currentTimeMillis();
	}

	private void startUpdateTimer ()
	{
		long period = 100;
		mUpdateTimer = TimerUtils.createScheduledTimer(period, true, false, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage (Message msg) {
				// Checked so a message handled after stopUpdateTimer cleared the field adds no
				// time and does not redraw.
				if (mUpdateTimer != null) {
					handleUpdateTimer();
				}
			}
		});
		// Stamps the start so the first tick counts only time from here, which keeps paused time
		// out of the total on resume.
		recordLastDate();
	}

	private void stopUpdateTimer ()
	{
		// Callers check first, so mUpdateTimer is non-null here; the recalc adds the time between
		// the last tick and the stop.
		mUpdateTimer.cancel();
		mUpdateTimer = null;
		recalcTimeInterval();
	}

	public View getBackgroundView ()
	{
		return mBackgroundView;
	}

	public PapyrusFont getFont ()
	{
		return mTimeLabel.getFont();
	}

	public int getTextColor ()
	{
		return mTimeLabel.getTextColor();
	}

	public BKLabel getTimeLabel ()
	{
		return mTimeLabel;
	}

	@Override
	protected void initAttributes ()
	{
		super.initAttributes();
		// No seconds value from 0 to 59 can match this, so the first updateStatus always requests
		// a background.
		mLastSeconds = Integer.MAX_VALUE - 1;
	}

	public void pause ()
	{
		if (mUpdateTimer != null) {
			stopUpdateTimer();
		}
		updateStatus();
	}

	@Override
	public void release ()
	{
		super.release();

		if (mUpdateTimer != null) {
			stopUpdateTimer();
		}
	}

	public void resume ()
	{
		if (mUpdateTimer == null) {
			startUpdateTimer();
		}
		updateStatus();
	}

	public void setBackgroundView (View backgroundView)
	{
		mBackgroundView = backgroundView;
	}

	public void setDataSource (DataSource dataSource)
	{
		mDataSource = dataSource;
	}

	public void setFont (PapyrusFont font)
	{
		mTimeLabel.setFont(font);
	}

	public void setTextColor (int color)
	{
		mTimeLabel.setTextColor(color);
	}

	public void setTimeLabel (BKLabel timeLabel)
	{
		mTimeLabel = timeLabel;
	}

	public void start ()
	{
		// Only the total is reset; a running timer keeps its mLastTime, so the slice since its
		// last tick is still added.
		mTimeInterval = 0;
		if (mUpdateTimer == null) {
			startUpdateTimer();
		}
		updateStatus();
	}

	public void stop ()
	{
		if (mUpdateTimer != null) {
			stopUpdateTimer();
		}
		updateStatus();
	}

	public void updateStatus ()
	{
		long timeInterval = getTimeInterval();
		// Seconds within the minute, 0 to 59; for example 125000 ms gives 5.
		int seconds = (int) ((timeInterval / 1000) % 60);
		mTimeLabel.setText(getStringFromTime(timeInterval));
		// The background is fetched once per change of this value, not every tick, and only with
		// both a data source and a background view.
		if (seconds != mLastSeconds) {
			if (mDataSource != null) {
				if (mBackgroundView != null) {
					Drawable background = mDataSource.getBackgroundImageInTimerLabel(this, seconds);
					BKView.setBackground(mBackgroundView, background);
				}
			}
			mLastSeconds = seconds;
		}
	}
}
