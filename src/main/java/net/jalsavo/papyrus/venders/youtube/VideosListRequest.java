package net.jalsavo.papyrus.venders.youtube;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.StringUtils;

/**
 * GET request for the "videos" resource list, by identifiers or by the selector set on it.
 */
public class VideosListRequest extends YouTubeDataRequest
{
    private ArrayList<String> mIdentifiers;

    public VideosListRequest(ArrayList<String> identifiers, RunBlock handler)
    {
        super(handler);
        mIdentifiers = identifiers;
        if (identifiers != null) {
            setValueForKey("id", StringUtils.joinValues(identifiers, ","));
        }
    }

    @Override
    public String getPathForURL()
    {
        return "videos";
    }

    public ArrayList<String> getIdentifiers()
    {
        return mIdentifiers;
    }
}
