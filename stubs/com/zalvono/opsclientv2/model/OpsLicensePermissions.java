// Stand-in for the OPENS DRM SDK's licence permissions (the SDK is native and not here); the SDK fills it.
// Only the members the project calls.
package com.zalvono.opsclientv2.model;

public class OpsLicensePermissions {
    private OpsLicenseRights all;

    public void setAll(OpsLicenseRights all) {
        this.all = all;
    }
}
