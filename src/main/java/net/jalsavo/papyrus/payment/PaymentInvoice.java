package net.jalsavo.papyrus.payment;

//
// PaymentInvoice
//

/**
 * What a payment gave: the identifier of the product, membership or points it is for. The kinds
 * of invoice (ProductInvoice, MembershipInvoice, PointsInvoice) add what was bought.
 */
public class PaymentInvoice {
    private String       mIdentifier;

    public PaymentInvoice(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }
}
