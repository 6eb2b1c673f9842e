/*
 * PUT request to <user>/points that takes points off a balance. The body carries a "points" list
 * with one entry holding the points id and the amount to deduct.
 */
package net.jalsavo.papyrus.payment;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.store.StorePoints;

public class JalsavoPaymentConsumeRequest extends JalsavoPaymentDataRequest {

	private StorePoints mPoints;
	private long mAmount;

	public JalsavoPaymentConsumeRequest(StorePoints points, long amount) {
		mPoints = points;
		mAmount = amount;
		
		HashMap<String,Object> points_info = new HashMap<String,Object>();
		// The amount is negated, so a consume of 30 sends -30, and the stored amount stays
		// positive for getAmount.
		points_info.put("amount", -amount);

		HashMap<String,Object> points_item = new HashMap<String,Object>();
		points_item.put("points_id", points.getIdentifier());
		points_item.put("points_info", points_info);

		setValueForKey("points", BKArrayList.getArrayWithObjects(new HashMap[] { points_item }));
	}
	
	public long getAmount() {
		return mAmount;
	}

	@Override
	public String getHttpMethod() {
		return "PUT";
	}

	@Override
	public String getPathForURL() {
		return String.format("%s/points", getUserID());
	}

	public StorePoints getPoints() {
		return mPoints;
	}
	
}
