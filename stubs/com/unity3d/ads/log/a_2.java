/*
 * Stand-in for the Unity Ads SDK's device log (obfuscated a_2 in com.unity3d.ads.log); the SDK is not served.
 * c(message) writes a debug line, tagged and described by the SDK pieces of this package (LogTag, LogMessage).
 */
package com.unity3d.ads.log;

import android.util.Log;

public class a_2 {

    public static void c(String message) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        LogMessage entry = new LogMessage(new LogTag("DEBUG"), message, stack.length > 1 ? stack[1] : null);
        Log.d(entry.getTag().getPrefix(), entry.describe());
    }
}
