/*
 * Holds one subscription's identifier, product, number, creation date and expiry date. Only the
 * identifier is fixed at construction; the other values are filled in through setters. isValid
 * compares the expiry date with the current time. The nested Bridge copies these values into a
 * JavaScript object for a BKScriptContext.
 */
package net.jalsavo.papyrus.store;

import java.util.Date;

import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.JSValueUtils;

import org.liquidplayer.javascript.JSException;
import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

public class SubscriptionInfo {

    private String mIdentifier;
    private String mProduct;
    private String mNumber;
    private Date mCreatedDate;
    private Date mExpiredDate;
    
    public SubscriptionInfo(String identifier) {
        mIdentifier = identifier;
    }
    
    public Date getCreatedDate() {
        return mCreatedDate;
    }
    
    public Date getExpiredDate() {
        return mExpiredDate;
    }

    public String getIdentifier() {
        return mIdentifier;
    }
    
    public String getNumber() {
        return mNumber;
    }

    public String getProduct() {
        return mProduct;
    }
    
    /**
     * Equality that handles null: two nulls match, a null on only one side does not, and otherwise
     * Date.equals compares the millisecond values.
     */
    public boolean isEqualToExpiredDate(Date date) {
        if (mExpiredDate==null && date==null) {
            return true;
        }
        return mExpiredDate!=null && mExpiredDate.equals(date);
    }
    
    /**
     * A missing expiry date counts as never expiring. Otherwise the expiry must be strictly after
     * now, so a subscription whose expiry equals the current millisecond is already invalid.
     */
    public boolean isValid() {
    	Date now = new Date();
    	return mExpiredDate==null || mExpiredDate.after(now);
    }
    
    public void setCreatedDate(Date createdDate) {
        mCreatedDate = createdDate;
    }
    
    public void setExpiredDate(Date expiredDate) {
        mExpiredDate = expiredDate;
    }
    
    public void setNumber(String number) {
        mNumber = number;
    }

    public void setProduct(String product) {
        mProduct = product;
    }
    
    // --------------------------------------------------------------------------------
    // SubscriptionInfo.Bridge (Javascript Mapping)
    // --------------------------------------------------------------------------------

    static public class Bridge extends JSObject {

        private SubscriptionInfo mSubscriptionInfo;
        
        /**
         * Exposes the subscription under the JS names id, createdDate, expiredDate, product and
         * number. Dates go through JSValueUtils.toValue and strings are wrapped directly. The
         * values are read once here, so later setter calls on the SubscriptionInfo do not show up
         * in this object.
         */
        public Bridge(BKScriptContext context, SubscriptionInfo subscriptionInfo) throws JSException {
            super(context);
            mSubscriptionInfo = subscriptionInfo;
            property("id", new JSValue(context, subscriptionInfo.getIdentifier()));
            property("createdDate", JSValueUtils.toValue(context, subscriptionInfo.getCreatedDate()));
            property("expiredDate",JSValueUtils.toValue(context, subscriptionInfo.getExpiredDate()));
            property("product",new JSValue(context, subscriptionInfo.getProduct()));
            property("number",new JSValue(context, subscriptionInfo.getNumber()));
        }
    }
    
}
