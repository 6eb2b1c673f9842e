package net.jalsavo.papyrus.payment;

public class JalsavoPaymentRestoreRequest extends JalsavoPaymentDataRequest {

	@Override
	public String getHttpMethod() {
		return "GET";
	}

	/**
	 * Every purchase recorded for the user, as <userID>/purchases.
	 */
	@Override
	public String getPathForURL() {
		return String.format("%s/purchases", getUserID());
	}

}
