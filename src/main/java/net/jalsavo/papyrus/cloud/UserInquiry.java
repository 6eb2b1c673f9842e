/*
 * Plain holder for an inquiry's four text fields; there is no constructor or validation, so every
 * field stays null until its setter is called.
 */
package net.jalsavo.papyrus.cloud;

public class UserInquiry {

    private String mOtid;
    private String mEmail;
    private String mTel;
    private String mMessage;

    public String getEmail() {
        return mEmail;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getOtid() {
        return mOtid;
    }

    public String getTel() {
        return mTel;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setOtid(String otid) {
        mOtid = otid;
    }

    public void setTel(String tel) {
        mTel = tel;
    }

}
