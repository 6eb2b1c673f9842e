package net.jalsavo.papyrus.cloud;

/**
 * The user's name and e-mail address as the cloud keeps them.
 */
public class UserInfo {
    private String mName;
    private String mEmail;

    public UserInfo() {
    }

    /**
     * A separate copy, so a changed name or e-mail address can be saved without touching the
     * cloud's own user info until the save succeeds.
     */
    public UserInfo copy() {
        UserInfo userInfo = new UserInfo();
        userInfo.mName = mName;
        userInfo.mEmail = mEmail;
        return userInfo;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getName() {
        return mName;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public void setName(String name) {
        mName = name;
    }
}
