/*
 * Records each invoice as a purchase and completes it, moving finished invoices from
 * waitingInvoices to validInvoices. Once waitingInvoices is empty, the handler gets validInvoices.
 * Invoices for the one store named in the check finish at once. Others go through the agent's
 * asynchronous processing, ending in PurchaseProcessedHandler and possibly
 * PurchaseReceivedHandler.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.ProductInvoice;

class PurchaseInvoicesTask implements RunBlock {
    final MainStore         mainStore;
    final ArrayList         invoices;
    final ArrayList         validInvoices;
    final ArrayList         waitingInvoices;
    final RunBlock          handler;

    PurchaseInvoicesTask(MainStore mainStore, ArrayList invoices, ArrayList validInvoices, ArrayList waitingInvoices, RunBlock handler) {
        this.mainStore       = mainStore;
        this.invoices        = invoices;
        this.validInvoices   = validInvoices;
        this.waitingInvoices = waitingInvoices;
        this.handler         = handler;
    }

    @SuppressWarnings("unchecked")
    public void run(Object obj) {
        for (ProductInvoice invoice : (ArrayList<ProductInvoice>)this.invoices) {
            // Points usage is copied from the product onto the invoice's purchase info before it
            // is stored.
            if (this.mainStore.getProductForIdentifier(invoice.getIdentifier()).usesPoints()) {
                invoice.getPurchaseInfo().setUsesPoints(true);
            }

            this.mainStore.mPurchaseList.put(invoice.getIdentifier(), invoice.getPurchaseInfo());
            // The list is saved after each put, so every invoice handled so far in this loop is
            // persisted.
            this.mainStore.savePurchaseList();

            // 非同期の購入処理。

            String store = invoice.getPurchaseInfo().getStore();
            if (!store.equals("jalsavo")) {
                // When the agent says processing purchases cannot be queried for this store, the
                // invoice is kept and saved in the processing list until its handler removes it.
                if (this.mainStore.mAgent.canQueryProcessingPurchasesForStore(store) == false) {
                    this.mainStore.mProcessingPurchases.add(invoice);
                    this.mainStore.saveProcessingPurchases();
                }

                this.mainStore.mAgent.processPurchase(invoice, new PurchaseProcessedHandler(this, invoice, store));
            } else {
                this.mainStore.mAgent.completePurchase(invoice);

                this.validInvoices.add(invoice);
                this.waitingInvoices.remove(invoice);

                // The handler fires only when the shared waiting list is empty, whichever path
                // finishes the last invoice.
                if (this.waitingInvoices.size() == 0) {
                    this.handler.run(this.validInvoices);
                }
            }
        }
    }
}
