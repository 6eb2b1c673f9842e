/*
 * Removes a device with DELETE on the path userID/devices/device identifier and sets no parameters
 * of its own.
 */
package net.jalsavo.papyrus.cloud;

//////////////////////////////////////////////////////////////////////////
public class CloudDeviceUnregisterRequest extends CloudDataRequest {

    private CloudDevice mDevice;

    //////////////////////////////////////////////////////////////////////////
    // 초기화
    //////////////////////////////////////////////////////////////////////////
    public CloudDeviceUnregisterRequest(CloudDevice device) {
        mDevice = device;
    }

    public CloudDevice getDevice() {
        return mDevice;
    }

    //////////////////////////////////////////////////////////////////////////
    // CloudDataRequest
    //////////////////////////////////////////////////////////////////////////
    @Override
    public String getHttpMethod() {
        return "DELETE";
    }

    @Override
    public String getPathForURL() {
        // Example: user ID u1 and device identifier d2 give u1/devices/d2.
        return String.format("%s/devices/%s", getUserID(), mDevice.getIdentifier());
    }
}
