// Stand-in for the OPENS DRM SDK's link information (the SDK is native and not here); the SDK fills it.
// Only the members the project calls.
package com.zalvono.opsclientv2.model;

public class OpsLinkInfo {
    private String rel;
    private String href;
    private String title;
    private String type;
    private String hash;
    private int length;

    public void setRel(String rel) {
        this.rel = rel;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
