// Stand-in for the OPENS DRM SDK's OpsSystemException (the SDK is native and not here): a checked
// exception carrying the SDK's message.
package com.zalvono.opsclientv2.exception;

public class OpsSystemException extends Exception {
    public OpsSystemException(String message) {
        super(message);
    }
}
