package net.jalsavo.papyrus.basekit;

/**
 * Conversions between density-independent pixels and device pixels, by the display density
 * that BaseKit read at start.
 */
public class DisplayUtils {

    public static float getDensity() {
        return BaseKit.getDisplayMetrics().density;
    }

    public static float DP2PX(float dp) {
        return dp * getDensity();
    }

    public static float PX2DP(float px) {
        return px / getDensity();
    }

    /**
     * Rounds a pixel length to the nearest whole device pixel.
     */
    public static float PXROUND(float px) {
        return Math.round(px);
    }
}
