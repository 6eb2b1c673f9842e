package net.jalsavo.papyrus.payment;

public class JalsavoPaymentDateRequest extends JalsavoPaymentDataRequest {

	@Override
	public String getHttpMethod() {
		return "GET";
	}

	/**
	 * The server's clock, answered as "timestamp".
	 */
	@Override
	public String getPathForURL() {
		return "date";
	}

}
