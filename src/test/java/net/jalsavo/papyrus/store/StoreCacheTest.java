/*
 * Checks that products passed to cacheProduct with true as the second argument reach the cache
 * files and are read back by a new StoreCache on the same folder, and that one passed with false
 * does not. The files are written on the shared asynchronous writer, so waitForWrites has to run
 * before the reopen.
 */
package net.jalsavo.papyrus.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.jalsavo.papyrus.basekit.BKAsyncWriter;

/**
 * Products the store received are kept in its cache files and come back from them after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The writer is one queue: once a later file is there, the earlier ones are written. */
    private void waitForWrites(File base) throws InterruptedException {
        // The marker goes through the same shared writer as the cache files, so once it exists the
        // earlier writes are done. After 200 polls of 10 ms, about two seconds, the loop gives up
        // and the assertions run anyway.
        File marker = new File(base, "marker");
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(marker.getPath(), new HashMap<String, Object>());
        for (int i = 0; i < 200 && !marker.exists(); i++)
            Thread.sleep(10);
    }

    /**
     * The dictionary repeats the constructor's values, so what is read back can be checked either
     * way. Identifier P1 gives items P1-1 and P1-2, and a null store list leaves the stores key
     * out.
     */
    private static StoreProduct product(String identifier, ArrayList<String> stores, boolean free) {
        HashMap<String, Object> dict = new HashMap<>();
        dict.put("title", "Book " + identifier);
        dict.put("items", new ArrayList<>(Arrays.asList(identifier + "-1", identifier + "-2")));
        dict.put("free-of-charge", free);
        if (stores != null)
            dict.put("stores", stores);
        return new StoreProduct(identifier, stores, free, new ArrayList<>(Arrays.asList(identifier + "-1", identifier + "-2")), dict);
    }

    @Test
    public void savedProductsComeBackWithTheirStoresAndItems() throws Exception {
        File base = folder.newFolder("Store");
        StoreCache cache = new StoreCache(base.getPath(), "google");
        cache.cacheProduct(product("P1", new ArrayList<>(Arrays.asList("google", "jalsavo")), false), true);
        cache.cacheProduct(product("P2", null, false), true);
        cache.cacheProduct(product("P3", null, true), true);
        cache.cacheProduct(product("P4", null, false), false);
        waitForWrites(base);

        // Opened as onestore rather than google, so a product saved without stores shows which
        // name the reading instance fills in.
        StoreCache restarted = new StoreCache(base.getPath(), "onestore");
        StoreProduct p1 = restarted.getProductForIdentifier("P1", false);
        assertEquals(Arrays.asList("google", "jalsavo"), p1.getStores());
        assertEquals("Book P1", p1.getDataDict().get("title"));
        StoreItem item = new StoreItem("P1-2", "two", new ArrayList<String>(), new HashMap<String, Object>());
        assertTrue(p1.containsItem(item));
        assertFalse(p1.isFreeOfCharge());
        // without stores: the store the cache was opened with, or "jalsavo" for a free product
        assertEquals(Arrays.asList("onestore"), restarted.getProductForIdentifier("P2", false).getStores());
        assertEquals(Arrays.asList("jalsavo"), restarted.getProductForIdentifier("P3", false).getStores());
        // kept in memory only
        assertEquals(null, restarted.getProductForIdentifier("P4", false));
        // disableLoad does not read the files
        assertEquals(null, new StoreCache(base.getPath(), "google").getProductForIdentifier("P1", true));
    }
}
