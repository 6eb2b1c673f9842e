/*
 * Receives device push-token refreshes from Firebase and hands each new token to both the main
 * store and the shared app delegate.
 */
package net.jalsavo.bookapp;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.storebase.BookAppBaseDelegate;

public class FirebaseInstanceService extends FirebaseInstanceIdService {

    private void sendRegistrationToServer(String deviceToken) {
        MainStore mainStore = MainStore.getMainStore();
        mainStore.registerDeviceToken(deviceToken);

        // The shared delegate is cast to BookAppBaseDelegate, so it must be one, or this throws
        // ClassCastException.
        BookAppBaseDelegate appDelegate = (BookAppBaseDelegate) BKAppDelegate.getSharedDelegate();
        appDelegate.registerDeviceToken(deviceToken);
    }

    @Override
    public void onTokenRefresh() {
        String deviceToken = FirebaseInstanceId.getInstance().getToken();
        // The token is written to the log only in debuggable builds.
        if (BaseKit.isDebuggable()) {
            Log.d(FirebaseInstanceService.class.getSimpleName(), String.format("Refreshed token: %s", deviceToken));
        }

        sendRegistrationToServer(deviceToken);
    }
}
