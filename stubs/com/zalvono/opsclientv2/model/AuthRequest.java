// Stand-in for the OPENS DRM SDK's authentication request (the SDK is native and not here): the
// items the app's AuthHandler adds, handed back to the SDK once finishRequest is called.
package com.zalvono.opsclientv2.model;

import java.util.EnumMap;
import java.util.Map;

public class AuthRequest {
    private final AuthType type;
    private final Map<AuthKey, String> items = new EnumMap<AuthKey, String>(AuthKey.class);
    private boolean finished;

    public AuthRequest(AuthType type) {
        this.type = type;
    }

    public AuthType getType() {
        return type;
    }

    public void addAuthItem(AuthKey key, String value) {
        if (finished)
            throw new IllegalStateException("request already finished");
        items.put(key, value);
    }

    public void finishRequest() {
        finished = true;
    }
}
