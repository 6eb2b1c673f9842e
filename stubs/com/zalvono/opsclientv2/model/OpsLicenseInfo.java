// Stand-in for the OPENS DRM SDK's licence information (the SDK is native and not here); the SDK fills it.
// Only the members the project calls.
package com.zalvono.opsclientv2.model;

public class OpsLicenseInfo {
    private String licenseId;
    private String providerURI;
    private String issued;
    private String updated;

    public void setlicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public void setProviderURI(String providerURI) {
        this.providerURI = providerURI;
    }

    public void setIssued(String issued) {
        this.issued = issued;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }
}
