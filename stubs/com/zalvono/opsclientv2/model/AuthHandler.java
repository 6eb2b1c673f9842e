// Stand-in for the OPENS DRM SDK's authentication callback (the SDK is native and not here): the
// native side asks the app to fill an AuthRequest.
package com.zalvono.opsclientv2.model;

public interface AuthHandler {
    void authentication(AuthRequest request);
}
