/*
 * Builds and posts a notification from the extras of the alarm intent each time the broadcast
 * arrives.
 */
package net.jalsavo.papyrus.store;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Shows a store notification that MainStore.scheduleNotificationWithDates set an alarm for. The
 * alarm's intent carries the notification's identifier, title and message.
 */
public class StoreNotificationReceiver extends BroadcastReceiver {
    static final String ACTION = "net.jalsavo.papyrus.store.NOTIFICATION";
    static final String CHANNEL = "store";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        String identifier = intent.getStringExtra("identifier");
        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 on, a notification must name a channel. Creating a channel whose id
            // already exists does not make a second one, so this runs safely on every broadcast.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        // Falls back to a system icon when the app has no icon, since Android rejects a
        // notification without a small icon. Auto-cancel removes it when tapped.
        builder.setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info)
               .setContentTitle(intent.getStringExtra("title"))
               .setContentText(intent.getStringExtra("message"))
               .setAutoCancel(true);

        // The identifier is the tag and 0 the id, so a later notification with the same identifier
        // replaces this one instead of stacking.
        manager.notify(identifier, 0, builder.build());
    }
}
