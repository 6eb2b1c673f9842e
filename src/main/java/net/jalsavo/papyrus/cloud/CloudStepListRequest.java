/*
 * GET counterpart of the step-list upload: it addresses the same user/steps/item path and sends
 * only the step_list_version value, with no step data.
 */
package net.jalsavo.papyrus.cloud;

public class CloudStepListRequest extends CloudDataRequest {

    private CloudItem mItem;

    public CloudStepListRequest(CloudItem item, int version) {
        mItem = item;
        setValueForKey("step_list_version", Integer.valueOf(version));
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

    public CloudItem getItem() {
        return mItem;
    }

    @Override
    public String getPathForURL() {
        return String.format("%s/steps/%s", getUserID(), mItem.getIdentifier());
    }

    @Override
    public boolean isRelatedToItem(CloudItem item) {
        // Matches by identifier rather than object identity, so a different CloudItem instance for
        // the same item still counts as related.
        if (mItem.getIdentifier().equals(item.getIdentifier())) {
            return true;
        }
        else {
            return false;
        }
    }

}
