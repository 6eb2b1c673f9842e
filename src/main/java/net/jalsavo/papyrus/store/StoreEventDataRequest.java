/*
 * Builds a GET request for one event's data at events/ plus the identifier, for example
 * events/spring. It holds the handler and sets no parameters.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreEventDataRequest extends StoreDataRequest {
    private String mIdentifier;
    private RunBlock mHandler;

    public StoreEventDataRequest(String identifier, RunBlock handler) {
        mIdentifier = identifier;
        mHandler = handler;
    }

    public RunBlock getHandler() {
        return mHandler;
    }
    public String getHttpMethod() {
        return "GET";
    }
    public String getIdentifier() {
        return mIdentifier;
    }
    public String getPathForURL() {
        return String.format("events/%s", mIdentifier);
    }
}
