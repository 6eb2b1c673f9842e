/*
 * Describes a GET request for one series, with its identifier placed in the URL path, and carries
 * the handler to run with the reply.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreSeriesDataRequest extends StoreDataRequest {
    private String mIdentifier;
    private RunBlock mHandler;

    public StoreSeriesDataRequest(String seriesIdentifier, RunBlock handler) {
        super();

        mIdentifier = seriesIdentifier;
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
        // Places the identifier in the path, e.g. "abc" gives "series/abc".
        return String.format("series/%s", mIdentifier);
    }
}
