/*
 * Keeps a screen-off listener alive as a started service. The first start command registers a
 * ScreenOffReceiver for ACTION_SCREEN_OFF, and onDestroy unregisters it. The receiver lives only
 * as long as this service, since the screen-off broadcast reaches only receivers registered in
 * code. Binding is not supported, and the other lifecycle methods only log when the app is
 * debuggable.
 */
package net.jalsavo.papyrus.basekit;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

public class ScreenLockerService extends Service {

    //------------------------------------------------------------------------------------------------------------------
    // ScreenLockerService.PrivateInterface interface
    //------------------------------------------------------------------------------------------------------------------

    private ScreenOffReceiver mScreenOffReceiver;

    //------------------------------------------------------------------------------------------------------------------
    // ScreenLockerService class
    //------------------------------------------------------------------------------------------------------------------

    public ScreenLockerService() {
        super();
        //
        mScreenOffReceiver = null;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Service interface
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is used only through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        if (BaseKit.isDebuggable()) {
            Log.d("ScreenLockerService", "Created ScreenLockerService!");
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (BaseKit.isDebuggable()) {
            Log.d("ScreenLockerService", "Destroyed ScreenLockerService!");
        }
        if (mScreenOffReceiver != null) {
            // Unregistered only if a start command registered it, since unregistering an unknown
            // receiver throws.
            unregisterReceiver(mScreenOffReceiver);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (BaseKit.isDebuggable()) {
            Log.d("ScreenLockerService", "Started ScreenLockerService!");
        }
        // The first start command makes and registers the receiver. Later ones reuse the one kept
        // in the field.
        if (mScreenOffReceiver == null) {
            mScreenOffReceiver = new ScreenOffReceiver();
            registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }
        // START_STICKY asks the system to recreate the service after killing it and to call
        // onStartCommand again, which then registers a new receiver.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (BaseKit.isDebuggable()) {
            Log.d("ScreenLockerService", "Unbound ScreenLockerService!");
        }
        return super.onUnbind(intent);
    }
}
