package net.jalsavo.storebase;
import android.content.SharedPreferences;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.ReadingTrack;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.tracker.TrackRecord;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

/**
 * Main controller base that observes the store, cloud, tracker, article and ad services and serves
 * as delegate for storage, payment, adult check and the book view.
 */
public class MainViewBaseController extends BKMainViewController implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver, ArticleStore.StoreObserver, UnityAdsStore.UnityAdsObserver, AdColonyStore.AdColonyObserver, VungleStore.VungleStoreObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate, JalsavoIabHelper.Delegate, PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate, PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate
{
	protected MainStore mMainStore;
	protected MainCloud mMainCloud;
	protected StoreFileStorage mFileStorage;

	protected MyBooksStorage mBooksStorage;
	protected BookcaseStorage mBookcaseStorage;

	protected UserSuggestHelper mSuggestHelper;

	protected boolean mIgnoreUpdatingCatalogView;
	protected boolean mIgnoreAddingItems;
	protected boolean mIgnoreLocationWhenOpen;

	/**
	 * Pending-open state that the purchase and download paths fill in place of opening the book at
	 * once.
	 */
	protected MyBooksItem mItemToOpen;
	protected String mEpisodeToOpen;
	protected MyBooksItem mReadingItem;
	protected ReadingSeries mReadingSeries;

	/**
	 * Handler passed in by the purchase request, stored until the payment view finishes.
	 */
	protected RunBlock mHandlerForPayment;

	protected void clearRecentSubView() {
		SharedPreferences.Editor userDefaults = getUserDefaults().edit();
		userDefaults.remove("MainView:RecentSubView");
		userDefaults.apply();
	}

	@Override
	public void bookViewControllerDidStartReadingAtLocation(PapyrusBookViewController bookViewController, long offset) {
		MyBooksItem item = mBooksStorage.getItemForIdentifier(bookViewController.getBook().getIdentifier());
		if (mBooksStorage.canItemSyncToCloud(item))
			mBooksStorage.recordActionForItem("open", item);
		// refresh the store item; the result is not used here
		mMainStore.queryItemForIdentifier(item.getIdentifier(), true, new RunBlock() {
			@Override
			public void run(Object arg) {
			}
		});
		performScriptWhenOpenForItem(item, offset);
		mSuggestHelper.didStartReadingBook(bookViewController.getBook(), offset);
	}

	@Override
	public HashMap<String, Object> bookViewControllerGetDataDictForActionWhenStartReadingAtLocation(PapyrusBookViewController bookViewController, long offset) {
		HashMap<String, Object> dataDict;
		dataDict = mReadingSeries.getDataDictForActionWhenOpen();
		if (dataDict != null)
			return dataDict;
		else
			return null;
	}

	@Override
	public void bookViewControllerDidKeepReadingForDuration(PapyrusBookViewController bookViewController, long msec) {
		MyBooksItem item = mBooksStorage.getItemForIdentifier(bookViewController.getBook().getIdentifier());
		StoreItem storeItem = mMainStore.getItemForIdentifier(item.getIdentifier());
		StoreProduct product = null;
		StorePoints storePoints = null;
		// Each lookup depends on the previous one: the points product only when the store item is
		// known, and the points only when that product exists.
		if (storeItem != null)
			product = mMainStore.getProductForPointsContainsItem(storeItem);
		if (product != null)
			storePoints = mMainStore.getPointsForProduct(product);

		long offset = bookViewController.getCurrentLocation();
		TrackRecord record = new TrackRecord();
		// An empty user ID is recorded when there is no cloud session.
		record.setUser(mMainCloud.getSession() != null ? mMainCloud.getSession().getUserID() : "");
		record.setItem(storeItem.getIdentifier());
		record.setProduct(product != null ? product.getIdentifier() : "");
		record.setPoints(storePoints != null ? storePoints.getIdentifier() : "");
		// The record is dated at the start of the reading span. For example, msec = 90000 gives a
		// date 90 seconds ago and a duration of 90; integer division truncates, so 1999 ms becomes
		// 1 second.
		record.setDate(new Date(new Date().getTime() - msec));
		record.setDuration(msec / 1000);
		record.setLocation(offset);
        record.setVolume(item.getVolume());
		mBooksStorage.saveTrackRecord(record);

		performScriptWhenKeepReadingForItem(item, msec, offset);
	}

	@Override
	public boolean bookViewControllerDidRequestToHandleBackPressed(PapyrusBookViewController bookViewController) {
		SubViewController topSubViewController = getCurrentSubViewController();
		// Back presses go to the current sub view; false, meaning not handled, when there is none.
		if (topSubViewController != null) {
			return topSubViewController.handleBackPressed();
		}
		return false;
	}

