package net.jalsavo.papyrus.payment;

public class JalsavoPaymentAdultRequest extends JalsavoPaymentDataRequest {

	@Override
	public String getHttpMethod() {
		return "GET";
	}

	/**
	 * Whether the user is verified as an adult, as <userID>/adult.
	 */
	@Override
	public String getPathForURL() {
		return String.format("%s/adult", getUserID());
	}

}
