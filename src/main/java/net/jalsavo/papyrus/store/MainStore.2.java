package net.jalsavo.papyrus.store;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.payment.ProductInvoice;

public class MainStore extends BKSingleInstance implements StoreAgent.Delegate
{
	private String mIdentifier;
	protected StoreAgent mAgent;
	protected AppSettings mAppSettings;

	protected HashMap<String, StoreCatalog> mCatalogs;
	protected StoreProduct mProductToPurchase;
	protected PricingProduct mPricingProduct;
	protected boolean mPurchasingProduct;

	private static HashMap<String, MainStore> sMainStores;

	public static void releaseMainStore(MainStore store)
	{
		store.unlockRef();
	}

	@Override
	public void didRelease()
	{
		super.didRelease();

		// Timers are stopped first so no tick runs against caches that are being cleared.
		stopUpdateTimer();
		stopPointsTimer();

		clearAllCache();

		AppSettings.releaseMainSettings(mAppSettings);

		// The registry is shared by all stores, so removal is done under its lock.
		synchronized (MainStore.sMainStores) {
			// A store without an identifier is registered under "__MAIN__", so the same fallback
			// key is needed to remove it.
			String identifier = (mIdentifier == null) ? "__MAIN__" : mIdentifier;

			MainStore.sMainStores.remove(identifier);
		}
	}

	//--------------------------------------------------------------------------
	// Methods related to cache.
	//--------------------------------------------------------------------------

	protected StoreCache mCache;

	public void clearAllCache()
	{
		for (StoreCatalog catalog : mCatalogs.values()) {
			catalog.clearCaches();
		}
		mCache.clearAllCache();
	}

	public void discardAllCache()
	{
		for (StoreCatalog catalog : mCatalogs.values()) {
			catalog.discardCache();
		}
		mCache.discardAllCache();
	}

	public StoreAd getAdForIdentifier(String identifier)
	{
		StoreAd ad;

		// First, search my cache.
		ad = mCache.getAdForIdentifier(identifier, true);
		if (ad != null)
			return ad;

		// Second, search catalog caches.
		for (StoreCatalog catalog : mCatalogs.values()) {
			ad = catalog.getAdForIdentifier(identifier);
			if (ad != null)
			{
				mCache.cacheAd(ad, false);
				return ad;
			}
		}

		return mCache.getAdForIdentifier(identifier, false);
	}

	public void cacheItem(StoreItem item)
	{
		mCache.cacheItem(item, true);
	}

	public void cacheProduct(StoreProduct product)
	{
		mCache.cacheProduct(product, true);
	}

	public void cacheSeries(StoreSeries series)
	{
		mCache.cacheSeries(series, true);
	}

	public void cacheEvent(StoreEvent event)
	{
		mCache.cacheEvent(event, true);
	}

	public void cachePoints(StorePoints points)
	{
		mCache.cachePoints(points, true);
	}

	public void cacheMembership(StoreMembership membership)
	{
		mCache.cacheMembership(membership, true);
	}

	/**
	 * Updates an already cached instance in place so existing references see the new data. The
	 * returned object is whatever the cache holds for the identifier, not necessarily the
	 * argument.
	 */
	private StoreProduct updateCachedProduct(StoreProduct product)
	{
		StoreProduct cachedProduct = getProductForIdentifier(product.getIdentifier());
		if (cachedProduct != null) {
			cachedProduct.updateWithProduct(product);
		} else {
			mCache.cacheProduct(product, true);
		}

		return mCache.getProductForIdentifier(product.getIdentifier(), true);
	}

	private ArrayList<StoreProduct> updateCachedProductList(ArrayList<StoreProduct> products)
	{
		// The result keeps the input order, with each entry replaced by the cached instance for
		// the same identifier.
		ArrayList<StoreProduct> cachedProducts = new ArrayList<StoreProduct>(products.size());

		for (StoreProduct product : products) {
			StoreProduct cachedProduct = getProductForIdentifier(product.getIdentifier());
			if (cachedProduct != null) {
				cachedProduct.updateWithProduct(product);
			} else {
				mCache.cacheProduct(product, true);
			}
			cachedProducts.add(mCache.getProductForIdentifier(product.getIdentifier(), true));
		}

		return cachedProducts;
	}

