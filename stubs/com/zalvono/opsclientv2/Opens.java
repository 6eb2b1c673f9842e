// Stand-in for the loader of the OPENS DRM SDK's native library (the library is native and not here).
// The native part never loads, so every Ops* object reports LOAD_LIBRARY_ERROR or throws, and OPENS
// activation, licences and decryption all refuse. Only the members the project calls.
package com.zalvono.opsclientv2;

import android.content.Context;

public final class Opens {
    private static boolean sLoaded = false;
    private static String sLastError = "Native Library load fail.";

    private Opens() {
    }

    /**
     * Would load the native library for this app; it is not present, so the loader stays unloaded
     * and the reason is kept for GetLastErrorMsg.
     */
    public static void Initialize(Context context) {
        sLoaded = false;
        sLastError = "Native Library load fail. OPENS native library is not available ("
                + (context == null ? "no context" : context.getPackageName()) + ").";
    }

    public static boolean isLibraryLoaded() {
        return sLoaded;
    }

    public static String GetLastErrorMsg() {
        return sLastError;
    }

    /** No native library, so no version: 0. */
    public static long version() {
        return 0L;
    }

    public static String versionText() {
        return "";
    }
}
