package net.jalsavo.papyrus.venders.youtube;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.StringUtils;

/**
 * GET request for the "playlistItems" resource list, by identifiers or by the selector set on it.
 */
public class PlaylistItemsListRequest extends YouTubeDataRequest
{
    private ArrayList<String> mIdentifiers;
    private String mPlaylist;

    public PlaylistItemsListRequest(ArrayList<String> identifiers, RunBlock handler)
    {
        super(handler);
        // The playlist's showcase reads each item's video from its contentDetails.
        setValueForKey("part", "snippet,contentDetails");
        mIdentifiers = identifiers;
        if (identifiers != null) {
            setValueForKey("id", StringUtils.joinValues(identifiers, ","));
        }
    }

    @Override
    public String getPathForURL()
    {
        return "playlistItems";
    }

    public ArrayList<String> getIdentifiers()
    {
        return mIdentifiers;
    }

    public String getPlaylist()
    {
        return mPlaylist;
    }

    public void setPlaylist(String playlist)
    {
        mPlaylist = playlist;
        if (playlist != null) {
            setValueForKey("playlistId", playlist);
        }
    }
}
