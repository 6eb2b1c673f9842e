/*
 * POSTs an email and a fixed channel value to password/reset, building the same request as
 * CloudPasswordResetRequest.
 */
package net.jalsavo.papyrus.cloud;

public class CloudResetPasswordRequest extends CloudDataRequest
{
    private String mEmail;

    public CloudResetPasswordRequest(String email)
    {
        mEmail = email;

        setValueForKey("channel", "exampleco");
        setValueForKey("email", mEmail);
    }

    /**
     * Returns the same literal sent as the "channel" parameter.
     */
    public String getChannel()
    {
        return "exampleco";
    }

    public String getEmail()
    {
        return mEmail;
    }

    public String getHttpMethod()
    {
        return "POST";
    }

    public String getPathForURL()
    {
        return "password/reset";
    }
}
