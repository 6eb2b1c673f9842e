/*
 * Stand-in for Google Cloud Messaging's client helper (com.google.android.gcm.GCMRegistrar), which is
 * not served. No GCM server is reached: register() asks for nothing and no registration id ever
 * arrives, so getRegistrationId() answers the empty string until one has been stored. The ids and the
 * "registered on server" flag are kept in the app's preferences file "com.google.android.gcm".
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        Log.i("GCMRegistrar", "no GCM service here: registration for " + String.join(",", senderIds) + " is not sent");
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).apply();
    }
}
