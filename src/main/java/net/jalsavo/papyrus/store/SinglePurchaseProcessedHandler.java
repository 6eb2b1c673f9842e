/*
 * Continues a single invoice after the agent processes it. It completes the invoice, ends its
 * processing record where the store needs one, then either forwards the returned purchase infos or
 * marks the invoice valid itself.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;

class SinglePurchaseProcessedHandler implements RunBlock {
    final PurchaseSingleTask    task;
    final String                storeName;

    SinglePurchaseProcessedHandler(PurchaseSingleTask task, String storeName) {
        this.task      = task;
        this.storeName = storeName;
    }

    public void run(Object obj) {
        ArrayList purchaseInfoArray = (ArrayList)obj;

        this.task.mainStore.mAgent.completePurchase(this.task.productInvoice);

        if (this.task.mainStore.mAgent.canQueryProcessingPurchasesForStore(this.storeName) == false) {
            this.task.mainStore.mProcessingPurchases.remove(this.task.productInvoice);
            this.task.mainStore.saveProcessingPurchases();
        }

        // With returned entries, SingleReceivedHandler removes the invoice from the waiting list
        // later. With none, the invoice is finished here and the handler fires if nothing else
        // waits.
        if (purchaseInfoArray.size() > 0) {
            this.task.mainStore.didReceiveInvoices(purchaseInfoArray, new SingleReceivedHandler(this));
        } else {
            this.task.validInvoices.add(this.task.productInvoice);
            this.task.waitingInvoices.remove(this.task.productInvoice);

            if (this.task.waitingInvoices.size() == 0) {
                this.task.handler.run(this.task.validInvoices);
            }
        }
    }
}
