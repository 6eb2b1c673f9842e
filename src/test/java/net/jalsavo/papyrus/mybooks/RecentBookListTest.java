package net.jalsavo.papyrus.mybooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DeviceAppDelegate;

/**
 * The recent books keep their order (latest first, a reopened book moving to the front) in their
 * file, and come back from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceAppDelegate.class)
public class RecentBookListTest {

    @Test
    public void recentBooksAreKeptLatestFirstAcrossLoads() {
        BaseKit.setMainActivity(Robolectric.buildActivity(Activity.class).setup().get());
        MyBooksStorage storage = MyBooksStorage.getMainStorage();
        RecentBookList list = RecentBookList.getMainList();
        for (String identifier : new String[] { "I1", "I2", "I3", "I1" })
            list.addItem(storage.getItemForIdentifier(identifier));
        list.synchronize();
        String basePath = list.getBasePath();
        String identifier = list.getIdentifier();

        RecentBookList loaded = new RecentBookList(basePath, identifier);
        assertEquals(Arrays.asList("I1", "I3", "I2"), loaded.getItemIdentifiers());
        assertTrue(loaded.isRecentItem(storage.getItemForIdentifier("I1")));
        RecentBookList.releaseMainList(list);
        MyBooksStorage.releaseMainStorage(storage);
    }
}
