/*
 * Reads a product from a dictionary with product_id, title, description, type and a list of
 * payments, where each payment gives a price, a payment type and a points currency. Each
 * per-points getter goes through getPaymentForPoints, which picks the payment for a points id or
 * falls back to the first one.
 */
package net.jalsavo.papyrus.payment;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;

public class JalsavoProduct extends PaymentProduct {

    protected HashMap<String,Object> mDataDict;

    public JalsavoProduct(HashMap<String,Object> dataDict) {
        super(BKHashMap.getStringForKey(dataDict, "product_id"));
        mDataDict = dataDict;
    }

    /**
     * Returns the payment whose "points_id" equals pointsId. When pointsId is null or has no
     * match, it returns the first payment.
     */
    private HashMap<String,Object> getPaymentForPoints(String pointsId) {
        ArrayList<HashMap<String,Object>> payments = BKHashMap.getArrayForKey(mDataDict, "payments");

        if (pointsId != null) {
            for (HashMap<String,Object> payment : payments) {
                String paymentPointsId = BKHashMap.getStringForKey(payment, "points_id");

                if (pointsId.equals(paymentPointsId)) {
                    return payment;
                }
            }
        }

        return BKArrayList.getDictionaryAtIndex(payments, 0);
    }

    @Override
    public String getDescription() {
        return BKHashMap.getStringForKey(mDataDict, "description");
    }

    public String getPaymentTypeForPoints(String pointsId) {
        HashMap<String,Object> payment = this.getPaymentForPoints(pointsId);
        return BKHashMap.getStringForKey(payment, "payment_type");
    }

    public String getPointsNameForPoints(String pointsId) {
        HashMap<String,Object> payment = this.getPaymentForPoints(pointsId);
        return BKHashMap.getStringForKey(payment, "points_name");
    }

    /**
     * A missing price counts as 0. The price is rounded to no decimals and grouped per the default
     * locale, e.g. 1500 with payment type "points" and points_name "P" gives "1,500P"; any other
     * payment type gets the fixed "원" suffix, giving "1,500원".
     */
    @Override
    public String getPriceForPoints(String pointsId) {
        HashMap<String,Object> payment = this.getPaymentForPoints(pointsId);
        Number price = BKHashMap.getNumberForKey(payment, "price");
        if (price == null) { price = 0.0f; }

        if (BKHashMap.getStringForKey(payment, "payment_type").equals("points")) {
            String pointsName = BKHashMap.getStringForKey(payment, "points_name");
            return String.format("%,.0f%s", price.floatValue(), pointsName);
        }

        return String.format("%,.0f원", price.floatValue());
    }

    /**
     * The unformatted price of the chosen payment, or 0 when it has no price.
     */
    @Override
    public float getRawPriceForPoints(String pointsId) {
        HashMap<String,Object> payment = this.getPaymentForPoints(pointsId);
        Number price = BKHashMap.getNumberForKey(payment, "price");

        return (price != null) ? price.floatValue() : 0.0f;
    }

    @Override
    public String getTitle() {
        return BKHashMap.getStringForKey(mDataDict, "title");
    }

    @Override
    public String getType() {
        return BKHashMap.getStringForKey(mDataDict, "type");
    }
}
