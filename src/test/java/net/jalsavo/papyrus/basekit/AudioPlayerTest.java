/*
 * Plays the 2000–3000 ms part of a 10 s track registered with Robolectric's media player shadow,
 * and advances the main looper to check timing. After 500 ms of looper time, playback is at or
 * past the begin time and no end has been reported. After another 1000 ms, which passes the 3000
 * ms end, the delegate has been told once with success and the player is stopped.
 */
package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Playing a part of an audio file: it starts at the part's begin time and ends at its end time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceAppDelegate.class)
public class AudioPlayerTest {

    @Test
    public void playsThePartAndReportsItsEnd() {
        // The shadow gets media info for this path: 10000 ms long with zero preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/track.m4a"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        final ArrayList<Boolean> finished = new ArrayList<>();
        BKAudioPlayer player = new BKAudioPlayer();
        player.setDelegate(new BKAudioPlayer.Delegate() {
            @Override
            public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer audioPlayer, boolean flag) {
                finished.add(flag);
            }
        });
        BKMediaTime time = new BKMediaTime();
        time.setBeginTime(2000);
        time.setEndTime(3000);

        player.playWithURL(Uri.parse("file:///sdcard/track.m4a"), time);
        assertTrue(player.isPlaying());
        // The reported duration is the whole file's 10000 ms, not the part's 1000 ms.
        assertEquals(10000, player.getDuration());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(player.getCurrentTime() >= 2000);
        assertTrue(finished.isEmpty());

        // In total 1500 ms of looper time pass, and the start at 2000 plus 1500 gives 3500, past
        // the 3000 end.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(1, finished.size());
        assertTrue(finished.get(0));
        assertTrue(player.isStopped());
    }
}
