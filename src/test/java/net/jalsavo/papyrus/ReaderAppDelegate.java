package net.jalsavo.papyrus;

import android.provider.Settings;

import org.robolectric.Shadows;

/**
 * The reader's Application on a Robolectric device, which has no ANDROID_ID (the kit's device
 * identifier falls back to it) and whose package has no version name.
 */
public class ReaderAppDelegate extends PapyrusAppDelegate {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5d1c0a3f9e2b4c78");
        // An installed package has a version; the build's manifest names none.
        Shadows.shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).versionName = "1.0";
        super.onCreate();
    }
}
