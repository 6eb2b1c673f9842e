/*
 * Each test checks one piece of the kit after the DeviceAppDelegate application has started it.
 * The pieces are the device identifier saved in default shared preferences, the library folders,
 * audio focus changes sent to observers, font data, job cancellation before dispatch, and a folder
 * move that keeps empty subfolders. Tests whose work is posted to the main thread advance
 * Robolectric's main looper so that the work runs.
 */
package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import net.jalsavo.papyrus.playlist.PlaylistStorage;

/**
 * The kit's start: environment, device identity, audio observers, localized fonts, storages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceAppDelegate.class)
public class BaseKitTest {

    @Test
    public void startKeepsDeviceIdentityAndFolders() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        String deviceID = BaseKit.getDeviceID();
        // The identifier is 32 lowercase hex digits. It is stored under __device_id__ and is the
        // same value the current device object reports.
        assertTrue(deviceID.matches("[0-9a-f]{32}"));
        assertEquals(deviceID, prefs.getString("__device_id__", null));
        assertEquals(BaseKit.getDeviceType(), prefs.getString("__device_type__", null));
        assertEquals(deviceID, BKDevice.getCurrentDevice().getUniqueIdentifier());
        assertTrue(new File(BaseKit.getPathForLibraryDirectory()).isDirectory());

        PlaylistStorage storage = PlaylistStorage.getMainStorage();
        // Getting the playlist storage creates a Books folder in the library directory.
        assertTrue(new File(BaseKit.getPathForLibraryDirectory(), "Books").isDirectory());
        PlaylistStorage.releaseMainStorage(storage);
    }

    @Test
    public void audioFocusReachesObserversAddedBeforeLaunching() {
        final ArrayList<Integer> changes = new ArrayList<>();
        BKAppDelegate app = BKAppDelegate.getSharedDelegate();
        app.addAudioObserver(new BKAudioSession.AudioSessionObserver() {
            @Override
            public void audioSessionDidChangeFocusForReason(int focusChange) {
                changes.add(focusChange);
            }
        });
        // The change is passed straight to the delegate, and the observer must receive the same
        // AudioManager constant exactly once.
        app.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(1, changes.size());
        assertEquals(AudioManager.AUDIOFOCUS_LOSS, (int)changes.get(0));
    }

    @Test
    public void localizedFontSizesComeFromFontsJson() {
        LocalizedFonts fonts = LocalizedFonts.getLocalizedFonts();
        assertEquals("sans-serif", fonts.getFontName("BookViewTitleBar", "TitleLabel"));
        assertEquals(Integer.valueOf(17), fonts.getFontSize("BookViewTitleBar", "TitleLabel"));
        // A label missing from the font data gives null rather than a default size.
        assertEquals(null, fonts.getFontSize("BookViewTitleBar", "NoSuchLabel"));
    }

    @Test
    public void jobCanceledBeforeItsDispatchIsNotDispatched() {
        final ArrayList<String> handled = new ArrayList<>();
        BKJobQueue queue = new BKJobQueue();
        queue.addJobHandler(new BKJobHandler() {
            @Override
            public boolean handleJob(BKJob job) {
                handled.add(job.getName());
                return true;
            }
        });
        BKJob first = new BKJob();
        first.setName("first");
        queue.addJob(first);
        // The first job is cancelled before the looper runs, so only the job added by name reaches
        // the handler.
        queue.cancelJob(first);
        queue.addJobNamed("second");
        // 300 ms of looper time lets the queue dispatch the posted job.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("[second]", handled.toString());
    }

    @Test
    public void movingAFolderThatHoldsAnEmptyFolderSucceeds() {
        File src = new File(BaseKit.getPathForCacheDirectory(), "move-src");
        File dst = new File(BaseKit.getPathForCacheDirectory(), "move-dst");
        new File(src, "empty").mkdirs();
        // The source holds no files, only an empty folder, yet the move must report true and
        // recreate that folder under dst.
        assertTrue(BKFileManager.moveItemsAtPath(src.getPath(), dst.getPath()));
        assertTrue(new File(dst, "empty").isDirectory());
    }
}
