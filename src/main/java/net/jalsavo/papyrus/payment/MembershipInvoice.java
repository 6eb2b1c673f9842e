/*
 * Invoice for a membership: its identifier and the subscription info it came with, both set at
 * construction.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.SubscriptionInfo;

//
// MembershipInvoice
//

public class MembershipInvoice extends PaymentInvoice {
    private SubscriptionInfo mSubscriptionInfo;

    public MembershipInvoice(String membershipId, SubscriptionInfo subscriptionInfo) {
        super(membershipId);

        mSubscriptionInfo = subscriptionInfo;
    }

    public SubscriptionInfo getSubscriptionInfo() {
        return mSubscriptionInfo;
    }
}
