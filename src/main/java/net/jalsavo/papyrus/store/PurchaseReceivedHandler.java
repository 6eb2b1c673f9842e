/*
 * Final step for an invoice whose processing returned purchase infos. It adds the invoices the
 * main store passes back to the valid list, drops the original from the waiting list, and calls
 * the handler when none are left.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.ProductInvoice;

class PurchaseReceivedHandler implements RunBlock {
    final PurchaseProcessedHandler  processed;

    PurchaseReceivedHandler(PurchaseProcessedHandler processed) {
        this.processed = processed;
    }

    @SuppressWarnings("unchecked")
    public void run(Object obj) {
        ArrayList<ProductInvoice> invoices = (ArrayList<ProductInvoice>)obj;

        this.processed.task.validInvoices.addAll(invoices);
        this.processed.task.waitingInvoices.remove(this.processed.invoice);

        if (this.processed.task.waitingInvoices.size() == 0) {
            this.processed.task.handler.run(this.processed.task.validInvoices);
        }
    }
}
