/*
 * Describes a GET request for a single points entry, with the identifier as the last path segment;
 * for example "abc" gives "points/abc". The handler block is only stored and returned.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StorePointsDataRequest extends StoreDataRequest {
	private String mIdentifier;
	private RunBlock mHandler;

	public StorePointsDataRequest(String identifier, RunBlock block) {
		super();
		mIdentifier = identifier;
		mHandler = block;
	}

	public RunBlock getHandler() 				{ return mHandler; }
	public String getHttpMethod()				{ return "GET"; }
	public String getIdentifier() 				{ return mIdentifier; }
	public String getPathForURL() 				{ return String.format("points/%s", mIdentifier); }
}
