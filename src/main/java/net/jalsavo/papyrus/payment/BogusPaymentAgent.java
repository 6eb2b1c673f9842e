package net.jalsavo.papyrus.payment;

import java.util.ArrayList;

import net.jalsavo.papyrus.store.StorePoints;

/**
 * Inert agent: purchase, query, restore and complete calls do nothing, and it never reports a
 * purchase as processing.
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
	public void queryProductsForIdentifiers(ArrayList<String> identifiers) {
	}

	@Override
	public void restorePurchases() {
	}
	
}
