/*
 * Continues one invoice after the agent has processed it. It completes the invoice, drops it from
 * the processing list where that store needs one, then either passes the returned purchase infos
 * to the main store or marks the invoice itself valid.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.ProductInvoice;

class PurchaseProcessedHandler implements RunBlock {
    final PurchaseInvoicesTask  task;
    final ProductInvoice        invoice;
    final String                storeName;

    PurchaseProcessedHandler(PurchaseInvoicesTask task, ProductInvoice invoice, String storeName) {
        this.task      = task;
        this.invoice   = invoice;
        this.storeName = storeName;
    }

    public void run(Object obj) {
        ArrayList purchaseInfoArray = (ArrayList)obj;

        this.task.mainStore.mAgent.completePurchase(this.invoice);

        if (this.task.mainStore.mAgent.canQueryProcessingPurchasesForStore(this.storeName) == false) {
            this.task.mainStore.mProcessingPurchases.remove(this.invoice);
            this.task.mainStore.saveProcessingPurchases();
        }

        // A non-empty result goes to didReceiveInvoices, and PurchaseReceivedHandler finishes the
        // invoice. An empty result counts this invoice as valid here.
        if (purchaseInfoArray.size() > 0) {
            this.task.mainStore.didReceiveInvoices(purchaseInfoArray, new PurchaseReceivedHandler(this));
        } else {
            this.task.validInvoices.add(this.invoice);
            this.task.waitingInvoices.remove(this.invoice);

            if (this.task.waitingInvoices.size() == 0) {
                this.task.handler.run(this.task.validInvoices);
            }
        }
    }
}
