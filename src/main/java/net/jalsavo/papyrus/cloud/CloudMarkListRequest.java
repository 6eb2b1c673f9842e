/*
 * Builds a GET request for one item's marks, passing the caller's mark list version as a parameter
 * that, since the method is GET, travels in the query string.
 */
package net.jalsavo.papyrus.cloud;

public class CloudMarkListRequest extends CloudDataRequest
{
    private CloudItem mItem;

    public CloudMarkListRequest(CloudItem item, int markListVersion)
    {
        mItem = item;
        setValueForKey("mark_list_version", markListVersion);
    }

    public String getHttpMethod()
    {
        return "GET";
    }

    public CloudItem getItem()
    {
        return mItem;
    }

    public String getPathForURL()
    {
        return String.format("%s/marks/%s", getUserID(), mItem.getIdentifier());
    }

    /**
     * Related when the two identifiers are equal.
     */
    public boolean isRelatedToItem(CloudItem item)
    {
        if (mItem.getIdentifier().equals(item.getIdentifier()))
        {
            return true;
        }
        return false;
    }
}
