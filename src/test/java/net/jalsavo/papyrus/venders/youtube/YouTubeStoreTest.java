/*
 * Serves one channel, one playlist with one item and three videos through a YouTubeServer, then
 * drives YouTubeStore through searches, a playlist query and a channel lookup. Each call answers
 * through a RunBlock, and the query helper blocks until that has run, so a null answer, which
 * marks no further results, can be asserted. Two of the three video titles contain moon. The
 * search by that keyword is expected to give V1 and then V2, one per page, and then nothing.
 */
package net.jalsavo.papyrus.venders.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.DeviceAppDelegate;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import papyrus.storeserver.StoreServer;
import papyrus.youtube.YouTubeServer;

/**
 * YouTube browsing as the YouTube page objects do it, against the loopback YouTube stand-in: a
 * keyword search page by page until the results run out, and a playlist's items.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceAppDelegate.class)
public class YouTubeStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private YouTubeServer server;

    @Before
    public void startServer() throws Exception {
        File data = folder.newFolder("youtube");
        // The playlist's single item refers to V2, which the playlist assertion later reads under
        // snippet, resourceId, videoId.
        Files.write(new File(data, "youtube.json").toPath(), ("{"
                + "\"channels\":[{\"id\":\"C1\",\"snippet\":{\"title\":\"Moon Channel\"}}],"
                + "\"playlists\":[{\"id\":\"P1\",\"snippet\":{\"title\":\"Best\",\"channelId\":\"C1\"}}],"
                + "\"playlistItems\":[{\"id\":\"I1\",\"snippet\":{\"playlistId\":\"P1\",\"resourceId\":{\"videoId\":\"V2\"}}}],"
                + "\"videos\":[{\"id\":\"V1\",\"snippet\":{\"title\":\"Moon rise\",\"channelId\":\"C1\"}},"
                + "{\"id\":\"V2\",\"snippet\":{\"title\":\"Moon set\",\"channelId\":\"C1\"}},"
                + "{\"id\":\"V3\",\"snippet\":{\"title\":\"Sun\",\"channelId\":\"C1\"}}]}").getBytes(StandardCharsets.UTF_8));
        server = new YouTubeServer(data, new String(Files.readAllBytes(Paths.get("src/main/assets/Settings.json")), StandardCharsets.UTF_8)).start();
        StoreServer.trust();
        // the app's screen, on which the kit delivers answers
        net.jalsavo.papyrus.basekit.BaseKit.setMainActivity(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Object[] query(Consumer<RunBlock> call) throws InterruptedException {
        // Slot 0 holds the answer and slot 1 records that the handler ran, so a null answer is
        // told apart from none at all.
        final Object[] result = new Object[2];
        call.accept(value -> {
            result[0] = value;
            result[1] = Boolean.TRUE;
        });
        // Up to 250 rounds of a 20 ms sleep and a 20 ms looper idle, about five seconds or more,
        // before the assertion reports a timeout.
        for (int i = 0; i < 250 && result[1] == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertTrue("timed out", result[1] != null);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static String videoOf(Object items, String key) {
        // Reads videoId from the first entry of a result list, inside its dictionary under key: id
        // for search results, resourceId for a playlist snippet.
        HashMap<String, Object> item = (HashMap<String, Object>) ((ArrayList<Object>) items).get(0);
        return BKHashMap.getStringForKey(BKHashMap.getDictionaryForKey(item, key), "videoId");
    }

    @Test
    public void searchPagesUntilTheResultsRunOutAndAPlaylistListsItsVideos() throws Exception {
        YouTubeStore store = YouTubeStore.getMainStore();
        Object first = query(handler -> store.searchVideosByKeyword("moon", null, new Range(0, 1), handler))[0];
        assertEquals("V1", videoOf(first, "id"));
        Object second = query(handler -> store.searchVideosByKeyword("moon", null, new Range(1, 1), handler))[0];
        assertEquals("V2", videoOf(second, "id"));
        // A page of one starting at 2 lies past both matches, and the store is expected to answer
        // null rather than an empty list.
        assertNull(query(handler -> store.searchVideosByKeyword("moon", null, new Range(2, 1), handler))[0]);

        Object items = query(handler -> store.queryPlaylistItemsForPlaylist("P1", new Range(0, 5), handler))[0];
        assertEquals(1, ((ArrayList<?>) items).size());
        @SuppressWarnings("unchecked")
        HashMap<String, Object> snippet = BKHashMap.getDictionaryForKey((HashMap<String, Object>) ((ArrayList<Object>) items).get(0), "snippet");
        assertEquals("V2", videoOf(new ArrayList<Object>(java.util.List.of(snippet)), "resourceId"));
    }

    @Test
    public void aLookupByIdsThatGotAllItsChannelsHasNoNextPage() throws Exception {
        YouTubeStore store = YouTubeStore.getMainStore();
        ArrayList<String> ids = new ArrayList<String>(java.util.List.of("C1"));
        // Asking for C1 with room for five returns its one channel. A second range starting at 1
        // lies past it and is expected to answer null, the no-next-page case the test names.
        Object first = query(handler -> store.queryChannelsForIdentifiers(ids, new Range(0, 5), handler))[0];
        assertEquals(1, ((ArrayList<?>) first).size());
        assertNull(query(handler -> store.queryChannelsForIdentifiers(ids, new Range(1, 5), handler))[0]);
    }
}
