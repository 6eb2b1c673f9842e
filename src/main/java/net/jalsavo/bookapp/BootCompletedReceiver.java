package net.jalsavo.bookapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.jalsavo.papyrus.basekit.BKAppDelegate;

/**
 * Hands the device's boot to the app delegate (BookAppBaseDelegate.didCompleteBooting starts the
 * screen locker when the user enabled it).
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            ((BKAppDelegate) context.getApplicationContext()).didCompleteBooting();
        }
    }
}
