/*
 * POST to multi_purchases that buys several products in one request. It sends the list of product
 * identifiers and, when points are given, points_id.
 */
package net.jalsavo.papyrus.payment;

import java.util.ArrayList;

import net.jalsavo.papyrus.store.StorePoints;

public class JalsavoPaymentPurchasesRequest extends JalsavoPaymentDataRequest {

	private ArrayList<JalsavoProduct> mProducts;
	private StorePoints mPoints;

	public JalsavoPaymentPurchasesRequest(ArrayList<PaymentProduct> products, StorePoints points) {
		// Unchecked cast: every element must be a JalsavoProduct, or getProductIdentifiers throws
		// ClassCastException.
		mProducts = (ArrayList<JalsavoProduct>)((ArrayList)products);
		mPoints = points;

		// Identifiers are captured once here, so products added to the passed list afterwards are
		// not sent.
		setValueForKey("products", getProductIdentifiers());
		if ( points != null )
			setValueForKey("points_id", points.getIdentifier());
	}
	
	@Override
	public String getPathForURL() {
		return "multi_purchases";
	}

	public StorePoints getPoints() {
		return mPoints;
	}
	
	/**
	 * Builds a new list on each call, in the same order as the products list.
	 */
	public ArrayList<String> getProductIdentifiers() {
		ArrayList<String> productIdentifiers = new ArrayList<String>();
		for (JalsavoProduct product : mProducts)
			productIdentifiers.add(product.getIdentifier());
		return productIdentifiers;
	}

	public ArrayList<JalsavoProduct> getProducts() {
		return mProducts;
	}

}
