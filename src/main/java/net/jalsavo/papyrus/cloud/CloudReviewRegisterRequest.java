/*
 * PUTs a review's text for one item to user/reviews/item; only the text is sent, though the whole
 * review object is kept for getReview.
 */
package net.jalsavo.papyrus.cloud;

import net.jalsavo.papyrus.PapyrusReview;

public class CloudReviewRegisterRequest extends CloudDataRequest
{
    private CloudItem mItem;
    private PapyrusReview mReview;

    public CloudReviewRegisterRequest(CloudItem item, PapyrusReview review)
    {
        mItem = item;
        mReview = review;
        // The text is read at construction, so the value sent is the one the review held then.
        setValueForKey("review", mReview.getText());
    }

    public String getHttpMethod()
    {
        return "PUT";
    }

    public CloudItem getItem()
    {
        return mItem;
    }

    public String getPathForURL()
    {
        return String.format("%s/reviews/%s", getUserID(), mItem.getIdentifier());
    }

    public PapyrusReview getReview()
    {
        return mReview;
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
