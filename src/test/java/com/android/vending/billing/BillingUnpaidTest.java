package com.android.vending.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The billing pieces answer unpaid: setup and purchase fail, and no purchase is handed back. */
public class BillingUnpaidTest {
    @Test
    public void purchaseAnswersUnpaid() {
        IabHelper helper = new IabHelper(null, "key");
        helper.startSetup(result -> {
            assertTrue(result.isFailure());
            assertTrue(result.getMessage(), result.getMessage().contains("Billing Unavailable"));
        });
        helper.launchPurchaseFlow(null, "sku", 1, (result, purchase) -> {
            assertFalse(result.isSuccess());
            assertNull(purchase);
        }, "");
        BillingResultException e = new BillingResultException(0, "");
        assertTrue(e.getResult().isSuccess());
        assertTrue(e.getMessage().startsWith("0:"));
    }
}
