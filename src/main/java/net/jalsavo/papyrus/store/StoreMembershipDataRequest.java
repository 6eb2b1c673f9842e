/*
 * A GET request for one membership's data at "memberships/" plus the identifier, sending no
 * parameters. The handler is only stored and returned here.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreMembershipDataRequest extends StoreDataRequest
{
    private String mIdentifier;
    private RunBlock mHandler;

    public StoreMembershipDataRequest(String aIdentifier, RunBlock aHandler) {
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
        return String.format("memberships/%s", mIdentifier);
    }
}
