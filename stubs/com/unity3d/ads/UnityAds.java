/*
 * Stand-in for the Unity Ads SDK (com.unity3d.ads.UnityAds), which is not served. No ad network is
 * reached: no ad is ever ready, and a show reports an error to the listener given to initialize(),
 * so no reward is ever granted.
 */
package com.unity3d.ads;

import android.app.Activity;

public final class UnityAds {

    public enum UnityAdsError {
        NOT_INITIALIZED,
        SHOW_ERROR
    }

    public enum FinishState {
        ERROR,
        SKIPPED,
        COMPLETED
    }

    private static IUnityAdsListener sListener;

    private UnityAds() {
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode) {
        sListener = listener;
    }

    public static boolean isReady() {
        return false;
    }

    public static boolean isReady(String placementId) {
        return false;
    }

    public static void show(Activity activity) {
        show(activity, null);
    }

    public static void show(Activity activity, String placementId) {
        if (sListener == null) {
            return;
        }
        sListener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "no ad available");
    }
}
