package net.jalsavo.papyrus.cloud;

/**
 * The user's name and e-mail address as the cloud keeps them.
 */
public class UserInfo {
    private String mName;
    private String mEmail;

    public UserInfo() {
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
