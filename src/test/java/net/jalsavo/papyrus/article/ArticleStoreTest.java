/*
 * Runs an ArticleStore against a loopback ArticleServer whose data folder serves articles/ for
 * direct downloads and remote/ for remote ones. Each test writes a settings.bon that points
 * Article/Host at the server's port for its own identifier. It also sets a main activity so store
 * callbacks can be delivered, then drives the store and waits for observer events. A .tmp file
 * beside the target holds the start of the body, which the download must continue from. The server
 * is stopped in finally even when an assertion fails.
 */
package net.jalsavo.papyrus.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DeviceAppDelegate;
import papyrus.article.ArticleServer;

/**
 * Article download (direct and remote, resumed), like and status against the loopback server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceAppDelegate.class)
public class ArticleStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Records each callback as a prefixed string such as "done:a1" or "start:19", which waitFor
     * matches by prefix. Portion callbacks are not recorded, and the last status map is kept for
     * the assertions.
     */
    static class Events implements ArticleStore.StoreObserver {
        final ArrayList<String> events = new ArrayList<>();
        HashMap<String, Object> status;
        public void articleStoreDidFailToDownloadArticleWithError(ArticleStore s, String a, int e) { events.add("fail:" + e); }
        public void articleStoreDidFailToLikeArticleWithError(ArticleStore s, String a, int e) { events.add("likefail:" + e); }
        public void articleStoreDidFailToReceiveRecommendListForArticleWithError(ArticleStore s, String a, int e) { events.add("recfail"); }
        public void articleStoreDidFailToReceiveStatusForArticleWithError(ArticleStore s, String a, int e) { events.add("statusfail:" + e); }
        public void articleStoreDidFinishDownloadArticle(ArticleStore s, String a) { events.add("done:" + a); }
        public void articleStoreDidLikeArticle(ArticleStore s, String a) { events.add("liked:" + a); }
        public void articleStoreDidReceivePortionOfArticle(ArticleStore s, String a, long size) {}
        public void articleStoreDidReceiveRecommendListForArticle(ArticleStore s, ArrayList<Object> l, String a) { events.add("rec:" + l); }
        public void articleStoreDidReceiveStatusForArticle(ArticleStore s, HashMap<String, Object> st, String a) { status = st; events.add("status"); }
        public void articleStoreWillStartDownloadArticle(ArticleStore s, String a, long size) { events.add("start:" + size); }
    }

    /**
     * Each of the 500 rounds runs 10 ms of queued main-looper work, so posted callbacks are
     * delivered, then sleeps 10 ms of real time. If no event with the prefix appears, it fails and
     * lists the events it saw.
     */
    private static void waitFor(Events events, String prefix) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            for (String e : events.events) {
                if (e.startsWith(prefix)) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + prefix + " in " + events.events);
    }

    @Test(timeout = 60000)
    public void downloadsLikesAndReportsStatus() throws Exception {
        File data = folder.newFolder("articles-data");
        new File(data, "articles").mkdirs();
        new File(data, "remote").mkdirs();
        Files.write(new File(data, "articles/a1").toPath(), "direct article body".getBytes("UTF-8"));
        Files.write(new File(data, "remote/a2").toPath(), "remote article body".getBytes("UTF-8"));
        // Port 0 lets the server pick a free port, which getPort reads back for the settings.
        ArticleServer server = new ArticleServer(data, 0).start();
        // The settings of this test's own app identifier point the store at this server's port.
        File catalog = new File(BaseKit.getPathForDocumentDirectory(), "catalogs/articletest/MainApp");
        catalog.mkdirs();
        Files.write(new File(catalog, "settings.bon").toPath(),
                ("{ Article: { Host: \"localhost:" + server.getPort() + "/article\" } }").getBytes("UTF-8"));
        // Callbacks come on the main thread, through the app's main activity.
        BaseKit.setMainActivity(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get());
        try {
            ArticleStore store = ArticleStore.getMainStoreForIdentifier("articletest");
            Events events = new Events();
            store.addObserver(events);

            File target = new File(BaseKit.getPathForDocumentDirectory(), "a1.txt");
            // The 7 bytes "direct " are the start of the served body, so the target must end up
            // holding the whole body starting from these bytes.
            Files.write(new File(target.getPath() + ".tmp").toPath(), "direct ".getBytes("UTF-8"));
            store.downloadArticle("a1", target.getPath());
            waitFor(events, "done:a1");
            assertEquals("direct article body", new String(Files.readAllBytes(target.toPath()), "UTF-8"));

            File remote = new File(BaseKit.getPathForDocumentDirectory(), "a2.txt");
            // a2 exists only under remote/, so this download has to take the remote path.
            store.downloadArticle("a2", remote.getPath());
            waitFor(events, "done:a2");
            assertEquals("remote article body", new String(Files.readAllBytes(remote.toPath()), "UTF-8"));

            // The status query waits for the like to finish so that the reported count includes
            // it.
            store.likeArticle("a1");
            waitFor(events, "liked:a1");
            store.queryStatusForArticle("a1");
            waitFor(events, "status");
            // Status values arrive as strings: the single like from this test gives likes "1" and
            // liked "yes".
            assertEquals("1", events.status.get("likes"));
            assertEquals("yes", events.status.get("liked"));
            ArticleStore.releaseMainStore(store);
        } finally {
            server.stop();
        }
    }

    @Test(timeout = 60000)
    public void resumedRemoteDownloadReportsTheWholeSize() throws Exception {
        File data = folder.newFolder("resume-data");
        new File(data, "remote").mkdirs();
        Files.write(new File(data, "remote/a3").toPath(), "remote article body".getBytes("UTF-8"));
        ArticleServer server = new ArticleServer(data, 0).start();
        File catalog = new File(BaseKit.getPathForDocumentDirectory(), "catalogs/articleresume/MainApp");
        catalog.mkdirs();
        Files.write(new File(catalog, "settings.bon").toPath(),
                ("{ Article: { Host: \"localhost:" + server.getPort() + "/article\" } }").getBytes("UTF-8"));
        BaseKit.setMainActivity(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get());
        try {
            ArticleStore store = ArticleStore.getMainStoreForIdentifier("articleresume");
            Events events = new Events();
            store.addObserver(events);
            File target = new File(BaseKit.getPathForDocumentDirectory(), "a3.txt");
            Files.write(new File(target.getPath() + ".tmp").toPath(), "remote ".getBytes("UTF-8"));
            store.downloadArticle("a3", target.getPath());
            waitFor(events, "done:a3");
            // The file must read as the full body, not only the 12 bytes of the ranged answer.
            assertEquals("remote article body", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
            // 7 bytes were already there and the ranged answer brings the other 12.
            assertTrue(events.events.toString(), events.events.contains("start:19"));
            ArticleStore.releaseMainStore(store);
        } finally {
            server.stop();
        }
    }
}
