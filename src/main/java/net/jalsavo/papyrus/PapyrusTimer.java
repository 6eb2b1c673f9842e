/*
 * Runs a countdown that fires the "action-when-expired" and "script-when-expired" handlers when a
 * period ends, optionally repeating, and drives label and progress views of type "time" that show
 * the remaining or elapsed time. Three timers work together: the expire timer ends each full
 * period, the pause timer runs only the remainder left after a pause, and a 100 ms update timer
 * redraws the controls. mStartDate marks the start of the running period, and mElapsedTime holds
 * the frozen elapsed time while paused; updateControls reads one or the other. Activation collects
 * the controls and starts updates, and deactivation stops the timers and drops the controls.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.DateFormatter;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusTimer extends PapyrusInputControl {
    /**
     * Period length, treated as milliseconds by the display code, since getStringFromTime divides
     * it by 1000.
     */
    private long mTime;
    private boolean mRepeats;
    /**
     * Number of periods to run when mRepeats is false; a value above 1 makes startExpireTimer
     * schedule a repeating timer.
     */
    private int mRepeatCount;

    /**
     * Periods completed since the last startExpireTimer or "time" action; handleExpireTimer
     * compares it with mRepeatCount to decide when to stop.
     */
    protected int mExpireCount;
    protected Timer mExpireTimer;
    protected Timer mUpdateTimer;
    protected Timer mPauseTimer;
    /**
     * Elapsed part of the current period, captured by "pause"; a non-zero value makes the next
     * "start" resume instead of starting over.
     */
    protected long mElapsedTime;
    protected boolean mRepeatsExpiring;
    /**
     * Start of the running period, or null while stopped or paused; when it is null,
     * updateControls falls back to mElapsedTime.
     */
    protected Date mStartDate;

    //----------------------------------------------------------------
    protected ArrayList<PapyrusLabel> mTimeLabels;
    protected ArrayList<PapyrusProgressView> mTimeProgressViews;

    //----------------------------------------------------------------
    protected void configureControls() {
        // Controls are looked up by this view's identifier, so a timer with an empty identifier
        // drives no labels or progress views.
        String identifier = getIdentifier();
        if (identifier.length() > 0) {
            ArrayList<PapyrusObjectView> objectViews = getDelegate().objectViewGetObjectViewsForOwner(
                    this, identifier);
            if (objectViews.size() > 0) {
                configureControlsForObjectViews(objectViews);
            }
        }
    }

    /**
     * Keeps only labels and progress views whose "type" property is "time" and ignores every other
     * view; entries are appended, so resetControls clears the lists between activations.
     */
    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        for (PapyrusObjectView objectView : objectViews) {
            if (objectView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel) objectView;
                String value = label.valueForProperty("type");
                if (value.equals("time")) {
                    mTimeLabels.add(label);
                }
            } else if (objectView instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView) objectView;
                String value = progressView.valueForProperty("type");
                if (value.equals("time")) {
                    mTimeProgressViews.add(progressView);
                }
            }
        }
    }

    //----------------------------------------------------------------
    protected String getStringFromTime(long time) {
        // Splits milliseconds into hours, minutes and seconds and drops the fraction; e.g. 3725000
        // gives s=3725, h=1, m=2, ss=5, shown as "1:02:05", while 65000 gives "1:05" because hours
        // appear only when non-zero.
        final long s = time / 1000;
        final int m = (int) (s / 60) % 60;
        final int h = (int) s / 3600;
        final int ss = (int) s % 60;

        String value;
        if (h > 0) {
            value = String.format("%d:%02d:%02d", h, m, ss);
        } else {
            value = String.format("%d:%02d", m, ss);
        }

        return value;
    }

    /**
     * Any format other than "auto" treats the duration as a date counted from the epoch and
     * formats it in GMT, so the local zone offset cannot shift the clock fields.
     */
    protected String getStringFromTime(long time, String format) {
        String value;
        if (!format.equals("auto")) {
            DateFormatter formatter = new DateFormatter();
            Date date = new Date(time);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            formatter.setDateFormat(format);
            value = formatter.getStringFromDate(date);
        } else {
            value = getStringFromTime(time);
        }
        return value;
    }

    //----------------------------------------------------------------
    public PapyrusTimer(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * The reported size is zero whatever the helper and frame are.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return new Size(0,0);
    }

    //----------------------------------------------------------------
    @Override
    protected void didActivate() {
        super.didActivate();

        // When "autostart" is missing, counting begins on activation; false leaves the timer
        // waiting for a "start" action.
        if (boolValueForProperty("autostart", true) == true) {
            startExpireTimer();
        }

        // Controls are collected before the update timer starts, so the first refresh already has
        // views to update.
        configureControls();
        startUpdateTimer();
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();
        
        if (mExpireTimer != null) {
            stopExpireTimer();
        }

        // Emptying the lists means a later activation collects the controls afresh through
        // configureControls.
        resetControls();

        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }
    }

    @Override
    protected void didResume() {
        super.didResume();
        // Suspend and resume only stop and restart redrawing; the expire or pause timer keeps
        // running, so expiry still fires while suspended.
        startUpdateTimer();
    }

    @Override
    protected void didSuspend() {
        super.didSuspend();
        stopUpdateTimer();
    }

    //----------------------------------------------------------------
    public int getRepeatCount() {
        return mRepeatCount;
    }
    public long getTime() {
        return mTime;
    }
    public boolean isRepeats() {
        return mRepeats;
    }
    public void setRepeatCount(int repeatCount) {
        this.mRepeatCount = repeatCount;
    }
    public void setRepeats(boolean repeats) {
        this.mRepeats = repeats;
    }
    public void setTime(long time) {
        this.mTime = time;
    }

    //----------------------------------------------------------------
    protected void handleExpireTimer() {
        // A destroyed view skips the handlers, but the count and timer bookkeeping still advance.
        if (destroyed() == false) {
            performActionWhenExpired();
            performScriptWhenExpired();
        }
        mExpireCount++;
        // Example: repeat-count 3 with repeat false makes startExpireTimer schedule a repeating
        // timer; the third firing sets mExpireCount to 3 and cancels it. With repeat-count 0 or 1
        // the timer was scheduled as non-repeating, so the field is only cleared.
        if (!mRepeats && mExpireCount >= mRepeatCount) {
            if (mRepeatsExpiring) {
                mExpireTimer.cancel();
            }
            mExpireTimer = null;
        } else {
            // Restarts the period clock so the controls count the next period down from its full
            // length.
            mStartDate = new Date();
        }
    }
    /**
     * Runs when the remainder left after a pause ends; this counts as a completed period, and if
     * more periods are due, a new expire timer of the full length takes over.
     */
    protected void handlePauseTimer() {
        if (destroyed() == false) {
            performActionWhenExpired();
            performScriptWhenExpired();
        }
        mExpireCount++;
        if (mRepeats || mExpireCount < mRepeatCount) {
            mExpireTimer = TimerUtils.createScheduledTimer(mTime, true, false, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    if (mExpireTimer != null) {
                        handleExpireTimer();
                    }
                }
            });
            mStartDate = new Date();
        }
        // Clearing the field lets a later "start" action see that no pause timer is pending.
        mPauseTimer = null;
    }
    protected void handleUpdateTimer() {
        updateControls();
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // Both lists are created here, before setObject or activation can add to them.
        mTimeProgressViews = new ArrayList<>();
        mTimeLabels = new ArrayList<>();
    }

    //----------------------------------------------------------------
    @Override
    public void performAction(String action, PapyrusActionParams params) {
        // "start" begins a fresh period only when nothing is pending and nothing is paused; after
        // a pause it resumes with the remaining time instead.
        if (action.equals("start")) {
            if (mElapsedTime == 0) {
                if (mExpireTimer == null && mPauseTimer == null) {
                    startExpireTimer();
                }
            } else {
                startPauseTimer();
            }
        } else if (action.equals("pause")) {
            if (mStartDate != null) {
                // Elapsed time is captured before stopping because the stop methods null
                // mStartDate; pausing an idle timer records 0, so the next "start" begins fresh.
                mElapsedTime = new Date().getTime() - mStartDate.getTime();
            } else {
                mElapsedTime = 0;
            }
            if (mExpireTimer != null) {
                stopExpireTimer();
            }
            if (mPauseTimer != null) {
                stopPauseTimer();
            }
        } else if (action.equals("restart")) {
            // Stops whatever is pending and starts a full new period, which also resets the expiry
            // count.
            if (mExpireTimer != null) {
                stopExpireTimer();
            }
            if (mPauseTimer != null) {
                stopPauseTimer();
            }
            startExpireTimer();
        } else if (action.equals("expire")) {
            if (mExpireTimer != null) {
                stopExpireTimer();
            }
            if (mPauseTimer != null) {
                stopPauseTimer();
            }
            // Fires the expiry handlers at once after stopping the timers; mExpireCount is not
            // advanced.
            performActionWhenExpired();
            performScriptWhenExpired();
        } else if (action.equals("cancel")) {
            if (mExpireTimer != null) {
                stopExpireTimer();
            }
            if (mPauseTimer != null) {
                stopPauseTimer();
            }
        } else if (action.equals("time")) {
            long timeInterval = 0;
            timeInterval = params.timeIntervalForProperty("time");
            mTime = timeInterval;
            // A new duration set while idle discards any paused remainder; while a timer is
            // pending, the count and the period clock restart from now.
            if (mExpireTimer == null && mPauseTimer == null) {
                mElapsedTime = 0;
            } else {
                mExpireCount = 0;
                mStartDate = new Date();
            }
        } else {
            super.performAction(action, params);
        }
    }

    //----------------------------------------------------------------
    public void performActionWhenExpired() {
        // A null property means no action is fired; the params come from "params-when-expired" and
        // go to the delegate wrapped as data params.
        String action = valueForProperty("action-when-expired", null);
        if (action != null) {
            HashMap<String,Object> params = paramsForProperty("params-when-expired");
            PapyrusDataActionParams dataParams = new PapyrusDataActionParams(params);
            getDelegate().objectViewDidFireAction(this, action, dataParams);
        }
    }

    public void performScriptWhenExpired() {
        String script = valueForProperty("script-when-expired", null);
        if (script != null) {
            // The optional "form-when-expired" value is passed along with the script and may be
            // null.
            String form = valueForProperty("form-when-expired", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    //----------------------------------------------------------------
    protected void resetControls() {
        mTimeProgressViews.clear();
        mTimeLabels.clear();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // Configuration is read after the superclass has stored the object, so the property
        // lookups see it.
        mTime = timeIntervalForProperty("time");
        mRepeatCount = intValueForProperty("repeat-count", 0);
        mRepeats = boolValueForProperty("repeat", false);
    }

    @Override
    public void setProperties(HashMap<String,Object> properties) {
        super.setProperties(properties);

        Set<String> keys = properties.keySet();
        // Only "time", "repeats" and "repeat-count" are handled here; "time" is multiplied by 1000
        // into the milliseconds the display code expects.
        for (String key : keys) {
            String value = BKHashMap.getStringForKey(properties, key);
            if (key.equals("time")) {
                mTime = BKString.toTimeInterval(value) * 1000;
            } else if (key.equals("repeats")) {
                mRepeats = PapyrusObject.boolForValue(value);
            } else if (key.equals("repeat-count")) {
                mRepeatCount = BKString.getIntegerValue(value);
            }
        }
    }

    //----------------------------------------------------------------
    protected void startExpireTimer() {
        boolean repeats;
        // A count above 1 needs several firings, so the timer repeats even when "repeat" is off.
        if (mRepeatCount > 1) {
            repeats = true;
        } else {
            repeats = mRepeats;
        }
        mExpireTimer = TimerUtils.createScheduledTimer(mTime, repeats, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Each callback checks its own field, so a message that arrives after a stop
                // method has nulled the field is ignored.
                if (mExpireTimer != null) {
                    handleExpireTimer();
                }
            }
        });
        // Remembers whether this timer repeats, so handleExpireTimer knows to cancel it.
        mRepeatsExpiring = repeats;
        // Each start begins a new run: the count restarts and mStartDate marks now.
        mExpireCount = 0;
        mStartDate = new Date();
    }
    protected void startPauseTimer() {
        // Schedules only the part of the period not yet elapsed, clamped at 0; e.g. mTime 10000
        // and mElapsedTime 4000 fire after 6000.
        mPauseTimer = TimerUtils.createScheduledTimer(Math.max(mTime - mElapsedTime, 0), false, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (mPauseTimer != null) {
                    handlePauseTimer();
                }
            }
        });
        // Backdating the start by the elapsed time keeps the countdown continuous: with 4000
        // elapsed, updateControls at once shows 6000 remaining. Zeroing mElapsedTime marks the
        // timer as no longer paused.
        mStartDate = new Date(new Date().getTime() - mElapsedTime);
        mElapsedTime = 0;
    }
    protected void startUpdateTimer() {
        // Redraws the controls every 100 ms while the view is active and not suspended.
        mUpdateTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (mUpdateTimer != null) {
                    handleUpdateTimer();
                }
            }
        });
    }

    //----------------------------------------------------------------
    protected void stopExpireTimer() {
        if (mExpireTimer != null) {
            mExpireTimer.cancel();
        }
        mExpireTimer = null;
        // Nulling the start date makes updateControls show mElapsedTime, which "pause" sets just
        // before calling this.
        mStartDate = null;
    }
    protected void stopPauseTimer() {
        mPauseTimer.cancel();
        mPauseTimer = null;
        mStartDate = null;
    }
    protected void stopUpdateTimer() {
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    //----------------------------------------------------------------
    protected void updateControls() {
        long elapsedTime;

        if (mStartDate != null) {
            // While running, elapsed time is measured live from mStartDate; otherwise the frozen
            // paused value is used.
            elapsedTime = new Date().getTime() - mStartDate.getTime();
        } else {
            elapsedTime = mElapsedTime;
        }

        // Remaining time is clamped at 0, so an overrun displays as expired rather than negative.
        final long restTime = Math.max(mTime - elapsedTime, 0);

        for (PapyrusProgressView progressView : mTimeProgressViews) {
            if (!progressView.destroyed()) {
                if (restTime == 0 && progressView.boolValueForProperty("hides-when-expired", false) == true) {
                    progressView.setHidden(true);
                }
                progressView.setMinValue(0);
                // Progress values are in seconds: the bar runs from 0 to the full period and its
                // position is the remaining time, so it shrinks as time passes.
                progressView.setMaxValue(mTime / 1000.0f);
                progressView.setPosition(restTime / 1000.0f);
            }
        }

        for (PapyrusLabel label : mTimeLabels) {
            if (!label.destroyed()) {
                long displayedTime;
                long time;

                // With "inverts-value" the label counts elapsed time up instead of remaining time
                // down.
                if (label.boolValueForProperty("inverts-value", false) == true) {
                    time = elapsedTime;
                } else {
                    time = restTime;
                }

                String format = label.valueForProperty("format", "auto");

                if (restTime == 0) {
                    if (label.boolValueForProperty("hides-when-expired", false) == true) {
                        label.setHidden(true);
                    }
                }

                // Without sub-second precision in the format, round up to whole seconds
                if (!format.contains(".")) {
                    // Example: 4001 ms gives 1000 + 1000*4 = 5000, shown as "0:05"; exactly 4000
                    // stays 4000, and 0 stays 0, so "0:00" appears only at expiry.
                    displayedTime = time == 0 ? 0 : 1000 + 1000 * ((time - 1) / 1000);
                } else {
                    displayedTime = time;
                }
                String text = getStringFromTime(displayedTime, format);
                label.setText(text);
            }
        }
    }

    @Override
    public void updateStatus() {
        // Status updates refresh the controls at once instead of waiting for the next tick.
        super.updateStatus();
        updateControls();
    }
}
