/*
 * Builds a PUT request that records a reading position and volume for a cloud item, optionally
 * scoped to one episode; both numbers become request parameters at construction, and the URL comes
 * from the session user, item identifier and episode.
 */
package net.jalsavo.papyrus.cloud;

public class CloudLocationRegisterRequest extends CloudDataRequest
{
    private CloudItem mItem;
    private String mEpisode;
    private long mLocation;
    private long mVolume;

    public CloudLocationRegisterRequest(CloudItem item, String episode, long location, long volume)
    {
        mItem = item;
        mEpisode = episode;
        mLocation = location;
        mVolume = volume;

        // Stored as request parameters so they are serialized into the PUT body rather than the
        // URL.
        setValueForKey("location", mLocation);
        setValueForKey("volume", mVolume);
    }

    public String getEpisode()
    {
        return mEpisode;
    }

    @Override
    public String getHttpMethod()
    {
        return "PUT";
    }

    public CloudItem getItem()
    {
        return mItem;
    }

    public long getLocation()
    {
        return mLocation;
    }

    public String getPathForURL()
    {
        String path = String.format("%s/location/%s", getUserID(), mItem.getIdentifier());

        // A null episode leaves the path as user/location/item; otherwise the episode is one more
        // segment, e.g. item "42" with episode "3" gives user/location/42/3.
        if (mEpisode != null)
        {
            path = String.format("%s/%s", path, mEpisode);
        }
        return path;
    }

    public long getVolume()
    {
        return mVolume;
    }

    public boolean isRelatedToItem(CloudItem item)
    {
        // Matches on identifier equality only, so a different CloudItem instance with the same
        // identifier counts as related.
        if (mItem.getIdentifier().equals(item.getIdentifier()))
        {
            return true;
        }
        return false;
    }
}
