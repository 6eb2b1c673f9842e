// Stand-in for the OPENS DRM SDK's authentication item keys (the SDK is native and not here).
package com.zalvono.opsclientv2.model;

public enum AuthKey {
    PROVIDER_ID,
    USER_ID
}
