/*
 * GET request for the user's points: all balances at <user>/points, or one at <user>/points/<id>
 * after setIdentifier is given a non-null value.
 */
package net.jalsavo.papyrus.payment;

public class JalsavoPaymentPointsRequest extends JalsavoPaymentDataRequest {

	private String mIdentifier;
	
	@Override
	public String getHttpMethod() {
		return "GET";
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	@Override
	public String getPathForURL() {
		if ( mIdentifier != null )
			return String.format("%s/points/%s", getUserID(), mIdentifier);
		else
			return String.format("%s/points", getUserID());
	}
	
	public void setIdentifier(String identifier) {
		mIdentifier = identifier;
	}
	
}
