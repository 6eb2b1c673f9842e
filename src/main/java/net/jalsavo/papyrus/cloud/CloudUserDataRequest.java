/*
 * GET request for one user data entry: only the path "<userID>/data/<identifier>" varies, and no
 * payload values are set.
 */
package net.jalsavo.papyrus.cloud;

public class CloudUserDataRequest extends CloudDataRequest {

    private String mIdentifier;

    public CloudUserDataRequest(String identifier) {
        mIdentifier = identifier;
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public String getPathForURL() {
        return String.format("%s/data/%s", getUserID(), mIdentifier);
    }

}