	@Override
	public void bookViewControllerDidReachBeginOfFirstPage(PapyrusBookViewController bookViewController) {

	}

	@Override
	public void bookViewControllerDidReachEndOfLastPage(PapyrusBookViewController bookViewController) {
		MyBooksItem item = mBooksStorage.getItemForIdentifier(bookViewController.getBook().getIdentifier());
		// Reaching the end of the last page marks the item as done regardless of the progress so
		// far, then synchronizes it.
		item.forceReadingDone();
		item.synchronize();
	}

	@Override
	public void bookViewControllerDidSaveMark(PapyrusBookViewController bookViewController, PapyrusMark mark) {
		mSuggestHelper.didSaveMark(bookViewController.getBook(), mark);
	}

	@Override
	public void bookViewControllerDidFireAction(PapyrusBookViewController bookViewController, String action, PapyrusActionParams params) {
		performActionWithParams(action, params, null);
	}

	@Override
	public void bookViewControllerDidMoveToLocation(PapyrusBookViewController bookViewController, long location) {
		mSuggestHelper.didMoveToLocation(bookViewController.getBook(), location);
	}

	@Override
	public void bookViewControllerDidRequestToOpenNextItem(PapyrusBookViewController bookViewController) {
		ReadingTrack track = mReadingSeries.next();
		if (track != null) {
			// Previews and "normal" items are opened directly; any other type goes through the
			// store query and a purchase, with the open left pending in the m*ToOpen fields
			// instead of happening now.
			if (track.isPreview() || track.getItem().getType().equals("normal")) {
				bookViewControllerDidRequestToOpenItemForIdentifier(bookViewController, track.getItem().getIdentifier(), track.getEpisode());
			} else {
				queryItemForIdentifier(track.getItem().getIdentifier(), false, new RunBlock() {
					@Override
					public void run(Object result) {
						final StoreItem item = (StoreItem) result;
						ArrayList<String> series = (ArrayList<String>) BKArrayList.safeArray(item.getSeries());
						querySeriesListForIdentifiers(series, false, new RunBlock() {
							@Override
							public void run(Object arg) {
								MyBooksItem myBooksItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
								purchaseProductForItem(item);
								// These record a pending open for the purchased item. The stored
								// location is ignored, and adding items follows
								// ignoresAddingItems().
								mItemToOpen = myBooksItem;
								mEpisodeToOpen = track.getEpisode();
								mIgnoreAddingItems = ignoresAddingItems();
								mIgnoreLocationWhenOpen = true;
							}
						});
					}
				});
			}
		} else {
			// 현재까지 읽은 시리즈가 모두 소진된 경우
			StoreItem item = mMainStore.getItemForIdentifier(bookViewController.getBook().getIdentifier());
			if (item != null && item.getNextItem() != null)
				bookViewControllerDidRequestToOpenItemForIdentifier(bookViewController, item.getNextItem(), null);
		}
	}

	@Override
	public void bookViewControllerDidRequestToOpenPrevItem(PapyrusBookViewController bookViewController) {
		ReadingTrack track = mReadingSeries.prev();
		if (track != null) {
			if (track.isPreview() || track.getItem().getType().equals("normal")) {
				bookViewControllerDidRequestToOpenItemForIdentifier(bookViewController, track.getItem().getIdentifier(), track.getEpisode());
			} else {
				queryItemForIdentifier(track.getItem().getIdentifier(), false, new RunBlock() {
					@Override
					public void run(Object result) {
						final StoreItem item = (StoreItem) result;
						ArrayList<String> series = (ArrayList<String>) BKArrayList.safeArray(item.getSeries());
						querySeriesListForIdentifiers(series, false, new RunBlock() {
							@Override
							public void run(Object arg) {
								MyBooksItem myBooksItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
								purchaseProductForItem(item);
								mItemToOpen = myBooksItem;
								mEpisodeToOpen = track.getEpisode();
								mIgnoreAddingItems = ignoresAddingItems();
								mIgnoreLocationWhenOpen = true;
							}
						});
					}
				});
			}
		} else {
			// 현재까지 읽은 시리즈가 모두 소진된 경우
			StoreItem item = mMainStore.getItemForIdentifier(bookViewController.getBook().getIdentifier());
			if (item != null && item.getPrevItem() != null)
				bookViewControllerDidRequestToOpenItemForIdentifier(bookViewController, item.getPrevItem(), null);
		}
	}

