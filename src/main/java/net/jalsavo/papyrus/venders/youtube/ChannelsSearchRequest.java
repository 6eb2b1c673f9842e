/*
 * Sets the query of a YouTube Data API search call. q is the keyword, order is sent only when
 * given, and type is fixed to "channel", so the results hold channels only.
 */
package net.jalsavo.papyrus.venders.youtube;

import net.jalsavo.papyrus.basekit.RunBlock;

/**
 * GET search request by keyword and order for resources of type "channel".
 */
public class ChannelsSearchRequest extends YouTubeDataRequest
{
    private String mKeyword;
    private String mOrder;

    public ChannelsSearchRequest(String keyword, String order, RunBlock handler)
    {
        super(handler);
        mKeyword = keyword;
        mOrder = order;
        setValueForKey("q", keyword);
        if (order != null) {
            setValueForKey("order", order);
        }
        setValueForKey("type", "channel");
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
}
