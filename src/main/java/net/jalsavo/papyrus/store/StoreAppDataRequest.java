/*
 * Describes a GET request for one app's data at a path derived from the app identifier, and holds
 * the caller's response handler.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreAppDataRequest extends StoreDataRequest {
    private String mIdentifier;
    private RunBlock mHandler;

    public StoreAppDataRequest(String identifier, RunBlock handler) {
        mIdentifier = identifier;
        mHandler = handler;
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public String getPathForURL() {
        // For identifier "abc" the path is "apps/abc"; no escaping is applied, and null gives
        // "apps/null".
        return String.format("apps/%s", mIdentifier);
    }
}
