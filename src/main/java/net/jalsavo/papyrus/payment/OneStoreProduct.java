/*
 * Presents a product-detail record from the product query as a PaymentProduct, reading title,
 * description and price from that record instead of from an owner.
 */
package net.jalsavo.papyrus.payment;

import com.skplanet.dodo.pdu.d_2;

import java.text.DecimalFormat;

//
// OneStoreProduct
//

public class OneStoreProduct extends PaymentProduct {
    private d_2.a_2 mInternal;

    public OneStoreProduct(String identifier, d_2.a_2 internal) {
        super(identifier);
        mInternal = internal;
    }

    @Override
    public String getTitle() {
        return mInternal.c;
    }

    @Override
    public String getDescription() {
        return mInternal.c;
    }

    @Override
    public String getPriceForPoints(String points) {
        // Formats field g with grouping and no decimals, then adds the 원 suffix. For example, 3300
        // gives 3,300원.
        DecimalFormat format = new DecimalFormat("#,##0");
        return String.format("%s%s", format.format(mInternal.g), "원");
    }
}
