package net.jalsavo.papyrus.payment;

import java.util.ArrayList;

public class JalsavoPaymentProductRequest extends JalsavoPaymentDataRequest {

	private ArrayList<String> mIdentifiers;

	/**
	 * Posts the product identifiers whose prices are asked for. The answer lists each as a product
	 * (or as "invalid").
	 */
	public JalsavoPaymentProductRequest(ArrayList<String> identifiers) {
		mIdentifiers = identifiers;
		setValueForKey("products", identifiers);
	}

	public ArrayList<String> getIdentifiers() {
		return mIdentifiers;
	}

	@Override
	public String getPathForURL() {
		return "products";
	}

}
