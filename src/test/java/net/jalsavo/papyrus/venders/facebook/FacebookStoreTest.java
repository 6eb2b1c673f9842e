/*
 * Serves a page PG with three posts from a JSON file through a GraphServer, then asks
 * FacebookStore for its posts by range and checks the messages in order. The server is built from
 * the app's Settings.json, and StoreServer.trust is called once it is up. The messages helper
 * turns the callback into a blocking call by polling the main looper.
 */
package net.jalsavo.papyrus.venders.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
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
import papyrus.facebook.GraphServer;
import papyrus.storeserver.StoreServer;

/**
 * A Facebook page's feed as the Facebook page objects read it, against the loopback Graph API
 * stand-in: the posts come range after range, each continuing where the last one ended.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceAppDelegate.class)
public class FacebookStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GraphServer server;

    @Before
    public void startServer() throws Exception {
        File data = folder.newFolder("facebook");
        // The posts are listed newest first, the order the test expects back: third, second,
        // first.
        Files.write(new File(data, "facebook.json").toPath(), ("{\"posts\":{\"PG\":["
                + "{\"id\":\"PG_3\",\"created_time\":\"2017-03-01T00:00:00+0000\",\"message\":\"third\"},"
                + "{\"id\":\"PG_2\",\"created_time\":\"2017-02-01T00:00:00+0000\",\"message\":\"second\"},"
                + "{\"id\":\"PG_1\",\"created_time\":\"2017-01-01T00:00:00+0000\",\"message\":\"first\"}]}}").getBytes(StandardCharsets.UTF_8));
        // Settings.json is read by a relative path, so the test must run with the module directory
        // as its working directory.
        server = new GraphServer(data, new String(Files.readAllBytes(Paths.get("src/main/assets/Settings.json")), StandardCharsets.UTF_8)).start();
        StoreServer.trust();
        // the app's screen, on which the kit delivers answers
        BaseKit.setMainActivity(Robolectric.buildActivity(android.app.Activity.class).setup().get());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<String> messages(Consumer<RunBlock> call) throws InterruptedException {
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // hand its value out.
        final Object[] result = new Object[1];
        call.accept(value -> result[0] = value);
        // Up to 250 rounds of a 20 ms sleep and a 20 ms looper idle, about five seconds or more. A
        // null answer cannot be told apart from no answer, so it also fails as timed out.
        for (int i = 0; i < 250 && result[0] == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertTrue("timed out", result[0] != null);
        ArrayList<String> messages = new ArrayList<String>();
        // Each post dictionary gives its message entry, which is null for a post without one.
        for (Object post : (ArrayList<Object>) result[0]) {
            messages.add((String) ((HashMap<String, Object>) post).get("message"));
        }
        return messages;
    }

    @Test
    public void aPagesPostsComeRangeAfterRange() throws Exception {
        FacebookStore store = FacebookStore.getMainStore();
        // Range(0, 2) yields the two newest posts. Range(2, 2) starts after them and finds only
        // the oldest: one post, though two were asked for.
        assertEquals(java.util.List.of("third", "second"), messages(handler -> store.queryPostsForPage("PG", new Range(0, 2), handler)));
        assertEquals(java.util.List.of("first"), messages(handler -> store.queryPostsForPage("PG", new Range(2, 2), handler)));
        // a range from the start begins with the newest again
        assertEquals(java.util.List.of("third", "second"), messages(handler -> store.queryPostsForPage("PG", new Range(0, 2), handler)));
    }
}
