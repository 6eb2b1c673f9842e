package net.jalsavo.papyrus.cloud;

/**
 * This class represents request for application list of the current user.
 */
//////////////////////////////////////////////////////////////////////////
public class CloudAppListRequest extends CloudDataRequest {

    public CloudAppListRequest() {
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

    /**
     * Lists the apps under the current user, at "<user id>/apps".
     */
    @Override
    public String getPathForURL() {
        return String.format("%s/apps", getUserID());
    }
}
