/*
 * Holds one coupon's data. Code, title, product and status are fixed at construction. The created,
 * exchanged and expired dates stay null until their setters are called.
 */
package net.jalsavo.papyrus.store;

import java.util.Date;

public class CouponInfo {
    /**
     * Null until setCreatedDate is called; the same holds for the other two Date fields.
     */
    private Date mCreatedDate;
    private String mCode;
    private Date mExchangedDate;
    private Date mExpiredDate;
    private String mProduct;
    private String mStatus;
    private String mTitle;

    /**
     * Stores the four values as given without checking them.
     */
    public CouponInfo(String code, String title, String product, String status) {
        mCode = code;
        mTitle = title;
        mProduct = product;
        mStatus = status;
    }

    public String getCode() {
        return mCode;
    }

    public Date getCreatedDate() {
        return mCreatedDate;
    }

    public Date getExchangedDate() {
        return mExchangedDate;
    }

    public Date getExpiredDate() {
        return mExpiredDate;
    }

    public String getProduct() {
        return mProduct;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setCreatedDate(Date date) {
        mCreatedDate = date;
    }

    public void setExchangedDate(Date date) {
        mExchangedDate = date;
    }

    public void setExpiredDate(Date date) {
        mExpiredDate = date;
    }
}
