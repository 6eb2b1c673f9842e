/*
 * POST to "purchases", a path with no user segment, that buys one product with points. It sends
 * product_id and, when points are given, points_id.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.StorePoints;

public class JalsavoPaymentPurchaseByPointsRequest extends JalsavoPaymentDataRequest {

	private JalsavoProduct mProduct;
	private StorePoints mPoints;

	public JalsavoPaymentPurchaseByPointsRequest(JalsavoProduct product, StorePoints points) {
		mProduct = product;
		mPoints = points;

		setValueForKey("product_id", product.getIdentifier());
		// With null points the points_id key is left out of the body instead of being sent as
		// null.
		if ( points != null )
			setValueForKey("points_id", points.getIdentifier());
	}

	@Override
	public String getPathForURL() {
		return "purchases";
	}
	
	public StorePoints getPoints() {
		return mPoints;
	}

	public JalsavoProduct getProduct() {
		return mProduct;
	}
	
}
