/*
 * Builds a POST request that sends the device token under the key token to a path chosen by the
 * action, for example tokens/register. The action itself is not sent as a parameter.
 */
package net.jalsavo.papyrus.store;

public class StoreDeviceTokenRequest extends StoreDataRequest {
    private String mDeviceToken;
    private String mAction;

    public StoreDeviceTokenRequest(String deviceToken, String action) {
        mDeviceToken = deviceToken;
        mAction = action;
        setValueForKey("token",deviceToken);
    }

    public String getAction() {
        return mAction;
    }
    public String getDeviceToken() {
        return mDeviceToken;
    }
    public String getHttpMethod() {
        return "POST";
    }
    public String getPathForURL() {
        return String.format("tokens/%s",mAction);
    }
}
