/*
 * Reacts to the screen turning off by telling the shared BKAppDelegate, except when the top
 * activity of the foreground task belongs to the phone app.
 */
package net.jalsavo.papyrus.basekit;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class ScreenOffReceiver extends BroadcastReceiver {

    //------------------------------------------------------------------------------------------------------------------
    // BroadcastReceiver interface
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for at most one task, the one in front; on a null or empty result, className
            // stays null and the delegate is still told.
            List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);
            String className = null;
            //
            if (taskList != null && taskList.size() > 0) {
                className = taskList.get(0).topActivity.getClassName();
            }
            // A prefix test, so any activity class under that package counts as the phone app.
            if (className != null && className.startsWith("com.android.phone")) {
                // NOP (the phone app is in front)
            }
            else {
                if (BaseKit.isDebuggable()) {
                    Log.d("ScreenOffReceiver", "Received ACTION_SCREEN_OFF action!");
                }
                BKAppDelegate.getSharedDelegate().didScreenTurnOff();
            }
        }
    }
}
