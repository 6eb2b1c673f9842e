/*
 * Builds a GET on the "search" path by keyword, with an optional order and channel, and with no
 * "type" parameter. Without a type, the kinds of resource returned are left to the API.
 */
package net.jalsavo.papyrus.venders.youtube;

import net.jalsavo.papyrus.basekit.RunBlock;

/**
 * GET search request by keyword and order, optionally within a channel.
 */
public class ResourcesSearchRequest extends YouTubeDataRequest
{
    private String mKeyword;
    private String mOrder;
    private String mChannel;

    public ResourcesSearchRequest(String keyword, String order, RunBlock handler)
    {
        super(handler);
        mKeyword = keyword;
        mOrder = order;
        // The keyword is stored under "q" even when it is null.
        setValueForKey("q", keyword);
        if (order != null) {
            setValueForKey("order", order);
        }
    }

    @Override
    public String getPathForURL()
    {
        return "search";
    }

    public String getKeyword()
    {
        return mKeyword;
    }

    public String getOrder()
    {
        return mOrder;
    }

    public String getChannel()
    {
        return mChannel;
    }

    public void setChannel(String channel)
    {
        mChannel = channel;
        if (channel != null) {
            // A null channel clears only the field and keeps any earlier "channelId" value.
            setValueForKey("channelId", channel);
        }
    }
}
