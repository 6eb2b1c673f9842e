/*
 * Holds the state of one signed-in cloud session: the channel, user ID and session key fixed at
 * construction, plus account details filled in afterwards through setters. The two maps are stored
 * and returned by reference, so a caller that changes a map it got from a getter changes this
 * session's data. isExpired is the only computed member; every other accessor just reads or writes
 * a field.
 */
package net.jalsavo.papyrus.cloud;

import java.util.Date;
import java.util.HashMap;

public class CloudSession {

    private String mChannel;
    private String mUserID;
    private String mSessionKey;

    private boolean mActivated;
    private Date mExpiredDate;
    private String mName;
    private String mEmail;
    private String mEmailStatus;
    private String mDeviceStatus;
    private String mExternalID;
    private HashMap<String,Object>  mLinkedIDs;
    private HashMap<String,Object> mChannelData;

    /**
     * Channel, user ID and session key have no setters, so the values given here stay for the
     * object's whole life.
     */
    public CloudSession(String channel, String userId, String sessionKey) {
        mChannel = channel;
        mUserID = userId;
        mSessionKey = sessionKey;
    }

    public String getChannel() {
        return mChannel;
    }

    public HashMap<String, Object> getChannelData() {
        return mChannelData;
    }

    public String getDeviceStatus() {
        return mDeviceStatus;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getEmailStatus() {
        return mEmailStatus;
    }

    public Date getExpiredDate() {
        return mExpiredDate;
    }

    public String getExternalID() {
        return mExternalID;
    }

    public HashMap<String, Object> getLinkedIDs() {
        return mLinkedIDs;
    }

    public String getName() {
        return mName;
    }

    public String getSessionKey() {
        return mSessionKey;
    }

    public String getUserID() {
        return mUserID;
    }

    public boolean isActivated() {
        return mActivated;
    }

    /**
     * Compares against the clock at call time, so the answer can change between two calls on the
     * same object.
     */
    public boolean isExpired() {
        Date now = new Date();
        // A null expiry counts as never expired, and the check is strict: an expiry equal to the
        // current instant still gives false, and only a date strictly earlier gives true.
        return (mExpiredDate!=null && mExpiredDate.before(now));
    }

    public void setActivated(boolean activated) {
        mActivated = activated;
    }

    public void setChannelData(HashMap<String, Object> channelData) {
        mChannelData = channelData;
    }

    public void setDeviceStatus(String deviceStatus) {
        mDeviceStatus = deviceStatus;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public void setEmailStatus(String emailStatus) {
        mEmailStatus = emailStatus;
    }

    public void setExpiredDate(Date expiredDate) {
        mExpiredDate = expiredDate;
    }

    public void setExternalID(String externalID) {
        mExternalID = externalID;
    }

    public void setLinkedIDs(HashMap<String, Object> linkedIDs) {
        mLinkedIDs = linkedIDs;
    }

    public void setName(String name) {
        mName = name;
    }

}
