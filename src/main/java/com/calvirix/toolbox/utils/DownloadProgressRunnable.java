/*
 * Holds one progress update, the running byte count and the reported total, so downloadFile can
 * post it to the main-thread handler; run then passes both values through
 * NetworkUtils.notifyProgress to the listener's onProgress.
 */
package com.calvirix.toolbox.utils;

public final class DownloadProgressRunnable implements Runnable {
    public final NetworkUtils.OnDownloadListener listener;
    public final long downloaded;
    public final long total;

    public DownloadProgressRunnable(NetworkUtils.OnDownloadListener listener, long downloaded, long total) {
        this.listener = listener;
        this.downloaded = downloaded;
        this.total = total;
    }

    @Override
    public final void run() {
        NetworkUtils.notifyProgress(this.listener, this.downloaded, this.total);
    }
}
