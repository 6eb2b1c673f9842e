/*
 * Keeps one shared analytics object per identifier, each with its own directory under the library
 * directory, its own app settings and its own Google Analytics tracker. Events and screen views
 * are sent through that tracker. getMainAnalyticsForIdentifier creates or reuses an instance and
 * takes a reference on it. releaseMainAnalytics drops that reference, and didRelease releases the
 * settings and removes the instance from the shared map. Sending does nothing when no tracker
 * exists.
 */
package net.jalsavo.papyrus.analytics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class MainAnalytics extends BKSingleInstance {
    /**
     * Created lazily on first lookup. A null identifier is stored under "__MAIN__".
     */
    private static HashMap<String,MainAnalytics> sMainAnalytics = null;

    private String mIdentifier;
    private Tracker mTracker;
    protected String mBasePath;
    protected AppSettings mAppSettings;

    private HitBuilders.EventBuilder createEventWithCategory(String category, String action, String label, Number value) {
        // Only non-null parts are set. The value is cut to a long, so 2.9 is sent as 2.
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        if (category != null) event.setCategory(category);
        if (action != null) event.setAction(action);
        if (label != null) event.setLabel(label);
        if (value != null) event.setValue(value.longValue());
        return event;
    }

    public static MainAnalytics getMainAnalytics() {
        return getMainAnalyticsForIdentifier(null);
    }

    public static MainAnalytics getMainAnalyticsForIdentifier(String identifier) {
        if (sMainAnalytics == null) sMainAnalytics = new HashMap<>();

        // A null identifier maps to key "__MAIN__" and directory "Analytics"; otherwise the
        // identifier serves as both.
        String key = (identifier != null ? identifier : "__MAIN__");
        MainAnalytics mainAnalytics = sMainAnalytics.get(key);

        if (mainAnalytics == null) {
            String basePath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), (identifier != null ? identifier : "Analytics"));
            mainAnalytics = new MainAnalytics(basePath, identifier);
            sMainAnalytics.put(key, mainAnalytics);
        }

        // Every call takes a reference, including when an existing instance is reused, so each
        // call needs a matching releaseMainAnalytics.
        mainAnalytics.lockRef();
        return mainAnalytics;
    }

    public MainAnalytics(String basePath, String identifier) {
        this.mBasePath = basePath;
        this.mIdentifier = identifier;

        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        // Settings must be loaded before initTracker, because the tracking code is read from them.
        this.mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier);
        this.initTracker();
    }

    private Tracker getTrackerForTrackingCode(String trackingCode) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(BaseKit.getApplication());
        Tracker tracker = analytics.newTracker(trackingCode);

        if (tracker != null) {
            // Exception reporting is on only in builds that are not debuggable.
            tracker.enableExceptionReporting(!BaseKit.isDebuggable());
            tracker.enableAdvertisingIdCollection(true);
            tracker.enableAutoActivityTracking(true);
        }

        return tracker;
    }

    private String getTrackingCode() {
        // Sandbox builds use a fixed code instead of the "Analytics/TrackingCode" setting.
        if (BaseKit.usesSandbox()) return "UA-XXXXXXXX-X";
        return mAppSettings.getStringAtPath("Analytics/TrackingCode");
    }

    public static void releaseMainAnalytics(MainAnalytics mainAnalytics) {
        mainAnalytics.unlockRef();
    }

    @Override
    public void didRelease() {
        super.didRelease();

        AppSettings.releaseMainSettings(mAppSettings);

        synchronized (sMainAnalytics) {
            // Uses the same key rule as getMainAnalyticsForIdentifier, so the matching entry is
            // removed.
            String key = (mIdentifier != null ? mIdentifier : "__MAIN__");
            sMainAnalytics.remove(key);
        }
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    protected void initTracker() {
        mTracker = getTrackerForTrackingCode(getTrackingCode());
    }

    public void sendEventForCategory(String category, String action, String label, Number value) {
        if (mTracker != null) {
            HitBuilders.EventBuilder event = createEventWithCategory(category, action, label, value);
            mTracker.send(event.build());
        }
    }

    public void trackScreen(StoreCatalog storeCatalog, String screenName, DisplayUnit displayUnit) {
        if (mTracker != null) {
            String trackCode = storeCatalog.getTrackCode();
            // The event uses the catalog track code as category, the screen name as action and the
            // display unit identifier as label.
            HitBuilders.EventBuilder event = createEventWithCategory(trackCode, screenName, displayUnit.getIdentifier(), null);

            // The screen name is formatted as "trackCode:screenName", for example "C1:home". It
            // stays set on the tracker, so the screen view and the event that follow both carry
            // it.
            mTracker.setScreenName(String.format("%s:%s", trackCode, screenName));
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            mTracker.send(event.build());
        }
    }
}
