/*
 * Submits a user inquiry with PUT on the path userID/cs/new, copying its email, phone number and
 * message into the email, tel and requests parameters.
 */
package net.jalsavo.papyrus.cloud;

//////////////////////////////////////////////////////////////////////////
public class CloudInquiryRegisterRequest extends CloudDataRequest {

    private UserInquiry mInquiry;

    //////////////////////////////////////////////////////////////////////////
    // 초기화
    //////////////////////////////////////////////////////////////////////////
    public CloudInquiryRegisterRequest(UserInquiry inquiry) {
        mInquiry = inquiry;
        setValueForKey("email", mInquiry.getEmail());
        setValueForKey("tel", mInquiry.getTel());
        setValueForKey("requests", mInquiry.getMessage());
        // otid is optional: when the inquiry has none the key is left out rather than sent as
        // null, while email, tel and requests are set even when null.
        if (mInquiry.getOtid() != null) {
            setValueForKey("otid", mInquiry.getOtid());
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // CloudDataRequest 재정의
    //////////////////////////////////////////////////////////////////////////
    @Override
    public String getHttpMethod() {
        return "PUT";
    }

    public UserInquiry getInquiry() {
        return mInquiry;
    }

    @Override
    public String getPathForURL() {
        return String.format("%s/cs/new", getUserID());
    }
}