	//--------------------------------------------------------------------------
	// Methods related to display units.
	//--------------------------------------------------------------------------

	public void extendDisplayUnit(final DisplayUnit unit, StoreCatalog catalog, final RunBlock block)
	{
		ArrayList<Runnable> tasks = new ArrayList<Runnable>();
		final HashMap<String, String> pendingKeys = new HashMap<String, String>();
		final StoreCatalog targetCatalog;

		// Units of the main app are resolved against the default catalog.
		if (catalog.getIdentifier().equals("MainApp")) {
			targetCatalog = getDefaultCatalog();
		} else {
			targetCatalog = catalog;
		}

		// Resolution tasks are only collected inside this loop and run after it, so the data
		// dictionary is never written while its key set is being iterated.
		for (final String key : unit != null ? unit.getDataDict().keySet() : new ArrayList<String>()) {
			final String productPrefix = BKString.searchStringWithPattern(key, "(.*\\-?)product$", 1);
			final String productIdentifier;
			if (productPrefix != null) {
				productIdentifier = BKHashMap.getStringForKey(unit.getDataDict(), key);
			} else {
				productIdentifier = null;
			}
			if (productIdentifier != null && productIdentifier.length() > 0) {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						StoreProduct product = targetCatalog.getProductForIdentifier(productIdentifier);
						if (product != null) {
							// The prefix is everything before "product", so this writes back under
							// the same key and replaces the identifier string with the resolved
							// object; an unresolved identifier stays a string.
							unit.getDataDict().put(productPrefix + "product", product);
						}
						pendingKeys.remove(key);
						if (pendingKeys.isEmpty()) {
							block.run(unit);
						}
					}
				};
				// Every pending key is registered before any task runs, so the
				// pendingKeys.isEmpty() check inside a task fires only once the last matching key
				// is resolved.
				pendingKeys.put(key, productIdentifier);
				tasks.add(task);
			}

