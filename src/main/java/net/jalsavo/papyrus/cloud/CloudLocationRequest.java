/*
 * Builds a GET request for the stored reading position of a cloud item, using the same
 * user/location/item[/episode] path as the register request but setting no parameters of its own.
 */
package net.jalsavo.papyrus.cloud;

public class CloudLocationRequest extends CloudDataRequest
{
    private CloudItem mItem;
    private String mEpisode;

    public CloudLocationRequest(CloudItem item, String episode)
    {
        mItem = item;
        mEpisode = episode;
    }

    public String getEpisode()
    {
        return mEpisode;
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
        String path = String.format("%s/location/%s", getUserID(), mItem.getIdentifier());

        // Without an episode the lookup targets the item as a whole.
        if (mEpisode != null)
        {
            path = String.format("%s/%s", path, mEpisode);
        }
        return path;
    }

    public boolean isRelatedToItem(CloudItem item)
    {
        // Related when the two identifiers are equal, whatever the instances.
        if (mItem.getIdentifier().equals(item.getIdentifier()))
        {
            return true;
        }
        return false;
    }
}