	@Override
	public void bookViewControllerDidRequestToOpenItemForIdentifier(PapyrusBookViewController bookViewController, String identifier, final String episode) {
		queryItemForIdentifier(identifier, false, new RunBlock() {
			@Override
			public void run(Object result) {
				final StoreItem item = (StoreItem) result;
				ArrayList<String> series = (ArrayList<String>) BKArrayList.safeArray(item.getSeries());

				querySeriesListForIdentifiers(series, false, new RunBlock() {
					@Override
					public void run(Object argument) {
						final MyBooksItem myBooksItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());

						StoreProduct product = getPurchasedProductContainsItem(item);
						if (product == null)
						{
							if (myBooksItem.getType().equals("preview")) {
								previewItems(BKArrayList.getArrayWithObjects(new StoreItem[]{item}), false, null);
								if (!myBooksItem.hasValidBook()) {
									// Without a network and a local book, only an alert is shown;
									// no pending open is recorded.
									if (!BKNetwork.isNetworkReachable()) {
										String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
										alertMessage(message);
									} else {
										String message = BKResources.getLocalizedString(AppResourceIds.string.info_downloading, "다운로드 중...");
										freezeWithProgressMessage(message);
										BaseKit.performBlockAfterDelay(10L, new Runnable() {
											@Override
											public void run() {
												downloadItemImmediately(myBooksItem);
											}
										});
										// These run synchronously, while the download waits 10 ms,
										// so the pending item, episode and location flag are in
										// place before downloadItemImmediately starts.
										// mIgnoreAddingItems is left as it was on this path.
										mItemToOpen = myBooksItem;
										mEpisodeToOpen = episode;
										mIgnoreLocationWhenOpen = true;
									}
								} else {
									openBookForItem(myBooksItem, episode, true);
								}
							} else {
								if (!BKNetwork.isNetworkReachable()) {
									String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
									alertMessage(message);
								} else {
									purchaseProductForItem(item);
									mItemToOpen = myBooksItem;
									mEpisodeToOpen = episode;
									mIgnoreAddingItems = ignoresAddingItems();
									mIgnoreLocationWhenOpen = true;
								}
							}
						}
						else
						{
							restoreItems(BKArrayList.getArrayWithObjects(new StoreItem[]{item}), false, product);
							// restoreItems has already run by this point, so an expired item is
							// still restored before the alert.
							if (myBooksItem.expired()) {
								String message = BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_026, "이용기간이 만료되었습니다.");
								alertMessage(message);
							} else {
								if (!myBooksItem.hasValidBook()) {
									if (!BKNetwork.isNetworkReachable()) {
										String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_001, "네트워크 연결이 필요합니다.");
										alertMessage(message);
									} else {
										String message = BKResources.getLocalizedString(AppResourceIds.string.info_downloading, "다운로드 중...");
										freezeWithProgressMessage(message);
										BaseKit.performBlockAfterDelay(10L, new Runnable() {
											@Override
											public void run() {
												downloadItemImmediately(myBooksItem);
											}
										});
										mItemToOpen = myBooksItem;
										mEpisodeToOpen = episode;
										mIgnoreLocationWhenOpen = true;
									}
								} else {
									openBookForItem(myBooksItem, episode, true);
								}
							}
						}
					}
				});
			}
		});
	}

	@Override
	public void bookViewControllerDidRequestToPurchaseItemForIdentifier(PapyrusBookViewController bookViewController, String identifier) {
		queryItemForIdentifier(identifier, false, new RunBlock() {
			@Override
			public void run(Object result) {
				final StoreItem item = (StoreItem) result;
				ArrayList<String> series = (ArrayList<String>) BKArrayList.safeArray(item.getSeries());

				querySeriesListForIdentifiers(series, false, new RunBlock() {
					@Override
					public void run(Object argument) {
						final MyBooksItem myBooksItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());

						purchaseProductForItem(item);
						// A purchase requested from within a book opens at the saved location with
						// no episode, and items are added, unlike the next/prev paths.
						mItemToOpen = myBooksItem;
						mEpisodeToOpen = null;
						mIgnoreAddingItems = false;
						mIgnoreLocationWhenOpen = false;
					}
				});
			}
		});
	}

	@Override
	public void bookViewControllerDidRequestToShowPointsInfo(PapyrusBookViewController bookViewController) {
		StoreItem item = mMainStore.getItemForIdentifier(bookViewController.getBook().getIdentifier());
		if (item != null) {
			StoreProduct product = mMainStore.getProductForPointsContainsItem(item);
			if (product != null) {
				purchasePointsForProduct(product);
			}
		}
	}

	@Override
	public void bookViewControllerDidEndReadingAtLocation(PapyrusBookViewController bookViewController, long offset) {
		MyBooksItem item = mBooksStorage.getItemForIdentifier(bookViewController.getBook().getIdentifier());

		// The reading book is closed only when one is tracked.
		if (mReadingItem != null) {
			closeReadingBook();
		}

		// The "close" action is recorded only for items that can sync to the cloud, mirroring
		// "open" on start.
		if (mBooksStorage.canItemSyncToCloud(item))
			mBooksStorage.recordActionForItem("close", item);
		reloadReadingsView();
		performScriptWhenCloseForItem(item, offset);
		mSuggestHelper.didEndReadingBook(bookViewController.getBook(), offset);
	}

	@Override
	public void bookViewControllerDidExhaustPoints(PapyrusBookViewController bookViewController) {
		StoreItem item = mMainStore.getItemForIdentifier(bookViewController.getBook().getIdentifier());
		if (item != null) {
			StoreProduct product = mMainStore.getProductForPointsContainsItem(item);
			if (product != null) {
				promotePointsForProduct(product);
			}
		}
	}

	protected void cancelScheduledScriptWhenDone() {
		// Does nothing unless the topmost sub view is a StoreViewBaseController.
		SubViewController topmostSubViewController = getTopmostSubViewController();
		if (topmostSubViewController instanceof StoreViewBaseController) {
			((StoreViewBaseController) topmostSubViewController).cancelScheduledScriptWhenDone();
		}
	}

	protected void cancelScheduledActionWhenDone() {
		SubViewController topmostSubViewController = getTopmostSubViewController();
		if (topmostSubViewController instanceof StoreViewBaseController) {
			((StoreViewBaseController) topmostSubViewController).cancelScheduledActionWhenDone();
		}
	}

	public void clearAllCacheWithHandler(final RunBlock handler) {
		String message = BKResources.getLocalizedString(AppResourceIds.string.info_processing, "처리 중...");
		freezeWithMessage(message);
		// The cache work runs 10 ms later, after freezeWithMessage has returned.
		BaseKit.performBlockAfterDelay(10L, new Runnable() {
			@Override
			public void run() {
				mMainStore.discardAllCache();
				mMainStore.clearAllCache();
				PapyrusBook.discardAllCache();
				PapyrusArticle.discardAllCache();
				// Only books of items absent from the bookcase are discarded; items still on the
				// bookcase keep their downloaded book.
				for (MyBooksItem item : mBooksStorage.getItems()) {
					if (mBookcaseStorage.getItemForIdentifier(item.getIdentifier()) == null)
						item.discardBook();
				}
				// Products are queried first, then memberships inside that callback, so the
				// catalog reload, message, unfreeze and handler call happen only after both have
				// returned. handler must be non-null.
				mMainStore.queryProductListForPurchases(new RunBlock() {
					@Override
					public void run(Object argument) {
						mMainStore.queryMembershipListForSubscriptions(new RunBlock() {
							@Override
							public void run(Object argument) {
								reloadCatalogView();
								mIgnoreUpdatingCatalogView = false;
								String message = BKResources.getLocalizedString(AppResourceIds.string.msg_app_007, "임시 데이터가 삭제되었습니다.");
								showMessage(message);
								unfreeze();
								handler.run(null);
							}
						});
					}
				});
			}
		});
		// Set right after scheduling, yet before the delayed block runs, so catalog updates are
		// suppressed for the whole clearing; the innermost callback clears it again once the
		// catalog has been reloaded.
		mIgnoreUpdatingCatalogView = true;
	}

	@Override
	public void jalsavoIabHelperDidRequestToPurchaseProduct(JalsavoIabHelper helper, String productID, RunBlock handler) {
		// The handler is stored rather than called, leaving it to the payment view's outcome; the
		// screen is unfrozen once the payment view has been presented.
		presentPaymentViewForProductIdentifier(productID);
		unfreeze();
		mHandlerForPayment = handler;
	}

	public void cancelDownloadingFile(StoreFile file) {
		// The active download is cancelled only when this file is the one currently downloading.
		// The queue is saved after the removal, so the persisted queue no longer lists the file.
		if (mFileStorage.containsFileInDownloadQueue(file)) {
			if (mFileStorage.isDownloadingFile(file))
				mFileStorage.cancelDownloading();
			mFileStorage.removeFileInDownloadQueue(file) ;
			mFileStorage.saveDownloadQueue();
		}
		// The catalog refresh and the cancel message happen even when the file was not queued.
		updateCatalogView();
		showMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_data_005, "다운로드가 취소되었습니다."));
	}

	public void cancelDownloadingItem(MyBooksItem item) {
		// Same order as for files: the active download is stopped only for this item, then the
		// item is removed and the queue is saved.
		if (mBooksStorage.containsItemInDownloadQueue(item)) {
			if (mBooksStorage.isDownloadingItem(item))
				mBooksStorage.cancelDownloading();
			mBooksStorage.removeItemInDownloadQueue(item) ;
			mBooksStorage.saveDownloadQueue();
		}
		updateCatalogView();
		showMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_data_005, "다운로드가 취소되었습니다."));
	}
}
