/*
 * Asks for the user's device list with GET on the path userID/devices, sending the caller's device
 * list version as the device_list_version parameter.
 */
package net.jalsavo.papyrus.cloud;

/**
 * This class represents request for device list.
 */
//////////////////////////////////////////////////////////////////////////
public class CloudDeviceListRequest extends CloudDataRequest {

    //////////////////////////////////////////////////////////////////////////
    // 초기화
    //////////////////////////////////////////////////////////////////////////
    public CloudDeviceListRequest(int deviceListVersion) {
        // The version is passed as an int, not a string, to setValueForKey.
        setValueForKey("device_list_version", deviceListVersion);
    }

    //////////////////////////////////////////////////////////////////////////
    // Overriding
    //////////////////////////////////////////////////////////////////////////
    @Override
    public String getHttpMethod() {
        return "GET";
    }

    @Override
    public String getPathForURL() {
        // Example: user ID u1 gives u1/devices.
        return String.format("%s/devices", getUserID());
    }
}
