/*
 * Builds the query of a YouTube Data API channels.list call. The constructor adds a comma-joined
 * id value when identifiers are given, and setCategory and setUsername add categoryId and
 * forUsername. Each field keeps what the caller passed, even null. A null setter argument leaves
 * any earlier query value in place.
 */
package net.jalsavo.papyrus.venders.youtube;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.StringUtils;

/**
 * GET request for the "channels" resource list, by identifiers or by the selector set on it.
 */
public class ChannelsListRequest extends YouTubeDataRequest
{
    private ArrayList<String> mIdentifiers;
    private String mCategory;
    private String mUsername;

    public ChannelsListRequest(ArrayList<String> identifiers, RunBlock handler)
    {
        super(handler);
        mIdentifiers = identifiers;
        if (identifiers != null) {
            // The identifiers are joined into a string once, so later changes to the list don't
            // reach the query.
            setValueForKey("id", StringUtils.joinValues(identifiers, ","));
        }
    }

    @Override
    public String getPathForURL()
    {
        return "channels";
    }

    public ArrayList<String> getIdentifiers()
    {
        return mIdentifiers;
    }

    public String getCategory()
    {
        return mCategory;
    }

    public void setCategory(String category)
    {
        mCategory = category;
        if (category != null) {
            setValueForKey("categoryId", category);
        }
    }

    public String getUsername()
    {
        return mUsername;
    }

    public void setUsername(String username)
    {
        mUsername = username;
        if (username != null) {
            setValueForKey("forUsername", username);
        }
    }
}
