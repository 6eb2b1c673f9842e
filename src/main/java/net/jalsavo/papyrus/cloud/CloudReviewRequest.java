/*
 * GETs the user's review for one item from user/reviews/item; no parameters are set, so the URL
 * has no query unless an app id is added.
 */
package net.jalsavo.papyrus.cloud;

public class CloudReviewRequest extends CloudDataRequest
{
    private CloudItem mItem;

    public CloudReviewRequest(CloudItem item)
    {
        mItem = item;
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
        return String.format("%s/reviews/%s", getUserID(), mItem.getIdentifier());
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
