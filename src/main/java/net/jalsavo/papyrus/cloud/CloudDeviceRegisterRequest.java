/*
 * Registers a device with PUT on the path userID/devices/device identifier, sending its name as
 * the device_name parameter.
 */
package net.jalsavo.papyrus.cloud;

//////////////////////////////////////////////////////////////////////////
public class CloudDeviceRegisterRequest extends CloudDataRequest {

    private CloudDevice mDevice;

    //////////////////////////////////////////////////////////////////////////
    // 초기화
    //////////////////////////////////////////////////////////////////////////
    public CloudDeviceRegisterRequest(CloudDevice device) {
        mDevice = device;
        // The name is read once here, so calling setName on the device afterwards does not change
        // the sent parameter; an unnamed device sends the fallback name from CloudDevice.getName.
        setValueForKey("device_name", device.getName());
    }

    //////////////////////////////////////////////////////////////////////////
    // 프로퍼티
    //////////////////////////////////////////////////////////////////////////
    public CloudDevice getDevice() {
        return mDevice;
    }

    //////////////////////////////////////////////////////////////////////////
    // 재정의
    //////////////////////////////////////////////////////////////////////////
    @Override
    public String getHttpMethod() {
        return "PUT";
    }

    @Override
    public String getPathForURL() {
        return String.format("%s/devices/%s", getUserID(), mDevice.getIdentifier());
    }
}
