/*
 * Models one cloud item with identifier, product, title, and purchase and expiry dates; the
 * identifier is fixed at construction and defines equality and hashing. expired compares the
 * expiry date with the current time.
 */
package net.jalsavo.papyrus.cloud;

import java.util.Date;

/**
 * This class represents item shown in cloud item box.
 */
//////////////////////////////////////////////////////////////////////////
public class CloudItem {

    private String mIdentifier;
    private String mProduct;
    private String mTitle;
    private Date mExpiredDate;
    private Date mPurchaseDate;

    //////////////////////////////////////////////////////////////////////////
    // 초기화
    //////////////////////////////////////////////////////////////////////////
    public CloudItem(String identifier) {
        mIdentifier = identifier;
    }

    //////////////////////////////////////////////////////////////////////////
    // 재정의
    //////////////////////////////////////////////////////////////////////////
    @Override
    public boolean equals(Object obj) {
        // Two CloudItems are equal when their identifiers match; anything else falls back to
        // Object.equals, which is identity. The other item's identifier must not be null or this
        // throws NullPointerException.
        if (obj instanceof CloudItem) {
            CloudItem item = (CloudItem)obj;
            if (item == this)
                return true;
            else if (item.getIdentifier().equals(mIdentifier))
                return true;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // A null identifier hashes to 0, and equal identifiers give equal hashes, keeping HashMap
        // and HashSet lookups consistent with equals.
        return (mIdentifier != null) ? mIdentifier.hashCode() : 0;
    }

    //////////////////////////////////////////////////////////////////////////
    // 메소드
    //////////////////////////////////////////////////////////////////////////
    public boolean expired() {
        Date now = new Date();
        // A null expiry date means never expired; otherwise true only once the date is strictly
        // before now, so an item expiring at this exact millisecond is not yet expired.
        return (mExpiredDate != null) && mExpiredDate.before(now);
    }

    //////////////////////////////////////////////////////////////////////////
    // 프로퍼티
    //////////////////////////////////////////////////////////////////////////
    public Date getExpiredDate() {
        return mExpiredDate;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getProduct() {
        return mProduct;
    }

    public Date getPurchaseDate() { return mPurchaseDate; }

    public String getTitle() {
        return mTitle;
    }

    public void setExpiredDate(Date expiredDate) {
        mExpiredDate = expiredDate;
    }

    public void setProduct(String product) {
        mProduct = product;
    }

    public void setPurchaseDate(Date purchaseDate) { mPurchaseDate = purchaseDate; }

    public void setTitle(String title) {
        mTitle = title;
    }
}
