// Stand-in for the OPENS DRM SDK's authentication request type (the SDK is native and not here).
package com.zalvono.opsclientv2.model;

public enum AuthType {
    OPENS
}
