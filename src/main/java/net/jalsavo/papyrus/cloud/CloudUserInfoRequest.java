/*
 * GET request for the signed-in user's info, addressed as "<userID>/info" using the session's user
 * ID.
 */
package net.jalsavo.papyrus.cloud;

public class CloudUserInfoRequest extends CloudDataRequest {

    @Override
    public String getHttpMethod() {
        return "GET";
    }


    @Override
    public String getPathForURL() {
        CloudSession session = getSession();
        return String.format("%s/info", session.getUserID());
    }

}
