/*
 * POSTs an email and a fixed channel value to the password/reset path, which does not include a
 * user segment.
 */
package net.jalsavo.papyrus.cloud;

public class CloudPasswordResetRequest extends CloudDataRequest
{
    private String mEmail;

    public CloudPasswordResetRequest(String email)
    {
        mEmail = email;

        setValueForKey("channel", "exampleco");
        setValueForKey("email", mEmail);
    }

    /**
     * Returns the same literal sent as the "channel" parameter, so both must change together.
     */
    public String getChannel()
    {
        return "exampleco";
    }

    public String getEmail()
    {
        return mEmail;
    }

    @Override
    public String getHttpMethod()
    {
        return "POST";
    }

    @Override
    public String getPathForURL()
    {
        return "password/reset";
    }
}
