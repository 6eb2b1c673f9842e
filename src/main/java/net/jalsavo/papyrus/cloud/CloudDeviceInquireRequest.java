/*
 * Fetches one device's record with GET on the path userID/devices/device identifier.
 */
package net.jalsavo.papyrus.cloud;

//////////////////////////////////////////////////////////////////////////
public class CloudDeviceInquireRequest extends CloudDataRequest {

    private CloudDevice mDevice;

    //////////////////////////////////////////////////////////////////////////
    // 초기화
    //////////////////////////////////////////////////////////////////////////
    public CloudDeviceInquireRequest(CloudDevice device) {
        mDevice = device;
    }

    public CloudDevice getDevice() {
        return mDevice;
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

    @Override
    public String getPathForURL() {
        // Same path as the register and unregister requests, so only the HTTP method tells the
        // three apart.
        return String.format("%s/devices/%s", getUserID(), mDevice.getIdentifier());
    }
}
