package net.jalsavo.papyrus.cloud;

import java.util.HashMap;

/**
 * A login request's channel and credentials, posted to "register". CloudAgent tests for this class
 * before CloudLoginRequest.
 */
public class CloudRegisterRequest extends CloudLoginRequest
{
    public CloudRegisterRequest(String channel, HashMap<String, Object> credentials)
    {
        super(channel, credentials);
    }

    /**
     * The response body is not read; success alone is reported.
     */
    @Override
    public String getPathForURL()
    {
        return "register";
    }
}
