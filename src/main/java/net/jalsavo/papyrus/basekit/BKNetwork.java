/*
 * Static helpers that read the device's connection state from the system ConnectivityManager,
 * obtained through BaseKit, and keep a user setting for cellular use. The setting is stored under
 * allowCellularNetwork in the default shared preferences and reads as false until it has been
 * saved.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class BKNetwork {

    /**
     * False when there is no active network. Any active network whose type name is not MOBILE is
     * judged by its own connection state.
     */
    public static boolean isNetworkReachable() {
        ConnectivityManager connectivityManager;

        connectivityManager = (ConnectivityManager)BaseKit.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            // The type name is compared without regard to case; for a mobile network the
            // connection state is taken from the TYPE_MOBILE entry, not from the active entry.
            if (activeNetwork.getTypeName().equalsIgnoreCase("MOBILE")) {
                NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                return mobile.isConnected();
            }
            else {
                return activeNetwork.isConnected();
            }
        }

        return false;
    }

    public static boolean isCellularNetworkAllowed() {
        SharedPreferences p = BaseKit.getDefaultPreferences();
        return p.getBoolean("allowCellularNetwork", false);
    }

    public static void setAllowCellularNetwork(boolean allow) {
        SharedPreferences p = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor e = p.edit();
        e.putBoolean("allowCellularNetwork", allow);
        // apply writes to disk in the background, but the new value is already visible to
        // isCellularNetworkAllowed when this returns.
        e.apply();
    }

    public static boolean isCellularNetwork() {
        ConnectivityManager connectivityManager;

        connectivityManager = (ConnectivityManager)BaseKit.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network counts as not cellular.
        return activeNetwork != null && activeNetwork.getTypeName().equalsIgnoreCase("MOBILE");
    }

}
