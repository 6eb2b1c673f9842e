/*
 * Lists the user's items with GET on the path userID/items, selected either by list version with
 * an optional refresh flag or by a filter string.
 */
package net.jalsavo.papyrus.cloud;

//////////////////////////////////////////////////////////////////////////
public class CloudItemListRequest extends CloudDataRequest {

    private String mFilter;

    //////////////////////////////////////////////////////////////////////////
    // 초기화
    //////////////////////////////////////////////////////////////////////////
    public CloudItemListRequest(int itemListVersion, boolean refresh) {
        setValueForKey("item_list_version", itemListVersion);
        // refresh is sent as "yes" only when true and is left out otherwise.
        if (refresh)
            setValueForKey("refresh", "yes");
    }

    /**
     * This form sends only the filter and no item_list_version; getFilter returns null for
     * requests built with the other constructor.
     */
    public CloudItemListRequest(String filter) {
        mFilter = filter;
        setValueForKey("filter", filter);
    }

    //////////////////////////////////////////////////////////////////////////
    // CloudDataRequest
    //////////////////////////////////////////////////////////////////////////
    public String getFilter() { return mFilter; }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

    @Override
    public String getPathForURL() {
        return String.format("%s/items", getUserID());
    }
}
