/*
 * Stand-in for the Unity Ads SDK's holder of the application context (package context); the SDK is not
 * served. The host sets the context once at start.
 */
package context;

import android.content.Context;

public class ContextHolder {

    private static Context applicationContext;

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }
}
