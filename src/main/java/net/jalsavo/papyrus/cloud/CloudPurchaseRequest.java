/*
 * POSTs a purchase for one cloud item to the user's purchases path, sending the item's identifier
 * and product as from_item_id and from_product_id.
 */
package net.jalsavo.papyrus.cloud;

public class CloudPurchaseRequest extends CloudDataRequest
{
    private CloudItem mItem;

    public CloudPurchaseRequest(CloudItem item)
    {
        mItem = item;
        // Both values are read in the constructor, so the item must be non-null when the request
        // is created.
        setValueForKey("from_item_id", mItem.getIdentifier());
        setValueForKey("from_product_id", mItem.getProduct());
    }

    @Override
    public String getHttpMethod()
    {
        return "POST";
    }

    public CloudItem getItem()
    {
        return mItem;
    }

    public String getPathForURL()
    {
        return String.format("%s/purchases", getUserID());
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
