/*
 * Builds a YouTube Data API GET on the "playlists" path that selects playlists by a comma-joined
 * list of identifiers or by a channel. Each selector is written into the inherited query
 * parameters only when it is non-null.
 */
package net.jalsavo.papyrus.venders.youtube;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.StringUtils;

/**
 * GET request for the "playlists" resource list, by identifiers or by the selector set on it.
 */
public class PlaylistsListRequest extends YouTubeDataRequest
{
    private ArrayList<String> mIdentifiers;
    private String mChannel;

    public PlaylistsListRequest(ArrayList<String> identifiers, RunBlock handler)
    {
        super(handler);
        mIdentifiers = identifiers;
        if (identifiers != null) {
            // A list ["a","b"] becomes the value "a,b", sent as "id=a,b"; a null list leaves no
            // "id" key at all.
            setValueForKey("id", StringUtils.joinValues(identifiers, ","));
        }
    }

    @Override
    public String getPathForURL()
    {
        return "playlists";
    }

    public ArrayList<String> getIdentifiers()
    {
        return mIdentifiers;
    }

    public String getChannel()
    {
        return mChannel;
    }

    public void setChannel(String channel)
    {
        mChannel = channel;
        if (channel != null) {
            // A null channel clears only the field and keeps any "channelId" already in the
            // params.
            setValueForKey("channelId", channel);
        }
    }
}
