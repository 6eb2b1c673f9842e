/*
 * Wraps one store product: its identifier, store list, free flag and item list, plus a server
 * dictionary that most flags and prices are read from ("yes" flags, digit prices, arrays). Each
 * store gets its own PaymentProduct, set through setPaymentProduct. Price lookups,
 * canPurchaseInStore and needsUpdatingForPayment treat a missing entry and the invalid product the
 * same way. updateWithProduct and setItems swap data in place and keep the identifier and the
 * payment map.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.payment.PaymentProduct;

public class StoreProduct {
	private String mIdentifier;
	private ArrayList<String> mStores;
	private boolean mFreeOfCharge;
	private ArrayList<String> mItems;
	private HashMap<String,Object> mDataDict;
	/**
	 * Keyed by store name. The invalid product is detected by reference comparison with
	 * PaymentProduct.getInvalidProduct(), not by equals.
	 */
	protected HashMap<String,PaymentProduct> mPaymentProducts;

	public StoreProduct(String identifier, ArrayList<String> stores, boolean freeOfCharge, ArrayList<String> items, HashMap<String,Object> dataDict) {
		mIdentifier = identifier;
		mStores = stores;
		mFreeOfCharge = freeOfCharge;
		mItems = items;
		mDataDict = dataDict;

		mPaymentProducts = new HashMap<String,PaymentProduct>();
	}

	public boolean adultOnly() {
		String value = BKHashMap.getStringForKey(mDataDict, "adult-only");
		return (value != null && value.equals("yes"));
	}

	public boolean canPurchaseInStore(String store) {
		PaymentProduct p = mPaymentProducts.get(store);
		return (p != null && p != PaymentProduct.getInvalidProduct());
	}

	public void clearPaymentProducts() {
		mPaymentProducts.clear();
	}

	public boolean consumable() {
		String value = BKHashMap.getStringForKey(mDataDict, "consumable");
		return (value != null && value.equals("yes"));
	}

	public boolean containsItem(StoreItem item) {
		return (mItems != null && mItems.contains(item.getIdentifier()));
	}

	public String getCover() {
		String cover = BKHashMap.getStringForKey(mDataDict, "cover");
		// With no "cover" key the name is built from the identifier; for example "book1" gives
		// "book1_cover.jpg".
		return (cover != null) ?
			cover : String.format("%s_cover.jpg", mIdentifier);
	}

	public HashMap<String,Object> getDataDict() { return mDataDict; }

	/**
	 * Takes the first entry of the store list, so an empty list makes get(0) throw.
	 */
	public String getDefaultStore() { return mStores.get(0); }

	public String getIdentifier() { return mIdentifier; }

	public ArrayList<String> getItems() { return mItems; }

	public String getMainItem() {
		String mainItem = BKHashMap.getStringForKey(mDataDict, "main-item");
		// With no "main-item" key, a list of exactly one item supplies it. Zero or several items
		// leave the result null, and an empty "main-item" string is returned as is.
		if (mainItem == null && mItems != null) {
			if (mItems.size() == 1)
				mainItem = mItems.get(0);
		}
		return mainItem;
	}

	public PaymentProduct getPaymentProductForStore(String store) {
		return mPaymentProducts.get(store);
	}

	public ArrayList<String> getPoints() 		{ return BKHashMap.getArrayForKey(mDataDict, "points"); }
	public String getPointsType() 				{ return BKHashMap.getStringForKey(mDataDict, "points-type"); }

	public String getPriceForStore(String store, StorePoints points) {
		// Returns null when the store has no entry or only the invalid product. Otherwise it
		// passes the points identifier, or null when no points are given.
		PaymentProduct paymentProduct = mPaymentProducts.get(store);
		if (paymentProduct != null && paymentProduct != PaymentProduct.getInvalidProduct()) {
			if (points != null) {
				return paymentProduct.getPriceForPoints(points.getIdentifier());
			} else {
				return paymentProduct.getPriceForPoints(null);
			}
		}
		return null;
	}

	public String getPricingProduct() { return BKHashMap.getStringForKey(mDataDict, "pricing-product"); }

	public float getRawPriceForStore(String store, StorePoints points) {
		// Same lookup as getPriceForStore, but a store that cannot sell the product yields 0.0f.
		// That value cannot be told apart from a real zero price.
		PaymentProduct paymentProduct = mPaymentProducts.get(store);
		if (paymentProduct != null && paymentProduct != PaymentProduct.getInvalidProduct()) {
			if (points != null) {
				return paymentProduct.getRawPriceForPoints(points.getIdentifier());
			} else {
				return paymentProduct.getRawPriceForPoints(null);
			}
		}
		return 0.0f;
	}

	public String getRegularPrice() { return BKHashMap.getDigitsForKey(mDataDict, "regular-price"); }

	public ArrayList<String> getRequiredEvents() 			{ return BKHashMap.getArrayForKey(mDataDict, "required-events"); }
	public ArrayList<String> getRequiredMemberships() 		{ return BKHashMap.getArrayForKey(mDataDict, "required-memberships"); }
	public ArrayList<String> getRequiredPoints() 			{ return BKHashMap.getArrayForKey(mDataDict, "required-points"); }
	public ArrayList<String> getRequiredProducts() 			{ return BKHashMap.getArrayForKey(mDataDict, "required-products"); }

	public String getSalePrice() 							{ return BKHashMap.getDigitsForKey(mDataDict, "price"); }
	public ArrayList<String> getStores() 					{ return mStores; }

	public String getTitle() {
		String title = BKHashMap.getStringForKey(mDataDict, "title");
		if (title != null)
			return title;

		// HashMap iteration order is unspecified, so with several stores the title comes from
		// whichever product with a non-null title is reached first.
		for (PaymentProduct p : mPaymentProducts.values()) {
			if (p.getTitle() != null)
				return p.getTitle();
		}

		return null;
	}

	public String getType() {
		String type = BKHashMap.getStringForKey(mDataDict, "type");
		if (type != null)
			return type;
		return "normal";
	}

	/**
	 * Unlike getMainItem, an empty "main-item" string counts as missing here, and the single-item
	 * fallback is skipped for subscriptions.
	 */
	public boolean hasMainItem() {
		String mainItem = BKHashMap.getStringForKey(mDataDict, "main-item");
		if (mainItem != null && mainItem.length() > 0)
			return true;
		if (!isSubscription()) {
			// 구독 상품이 아닌 경우에 메인 아이템이 없더라도 아이템이 한개인 경우에는 이를 메인 아이템으로 간주함
			if (mItems != null && mItems.size() == 1)
				return true;
		}
		return false;
	}

	public boolean instantItem() {
		String value = BKHashMap.getStringForKey(mDataDict, "instant-item");
		return (value != null &&  value.equals("yes"));
	}

	public boolean instantPreview() {
		String value = BKHashMap.getStringForKey(mDataDict, "instant-preview");
		return (value != null &&  value.equals("yes"));
	}

	public boolean isFreeOfCharge() { return mFreeOfCharge; }

	public boolean isSubscription() {
		String type = getType();
		return (type != null && type.equals("subscription"));
	}

	public boolean itemAddable() {
		String value = BKHashMap.getStringForKey(mDataDict, "item-addable");
		return (value != null &&  value.equals("yes"));
	}

	public boolean needsApproval() {
		String value = BKHashMap.getStringForKey(mDataDict, "needs-approval");
		return (value != null &&  value.equals("yes"));
	}

	public boolean needsUpdatingForPayment() {
		// For example, two stores with only one payment product set gives true. Equal counts still
		// go on to check each entry for the invalid product.
		if (mStores.size() != mPaymentProducts.size())
			return true;
		for (PaymentProduct product : mPaymentProducts.values()) {
			if (product == PaymentProduct.getInvalidProduct())
				return true;
		}
		return false;
	}

	public boolean promptsPurchase() {
		// 다음의 조건을 만족하는 경우에만 구매 확인 창을 표시한다.
		//	1. 상품의 prompts-purchase가 yes 인 경우에는 무조건 구매 확인창을 표시한다.
		//	2. 상품의 prompts-purchase가 no 인 경우에는 구매 확인창을 표시하지 않는다.
		//	3. 상품의 prompts-purchase가 none 이면서 유료 상품인 경우에는 구매 확인창을 표시한다.
		String prompts = BKHashMap.getStringForKey(mDataDict, "prompts-purchase");
		// "no" wins over everything else. Only a missing value or a value other than "no" and
		// "yes" falls through to the free-of-charge check.
		if (prompts != null && prompts.equals("no"))
			return false;
		if (prompts != null && prompts.equals("yes"))
			return true;
		return ( !isFreeOfCharge());
	}

	public void setItems(ArrayList<String> items) {
		// Changes a copy rather than the current map, so a dictionary returned earlier by
		// getDataDict, or passed to the constructor, keeps its old "items". Passing null removes
		// the key.
		HashMap<String,Object> dataDict = new HashMap<String,Object>(mDataDict);
		dataDict.remove("items");
		if (items != null)
			dataDict.put("items", items);
		mItems = items;
		mDataDict = dataDict;
	}

	public void setPaymentProduct(PaymentProduct paymentProduct, String store) {
		mPaymentProducts.put(store, paymentProduct);
		// The entry is stored either way, but only a real product gets this product as its owner.
		if (paymentProduct != PaymentProduct.getInvalidProduct()) {
			paymentProduct.setOwner(this);
		}
	}

	/**
	 * Identifier and payment products are kept. The new list and map references are shared with
	 * the given product rather than copied.
	 */
	public void updateWithProduct(StoreProduct product) {
		mStores = product.getStores();
		mFreeOfCharge = product.isFreeOfCharge();
		mItems = product.getItems();
		mDataDict = product.getDataDict();
	}

	public boolean usesPoints() {
		String pointsType = getPointsType();
		// A missing "points-type" or the value "normal" both mean no points are used.
		return (pointsType != null && !pointsType.equals("normal"));
	}
}
