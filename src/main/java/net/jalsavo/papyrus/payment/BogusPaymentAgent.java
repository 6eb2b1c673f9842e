package net.jalsavo.papyrus.payment;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StorePoints;

/**
 * Agent of a store that sells nothing: purchase and complete calls do nothing, and it never
 * reports a purchase as processing. A query answers (after the delay of the default setup) that
 * every product is invalid, and a restore that nothing was bought, so that callers waiting on every
 * store finish.
 */
public class BogusPaymentAgent extends PaymentAgent {
	
	public BogusPaymentAgent(String package_, String version) {
		super(package_, version);
	}
	
	@Override
	public void completePurchase(ProductInvoice invoice) {
	}

	@Override
	public ArrayList<ProductInvoice> getProcessingPurchases() {
		return new ArrayList<ProductInvoice>();
	}

	@Override
	public boolean hasProcessingPurchases() {
		return false;
	}
	
	@Override
	public void purchaseProduct(PaymentProduct product, StorePoints points) {
	}

	@Override
	public void queryProductsForIdentifiers(final ArrayList<String> identifiers) {
		BaseKit.performBlockAfterDelay(10, new Runnable() {
			@Override
			public void run() {
				if (getDelegate() != null)
					getDelegate().paymentAgentDidReceiveProducts(BogusPaymentAgent.this, new ArrayList<PaymentProduct>(), new ArrayList<String>(identifiers));
			}
		});
	}

	@Override
	public void restorePurchases() {
		BaseKit.performBlockAfterDelay(10, new Runnable() {
			@Override
			public void run() {
				if (getDelegate() != null)
					getDelegate().paymentAgentDidRestoreProducts(BogusPaymentAgent.this, new ArrayList<ProductInvoice>());
			}
		});
	}
	
}
