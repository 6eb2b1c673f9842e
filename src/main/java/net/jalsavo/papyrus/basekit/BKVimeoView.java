/*
 * Plays a Vimeo video in a web video view by turning a video ID into the player URL and loading it
 * from a given start time, keeping the ID for later reads.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.net.Uri;

import net.jalsavo.papyrus.sbml.Rect;

public class BKVimeoView extends BKWebVideoView {
    private String mVideoID;

    public BKVimeoView(Context context) {
        super(context);
    }

    public BKVimeoView(Context context, Rect rect) {
        super(context, rect);
    }

    protected Uri getURLForVideoID(String videoID) {
        return Uri.parse(String.format("https://player.vimeo.com/video/%s", videoID));
    }

    public String getVideoID() { return mVideoID; }

    /**
     * The ID is stored before loading, so getVideoID reports it even while the page is still
     * loading.
     */
    public void loadWithVideoID(String aVideoID, BKMediaTime startTime) {
        mVideoID = aVideoID;
        loadWithURL(getURLForVideoID(aVideoID), startTime);
    }
}
