/*
 * Holds the details of one device: identifier, name, OS version, status, type and last login and
 * sync times. The identifier is fixed at construction; every other field starts as null and is
 * filled through setters.
 */
package net.jalsavo.papyrus.cloud;

import java.util.Date;

import net.jalsavo.papyrus.basekit.BKDevice;

//////////////////////////////////////////////////////////////////////////
public class CloudDevice {

    private String mIdentifier;
    private String mName;
    private String mOSVersion;
    private String mStatus;
    private String mType;
    private Date mLastLoginDate;
    private Date mLastSyncDate;

    //////////////////////////////////////////////////////////////////////////
    // 초기화
    //////////////////////////////////////////////////////////////////////////
    public CloudDevice(String identifier) {
        mIdentifier = identifier;
    }

    //////////////////////////////////////////////////////////////////////////
    // 속성
    //////////////////////////////////////////////////////////////////////////
    public String getIdentifier() {
        return mIdentifier;
    }

    public Date getLastLoginDate() { return mLastLoginDate; }

    public Date getLastSyncDate() { return mLastSyncDate; }

    public String getName() {
        // With no name set, falls back to the name of the device running the code via BKDevice;
        // CloudDeviceRegisterRequest sends this value as device_name, so an unnamed device
        // registers under that name.
        return (mName != null) ? mName : BKDevice.getCurrentDevice().getName();
    }

    public String getOSVersion() {
        return mOSVersion;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getType() {
        return mType;
    }

    public void setLastLoginDate(Date lastLoginDate) { mLastLoginDate = lastLoginDate; }

    public void setLastSyncDate(Date lastSyncDate) { mLastSyncDate = lastSyncDate; }

    public void setName(String name) { mName = name; }

    public void setOSVersion(String osVersion) { mOSVersion = osVersion; }

    public void setStatus(String status) { mStatus = status; }

    public void setType(String type) { mType = type; }
}
