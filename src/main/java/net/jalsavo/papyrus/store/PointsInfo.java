/*
 * Holds a points balance for one identifier, with its product, total and used amounts, activation
 * flag and refill date. It exposes the id and the remaining amount to script code through a nested
 * bridge object.
 */
package net.jalsavo.papyrus.store;

import java.util.Date;

import net.jalsavo.papyrus.basekit.BKScriptContext;

import org.liquidplayer.javascript.JSException;
import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

public class PointsInfo {
    private String mIdentifier;
    private String mProduct;
    private long mTotalAmount;
    private long mAmountUsed;
    private boolean mActivated;

    private Date mRefillDate;

    /////////////////////
    // Initializer(s). //
    /////////////////////

    public PointsInfo(String identifier) {
        this.mIdentifier = identifier;
    }

    /**
     * Script-side view whose id and totalAmount properties are set once in the constructor, so
     * later setter calls on the PointsInfo do not change them.
     */
    public static class Bridge extends JSObject {
        private PointsInfo mPointsInfo;

        public Bridge(BKScriptContext context, PointsInfo pointsInfo) throws JSException {
            super(context);
            
            this.mPointsInfo = pointsInfo;
            this.property("id", new JSValue(context, pointsInfo.getIdentifier()));
            // Uses getTotalAmount, so the script sees the remaining amount, not the raw stored
            // total.
            this.property("totalAmount", new JSValue(context, pointsInfo.getTotalAmount()));
        }
    }

    /////////////////
    // Accessor(s) //
    /////////////////

    public long getAmountUsed() {
        return mAmountUsed;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getProduct() {
        return mProduct;
    }

    public Date getRefillDate() {
        return mRefillDate;
    }

    /**
     * Returns what is left rather than the stored total: total 100 and used 30 give 70, while used
     * 120 gives 0 instead of a negative value.
     */
    public long getTotalAmount() {
        if (this.mTotalAmount > this.mAmountUsed) {
            return this.mTotalAmount - this.mAmountUsed;
        } else {
            return 0;
        }
    }

    public boolean isActivated() {
        return mActivated;
    }

    //////////////////
    // Modifier(s). //
    //////////////////

    public void setActivated(boolean activated) {
        this.mActivated = activated;
    }

    public void setAmountUsed(long amount) {
        this.mAmountUsed = amount;
    }

    public void setProduct(String productIdentifier) {
        this.mProduct = productIdentifier;
    }

    public void setRefillDate(Date refillDate) {
        this.mRefillDate = refillDate;
    }

    public void setTotalAmount(long amount) {
        this.mTotalAmount = amount;
    }
}
