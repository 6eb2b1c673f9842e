/*
 * Invoice for a number of points with its PointsInfo, plus a map from product ID to PurchaseInfo
 * filled by setPurchaseInfo. A repeated product ID replaces the earlier info. getPurchaseList
 * returns the field's own map, so changes made through it affect this invoice.
 */
package net.jalsavo.papyrus.payment;

import java.util.HashMap;

import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.PurchaseInfo;

//
// PointsInvoice
//

public class PointsInvoice extends PaymentInvoice {
    private long         mAmount;
    private PointsInfo   mPointsInfo;
    protected HashMap<String, PurchaseInfo> mPurchaseList;

    public PointsInvoice(String subject, long amount, PointsInfo info) {
        super(subject);

        mAmount = amount;
        mPointsInfo = info;
        mPurchaseList = new HashMap<String, PurchaseInfo>();
    }

    public long getAmount() {
        return mAmount;
    }

    public PointsInfo getPointsInfo() {
        return mPointsInfo;
    }

    public HashMap<String, PurchaseInfo> getPurchaseList() {
        return mPurchaseList;
    }

    public void setPurchaseInfo(PurchaseInfo info, String productID) {
        mPurchaseList.put(productID, info);
    }
}
