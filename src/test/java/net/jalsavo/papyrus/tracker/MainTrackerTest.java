/*
 * Runs a MainTracker against a TrackerServer over TLS on a free loopback port. Three tracks are
 * uploaded, then the daily statistics are queried and compared with the sums of those tracks.
 * Client and server share one SSLContext built from a PKCS12 resource. It is installed as the
 * default HttpsURLConnection factory for the test, and the finally block restores the default and
 * stops the server. Answers arrive through observer callbacks and a RunBlock on the main looper,
 * so each wait idles the Robolectric looper while polling.
 */
package net.jalsavo.papyrus.tracker;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DeviceAppDelegate;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import papyrus.tracker.TrackerServer;

/**
 * Reading tracks go up to the tracker, and the user's reading time comes back by day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceAppDelegate.class)
public class MainTrackerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The loopback server's TLS identity, which this machine's client then trusts. */
    public static SSLContext loopbackTls() throws Exception {
        // One keystore serves as both key material and trust store, so the client accepts the
        // server's own certificate without any certificate authority.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = MainTrackerTest.class.getResourceAsStream("/papyrus/loopback.p12")) {
            keyStore.load(in, "loopback".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "loopback".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    /**
     * Makes a track for user anonymous on book-1 at noon UTC on the given day of a fixed month.
     * Noon leaves the date unchanged for zone offsets up to twelve hours either way, and clear()
     * drops the current seconds and milliseconds.
     */
    private static TrackRecord track(int day, long seconds) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, day, 12, 0);
        TrackRecord record = new TrackRecord();
        record.setUser("anonymous");
        record.setItem("book-1");
        record.setDate(calendar.getTime());
        record.setDuration(seconds);
        return record;
    }

    @Test(timeout = 60000)
    public void tracksUploadedComeBackAsDailyStats() throws Exception {
        SSLContext tls = loopbackTls();
        // Kept so the finally block can put back the JVM-wide default factory, which later tests
        // would otherwise inherit.
        javax.net.ssl.SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 lets the server take any free port; getPort then reports the one chosen.
        TrackerServer server = new TrackerServer(folder.getRoot(), tls, 0).start();
        // The settings of this test's own app identifier point the tracker at this server's port.
        File catalog = new File(BaseKit.getPathForDocumentDirectory(), "catalogs/trackertest/MainApp");
        catalog.mkdirs();
        java.nio.file.Files.write(new File(catalog, "settings.bon").toPath(),
                ("{ Tracker: { Host: \"localhost:" + server.getPort() + "/tracker\" } }").getBytes("UTF-8"));
        BaseKit.setMainActivity(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        try {
            MainTracker tracker = MainTracker.getMainTrackerForIdentifier("trackertest");
            final ArrayList<String> events = new ArrayList<>();
            tracker.addObserver(new MainTracker.TrackerObserver() {
                public void trackerDidFailToReceiveUserStatsForPeriod(MainTracker t, String p, int e) { events.add("statsfail:" + e); }
                public void trackerDidFailToSaveTrackListWithError(MainTracker t, ArrayList<TrackRecord> l, int e) { events.add("savefail:" + e); }
                public void trackerDidReceiveUserStats(MainTracker t, HashMap<String, Object> s, String p) { events.add("stats"); }
                public void trackerDidSaveTrackList(MainTracker t, ArrayList<TrackRecord> l) { events.add("saved"); }
            });
            ArrayList<TrackRecord> tracks = new ArrayList<>();
            // Two tracks on the first day, 600 and 300 seconds, should add up to 900. The one on
            // the third day gives 120, and the total 1020.
            tracks.add(track(1, 600));
            tracks.add(track(1, 300));
            tracks.add(track(3, 120));
            tracker.saveTrackList(tracks);
            // Has no limit of its own; a save that never reports is ended by the test's 60 second
            // timeout. A failure would put savefail with its error code first, failing the next
            // assertion.
            while (events.isEmpty()) {
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
            assertEquals("saved", events.get(0));

            final ArrayList<Object> results = new ArrayList<>();
            // The answer is read as a dictionary whose stats entry maps each day's date to its
            // seconds as a string, with total-time and first-date beside it.
            tracker.queryUserStatsForPeriod("days", new Range(0, 20), new RunBlock() {
                @Override
                public void run(Object result) {
                    results.add(result);
                }
            });
            while (results.isEmpty()) {
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
            @SuppressWarnings("unchecked")
            HashMap<String, Object> stats = (HashMap<String, Object>)results.get(0);
            HashMap<?, ?> byDay = (HashMap<?, ?>)stats.get("stats");
            assertEquals("900", byDay.get("2024-03-01"));
            assertEquals("120", byDay.get("2024-03-03"));
            assertEquals("1020", stats.get("total-time"));
            assertEquals("2024-03-01", stats.get("first-date"));
            MainTracker.releaseMainTracker(tracker);
        } finally {
            // Runs even when an assertion fails, so the port is freed and the socket factory
            // restored.
            server.stop();
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        }
    }
}
