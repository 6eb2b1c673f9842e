/*
 * A POST to "memberships" that sends a list of membership identifiers and keeps the caller's
 * handler.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreMembershipListRequest extends StoreDataRequest
{
	private ArrayList<String> mIdentifiers;
	private RunBlock mHandler;

    ////////
    //
    // 初期化/解放
    //
    ////////

    public StoreMembershipListRequest(ArrayList<String> aIdentifiers, RunBlock aHandler) {
        mIdentifiers = aIdentifiers;
        mHandler = aHandler;

        // The parameter key matches the path, as the item list request does with "items".
        setValueForKey("memberships", mIdentifiers);
    }

    ////////
    //
    // getter
    //
    ////////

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
        return "memberships";
    }
}
