package net.jalsavo.papyrus.cloud;

import java.util.HashMap;

public class CloudVerifyRequest extends CloudDataRequest
{
    private String mChannel;
    private HashMap<String, Object> mCredentials;

    /**
     * The channel and every credential travel in the JSON body.
     */
    public CloudVerifyRequest(String channel, HashMap<String, Object> credentials)
    {
        mChannel = channel;
        mCredentials = credentials;

        if (credentials != null) {
            for (String key : credentials.keySet()) {
                setValueForKey(key, credentials.get(key));
            }
        }
        setValueForKey("channel", mChannel);
    }

    public String getChannel()
    {
        return mChannel;
    }

    public HashMap<String, Object> getCredentials()
    {
        return mCredentials;
    }

    @Override
    public String getHttpMethod()
    {
        return "POST";
    }

    /**
     * Checks the credentials against the account of the channel; success alone is reported.
     */
    @Override
    public String getPathForURL()
    {
        return "verify";
    }
}
