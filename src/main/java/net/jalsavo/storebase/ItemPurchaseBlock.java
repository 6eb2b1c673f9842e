package net.jalsavo.storebase;

import java.util.ArrayList;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;

/**
 * For one item whose series is known, decides whether to buy, restore, download or open it.
 */
class ItemPurchaseBlock implements RunBlock {

	final ItemSeriesBlock outer;
	final StoreItem item;

	ItemPurchaseBlock(ItemSeriesBlock outer, StoreItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	public void run(Object obj) {
		MainViewBaseController controller = this.outer.controller;
		// 아이템을 포함하는 구매된 상품을 조회한다.
		StoreProduct purchasedProduct = controller.getPurchasedProductContainsItem(this.item);
		// Looked up before branching so the purchase path can remember it for opening afterwards.
		MyBooksItem booksItem = controller.mBooksStorage.getItemForIdentifier(this.item.getIdentifier());
        String episode = this.outer.params.valueForProperty("episode");
        boolean ignoreAdding = this.outer.params.boolValueForProperty("ignore-adding-items", controller.ignoresAddingItems());
        if (purchasedProduct == null) {
        	// 구매해야한다. 그러나 상품이 지정된 경우이면 별도로 처리해야한다.
        	String productIdentifier = this.outer.params.valueForProperty("product");
            // A named product takes over here. The item itself is not bought and nothing is
            // remembered for opening.
            if (productIdentifier != null) {
            	// 새로운 패키지를 조회한다. 조회된 패키지가 아이템을 구매할 조건을 만족하는지 조사한다.
            	controller.queryProductForIdentifier(productIdentifier, false, new ProductPurchaseBlock(this, ignoreAdding));
            	return;
            }
            // The network is checked here only for the direct purchase. The product path checks it
            // in ProductPurchaseBlock, and only when not prompting.
            if (BKNetwork.isNetworkReachable() == false) {
            	String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
            	controller.alertMessage(message);
            	return;
            }
            // 구매이력에 없는 경우 새로 구매한다.
        	controller.purchaseProductForItem(this.item);
        	// 구매 후 에피소드를 열어주도록 한다.
        	controller.mItemToOpen = booksItem;
        	controller.mEpisodeToOpen = episode;
        	controller.mIgnoreAddingItems = ignoreAdding;
        	controller.mIgnoreLocationWhenOpen = false;
        	return;
        }
        // 구매이력에 기록되어 있다.
        // 구매된 시리즈의 아이템을 '가져오기'한다.
        ArrayList<StoreItem> academyItems = BKArrayList.getArrayWithObjects(this.item);
        // The restore runs before the expiry check, so an expired item is still restored but never
        // opened.
        controller.restoreItems(academyItems, ignoreAdding, purchasedProduct);
        // 해당 아이템이 만료된 상태인지 확인한다.
        if (booksItem.expired()) {
            // 만료된 아이템이라면 만료되었다는 안내 메세지를 보여준다.
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_026, "이용기간이 만료되었습니다.");
            controller.alertMessage(message);
            return;
        }
        // 서적이 다운로드 되어있지 않다면 다운로드를 시작한다.
		if (booksItem.hasValidBook() == false) {
			// The network is needed only when the book must be downloaded. A book already on the
			// device opens without it.
			if (BKNetwork.isNetworkReachable() == false) {
				String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
				controller.alertMessage(message);
				return;
			}
			// 다운로드를 하는 중이라는 보기를 띄운다.
			String message = BKResources.getLocalizedString(AppResourceIds.string.info_downloading, "다운로드 중");
			controller.freezeWithProgressMessage(message);
			// 잠시 후에 예약된 아이템을 다운로드한다.
			BaseKit.performBlockAfterDelay(10, new ItemDownloadDelayBlock(this, booksItem));
			// 다운로드가 끝나면 최초 에피소드를 연다.
			controller.mItemToOpen = booksItem;
			// Set after the download is scheduled, so the same episode opens as on the
			// already-downloaded path.
			controller.mEpisodeToOpen = episode;
			controller.mIgnoreLocationWhenOpen = false;
			return;
		}
		// 서적을 오픈한다.
		controller.openBookForItem(booksItem, episode, false);
	}

}
