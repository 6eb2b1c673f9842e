/*
 * Describes a GET request for a single ad's data, with the path built from the ad identifier. It
 * also carries the handler the caller supplies for the response.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreAdDataRequest extends StoreDataRequest {
    private String mIdentifier;
    private RunBlock mHandler;

    public StoreAdDataRequest(String identifier, RunBlock handler) {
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
        // The identifier is inserted unescaped: "x1" yields "ads/x1", and null yields "ads/null".
        return String.format("ads/%s", mIdentifier);
    }
}
