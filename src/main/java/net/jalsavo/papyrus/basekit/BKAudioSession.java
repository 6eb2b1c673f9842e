package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.media.AudioManager;

/**
 * The app's claim on audio output. Playback takes the audio focus for the app delegate, which
 * passes focus changes on to its AudioSessionObservers.
 */
public class BKAudioSession {

    public interface AudioSessionObserver {
        void audioSessionDidChangeFocusForReason(int focusChange);
    }

    private static BKAppDelegate sAppDelegate;
    private static AudioManager sAudioManager;
    private static boolean sPlaybackEnabled;

    public static void initialize(BKAppDelegate appDelegate) {
        sAppDelegate = appDelegate;
        sAudioManager = (AudioManager)appDelegate.getSystemService(Context.AUDIO_SERVICE);
        sPlaybackEnabled = false;
    }

    /**
     * Asks for the audio focus for music; true when it was granted.
     */
    public static boolean enablePlayback() {
        if (sAudioManager == null) {
            return false;
        }
        int result = sAudioManager.requestAudioFocus(sAppDelegate, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        sPlaybackEnabled = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        return sPlaybackEnabled;
    }

    public static void disablePlayback() {
        if (sAudioManager != null) {
            sAudioManager.abandonAudioFocus(sAppDelegate);
        }
        sPlaybackEnabled = false;
    }
}
