/*
 * Single shared helper that passes purchase requests on to a delegate, handing over the product
 * identifier and the completion block unchanged. setDelegate must be called before
 * purchaseProduct.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.basekit.RunBlock;

public class JalsavoIabHelper {

    public interface Delegate {
        void jalsavoIabHelperDidRequestToPurchaseProduct(JalsavoIabHelper helper, String productIdentifier, RunBlock block);
    }

    private Delegate mDelegate;

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public JalsavoIabHelper() {
    }

    private static JalsavoIabHelper sInstance;

    public static JalsavoIabHelper getInstance() {
        if ( sInstance == null )
            sInstance = new JalsavoIabHelper();
        return sInstance;
    }

    public void purchaseProduct(String productIdentifier, RunBlock block) {
        // Fails with a NullPointerException when no delegate has been set.
        mDelegate.jalsavoIabHelperDidRequestToPurchaseProduct(this, productIdentifier, block);
    }

}
