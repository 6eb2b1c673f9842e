/*
 * GET request for the user's memberships: the whole list at <user>/memberships, or a single one at
 * <user>/memberships/<id> once a non-null identifier is set.
 */
package net.jalsavo.papyrus.payment;

public class JalsavoPaymentMembershipsRequest extends JalsavoPaymentDataRequest {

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
			return String.format("%s/memberships/%s", getUserID(), mIdentifier);
		else
			return String.format("%s/memberships", getUserID());
	}
	
	public void setIdentifier(String identifier) {
		mIdentifier = identifier;
	}
	
}
