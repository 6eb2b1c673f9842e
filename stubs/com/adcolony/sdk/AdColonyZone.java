/*
 * Stand-in for the AdColony SDK, which is not served: an ad zone by its ID.
 */
package com.adcolony.sdk;

public class AdColonyZone {
    private final String mZoneId;

    AdColonyZone(String zoneId) {
        mZoneId = zoneId;
    }

    public String getZoneID() {
        return mZoneId;
    }
}
