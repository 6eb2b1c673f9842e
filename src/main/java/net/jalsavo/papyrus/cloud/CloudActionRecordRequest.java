/*
 * Posts an action name for one cloud item to the path userID/items/item identifier, carrying the
 * action as the "action" parameter set through setValueForKey.
 */
package net.jalsavo.papyrus.cloud;

//////////////////////////////////////////////////////////////////////////
public class CloudActionRecordRequest extends CloudDataRequest {

    private String mAction;
    private CloudItem mItem;

    //////////////////////////////////////////////////////////////////////////
    // 초기화
    //////////////////////////////////////////////////////////////////////////
    public CloudActionRecordRequest(CloudItem item, String action) {
        mItem = item;
        mAction = action;
        setValueForKey("action", action);
    }

    //////////////////////////////////////////////////////////////////////////
    // CloudDataRequest 메소드 재정의
    //////////////////////////////////////////////////////////////////////////
    public String getAction() {
        return mAction;
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }

    public CloudItem getItem() {
        return mItem;
    }

    @Override
    public String getPathForURL() {
        // Example: user ID u1 and item identifier i9 give u1/items/i9.
        return String.format("%s/items/%s", getUserID(), mItem.getIdentifier());
    }

    @Override
    public boolean isRelatedToItem(CloudItem item) {
        // Matches by identifier only, so a different CloudItem object with the same identifier
        // counts as related; a null identifier on this request's item throws NullPointerException.
        return (mItem.getIdentifier().equals(item.getIdentifier()));
    }
}
