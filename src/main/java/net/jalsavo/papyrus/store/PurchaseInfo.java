/*
 * Holds the record of one purchase. Receipt, type, store and source are set at construction, and
 * source can be replaced later. Price, transaction id, points usage, points name and the purchase
 * and expiry dates are filled in afterwards through setters. expired compares the optional expiry
 * date with the clock at call time.
 */
package net.jalsavo.papyrus.store;

import java.util.Date;

public class PurchaseInfo {
    private String mType;
    private String mStore;
    private String mReceipt;
    private String mSource;
    private String mOtid;
    /**
     * Stays 0 until setPrice is called, the same value free purchases would report.
     */
    private float mPrice;
    private String mPointsName;
    private Date mPurchaseDate;
    private Date mExpiredDate;
    /**
     * False until setUsesPoints is called.
     */
    private boolean mUsesPoints;

    public PurchaseInfo(String receipt, String type, String store, String source) {
        mReceipt = receipt;
        mType = type;
        mStore = store;
        mSource = source;
    }

    /**
     * A null expiry date means the purchase never expires. Otherwise it counts as expired only
     * when the expiry is strictly before now, so an expiry equal to the current instant is not yet
     * expired, and the result can change between calls.
     */
    public boolean expired() {
        Date now = new Date();
        if (mExpiredDate != null && mExpiredDate.before(now)) {
            return true;
        }
        return false;
    }

    public Date getExpiredDate() {
        return mExpiredDate;
    }

    public String getOtid() {
        return mOtid;
    }

    public String getPointsName() {
        return mPointsName;
    }

    public float getPrice() {
        return mPrice;
    }

    public Date getPurchaseDate() {
        return mPurchaseDate;
    }

    public String getReceipt() {
        return mReceipt;
    }

    public String getSource() {
        return mSource;
    }

    public String getStore() {
        return mStore;
    }

    public String getType() {
        return mType;
    }

    public void setExpiredDate(Date expiredDate) {
        mExpiredDate = expiredDate;
    }

    public void setOtid(String otid) {
        mOtid = otid;
    }

    public void setPointsName(String pointsName) {
        mPointsName = pointsName;
    }

    public void setPrice(float price) {
        mPrice = price;
    }

    public void setPurchaseDate(Date purchaseDate) {
        mPurchaseDate = purchaseDate;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public void setUsesPoints(boolean usesPoints) {
        mUsesPoints = usesPoints;
    }

    public boolean usesPoints() {
        return mUsesPoints;
    }
}
