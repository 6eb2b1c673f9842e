// Stand-in for the OPENS DRM SDK's licence links (the SDK is native and not here); the SDK fills it.
// Only the members the project calls.
package com.zalvono.opsclientv2.model;

public class OpsLicenseLinks {
    private OpsLinkInfo hint;
    private OpsLinkInfo publication;

    public void setHint(OpsLinkInfo hint) {
        this.hint = hint;
    }

    public void setPublication(OpsLinkInfo publication) {
        this.publication = publication;
    }
}
