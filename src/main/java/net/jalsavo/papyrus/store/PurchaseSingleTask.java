/*
 * Records and completes one invoice once its product is known, sharing the valid and waiting lists
 * and the final handler with the follow-up handlers. The product's kind decides whether the
 * purchase is remembered. The store decides whether completion is immediate or goes through the
 * agent's asynchronous processing and SinglePurchaseProcessedHandler.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.ProductInvoice;

class PurchaseSingleTask implements RunBlock {
    final MainStore         mainStore;
    final ProductInvoice    productInvoice;
    final ArrayList         validInvoices;
    final ArrayList         waitingInvoices;
    final RunBlock          handler;

    PurchaseSingleTask(MainStore mainStore, ProductInvoice productInvoice, ArrayList validInvoices, ArrayList waitingInvoices, RunBlock handler) {
        this.mainStore       = mainStore;
        this.productInvoice  = productInvoice;
        this.validInvoices   = validInvoices;
        this.waitingInvoices = waitingInvoices;
        this.handler         = handler;
    }

    public void run(Object obj) {
        StoreProduct product = (StoreProduct)obj;

        // Only non-consumables and subscriptions are written to the purchase list; a consumable
        // that is not a subscription is completed without being recorded.
        if (product.consumable() == false || product.isSubscription()) {
            if (product.usesPoints()) {
                this.productInvoice.getPurchaseInfo().setUsesPoints(true);
            }

            this.mainStore.mPurchaseList.put(this.productInvoice.getIdentifier(), this.productInvoice.getPurchaseInfo());
            this.mainStore.savePurchaseList();
        }

        // 非同期の購入処理。

        String store = this.productInvoice.getPurchaseInfo().getStore();
        if (!store.equals("jalsavo")) {
            // When the agent says processing purchases cannot be queried for this store, the
            // invoice is kept in a saved processing list until its handler removes it.
            if (this.mainStore.mAgent.canQueryProcessingPurchasesForStore(store) == false) {
                this.mainStore.mProcessingPurchases.add(this.productInvoice);
                this.mainStore.saveProcessingPurchases();
            }

            this.mainStore.mAgent.processPurchase(this.productInvoice, new SinglePurchaseProcessedHandler(this, store));
        } else {
            this.mainStore.mAgent.completePurchase(this.productInvoice);

            this.validInvoices.add(this.productInvoice);
            this.waitingInvoices.remove(this.productInvoice);

            if (this.waitingInvoices.size() == 0) {
                this.handler.run(this.validInvoices);
            }
        }
    }
}
