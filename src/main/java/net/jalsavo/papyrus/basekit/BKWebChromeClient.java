/*
 * Extends the video-capable web chrome client, passing its views through or nulls from the
 * no-argument constructor, and overrides the default poster for videos.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

public class BKWebChromeClient extends VideoEnabledWebChromeClient {

    public BKWebChromeClient() {
        super(null, null);
    }

    public BKWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView) {
        super(activityNonVideoView, activityVideoView);
    }

    /**
     * Provides a blank default poster for videos without one.
     */
    @Override
    public Bitmap getDefaultVideoPoster() {
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    }
}
