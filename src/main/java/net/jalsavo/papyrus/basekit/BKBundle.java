/*
 * Lazily creates one shared BKBundle on the first getMainBundle call and returns that same
 * instance on every later call. Its bundle version is simply the app version reported by BaseKit.
 */
package net.jalsavo.papyrus.basekit;

public class BKBundle {

    // =============================================================================================
    // STATIC MEMBERS
    // =============================================================================================

    private static BKBundle sMainBundle;

    public static BKBundle getMainBundle() {
        if (sMainBundle == null) {
            sMainBundle = new BKBundle();
        }
        return sMainBundle;
    }

    // =============================================================================================
    // PUBLIC METHODS
    // =============================================================================================
    //
    // GET/SETTERS
    //
    public String getBundleVersion() {
        return BaseKit.getAppVersion();
    }
}
