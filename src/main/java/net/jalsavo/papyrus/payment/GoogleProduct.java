package net.jalsavo.papyrus.payment;

import com.android.vending.billing.j_2;

public class GoogleProduct extends PaymentProduct {

    private j_2 mInternal;

    public GoogleProduct(String identifier, j_2 internal) {
        super(identifier);

        mInternal = internal;
    }

    @Override
    public String getDescription() {
        return mInternal.a();
    }

    /**
     * pointsId is ignored; the price string comes from the details unchanged.
     */
    @Override
    public String getPriceForPoints(String pointsId) {
        return mInternal.b();
    }

    @Override
    public String getTitle() {
        return mInternal.d();
    }
}
