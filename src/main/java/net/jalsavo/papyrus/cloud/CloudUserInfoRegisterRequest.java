/*
 * Sends the name and email of a UserInfo to the user's info path; the HTTP method is whatever the
 * base class returns, since it is not overridden here.
 */
package net.jalsavo.papyrus.cloud;

public class CloudUserInfoRegisterRequest extends CloudDataRequest {

    private UserInfo mUserInfo;

    public CloudUserInfoRegisterRequest(UserInfo userInfo) {
        // userInfo must not be null, because its getters are called during construction.
        mUserInfo = userInfo;
        setValueForKey("name", mUserInfo.getName());
        setValueForKey("email", mUserInfo.getEmail());
    }

    @Override
    public String getPathForURL() {
        return String.format("%s/info", getUserID());
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

}
