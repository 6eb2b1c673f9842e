// Stand-in for the OPENS DRM SDK's OpsIOException (the SDK is native and not here): a checked
// exception carrying the SDK's message.
package com.zalvono.opsclientv2.exception;

public class OpsIOException extends Exception {
    public OpsIOException(String message) {
        super(message);
    }
}
