/*
 * Handles the product queried by ItemPurchaseBlock when the requested item is not owned and a
 * product identifier was given. The controller, params and catalog come from the ItemSeriesBlock
 * two links out. If preconditions are unmet, the user is guided to meet them. A purchase-popup
 * param shows that popup instead of buying. Otherwise the user is either prompted or charged
 * directly.
 */
package net.jalsavo.storebase;

import java.util.HashMap;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.StoreProduct;

class ProductPurchaseBlock implements RunBlock {

	final ItemPurchaseBlock outer;
	final boolean ignoreAdding;

	ProductPurchaseBlock(ItemPurchaseBlock outer, boolean ignoreAdding) {
		this.outer = outer;
		this.ignoreAdding = ignoreAdding;
	}

	public void run(Object obj) {
		StoreProduct product = (StoreProduct)obj;
		MainViewBaseController controller = this.outer.outer.controller;
		
		if (!controller.satisfiesPreconditionsForProduct(product)) {
			controller.guideToSatisfyPreconditionsForProduct(product, this.outer.outer.params);
			return;
		}
		
		String popupId = this.outer.outer.params.valueForProperty("purchase-popup");
		if (popupId != null) {
			// Ignore purchase.
        	HashMap<String,Object> params = this.outer.outer.params.paramsForProperty("purchase-popup-params");
        	controller.presentPopupViewForIdentfier(popupId, this.outer.outer.catalog, params);
		}
		else {
			// Paid products prompt by default and free ones do not, unless prompts-purchase
			// overrides this; for example, a free product with no such param is bought without
			// asking.
			boolean purchasePrompt = this.outer.outer.params.boolValueForProperty("prompts-purchase", !product.isFreeOfCharge());
			if (purchasePrompt) {
				PricingProduct pricingProduct = controller.getPricingProductForParams(this.outer.outer.params);
				controller.promptToPurchaseProduct(product, pricingProduct);
			}
			else {
				// Only the direct purchase path checks the network; the prompt path does not.
				if (BKNetwork.isNetworkReachable() == false) {
					String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
					controller.alertMessage(message);
					return;
				}
				PricingProduct pricingProduct = controller.getPricingProductForParams(this.outer.outer.params);
				controller.purchaseProduct(product, pricingProduct);
				controller.mIgnoreAddingItems = this.ignoreAdding;
			}
		}
	}
}
