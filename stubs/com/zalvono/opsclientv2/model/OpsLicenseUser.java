// Stand-in for the OPENS DRM SDK's licence user (the SDK is native and not here); the SDK fills it.
// Only the members the project calls.
package com.zalvono.opsclientv2.model;

public class OpsLicenseUser {
    private String id;
    private String email;
    private String name;

    public void setId(String id) {
        this.id = id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }
}
