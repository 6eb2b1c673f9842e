/*
 * Invoice for a product: its identifier and its purchase info, which setPurchaseInfo can replace
 * after construction.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.PurchaseInfo;

//
// ProductInvoice
//

public class ProductInvoice extends PaymentInvoice {
    private PurchaseInfo mPurchaseInfo;

    public ProductInvoice(String productId, PurchaseInfo purchaseInfo) {
        super(productId);

        mPurchaseInfo = purchaseInfo;
    }

    public PurchaseInfo getPurchaseInfo() {
        return mPurchaseInfo;
    }

    public void setPurchaseInfo(PurchaseInfo purchaseInfo) {
        mPurchaseInfo = purchaseInfo;
    }
}
