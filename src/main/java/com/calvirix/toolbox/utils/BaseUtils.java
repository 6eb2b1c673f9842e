/*
 * Holds one static Context shared by all subclasses. getContext throws IllegalStateException until
 * initialize stores a non-null one, and each later call replaces it.
 */
package com.calvirix.toolbox.utils;

import android.content.Context;

abstract class BaseUtils {
    private static Context sContext;

    protected static final String TAG = "BaseUtils";

    public static Context getContext() {
        if (sContext == null) {
            throw new IllegalStateException();
        }
        return sContext;
    }

    public static void initialize(Context context) {
        sContext = context;
    }
}