			final String seriesPrefix = BKString.searchStringWithPattern(key, "(.*\\-?)series$", 1);
			final String seriesIdentifier;
			if (seriesPrefix != null) {
				seriesIdentifier = BKHashMap.getStringForKey(unit.getDataDict(), key);
			} else {
				seriesIdentifier = null;
			}
			if (seriesIdentifier != null && seriesIdentifier.length() > 0) {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						StoreSeries series = targetCatalog.getSeriesForIdentifier(seriesIdentifier);
						if (series != null) {
							unit.getDataDict().put(seriesPrefix + "series", series);
						}
						pendingKeys.remove(key);
						if (pendingKeys.isEmpty()) {
							block.run(unit);
						}
					}
				};
				pendingKeys.put(key, seriesIdentifier);
				tasks.add(task);
			}

			final String itemPrefix = BKString.searchStringWithPattern(key, "(.*\\-?)item$", 1);
			final String itemIdentifier;
			if (itemPrefix != null) {
				itemIdentifier = BKHashMap.getStringForKey(unit.getDataDict(), key);
			} else {
				itemIdentifier = null;
			}
			if (itemIdentifier != null && itemIdentifier.length() > 0) {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						StoreItem item = targetCatalog.getItemForIdentifier(itemIdentifier);
						if (item != null) {
							unit.getDataDict().put(itemPrefix + "item", item);
						}
						pendingKeys.remove(key);
						if (pendingKeys.isEmpty()) {
							block.run(unit);
						}
					}
				};
				pendingKeys.put(key, itemIdentifier);
				tasks.add(task);
			}
		}

		for (Runnable task : tasks) {
			task.run();
		}

		if (pendingKeys.size() == 0) {
			block.run(null);
		}
	}

	//--------------------------------------------------------------------------
	// Methods related to purchase list.
	//--------------------------------------------------------------------------

	protected HashMap<String, PurchaseInfo> mPurchaseList;

	/**
	 * A points purchase counts only when checkDate is set and its points are still available.
	 * Other purchases count if they are subscriptions, carry no expiry date, or (with checkDate)
	 * have not expired. With checkDate false, a dated non-subscription never counts.
	 */
	public boolean containsItemInPurchasedProducts(StoreItem item, boolean checkDate) {
		boolean contains = false;

		for (String identifier : mPurchaseList.keySet()) {
			StoreProduct product = getProductForIdentifier(identifier);
			PurchaseInfo info = mPurchaseList.get(identifier);
			if ((product != null) && product.containsItem(item)) {
				if (info.usesPoints()) {
					if (checkDate && isPointsAvailableForProduct(product)) {
						contains = true;
						break;
					}
				} else if (product.isSubscription() || (info.getExpiredDate() == null) || (checkDate && !info.expired())) {
					contains = true;
					break;
				}
			}
		}

		return contains;
	}

	/**
	 * Returns true once the union of qualifying purchases covers every item of the product. With
	 * an empty purchase list the answer is always false, even for a product with no items.
	 */
	public boolean containsItemsForProductInPurchasedProducts(StoreProduct product, boolean checkDate) {
		ArrayList<StoreItem> items = new ArrayList<StoreItem>(BKArrayList.safeArray(product.getItems()));

		for (String identifier : mPurchaseList.keySet()) {
			StoreProduct storedProduct = getProductForIdentifier(identifier);
			PurchaseInfo info = mPurchaseList.get(identifier);
			if (storedProduct != null) {
				if (info.usesPoints()) {
					if (checkDate && isPointsAvailableForProduct(storedProduct)) {
						items.removeAll(BKArrayList.safeArray(storedProduct.getItems()));
					}
				} else {
					if (storedProduct.isSubscription() || (info.getExpiredDate() == null)) {
						items.removeAll(BKArrayList.safeArray(storedProduct.getItems()));
					}
					if (checkDate) {
						if (!info.expired()) {
							items.removeAll(BKArrayList.safeArray(storedProduct.getItems()));
						}
					}
				}
			}
			// Checked after every purchase record, including ones whose product is not found, so a
			// product with no items returns true as soon as any purchase record exists.
			if (items.isEmpty()) {
				return true;
			}
		}

		return false;
	}

	private void loadPurchaseList()
	{
		HashMap<String, Object> records = BKHashMap.getDictionaryWithContentsOfFile(getPathForPurchaseList());
		HashMap<String, Object> purchases = BKHashMap.getSafeDictionaryForKey(records, "purchases");

		// The list is reset before the signature check, so a missing or mismatched signature
		// leaves an empty list rather than a stale or null one.
		mPurchaseList = new HashMap<String, PurchaseInfo>();

		String signature = BKHashMap.getStringForKey(records, "signature");
		if (signature != null) {
			// The signature is computed with the current device's unique identifier, so a file
			// written on another device is rejected.
			if (!getSignatureForPurchaseList(purchases, BKDevice.getCurrentDevice().getUniqueIdentifier()).equals(signature)) {
				return;
			}
		} else {
			return;
		}

		for (String identifier : purchases.keySet()) {
			HashMap<String, Object> purchaseDict = BKHashMap.getDictionaryForKey(purchases, identifier);

			String receipt = BKHashMap.getStringForKey(purchaseDict, "receipt");
			String type = BKHashMap.getStringForKey(purchaseDict, "type");
			String storeName = BKHashMap.getStringForKey(purchaseDict, "store");
			// Records without a source are read as "local".
			String source = BKHashMap.getStringForKey(purchaseDict, "source", "local");
			Date purchaseDate = BKHashMap.getDateForKey(purchaseDict, "purchaseDate");
			Date expiredDate = BKHashMap.getDateForKey(purchaseDict, "expiredDate");
			boolean usesPoints = BKHashMap.getBoolForKey(purchaseDict, "usesPoints");

			PurchaseInfo info = new PurchaseInfo(receipt, type, storeName, source);
			if (purchaseDate != null)
				info.setPurchaseDate(purchaseDate);
			if (expiredDate != null)
				info.setExpiredDate(expiredDate);
			info.setUsesPoints(usesPoints);

			mPurchaseList.put(identifier, info);
		}
	}

	//--------------------------------------------------------------------------
	// Methods related to subscription list.
	//--------------------------------------------------------------------------

	protected HashMap<String, SubscriptionInfo> mSubscriptionList;
	protected HashMap<String, SubscriptionInfo> mSubscriptionCache;

	private void loadSubscriptionList() {
		HashMap<String, Object> records = BKHashMap.getDictionaryWithContentsOfFile(getPathForSubscriptionList());
		HashMap<String, Object> subscriptions = BKHashMap.getSafeDictionaryForKey(records, "subscriptions");

		mSubscriptionList = new HashMap<String, SubscriptionInfo>(subscriptions.size());
		mSubscriptionCache = new HashMap<String, SubscriptionInfo>();

		String signature = BKHashMap.getStringForKey(records, "signature");
		if (signature != null) {
			if (!getSignatureForSubscriptionList(subscriptions, BKDevice.getCurrentDevice().getUniqueIdentifier()).equals(signature)) {
				return;
			}
		} else {
			return;
		}

		for (String identifier : subscriptions.keySet()) {
			HashMap<String, Object> subscriptionDict = BKHashMap.getDictionaryForKey(subscriptions, identifier);

			Date createdDate = BKHashMap.getDateForKey(subscriptionDict, "createdDate");
			Date expiredDate = BKHashMap.getDateForKey(subscriptionDict, "expiredDate");
			// A missing product is stored as an empty string, while the other fields may be null.
			String product = BKHashMap.getStringForKey(subscriptionDict, "product", "");
			String number = BKHashMap.getStringForKey(subscriptionDict, "number");

			SubscriptionInfo info = new SubscriptionInfo(identifier);
			info.setCreatedDate(createdDate);
			info.setExpiredDate(expiredDate);
			info.setProduct(product);
			info.setNumber(number);

			mSubscriptionList.put(identifier, info);
		}
	}

	//--------------------------------------------------------------------------
	// Methods related to point list.
	//--------------------------------------------------------------------------

	protected HashMap<String, PointsInfo> mPointsList;
	protected HashMap<String, PointsInfo> mScheduledPoints;

	public long getAmountOfPointsForProduct(StoreProduct product) {
		long amount = 0;

		// Points identifiers without an entry in mPointsList contribute nothing to the sum.
		for (String identifier : product.getPoints()) {
			PointsInfo points = mPointsList.get(identifier);
			if (points != null) {
				amount = amount + points.getTotalAmount();
			}
		}

		return amount;
	}

	/**
	 * Deducts greedily across the product's points in their listed order, each capped by its total
	 * amount. For example, asking 150 from points with totals 100 and 80 takes 100 and then 50.
	 * Any amount beyond the combined totals is left unconsumed. Each of the product's points
	 * identifiers is expected to have an entry in mPointsList.
	 */
	public void consumePointsForProduct(StoreProduct product, long pointsAmount) {
		for (String pointsIdentifier : product.getPoints()) {
			PointsInfo pointsInfo = mPointsList.get(pointsIdentifier);
			StorePoints points = getPointsForIdentifier(pointsInfo.getIdentifier());

			if (pointsAmount > 0) {
				// Calc points amount to deduct.
				long amountToUse = Math.min(pointsAmount, pointsInfo.getTotalAmount());

				if (amountToUse != 0) {
					// Consume (deduct) points amount.
					pointsInfo.setAmountUsed(pointsInfo.getAmountUsed() + amountToUse);
					pointsAmount = pointsAmount - amountToUse;
					consumePoints(points, amountToUse);
				}
			}
		}

		// Saved once after all deductions rather than per points entry.
		savePointsList();
	}

	// Inquires the points whose refill date has passed and keeps the rest scheduled.
	private void processScheduledPoints() {
		// Survivors go into a separate map and then replace the contents, so mScheduledPoints is
		// not modified while its values are iterated.
		HashMap<String, PointsInfo> pendingPoints = new HashMap<String, PointsInfo>();
		Date now = new Date();

		for (PointsInfo info : mScheduledPoints.values()) {
			// Only refill dates strictly in the past are inquired and dropped. An entry due
			// exactly now stays scheduled until the next pass.
			if (now.after(info.getRefillDate())) {
				mAgent.inquirePointsForIdentifier(info.getIdentifier());
				continue;
			}
			pendingPoints.put(info.getIdentifier(), info);
		}

		mScheduledPoints.clear();
		mScheduledPoints.putAll(pendingPoints);
	}

	//--------------------------------------------------------------------------
	// Methods related to processing purchases.
	//--------------------------------------------------------------------------

	protected ArrayList<ProductInvoice> mProcessingPurchases;
	protected ArrayList<PointsUsage> mDeferredPoints;

	public void completeProcessingPurchases() {
		// Copied so the agent's own list is not modified; the agent's purchases come first,
		// followed by the ones restored from file.
		ArrayList<ProductInvoice> invoices = new ArrayList<ProductInvoice>(mAgent.getProcessingPurchases());
		invoices.addAll(mProcessingPurchases);
		// Cleared before processing starts, so the in-memory list no longer holds these invoices
		// while the lookup runs.
		mProcessingPurchases.clear();

		processProductInvoices(invoices, new RunBlock() {
			@Override
			public void run(Object argument) {
				ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>) argument;
				didCompleteProcessingPurchases(invoices);
			}
		});
	}

	private void processDeferredPoints() {
		for (PointsUsage usage : mDeferredPoints) {
			consumePoints(getPointsForIdentifier(usage.getIdentifier()), usage.getAmount());
		}
		// Cleared only after every deferred usage has been passed to consumePoints.
		mDeferredPoints.clear();
	}

	private void processProductInvoices(final ArrayList<ProductInvoice> productInvoices, final RunBlock handler) {
		ArrayList<String> identifiers = getIdentifiersForProductInvoices(productInvoices);
		final ArrayList<ProductInvoice> invoicesForProductsNotFound = new ArrayList<ProductInvoice>(productInvoices);
		final ArrayList<PaymentInvoice> paymentInvoices = new ArrayList<PaymentInvoice>();

		queryProductListForIdentifiers(identifiers, false, new RunBlock() {
			@Override
			public void run(Object argument) {
				ArrayList<StoreProduct> products = (ArrayList<StoreProduct>) argument;

				if (products != null) {
					// Invoices whose identifier is missing from the query result get no payment
					// invoice. A null result hands the handler an empty list.
					for (ProductInvoice productInvoice : productInvoices) {
						StoreProduct foundProduct = null;
						for (StoreProduct product : products) {
							if (product.getIdentifier().equals(productInvoice.getIdentifier())) {
								foundProduct = product;
								break;
							}
						}
						if (foundProduct != null) {
							PaymentInvoice paymentInvoice = new PaymentInvoice(foundProduct, productInvoice.getPurchaseInfo());
							paymentInvoices.add(paymentInvoice);
							invoicesForProductsNotFound.remove(productInvoice);
						}
					}
				}

				handler.run(paymentInvoices);
			}
		});

		if (invoicesForProductsNotFound.size() == 0) {
			handler.run(paymentInvoices);
		}
	}

	final void saveProcessingPurchases() {
		HashMap<String, Object> records = new HashMap<String, Object>();
		HashMap<String, Object> purchases = new HashMap<String, Object>(mProcessingPurchases.size());

		for (ProductInvoice invoice : mProcessingPurchases) {
			PurchaseInfo info = invoice.getPurchaseInfo();
			HashMap<String, Object> purchaseDict = new HashMap<String, Object>();

			purchaseDict.put("receipt", info.getReceipt());
			purchaseDict.put("type", info.getType());
			purchaseDict.put("store", info.getStore());
			purchaseDict.put("source", info.getSource());
			if (info.getPurchaseDate() != null)
				purchaseDict.put("purchaseDate", info.getPurchaseDate());
			if (info.getExpiredDate() != null)
				purchaseDict.put("expiredDate", info.getExpiredDate());
			// Only true is written; loadProcessingPurchases treats the key as optional.
			if (info.usesPoints())
				purchaseDict.put("usesPoints", new Boolean(true));

			purchases.put(invoice.getIdentifier(), purchaseDict);
		}
		// Signed with the same function and device identifier that loadProcessingPurchases checks,
		// and the keys here must stay in step with the keys read there.
		records.put("signature", getSignatureForPurchaseList(purchases, BKDevice.getCurrentDevice().getUniqueIdentifier()));
		records.put("purchases", purchases);

		BKHashMap.writeDictionaryToFile(records, getPathForProcessingPurchases());

		purchases.clear();
		records.clear();
	}

	/**
	 * Like loadPurchaseList, the list is created before the signature check, so a rejected file
	 * yields an empty list.
	 */
	private void loadProcessingPurchases() {
		HashMap<String, Object> records = BKHashMap.getDictionaryWithContentsOfFile(getPathForProcessingPurchases());
		HashMap<String, Object> purchases = BKHashMap.getSafeDictionaryForKey(records, "purchases");

		mProcessingPurchases = new ArrayList<ProductInvoice>(purchases.size());

		String signature = BKHashMap.getStringForKey(records, "signature");
		if (signature != null) {
			if (!getSignatureForPurchaseList(purchases, BKDevice.getCurrentDevice().getUniqueIdentifier()).equals(signature)) {
				return;
			}
		} else {
			return;
		}

		for (String identifier : purchases.keySet()) {
			HashMap<String, Object> purchaseDict = BKHashMap.getDictionaryForKey(purchases, identifier);

			String receipt = BKHashMap.getStringForKey(purchaseDict, "receipt");
			String type = BKHashMap.getStringForKey(purchaseDict, "type");
			String storeName = BKHashMap.getStringForKey(purchaseDict, "store");
			String source = BKHashMap.getStringForKey(purchaseDict, "source", "local");
			Date purchaseDate = BKHashMap.getDateForKey(purchaseDict, "purchaseDate");
			Date expiredDate = BKHashMap.getDateForKey(purchaseDict, "expiredDate");
			boolean usesPoints = BKHashMap.getBoolForKey(purchaseDict, "usesPoints");

			PurchaseInfo info = new PurchaseInfo(receipt, type, storeName, source);
			if (purchaseDate != null)
				info.setPurchaseDate(purchaseDate);
			if (expiredDate != null)
				info.setExpiredDate(expiredDate);
			info.setUsesPoints(usesPoints);

			ProductInvoice invoice = new ProductInvoice(identifier, info);
			mProcessingPurchases.add(invoice);
		}
	}

	private void setLastRestoredTime(Date date) {
		SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
		// Stored as milliseconds since the epoch; apply() writes asynchronously.
		editor.putLong("MainStore:LastRestoredTime", date.getTime());
		editor.apply();
	}

	//--------------------------------------------------------------------------
	// Methods related to notifications.
	//--------------------------------------------------------------------------

	public void cancelAllNotifications() {
	}

	public void cancelNotification(StoreNotification notification) {
	}

	//--------------------------------------------------------------------------
	// Methods related to points.
	//--------------------------------------------------------------------------

	public void consumePoints(StorePoints points, long amount)
	{
		mAgent.consumePoints(points, amount);
	}

	//--------------------------------------------------------------------------
	// Methods related to timers.
	//--------------------------------------------------------------------------

	protected Timer mUpdateTimer;
	protected Timer mPointsTimer;

	private void startUpdateTimer() {
		Handler updateTimerHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Messages already queued when the timer is stopped are ignored, because
				// stopUpdateTimer sets the field to null on the same main thread.
				if (mUpdateTimer != null) {
					MainStore.this.handleUpdateTimer();
				}
			}
		};
		// Fires every 60000 ms, that is once a minute, delivering to the main looper.
		mUpdateTimer = TimerUtils.createScheduledTimer(
			60000L, true, true, updateTimerHandler);
	}

	private void stopUpdateTimer() {
		// Expects the timer to have been started; didRelease calls this without a null check.
		mUpdateTimer.cancel();
		mUpdateTimer = null;
	}

	private void startPointsTimer() {
		Handler pointsTimerHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (mPointsTimer != null) {
					MainStore.this.handlePointsTimer();
				}
			}
		};
		// Fires every 1000 ms, that is once a second.
		mPointsTimer = TimerUtils.createScheduledTimer(
			1000L, true, false, pointsTimerHandler);
	}

	private void stopPointsTimer() {
		mPointsTimer.cancel();
		mPointsTimer = null;
	}

	//--------------------------------------------------------------------------
	// Methods related to events.
	//--------------------------------------------------------------------------

	protected HashMap<String, StoreEvent> mEventRecords;
	protected HashMap<String, ArrayList<String>> mEventTickets;

	private void saveEventRecords() {
		HashMap<String, Object> records = new HashMap<String, Object>();
		ArrayList<String> identifierList = new ArrayList<String>(mEventRecords.size());

		for (String identifier : mEventRecords.keySet()) {
			identifierList.add(identifier);
		}
		// Only the event identifiers are signed and stored; the event objects themselves are not
		// written.
		records.put("signature", getSignatureForEventRecords(identifierList, BKDevice.getCurrentDevice().getUniqueIdentifier()));
		records.put("events", identifierList);

		BKHashMap.writeDictionaryToFile(records, getPathForEventRecords());

		identifierList.clear();
		records.clear();
	}

	private void saveEventTickets() {
		BKHashMap.writeDictionaryToFile(new HashMap<String, Object>(mEventTickets), getPathForEventTickets());
	}

	//--------------------------------------------------------------------------
	// Public methods.
	//--------------------------------------------------------------------------

	public void downloadFile(StoreFile file, String version) {
		mAgent.downloadFile(file, version);
	}

	public void cancelDownloadingFile(StoreFile file) {
		mAgent.cancelDownloadingFile(file);
	}

	public void downloadItem(StoreItem item, String version, String productIdentifier, StoreProduct product, PurchaseInfo purchaseInfo) {
		mAgent.downloadItem(item, version, productIdentifier, product, purchaseInfo);
	}

	public void cancelDownloadingItem(StoreItem item) {
		mAgent.cancelDownloadingItem(item);
	}

	public void downloadImageForName(String name, boolean overwrites, boolean allowsOverHD, StoreCatalog catalog) {
		mAgent.downloadImageForName(name, overwrites, allowsOverHD, catalog);
	}

	public void cancelDownloadingImageForName(String name, StoreCatalog catalog) {
		mAgent.cancelDownloadingImageForName(name, catalog);
	}

	public boolean downloadAppIconForIdentifier(String identifier) {
		if (getDefaultCatalog().getResourceLoader().downloadAppIconForIdentifier(identifier))
			return true;
		return false;
	}

	public void cancelDownloadingCoverImageForIdentifier(String identifier) {
		mAgent.cancelDownloadingCoverImageForIdentifier(identifier);
	}

	public void exchangeCoupon(StoreCoupon coupon) {
		mAgent.exchangeCoupon(coupon);
	}

	// Observers.

	protected ArrayList<StoreObserver> mObservers;

	public void addObserver(StoreObserver observer) {
		synchronized (mObservers) {
			// Duplicates are ignored by equality, so an observer is notified at most once per
			// event.
			if (mObservers.indexOf(observer) < 0)
				mObservers.add(observer);
		}
	}

	public void disablePaymentStore(String storeName) {
		mAgent.disablePaymentStore(storeName);
	}

	public void cancelUpdatingCatalog(StoreCatalog catalog) {
		mAgent.cancelDownloadingCatalog(catalog);
	}

	public void didFailToPurchaseProduct(StoreProduct product, StorePoints points, int error) {
		// The product being purchased is captured before the reset, and observers get it rather
		// than the product argument.
		StoreProduct lastProduct = mProductToPurchase;

		// State is reset before observers are notified, so an observer can start a new purchase
		// from its callback.
		mProductToPurchase = null;
		mPricingProduct = null;
		mPurchasingProduct = false;

		synchronized (mObservers) {
			// Observers are iterated over a copy so that one adding itself during the callback
			// does not break the loop.
			ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
			for (StoreObserver observer : observers) {
				observer.storeDidFailToPurchaseProductWithError(this, lastProduct, points, error);
			}
		}
	}
}
