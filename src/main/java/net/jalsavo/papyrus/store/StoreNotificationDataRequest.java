/*
 * A GET request for one notification's data at "notifications/" plus the identifier, sending no
 * parameters. The handler is only stored and returned here.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreNotificationDataRequest extends StoreDataRequest
{
    private String mIdentifier;
    private RunBlock mHandler;

    public StoreNotificationDataRequest(String aIdentifier, RunBlock aHandler) {
        mIdentifier = aIdentifier;
        mHandler = aHandler;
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
        return String.format("notifications/%s", mIdentifier);
    }
}
