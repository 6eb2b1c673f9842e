package net.jalsavo.storebase;

import java.util.ArrayList;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;

/**
 * For a shelf item whose series is known, this queues preview downloads, buys the item, or
 * restores it and queues its book.
 */
class ItemRestoreBlock implements RunBlock {

	final ItemSeriesIdentifiersBlock outer;
	final StoreItem item;

	ItemRestoreBlock(ItemSeriesIdentifiersBlock outer, StoreItem item) {
		this.outer = outer;
		this.item = item;
	}

	public void run(Object obj) {
    	MainViewBaseController controller = this.outer.controller;
    	
 		// 아이템을 포함하는 구매된 상품을 조회한다.
 		StoreProduct purchasedProduct = controller.getPurchasedProductContainsItem(this.item);
		boolean ignoreAdding = this.outer.params.boolValueForProperty("ignore-adding-items", controller.ignoresAddingItems());
		if (purchasedProduct == null) {
			// An unpurchased preview item is downloaded as a preview, not bought. getType must not
			// return null here.
			if (this.outer.booksItem.getType().equals("preview")) {
				// The preview passes no product, unlike the restore below, which passes the
				// purchased product.
				controller.previewItems(BKArrayList.getArrayWithObjects(this.item), ignoreAdding, null);
				// 이미 해당 아이템이 다운로드 예약 큐에 들어가 있다면 예약을 취소할 것인지 물어본다.
				if (controller.mBooksStorage.containsItemInDownloadQueue(this.outer.booksItem)) {
					// 해당 아이템이 현재 다운로드 중일 경우에는 예약을 취소할 것인지 물어본다.
					controller.promptToCancelDownloadingItem(this.outer.booksItem);
				}
				else {
					// 서적을 다운로드한다.
					controller.scheduleDownloadingItem(this.outer.booksItem);
				}
				return;
			}
			else {
				String productIdentifier = this.outer.params.valueForProperty("product");
				if (productIdentifier != null) {
					// 조회된 패키지가 아이템을 구매할 조건을 만족하는지 조사한다.
					controller.queryProductForIdentifier(productIdentifier, false, new ProductQueryBlock(this, ignoreAdding));
					return;
				}
				if (BKNetwork.isNetworkReachable() == false) {
					String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
					controller.alertMessage(message);
					return;
				}
				// 구매이력에 없는 경우 새로 구매한다.
				controller.purchaseProductForItem(this.item);
				// Unlike ItemPurchaseBlock, nothing is remembered for opening after this purchase.
				controller.mIgnoreAddingItems = ignoreAdding;
				return;
			}
		}
		// 구매이력에 기록되어 있다.
		// 구매된 시리즈의 아이템을 '가져오기'한다.
		ArrayList<StoreItem> academyItems = BKArrayList.getArrayWithObjects(this.item);
		// Restored items are only queued for download, never opened here. An item already queued
		// prompts for cancellation instead.
		controller.restoreItems(academyItems, ignoreAdding, purchasedProduct);
		
		// 다운로드 받아야될 아이템들을 다운로드 스케쥴에 등록한다.
		// 이미 해당 아이템이 다운로드 예약 큐에 들어가 있다면 예약을 취소할 것인지 물어본다.
        if (controller.mBooksStorage.containsItemInDownloadQueue(this.outer.booksItem)) {
        	// 해당 아이템이 현재 다운로드 중일 경우에는 예약을 취소할 것인지 물어본다.
        	controller.promptToCancelDownloadingItem(this.outer.booksItem);
        }
        else {
			// 서적을 다운로드한다.
            controller.scheduleDownloadingItem(this.outer.booksItem);
		}
	}
}
