/*
 * Describes a POST to the apps path that sends a list of app identifiers as the request's apps
 * value, and keeps the caller's response handler.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreAppListRequest extends StoreDataRequest {
    private ArrayList<String> mIdentifiers;
    private RunBlock mHandler;

    public StoreAppListRequest(ArrayList<String> identifiers, RunBlock handler) {
        mIdentifiers = identifiers;
        mHandler = handler;
        // The identifiers are handed to the request under the apps key at construction time,
        // before any handler runs.
        setValueForKey("apps", identifiers);
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }

    public ArrayList<String> getIdentifiers() {
        return mIdentifiers;
    }

    @Override
    public String getPathForURL() {
        return "apps";
    }
}
