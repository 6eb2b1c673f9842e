package net.jalsavo.papyrus.basekit;

import android.os.HandlerThread;

public class ThreadUtils {

    public static void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns once the thread has started and its looper is ready.
     */
    public static void waitUntilAlive(HandlerThread thread) {
        thread.getLooper();
    }
}
