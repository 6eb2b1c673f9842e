// Stand-in for the OPENS DRM SDK's OpsResourceException (the SDK is native and not here): a checked
// exception carrying the SDK's message.
package com.zalvono.opsclientv2.exception;

public class OpsResourceException extends Exception {
    public OpsResourceException(String message) {
        super(message);
    }
}
