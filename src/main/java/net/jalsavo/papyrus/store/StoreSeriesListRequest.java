/*
 * Describes a POST request for several series at once. The identifiers travel in the request data
 * under the key "series" rather than in the URL, and the request reports itself as secure.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreSeriesListRequest extends StoreDataRequest {
    private ArrayList<String> mIdentifiers;
    private RunBlock mHandler;

    public StoreSeriesListRequest(ArrayList<String> identifiers, RunBlock handler) {
        super();

        mIdentifiers = identifiers;
        mHandler = handler;

        // Filled in at construction, so the request data is complete before any send.
        setValueForKey("series", mIdentifiers);
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    public String getHttpMethod() {
        return "POST";
    }

    public ArrayList<String> getIdentifiers() {
        return mIdentifiers;
    }

    public String getPathForURL() {
        return "series";
    }

    /**
     * Overrides the base setting to report the request as secure; the single-series GET request
     * does not override it.
     */
    protected boolean isSecure() {
        return true;
    }
}
