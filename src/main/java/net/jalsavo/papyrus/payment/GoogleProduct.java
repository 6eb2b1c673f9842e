/*
 * Adapts a store SkuDetails record to PaymentProduct, taking the title, description and price text
 * straight from it.
 */
package net.jalsavo.papyrus.payment;

import com.android.vending.billing.SkuDetails;

public class GoogleProduct extends PaymentProduct {

    private SkuDetails mInternal;

    public GoogleProduct(String identifier, SkuDetails internal) {
        super(identifier);

        mInternal = internal;
    }

    @Override
    public String getDescription() {
        return mInternal.getDescription();
    }

    /**
     * The points id is ignored; the store record has a single price string.
     */
    @Override
    public String getPriceForPoints(String pointsId) {
        return mInternal.getPrice();
    }

    @Override
    public String getTitle() {
        return mInternal.getTitle();
    }
}
