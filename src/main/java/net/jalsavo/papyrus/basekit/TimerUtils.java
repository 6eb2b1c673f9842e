package net.jalsavo.papyrus.basekit;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class TimerUtils {

    /**
     * Starts a timer that sends an empty message to the handler after interval milliseconds, and
     * then every interval milliseconds if it repeats. isDaemon is the daemon flag of the timer's
     * thread. The caller stops it with cancel().
     */
    public static Timer createScheduledTimer(long interval, boolean repeats, boolean isDaemon, final Handler handler) {
        Timer timer = new Timer(isDaemon);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        };
        if (repeats) {
            timer.schedule(task, interval, interval);
        } else {
            timer.schedule(task, interval);
        }
        return timer;
    }
}
