/*
 * Stand-in for org.liquidplayer.javascript.JSException (see JSValue): an error a script threw.
 */
package org.liquidplayer.javascript;

/**
 * An unchecked error that carries the context it came from.
 */
public class JSException extends RuntimeException {

    private final JSContext mContext;

    public JSException(JSContext context, String message) {
        super(message);
        mContext = context;
    }

    public JSException(JSContext context, String message, Throwable cause) {
        super(message, cause);
        mContext = context;
    }

    public JSContext getContext() {
        return mContext;
    }
}
