package net.jalsavo.papyrus.basekit;

import android.provider.Settings;

/**
 * The kit's Application on a Robolectric device, which, unlike a phone, has no ANDROID_ID (the
 * kit's device identifier falls back to it when it reads no IMEI or MAC address).
 */
public class DeviceAppDelegate extends BKAppDelegate {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5d1c0a3f9e2b4c78");
        super.onCreate();
    }
}
