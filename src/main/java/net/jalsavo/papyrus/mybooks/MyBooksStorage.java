/*
 * Keeps the local book library for one account identifier. It holds a map of items plus a download
 * queue, a sync queue and a list of tracking records, and the three lists are written as files
 * under the base path. Instances are shared per identifier through a static, reference-counted
 * registry, and each registers as observer of the matching store, cloud and tracker, whose
 * callbacks move the work on. Downloads run one item at a time: purchase info is checked, the
 * store fetches the file, it is unzipped in the background, and the item finishes on the main
 * thread. Cloud sync also takes one item at a time through location, then marks, then reading
 * steps, merging local edits over server data, while repeating timers restart stalled queues and a
 * signed date file guards expiring items.
 */
package net.jalsavo.papyrus.mybooks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.StoreToken;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.tracker.TrackRecord;

/**
 * Most of the observer methods below have empty bodies. Work happens only in the download,
 * purchase-info, item-list, location, marks, reading-steps and current-date callbacks, which all
 * map a cloud or store item back to a local one through getItemForIdentifier.
 */
public class MyBooksStorage extends BKSingleInstance implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver {
    /**
     * Receives every outcome this storage reports, each call guarded by a null check on the single
     * delegate. Error ints are passed through from the store or cloud, or set here: 404 when
     * purchase info is still missing, 206 when the cellular prompt is declined, and HTTP 304 when
     * a newer local reading location is kept.
     */
    public interface Delegate {
        public void myBooksStorageWillStartDownloadItem(MyBooksStorage storage, MyBooksItem item, long fileSize);
        public void myBooksStorageDidFinishDownloadItem(MyBooksStorage storage, MyBooksItem item);
        public void myBooksStorageDidReceivePortionOfItem(MyBooksStorage storage, MyBooksItem item, long received);
        public void myBooksStorageDidFailToDownloadItemWithError(MyBooksStorage storage, MyBooksItem item, int error);
        public void myBooksStorageDidFinishSyncToCloud(MyBooksStorage storage);
        public void myBooksStorageDidFailToSyncToCloudWithError(MyBooksStorage storage, int error);
        public void myBooksStorageDidSyncReadingStepsForItem(MyBooksStorage storage, MyBooksItem item);
        public void myBooksStorageDidFailToSyncReadingStepsForItemWithError(MyBooksStorage storage, MyBooksItem item, int error);
        public void myBooksStorageDidSyncMarksForItem(MyBooksStorage storage, MyBooksItem item);
        public void myBooksStorageDidFailToSyncMarksForItemWithError(MyBooksStorage storage, MyBooksItem item, int error);
        public void myBooksStorageDidUpdateLocationForItem(MyBooksStorage storage, MyBooksItem item, String episode);
        public void myBooksStorageDidFailToUpdateLocationForItemWithError(MyBooksStorage storage, MyBooksItem item, String episode, int error);
        public void myBooksStorageDidSaveLocationForItem(MyBooksStorage storage, MyBooksItem item, String episode);
        public void myBooksStorageDidFailToSaveLocationForItemWithError(MyBooksStorage storage, MyBooksItem item, String episode, int error);
        public void myBooksStorageDidDiscardExpiryItems(MyBooksStorage storage);
    }

    /**
     * Registry key used when the identifier is null, so the default storage and the named ones
     * share one map.
     */
    private static final String MAIN_IDENTIFIER = "__MAIN__";
    /**
     * Created on the first lookup. didRelease removes entries while holding this map's lock.
     */
    private static HashMap<String, MyBooksStorage> sMainStorages;

    protected MainStore mMainStore;
    protected MainCloud mMainCloud;
    protected MainTracker mMainTracker;
    private Delegate mDelegate;
    private String mBasePath;
    private String mIdentifier;
    /**
     * Maps identifier to item. getItemForIdentifier fills it lazily, so any lookup, including one
     * from a cloud or store callback, adds an entry.
     */
    protected HashMap<String, MyBooksItem> mItemDict;
    /**
     * Ordered queue where index 0 is the next or current download. Entries leave it only when
     * their download finishes or fails, and it is saved to downloads.xml as identifiers.
     */
    protected ArrayList<MyBooksItem> mDownloadQueue;
    /**
     * Non-null from the moment the queue head is picked, including the purchase-info lookup before
     * the transfer, until finish, failure or cancel. The timer and the add methods start new work
     * only while it is null.
     */
    private MyBooksItem mDownloadingItem;
    protected Timer mDownloadTimer;
    /**
     * Ordered sync queue, saved to synclist.xml. An item leaves it only after its reading-steps
     * step finishes.
     */
    protected ArrayList<MyBooksItem> mSyncQueue;
    /**
     * Item currently moving through the location, marks and steps chain. The cloud callbacks
     * compare against it by reference to decide whether to advance the chain.
     */
    private MyBooksItem mSyncingItem;
    protected Timer mSyncTimer;
    /**
     * Tracking records waiting to be handed to the tracker on the next track timer tick that finds
     * the network reachable.
     */
    protected ArrayList<TrackRecord> mTrackList;
    protected Timer mTrackTimer;
    /**
     * Set by syncToCloud. Cleared once the "mark" filtered list has been queued, or when a list
     * request fails.
     */
    protected boolean mWaitingItemsToSync;
    /**
     * True from syncToCloud until the delegate is told the whole sync finished or failed.
     */
    private boolean mSyncingCloud;
    /**
     * Item waiting for the answer to the cellular warning. While it is non-null a prompt is
     * already on screen, so further requests only replace this item instead of opening a second
     * dialog.
     */
    protected MyBooksItem mItemToPrompt;

    /**
     * Shorthand for the default storage. Each call takes a reference that must be balanced by one
     * releaseMainStorage call.
     */
    public static MyBooksStorage getMainStorage() {
        return getMainStorageForIdentifier(null);
    }

    /**
     * Returns the registered instance for the key, creating it on first use. A null identifier
     * uses the Books folder under the library directory, and any other identifier uses a folder of
     * that name, for example "kid" gives <library>/kid. Every call locks one reference, even when
     * the instance already exists.
     */
    public static MyBooksStorage getMainStorageForIdentifier(String identifier) {
        if (sMainStorages == null)
            sMainStorages = new HashMap<>();
        String key = identifier != null ? identifier : MAIN_IDENTIFIER;
        MyBooksStorage storage = sMainStorages.get(key);
        if (storage == null) {
            String basePath = BaseKit.getPathForLibraryDirectory();
            String booksPath = BKString.getStringByAppendingPathComponent(basePath, "Books");
            String path = identifier != null ? BKString.getStringByAppendingPathComponent(basePath, identifier) : booksPath;
            storage = new MyBooksStorage(path, identifier);
            sMainStorages.put(key, storage);
        }
        // Taken on both the create and the reuse path, so callers get the same count bookkeeping
        // either way.
        storage.lockRef();
        return storage;
    }

    /**
     * Gives back one reference taken by getMainStorage or getMainStorageForIdentifier.
     */
    public static void releaseMainStorage(MyBooksStorage storage) {
        storage.unlockRef();
    }

    /**
     * Order matters here. The directory must exist before lists are saved, the item map must exist
     * before the lists load because loading goes through getItemForIdentifier, and all lists must
     * be loaded before the timers start, because the timer handlers read them.
     */
    public MyBooksStorage(String basePath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        // Creates the base directory when it is absent, so the list files and the date file have
        // somewhere to go.
        if (!BKFileManager.directoryExistsAtPath(basePath))
            BKFileManager.createDirectoryAtPath(basePath, true);

        // MainStore, MainCloud, MainTracker 등 중요 객체 접근
        mMainStore = MainStore.getMainStoreForIdentifier(identifier);
        mMainCloud = MainCloud.getMainCloudForIdentifier(identifier);
        mMainTracker = MainTracker.getMainTrackerForIdentifier(identifier);
        // From here on, store, cloud and tracker callbacks arrive at this object, including
        // replies to requests that other objects start.
        mMainStore.addObserver(this);
        mMainCloud.addObserver(this);
        mMainTracker.addObserver(this);

        // 데이타 리스트 로딩
        mItemDict = new HashMap<>();
        // Each load calls getItemForIdentifier, which writes into mItemDict, so the map is created
        // just above.
        loadDownloadList();
        loadSyncList();
        loadTrackList();

        // 타이머 시작
        startDownloadTimer();
        startSyncTimer();
        startTrackTimer();
    }

    /**
     * Undoes the constructor. Timers stop first so no tick runs afterwards, observers detach, the
     * shared store, cloud and tracker references taken in the constructor are released, and the
     * registry entry is dropped, so the next lookup builds a fresh instance. The queues are not
     * written to disk here.
     */
    @Override
    public void didRelease() {
        super.didRelease();

        stopDownloadTimer();
        stopSyncTimer();
        stopTrackTimer();

        mMainStore.removeObserver(this);
        mMainCloud.removeObserver(this);
        mMainTracker.removeObserver(this);

        MainStore.releaseMainStore(mMainStore);
        MainCloud.releaseMainCloud(mMainCloud);
        MainTracker.releaseMainTracker(mMainTracker);

        // Uses the same null-to-MAIN_IDENTIFIER key rule as getMainStorageForIdentifier, so the
        // entry removed is the one that was added.
        synchronized (sMainStorages) {
            String key = mIdentifier != null ? mIdentifier : MAIN_IDENTIFIER;
            sMainStorages.remove(key);
        }
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /*
     * 다운로드 타이머 :
     * 다운로드 => 완료
     */

    private void startDownloadTimer() {
        // Repeats every 10000 ms and delivers to a handler on the main looper, so
        // handleDownloadTimer runs on the main thread together with the store callbacks. The null
        // check skips a tick already queued when stopDownloadTimer runs.
        mDownloadTimer = TimerUtils.createScheduledTimer(10000, true, true, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mDownloadTimer != null) {
                    handleDownloadTimer();
                }
            }
        });
    }

    /**
     * Null-safe because the cellular prompt stops this timer and didClickButtonAtIndex starts it
     * again, so it may already be stopped.
     */
    private void stopDownloadTimer() {
        if (mDownloadTimer != null)
            mDownloadTimer.cancel();
        mDownloadTimer = null;
    }

    private void handleDownloadTimer() {
        // A tick starts work only when nothing is downloading and the network is up, and not on
        // cellular unless it is allowed. After a failure or a lost connection, the queue resumes
        // within one timer period.
        if (mDownloadingItem == null) {
            // Example: on Wi-Fi this proceeds. On cellular with permission off, the tick does
            // nothing, and the queue waits until Wi-Fi or permission returns.
            if (BKNetwork.isNetworkReachable() && !(BKNetwork.isCellularNetwork() && !BKNetwork.isCellularNetworkAllowed()))
                downloadFirstItemInDownloadQueue();
        }
    }

    private void startSyncTimer() {
        // Same 10000 ms main-looper schedule as the download timer. Sync has no cellular gate.
        mSyncTimer = TimerUtils.createScheduledTimer(10000, true, true, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mSyncTimer != null) {
                    handleSyncTimer();
                }
            }
        });
    }

    private void stopSyncTimer() {
        mSyncTimer.cancel();
        mSyncTimer = null;
    }

    /**
     * Retries the queue whenever no item is syncing. After a failed reading-steps step clears
     * mSyncingItem, the item still at the front is tried again on the next tick.
     */
    private void handleSyncTimer() {
        if (mSyncingItem == null) {
            if (BKNetwork.isNetworkReachable())
                syncFirstItemInSyncQueue();
        }
    }

    /**
     * Sums each item's cached size, which updateStorageSize refreshes after a download and in
     * refreshItemPaths. An empty library gives 0.
     */
    public long getStorageSize() {
        long size = 0L;
        for (MyBooksItem item : mItemDict.values()) {
            size += item.getStorageSize();
        }
        return size;
    }

    public MyBooksItem getDownloadingItem() {
        return mDownloadingItem;
    }

    public MyBooksItem getSyncingItem() {
        return mSyncingItem;
    }

    /**
     * Returns a new list, so changes to it do not touch mItemDict. The order follows the HashMap
     * and is not stable.
     */
    public ArrayList<MyBooksItem> getItems() {
        return new ArrayList<>(mItemDict.values());
    }

    /**
     * Never returns null. An unknown identifier gets a new item under mBasePath that is registered
     * in the map, so every caller shares one object per identifier for reference comparisons.
     */
    public MyBooksItem getItemForIdentifier(String identifier) {
        MyBooksItem item = mItemDict.get(identifier);
        if (item == null) {
            item = new MyBooksItem(identifier, mBasePath, mMainStore);
            mItemDict.put(identifier, item);
        }
        return item;
    }

    /**
     * Duplicates are not queued twice, but the method still tries to start the queue. With the
     * network up and nothing downloading, it either starts the head or, on cellular without
     * permission, shows the warning numbered 1001 and keeps the item queued until the answer.
     */
    public void addItemToDownloadQueue(MyBooksItem item) {
        /*
         * 다운로드 큐에 아이템 추가
         */
        if (!mDownloadQueue.contains(item)) {
            // The size starts at Long.MAX_VALUE and received at 0 until storeWillStartDownloadItem
            // reports the expected length, so any received/size ratio reads as about zero
            // meanwhile.
            item.setFileSize(Long.MAX_VALUE);
            item.setReceivedSize(0L);
            mDownloadQueue.add(item);
        }

        if (BKNetwork.isNetworkReachable()) {
            if (mDownloadingItem == null) {
                if (BKNetwork.isCellularNetwork() && !BKNetwork.isCellularNetworkAllowed()) {
                    // Only the first request opens the dialog. It also stops the download timer,
                    // so a tick cannot start the download behind the prompt.
                    if (mItemToPrompt == null) {
                        String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_003, "별도의 데이터 이용료가 부과될 수 있습니다.");
                        // Buttons map to indices for didClickButtonAtIndex: the cancel title is
                        // index 0 and the OK title is index 1. The trailing null ends the list of
                        // other titles.
                        promptMessageWithNumber(1001,
                            BKResources.getLocalizedString(AppResourceIds.string.alert_warning, "경고"),
                            message,
                            BKResources.getLocalizedString(AppResourceIds.string.label_later, "나중에"),
                            BKResources.getLocalizedString(AppResourceIds.string.label_ok, "확인"),
                            null);
                        stopDownloadTimer();
                    }
                    // Set even when a prompt is already open, so a decline fails the most recently
                    // requested item.
                    mItemToPrompt = item;
                    return;
                }
                downloadFirstItemInDownloadQueue();
            }
        }
    }

    /**
     * Preempts any running download. Example: queue [A, B] with A downloading and C requested: A
     * is moved to the front and cancelled, then C is inserted at index 0, giving [C, A, B], and C
     * starts. If C is A itself, A ends up at the front again and restarts.
     */
    public void downloadItemImmediately(MyBooksItem item) {
        /*
         * 다운로드 큐에 아이템 추가 + 즉시 다운로드
         */
        if (mDownloadingItem != null) {
            mDownloadQueue.remove(mDownloadingItem);
            mDownloadQueue.add(0, mDownloadingItem);
            cancelDownloading();
        }

        // Sizes are reset even for an item already queued, since it restarts from scratch.
        item.setFileSize(Long.MAX_VALUE);
        item.setReceivedSize(0L);

        // Removed and reinserted so the item sits at index 0 only once.
        if (mDownloadQueue.contains(item))
            mDownloadQueue.remove(item);
        mDownloadQueue.add(0, item);

        if (BKNetwork.isNetworkReachable()) {
            // No mDownloadingItem check is needed here because any running download was cancelled
            // above.
            if (BKNetwork.isCellularNetwork() && !BKNetwork.isCellularNetworkAllowed()) {
                // 셀룰러 네트워크 확인
                if (mItemToPrompt == null) {
                    String message = BKResources.getLocalizedString(AppResourceIds.string.msg_network_003, "별도의 데이터 이용료가 부과될 수 있습니다.");
                    promptMessageWithNumber(1001, BKResources.getLocalizedString(AppResourceIds.string.alert_warning, "경고"), message,
                        BKResources.getLocalizedString(AppResourceIds.string.label_later, "나중에"),
                        BKResources.getLocalizedString(AppResourceIds.string.label_ok, "확인"),
                        null);
                    stopDownloadTimer();
                }
                mItemToPrompt = item;
                return;
            }
            downloadFirstItemInDownloadQueue();
        }
    }

    /**
     * Looks up the store item, the purchased product that contains it (possibly null), and that
     * product's purchase info, then asks the store to fetch into the cache path. The type is read
     * from mDownloadingItem, and every caller here passes that same item.
     */
    private void downloadItem(MyBooksItem item) {
        StoreItem storeItem = mMainStore.getItemForIdentifier(item.getIdentifier());
        StoreProduct purchasedProduct = mMainStore.getPurchasedProductContainsItem(storeItem);
        PurchaseInfo purchaseInfo = purchasedProduct != null ? mMainStore.getPurchaseInfoForProduct(purchasedProduct) : null;
        String destPath = getPathForDownloadItem(item);
        mMainStore.downloadItem(storeItem, mDownloadingItem.getType(), destPath, purchasedProduct, purchaseInfo);
    }

    /**
     * Sets mDownloadingItem to the head before any asynchronous step, so the timer and the add
     * methods do not start a second download. There are three paths. With purchase info present,
     * the download starts. When logged in and the cloud knows the item, the cloud is asked and the
     * flow continues in the purchase-info callbacks. Otherwise the store refreshes purchases and
     * checks once more. An empty queue does nothing.
     */
    private void downloadFirstItemInDownloadQueue() {
        if (mDownloadQueue.size() > 0) {
            mDownloadingItem = mDownloadQueue.get(0);
            if (!hasPurchaseInfoForItem(mDownloadingItem)) {
                if (mMainCloud.isLoggedIn()) {
                    CloudItem cloudItem = mMainCloud.getItemForIdentifier(mDownloadingItem.getIdentifier());
                    if (cloudItem != null) {
                        mMainCloud.inquirePurchaseInfoForItem(cloudItem);
                        return;
                    }
                }
                // The purchase check runs again after the refresh. If it still fails, the head
                // fails with 404 and leaves the queue.
                mMainStore.queryProductListForPurchases(new RunBlock() {
                    @Override
                    public void run(Object data) {
                        if (hasPurchaseInfoForItem(mDownloadingItem))
                            downloadItem(mDownloadingItem);
                        else
                            didFailToDownloadItem(mDownloadingItem, 404);
                    }
                });
                return;
            }
            downloadItem(mDownloadingItem);
        }
    }

    /**
     * Runs on the main thread after unzipping. The queue entry is removed and saved, and the
     * unzipping flag and download slot are cleared before the delegate hears of it, so the
     * delegate sees an idle storage. Marks, size and the stored item are then refreshed, and the
     * next head starts if the network is reachable.
     */
    private void didFinishDownloadItem(MyBooksItem item) {
        if (containsItemInDownloadQueue(item)) {
            removeItemInDownloadQueue(item);
            saveDownloadList();
        }

        item.setUnzippingFile(false);
        mDownloadingItem = null;

        item.updateMarks();

        // 아이템 하드 사용량 업데이트.
        item.updateStorageSize();

        item.synchronize();

        item.setDownloadDate(new Date());

        // The "download" action is recorded only for items the cloud item list contains.
        if (canItemSyncToCloud(item))
            recordActionForItem("download", item);

        if (mDelegate != null)
            mDelegate.myBooksStorageDidFinishDownloadItem(this, item);

        if (BKNetwork.isNetworkReachable())
            downloadFirstItemInDownloadQueue();
    }

    /**
     * A failed item is taken out of the queue and saved, so it is not retried by itself. The next
     * queued item starts on a later timer tick, within one 10000 ms period, since nothing is
     * started here.
     */
    private void didFailToDownloadItem(MyBooksItem item, int error) {
        if (containsItemInDownloadQueue(item)) {
            removeItemInDownloadQueue(item);
            saveDownloadList();
        }

        mDownloadingItem = null;
        if (mDelegate != null)
            mDelegate.myBooksStorageDidFailToDownloadItemWithError(this, item, error);
    }

    /**
     * Requires mDownloadingItem to be non-null, and both callers here check that first. The item
     * stays in the queue, so it will be downloaded again later.
     */
    public void cancelDownloading() {
        StoreItem item = mMainStore.getItemForIdentifier(mDownloadingItem.getIdentifier());
        mMainStore.cancelDownloadingItem(item);
        mDownloadingItem = null;
    }

    /**
     * Duplicates are ignored. Unlike downloads, there is no cellular check, and sync starts at
     * once if the network is reachable and nothing is syncing.
     */
    public void addItemToSyncQueue(MyBooksItem item) {
        if (!mSyncQueue.contains(item))
            mSyncQueue.add(item);

        if (BKNetwork.isNetworkReachable()) {
            if (mSyncingItem == null)
                syncFirstItemInSyncQueue();
        }
    }

    /**
     * Same preemption as downloadItemImmediately: the running item goes back to the front and its
     * cloud requests are cancelled, then the given item is placed ahead of it at index 0.
     */
    public void syncItemImmediately(MyBooksItem item) {
        if (mSyncingItem != null) {
            mSyncQueue.remove(mSyncingItem);
            mSyncQueue.add(0, mSyncingItem);
            cancelSyncing();
        }

        if (mSyncQueue.contains(item))
            mSyncQueue.remove(item);
        mSyncQueue.add(0, item);

        if (BKNetwork.isNetworkReachable())
            syncFirstItemInSyncQueue();
    }

    /**
     * Picks the first queued item the cloud item list contains and asks for its main location
     * (episode null). The location callback starts marks, marks start reading steps, and the steps
     * step removes the item. Example: queue [X, Y] where only Y is known to the cloud: Y syncs and
     * X stays queued. If none is known, mSyncingItem stays null.
     */
    private void syncFirstItemInSyncQueue() {
        for (MyBooksItem item : mSyncQueue) {
            if (canItemSyncToCloud(item)) {
                updateLocationForItem(item, null);
                mSyncingItem = item;
                break;
            }
        }
    }

    /**
     * A null episode means the item's main location, which is the form the sync chain uses.
     * Replies arrive in cloudDidInquireRecentLocationForItem or its failure callback.
     */
    public void updateLocationForItem(MyBooksItem item, String episode) {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());
        mMainCloud.inquireRecentLocationForItem(cloudItem, episode);
    }

    /**
     * Sends the location stored locally for the episode, with the item's volume. The result
     * arrives in the save-location callbacks.
     */
    public void saveLocationForItem(MyBooksItem item, String episode) {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());
        long location = item.getRecentLocationForEpisode(episode);
        mMainCloud.saveRecentLocationForItem(location, item.getVolume(), cloudItem, episode);
    }

    /**
     * ensureSyncStepsValid runs before the version is read, so the request carries the version of
     * the current sync baseline. The server answers with steps or a 304 failure.
     */
    public void syncReadingStepsForItem(MyBooksItem item) {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());
        item.ensureSyncStepsValid();
        mMainCloud.inquireReadingStepsForItem(cloudItem, item.getVersionOfSyncSteps());
    }

    /**
     * Same pattern as syncReadingStepsForItem, for marks and their baseline version.
     */
    public void syncMarksForItem(MyBooksItem item) {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());
        item.ensureSyncMarksValid();
        mMainCloud.inquireMarksForItem(cloudItem, item.getVersionOfSyncMarks());
    }

    /**
     * Requires mSyncingItem to be non-null. It cancels every pending cloud request for the item,
     * and the item stays in the sync queue.
     */
    public void cancelSyncing() {
        CloudItem item = mMainCloud.getItemForIdentifier(mSyncingItem.getIdentifier());
        mMainCloud.cancelRequestsForItem(item);
        mSyncingItem = null;
    }

    /**
     * Step 1 of a full sync. A version of 0 means no item list has been fetched yet, so the full
     * list comes first. Otherwise the request goes straight to the "mark" filtered list. The flags
     * are set after sending, and the list callbacks check them.
     */
    public void syncToCloud() {
        if (mMainCloud.getVersionOfItemList() == 0)
            mMainCloud.inquireItemList();
        else
            mMainCloud.inquireItemListWithFilter("mark");
        mWaitingItemsToSync = true;
        mSyncingCloud = true;
    }

    /**
     * Writes the queue to synclist.xml. The remove and add methods only change memory.
     */
    public void saveSyncQueue() {
        saveSyncList();
    }

    /**
     * Writes the queue to downloads.xml.
     */
    public void saveDownloadQueue() {
        saveDownloadList();
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Compares by reference, which works because getItemForIdentifier hands out one object per
     * identifier while it stays in mItemDict.
     */
    public boolean isDownloadingItem(MyBooksItem item) {
        return mDownloadingItem == item;
    }

    public boolean isSyncingItem(MyBooksItem item) {
        return mSyncingItem == item;
    }

    public boolean isSyncingCloud() {
        return mSyncingCloud;
    }

    public boolean isDownloadQueueEmpty() {
        return mDownloadQueue.size() == 0;
    }

    public boolean isSyncQueueEmpty() {
        return mSyncQueue.size() == 0;
    }

    public boolean containsItemInDownloadQueue(MyBooksItem item) {
        return mDownloadQueue.contains(item);
    }

    public boolean containsItemInSyncQueue(MyBooksItem item) {
        return mSyncQueue.contains(item);
    }

    /**
     * Changes memory only. Callers that need it on disk call saveDownloadList.
     */
    public void removeItemInDownloadQueue(MyBooksItem item) {
        mDownloadQueue.remove(item);
    }

    public void removeItemInSyncQueue(MyBooksItem item) {
        mSyncQueue.remove(item);
    }

    /**
     * Memory only. resetItems saves the empty list right after.
     */
    public void removeAllItemsInDownloadQueue() {
        mDownloadQueue.clear();
    }

    public void removeAllItemsInSyncQueue()
    {
        mSyncQueue.clear();
    }

    /**
     * True when the cloud's item list has an entry for this identifier. The sync queue and
     * download bookkeeping use this to skip items the cloud does not know.
     */
    public boolean canItemSyncToCloud(MyBooksItem item) {
        return mMainCloud.getItemForIdentifier(item.getIdentifier()) != null;
    }

    /**
     * True only for a downloaded book whose store version is known and differs. Example: local
     * "1.0" with store "1.1" gives true. A missing store item or a null store version gives false.
     */
    public boolean canUpdateItem(MyBooksItem item) {
        StoreItem storeItem = mMainStore.getItemForIdentifier(item.getIdentifier());
        String storeVersion = storeItem != null ? storeItem.getVersion() : null;
        return item.hasValidBook() && storeVersion != null && !storeVersion.equals(item.getVersion());
    }

    /**
     * A cloud copy that has not expired allows restore. Otherwise only a local "normal" item that
     * has not expired qualifies.
     */
    public boolean canRestoreItem(MyBooksItem item) {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());
        if (cloudItem != null && !cloudItem.expired())
            return true;
        return item.getType().equals("normal") && !item.expired();
    }

    public boolean canOpenItem(MyBooksItem item) {
        if (item.hasValidBook())
            return true;
        return false;
    }

    private void startTrackTimer() {
        // Repeats every 15000 ms on the main looper. The null check skips a tick left over after
        // stopTrackTimer.
        mTrackTimer = TimerUtils.createScheduledTimer(15000, true, true, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mTrackTimer != null) {
                    handleTrackTimer();
                }
            }
        });
    }

    private void stopTrackTimer() {
        mTrackTimer.cancel();
        mTrackTimer = null;
    }

    private void handleTrackTimer() {
        if (BKNetwork.isNetworkReachable())
            processTrackList();
    }

    /**
     * Copies the list before clearing it, because the tracker receives the copy while the field is
     * emptied and saved. Once handed over, the batch is no longer kept here. An empty list sends
     * nothing.
     */
    private void processTrackList() {
        if (mTrackList.size() > 0) {
            ArrayList<TrackRecord> tracks = new ArrayList<>(mTrackList);
            mMainTracker.saveTrackList(tracks);
            mTrackList.clear();
            saveTrackList();
        }
    }

    /**
     * Appends in memory only. The next track timer tick with the network up hands it to the
     * tracker.
     */
    public void saveTrackRecord(TrackRecord record) {
        mTrackList.add(record);
    }

    /**
     * Tracker results are ignored, because processTrackList has already dropped the batch.
     */
    @Override
    public void trackerDidFailToSaveTrackListWithError(MainTracker tracker, ArrayList<TrackRecord> tracks, int error) {
        // nop
    }

    @Override
    public void trackerDidSaveTrackList(MainTracker tracker, ArrayList<TrackRecord> tracks) {
        // nop
    }

    @Override
    public void trackerDidReceiveUserStats(MainTracker tracker, HashMap<String, Object> stats, String period) {
        // nop
    }

    @Override
    public void trackerDidFailToReceiveUserStatsForPeriod(MainTracker tracker, String period, int error) {
        // nop
    }

    /**
     * Builds a non-cancelable alert whose buttons report indices to didClickButtonAtIndex along
     * with the number. Cancel is 0. The first other title is 1 when a cancel exists, else 0. Later
     * titles follow. Example: cancel "later" with others ["OK", null]: titleCount is 1, OK is the
     * positive button with index 1, and no neutral button or list is shown.
     */
    public void promptMessageWithNumber(int number, String title, String message, String cancelButtonTitle, String ... otherButtonTitles) {
        BKViewController controller = BKViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(controller);

        builder.setTitle(title);
        builder.setMessage(BKString.getStringByUnescapingNewline(message));
        if (otherButtonTitles != null && otherButtonTitles.length > 0) {
            // The index is captured before the listener is created, so it reflects whether a
            // cancel button exists.
            int buttonIndex = cancelButtonTitle != null ? 1 : 0;
            builder.setPositiveButton(otherButtonTitles[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    didClickButtonAtIndex(buttonIndex, number);
                    dialog.dismiss();
                }
            });
        }

        if (cancelButtonTitle != null) {
            builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    didClickButtonAtIndex(0, number);
                    dialog.dismiss();
                }
            });
        }

        // AlertDialog.Builder keeps one neutral button, so three or more other titles put the ones
        // after the first in a list under the message. A null ends the titles, as callers pass them.
        int titleCount = 0;
        // Counts titles up to the first null or the array end. Example: ["A", "B", null] gives 2.
        while (otherButtonTitles != null && titleCount < otherButtonTitles.length && otherButtonTitles[titleCount] != null) {
            titleCount++;
        }
        // Always created, so the click listener below can be attached unconditionally. It is shown
        // only when set as the dialog view for more than two titles.
        final ListView extraButtonList = new ListView(controller);
        if (titleCount > 2) {
            // Example: others ["A", "B", "C"] with a cancel: B and C go in the list, and tapping C
            // (position 1) reports index 2 + 1 = 3.
            extraButtonList.setAdapter(new ArrayAdapter<String>(controller, android.R.layout.simple_list_item_1, Arrays.copyOfRange(otherButtonTitles, 1, titleCount)));
            builder.setView(extraButtonList);
        } else if (otherButtonTitles != null) {
            // Runs at most once here, since titleCount is at most 2 in this branch. Example:
            // ["OK", "More"] with a cancel makes "More" the neutral button with index 2.
            for (int i = 1; i < titleCount; i++) {
                final int buttonIndex = i + (cancelButtonTitle != null ? 1 : 0);
                builder.setNeutralButton(otherButtonTitles[i], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        didClickButtonAtIndex(buttonIndex, number);
                        dialog.dismiss();
                    }
                });
            }
        }

        final Dialog dialog = builder.create();
        extraButtonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The offset matches the neutral-button numbering: the first list row gets 2 with
                // a cancel button, else 1.
                didClickButtonAtIndex(((cancelButtonTitle != null) ? 2 : 1) + position, number);
                dialog.dismiss();
            }
        });
        // Back and outside touches cannot close the dialog, so the prompt's state is settled only
        // by a button.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void didClickButtonAtIndex(int index, int number) {
        // Prompt 1001 is the cellular-data warning, with "later" as cancel (index 0) and "OK" as
        // index 1. OK allows cellular use, resumes the queue and restarts the download timer that
        // the prompt stopped. Any other answer fails the pending item with 206 and also restarts
        // the download timer.
        if (number == 1001) {
            if (index == 1) {
                BKNetwork.setAllowCellularNetwork(true);
                downloadFirstItemInDownloadQueue();
                startDownloadTimer();
            } else {
                didFailToDownloadItem(mItemToPrompt, 206);
                startDownloadTimer();
            }
            // Clearing it lets the next cellular request show a fresh prompt.
            mItemToPrompt = null;
        }
    }

    /**
     * Rebuilds the queue in saved order from identifiers. Items that already have a valid book are
     * skipped, so a download that finished before the list was saved is not fetched again.
     */
    private void loadDownloadList() {
        ArrayList<String> list = BKArrayList.getArrayWithContentsOfFile(getPathForDownloadList());
        mDownloadQueue = new ArrayList<>();
        for (String identifier : list) {
            MyBooksItem item = getItemForIdentifier(identifier);
            if (!item.hasValidBook())
                mDownloadQueue.add(item);
        }
    }

    /**
     * Writes identifiers only, in queue order. Items are rebuilt through getItemForIdentifier on
     * load.
     */
    private void saveDownloadList() {
        ArrayList<String> list = new ArrayList<>();
        for (MyBooksItem item : mDownloadQueue) {
            list.add(item.getIdentifier());
        }
        BKArrayList.writeArrayToFile(list, getPathForDownloadList());
    }

    /**
     * Unlike the download list, nothing is filtered. Every saved identifier is queued again.
     */
    private void loadSyncList() {
        ArrayList<String> list = BKArrayList.getArrayWithContentsOfFile(getPathForSyncList());
        mSyncQueue = new ArrayList<>();
        for (String identifier : list) {
            MyBooksItem item = getItemForIdentifier(identifier);
            mSyncQueue.add(item);
        }
    }

    private void saveSyncList() {
        ArrayList<String> list = new ArrayList<>();
        for (MyBooksItem item : mSyncQueue) {
            list.add(item.getIdentifier());
        }
        BKArrayList.writeArrayToFile(list, getPathForSyncList());
    }

    /**
     * Reads each record by the same keys saveTrackList writes. The duration, location and volume
     * numbers default to 0 when missing.
     */
    private void loadTrackList() {
        ArrayList<HashMap> list = BKArrayList.getArrayWithContentsOfFile(getPathForTrackList());
        mTrackList = new ArrayList<>();
        for (HashMap map : list) {
            TrackRecord record = new TrackRecord();
            record.setUser(BKHashMap.getStringForKey(map, "user"));
            record.setItem(BKHashMap.getStringForKey(map, "item"));
            record.setProduct(BKHashMap.getStringForKey(map, "product"));
            record.setPoints(BKHashMap.getStringForKey(map, "points"));
            record.setDate(BKHashMap.getDateForKey(map, "date"));
            record.setDuration(BKHashMap.getNumberForKey(map, "duration", 0).longValue());
            record.setLocation(BKHashMap.getNumberForKey(map, "location", 0).longValue());
            record.setVolume(BKHashMap.getNumberForKey(map, "volume", 0).longValue());

            mTrackList.add(record);
        }
    }

    /**
     * The keys must stay in step with loadTrackList, or saved fields are read back as null or 0.
     */
    private void saveTrackList() {
        ArrayList<HashMap> list = new ArrayList<>();
        for (TrackRecord record : mTrackList) {
            HashMap map = new HashMap();
            map.put("user", record.getUser());
            map.put("item", record.getItem());
            map.put("product", record.getProduct());
            map.put("points", record.getPoints());
            map.put("date", record.getDate());
            map.put("duration", record.getDuration());
            map.put("location", record.getLocation());
            map.put("volume", record.getVolume());
            list.add(map);
        }
        BKArrayList.writeArrayToFile(list, getPathForTrackList());
    }

    /**
     * Returns the stamped date, or null when the file is missing, has no signature, its signature
     * does not match this device, or its modification time differs from the stamped date by more
     * than 1000 ms. Example: a stamp of 5000 ms with a file time of 5400 passes, while a file time
     * of 7000 differs by 2000 and gives null.
     */
    private Date loadWorkingDate() {
        // 작업 날짜 .datemark 파일로부터 읽기
        String path = getPathForWorkingDate();
        HashMap map = BKHashMap.getDictionaryWithContentsOfFile(path);
        if (map == null)
            return null;

        Date expectedDate = BKHashMap.getDateForKey(map, "date");
        String expectedHash = BKHashMap.getStringForKey(map, "signature");

        if (expectedHash == null)
            return null;

        // 해시 체크.
        String hashInput = BKDevice.getCurrentDevice().getUniqueIdentifier();
        // The signature ties the stamp to the device's unique identifier, so a file moved to
        // another device does not match.
        String hashString = getSignatureForWorkingDate(expectedDate, hashInput);
        if (!hashString.equals(expectedHash))
            return null;

        // 파일 수정 시간과 1초 이상 차이 체크.
        long lastModified = BKFileManager.getLastModifiedAtPath(path);
        // saveWorkingDate stamps the current time and writes at once, so a file written later than
        // its stamp shows a gap and is rejected.
        if (Math.abs(expectedDate.getTime() - lastModified) > 1000)
            return null;

        return expectedDate;
    }

    /**
     * The signature is built from the same date and device values that loadWorkingDate recomputes,
     * and the write sets the file time it later compares against.
     */
    private void saveWorkingDate(Date date) {
        // 작업 날짜를 .datemark 파일에 저장
        HashMap map = new HashMap();
        String uid = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String dateSignature = getSignatureForWorkingDate(date, uid);
        map.put("date", date);
        map.put("signature", dateSignature);
        BKHashMap.writeDictionaryToFile(map, getPathForWorkingDate());
    }

    /**
     * MD5 of the date in milliseconds, the unique identifier and the device type, joined as text.
     * Example: 5000 with identifier U and type T hashes "5000UT". Any change to the inputs changes
     * the hash.
     */
    private String getSignatureForWorkingDate(Date date, String uniqueIdentifier) {
        String deviceIdentifier = BKDevice.getCurrentDevice().getType();
        String signatureSrc = Long.toString(date.getTime()) + uniqueIdentifier + deviceIdentifier;
        return BKString.md5String(signatureSrc);
    }

    /**
     * Builds <cache>/Downloads/<identifier>.bxp, for example "b12" gives .../Downloads/b12.bxp.
     * storeDidFinishDownloadItem unzips from and deletes this same path, so both must agree.
     */
    private String getPathForDownloadItem(MyBooksItem item) {
        String downloadPath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Downloads");
        String filename = String.format("%s.bxp", item.getIdentifier());
        return BKString.getStringByAppendingPathComponent(downloadPath, filename);
    }

    /**
     * The download, sync and track lists and the date file all live beside each other in the base
     * path.
     */
    private String getPathForDownloadList() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "downloads.xml");
    }

    private String getPathForSyncList() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "synclist.xml");
    }

    private String getPathForTrackList() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "tracklist.xml");
    }

    private String getPathForWorkingDate() {
        return BKString.getStringByAppendingPathComponent(mBasePath, ".datemark");
    }

    @Override
    public void cloudDidFailToInquireAppListWithError(MainCloud cloud, int error) {
        // nop
    }

    @Override
    public void cloudDidFailToInquireAppListWithError(MainCloud cloud, String version, int error) {
        // nop
    }

    @Override
    public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> identifiers) {
        // nop
    }

    @Override
    public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> identifiers, String version) {
        // nop
    }

    /**
     * Step 1 finished: the full list is in, and the flow moves to the "mark" filtered list. The
     * items passed in are not used here.
     */
    @Override
    public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> items, int version) {
        if (mWaitingItemsToSync) {
            // 1. 리스트 구함 -> 변경된 마크 정보를 참조해야됨.
            mMainCloud.inquireItemListWithFilter("mark");
        }
    }

    /**
     * Step 2: each item in the "mark" list is queued (duplicates skipped) and starts syncing if
     * idle, then the queue is saved. The final check runs for any filter while a full sync is on.
     * An empty queue ends the sync at once. Otherwise didFinishSyncReadingStepsForItem ends it
     * when the queue drains.
     */
    @Override
    public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> items, String filter) {
        if (mWaitingItemsToSync && filter.equals("mark")) {
            // 2. 구해진 리스트를 sync queue에 넣는다.
            for (CloudItem cloudItem : items) {
                MyBooksItem item = getItemForIdentifier(cloudItem.getIdentifier());
                addItemToSyncQueue(item);
            }
            // 3. SyncQueue 저장.
            saveSyncQueue();
            mWaitingItemsToSync = false;
        }

        // 4. sync queue가 비었으면 didFinishSync 불러 끝냄.
        if (mSyncingCloud && isSyncQueueEmpty()) {
            mSyncingCloud = false;
            if (mDelegate != null)
                mDelegate.myBooksStorageDidFinishSyncToCloud(this);
        }
    }

    /**
     * Only matters during a full sync. HTTP 304 means the full list is unchanged, so the flow
     * still moves on to the "mark" list. Any other error ends the sync and reports the code.
     */
    @Override
    public void cloudDidFailToInquireItemListWithError(MainCloud cloud, int error) {
        if (mWaitingItemsToSync) {
            // 1. 리스트 구할 때 에러 : 만약 304이면 마크 정보에 대해서만 다시 불러온다.
            if (error == HttpURLConnection.HTTP_NOT_MODIFIED)
                mMainCloud.inquireItemListWithFilter("mark");
            else {
                mWaitingItemsToSync = false;
                mSyncingCloud = false;
                if (mDelegate != null)
                    mDelegate.myBooksStorageDidFailToSyncToCloudWithError(this, error);
            }
        }
    }

    /**
     * The string argument is compared with "mark", the filter used for step 2. A failure of any
     * other request leaves the sync running.
     */
    @Override
    public void cloudDidFailToInquireItemListWithError(MainCloud cloud, String version, int error) {
        // 2. 마크 관련 데이터를 받는 도중 에러 : 동기화를 중단한다.
        if (mWaitingItemsToSync && version.equals("mark")) {
            mWaitingItemsToSync = false;
            mSyncingCloud = false;
            if (mDelegate != null)
                mDelegate.myBooksStorageDidFailToSyncToCloudWithError(this, error);
        }
    }

    @Override
    public void cloudDidInquireDeviceList(MainCloud cloud, ArrayList<CloudDevice> devices) {
        // nop
    }

    @Override
    public void cloudDidFailToInquireDeviceListWithError(MainCloud cloud, int error) {
        // nop
    }

    @Override
    public void cloudDidInquireDevice(MainCloud cloud, CloudDevice device, String dbId) {
        // nop
    }

    @Override
    public void cloudDidFailToInquireDeviceWithError(MainCloud cloud, CloudDevice device, int error) {
        // nop
    }

    /**
     * Acts only when the reply matches the item now downloading. It loads the product's items into
     * the store and then downloads. The info object is not kept here, because downloadItem looks
     * purchase data up again from the store.
     */
    @Override
    public void cloudDidInquirePurchaseInfoForItem(MainCloud cloud, PurchaseInfo info, StoreProduct product, CloudItem item) {
        if (mDownloadingItem != null && mDownloadingItem.getIdentifier().equals(item.getIdentifier())) {
            ArrayList<StoreProduct> products = BKArrayList.getArrayWithObjects(new StoreProduct[]{product});
            mMainStore.queryItemListForProducts(products, new RunBlock() {
                @Override
                public void run(Object data) {
                    downloadItem(mDownloadingItem);
                }
            });
        }
    }

    @Override
    public void cloudDidFailToInquirePurchaseInfoForItemWithError(MainCloud cloud, CloudItem item, int error) {
        // A failed lookup for the current download fails that item with the cloud's error, which
        // removes it from the queue.
        if (mDownloadingItem != null && mDownloadingItem.getIdentifier().equals(item.getIdentifier()))
            didFailToDownloadItem(mDownloadingItem, error);
    }

    @Override
    public void cloudDidRecordActionForItem(MainCloud cloud, String action, CloudItem item) {
        // nop
    }

    @Override
    public void cloudDidFailToRecordActionForItemWithError(MainCloud cloud, String action, CloudItem item, int error) {
        // nop
    }

    /**
     * Merges local-source steps over the server's. If that changes anything, the merged map is
     * uploaded with the server version and the flow continues in the save callbacks. Otherwise the
     * server steps become both the sync baseline and the current steps. Example: server {a}, local
     * b marked "local", merged {a, b} is uploaded.
     */
    @Override
    public void cloudDidInquireReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> steps, CloudItem item, int version) {
        MyBooksItem localItem = getItemForIdentifier(item.getIdentifier());
        HashMap<String, PapyrusReadingStep> mergedSteps = getMergedReadingStepsForItemWithRemoteSteps(localItem, steps);
        if (!steps.equals(mergedSteps)) {
            mMainCloud.saveReadingStepsForItem(mergedSteps, item, version);
            return;
        }

        localItem.setSyncStepsWithVersion(steps, version);
        localItem.setReadingSteps(steps);

        localItem.synchronize();
        didFinishSyncReadingStepsForItem(localItem);
    }

    /**
     * HTTP 304 means the server has nothing newer than the baseline, so the merge runs against the
     * stored baseline instead. Local edits are uploaded, and no edits count as success. Other
     * errors fail the step and release the syncing item.
     */
    @Override
    public void cloudDidFailToInquireReadingStepsForItemWithError(MainCloud cloud, CloudItem item, int error) {
        MyBooksItem localItem = getItemForIdentifier(item.getIdentifier());
        if (error == HttpURLConnection.HTTP_NOT_MODIFIED) {
            HashMap<String, PapyrusReadingStep> mergedSteps = getMergedReadingStepsForItemWithRemoteSteps(localItem, localItem.getSyncSteps());
            if (!localItem.getSyncSteps().equals(mergedSteps)) {
                mMainCloud.saveReadingStepsForItem(mergedSteps, item, localItem.getVersionOfSyncSteps());
                return;
            }
            didFinishSyncReadingStepsForItem(localItem);
        } else {
            didFailToSyncReadingStepsForItemWithError(localItem, error);
        }
    }

    /**
     * The saved steps become the new baseline and current steps, with the version the server
     * returned.
     */
    @Override
    public void cloudDidSaveReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> steps, CloudItem item, int version) {
        MyBooksItem localItem = getItemForIdentifier(item.getIdentifier());
        localItem.setSyncStepsWithVersion(steps, version);
        localItem.setReadingSteps(steps);
        localItem.synchronize();
        didFinishSyncReadingStepsForItem(localItem);
    }

    @Override
    public void cloudDidFailToSaveReadingStepsForItemWithError(MainCloud cloud, HashMap<String, PapyrusReadingStep> steps, CloudItem item, int error) {
        MyBooksItem localItem = getItemForIdentifier(item.getIdentifier());
        didFailToSyncReadingStepsForItemWithError(localItem, error);
    }

    /**
     * For the syncing item's main location, marks start at once whatever the outcome below. A
     * local reading date later than the server's date keeps the local position and reports HTTP
     * 304 to the delegate. Otherwise the server location, volume and date are stored.
     */
    @Override
    public void cloudDidInquireRecentLocationForItem(MainCloud cloud, long location, long volume, Date date, CloudItem item, String episode) {
        MyBooksItem localItem = getItemForIdentifier(item.getIdentifier());
        if (localItem == mSyncingItem && episode == null)
            syncMarksForItem(mSyncingItem);
        Date lastReadingDate = localItem.getLastReadingDate();
        if (lastReadingDate != null && lastReadingDate.after(date)) {
            if (mDelegate != null)
                mDelegate.myBooksStorageDidFailToUpdateLocationForItemWithError(this, localItem, episode, HttpURLConnection.HTTP_NOT_MODIFIED);
        } else {
            localItem.setRecentLocationForEpisode(location, volume, episode, date);
            localItem.synchronize();

            if (mDelegate != null)
                mDelegate.myBooksStorageDidUpdateLocationForItem(this, localItem, episode);
        }
    }

    @Override
    public void cloudDidFailToInquireRecentLocationForItemWithError(MainCloud cloud, CloudItem item, String episode, int error) {
        MyBooksItem localItem = getItemForIdentifier(item.getIdentifier());
        // A failed main location still moves the syncing item on to marks, so one failed step
        // does not stop the rest.
        if (localItem == mSyncingItem && episode == null)
            syncMarksForItem(localItem);
        if (mDelegate != null)
            mDelegate.myBooksStorageDidFailToUpdateLocationForItemWithError(this, localItem, episode, error);
    }

    /**
     * The saved values are also written locally, so the item's episode location and the server
     * agree.
     */
    @Override
    public void cloudDidSaveRecentLocationForItem(MainCloud cloud, long location, long volume, Date date, CloudItem item, String episode) {
        MyBooksItem localItem = getItemForIdentifier(item.getIdentifier());
        localItem.setRecentLocationForEpisode(location, volume, episode, date);
        localItem.synchronize();
        if (mDelegate != null)
            mDelegate.myBooksStorageDidSaveLocationForItem(this, localItem, episode);
    }

    @Override
    public void cloudDidFailToSaveRecentLocationForItemWithError(MainCloud cloud, CloudItem item, String episode, int error) {
        MyBooksItem localItem = getItemForIdentifier(item.getIdentifier());
        if (mDelegate != null)
            mDelegate.myBooksStorageDidFailToSaveLocationForItemWithError(this, localItem, episode, error);
    }

    /**
     * Same merge-then-save pattern as reading steps. If local edits change the server list, the
     * merged marks are uploaded. Otherwise the server marks become baseline and current, and
     * updateMarks refreshes derived mark data before saving.
     */
    @Override
    public void cloudDidInquireMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> marks, CloudItem item, int version) {
        MyBooksItem localItem = getItemForIdentifier(item.getIdentifier());
        ArrayList<PapyrusMark> mergedMarks = getMergedMarksForItem(localItem, marks);
        if (!marks.equals(mergedMarks)) {
            mMainCloud.saveMarksForItem(mergedMarks, item, version);
            return;
        }

        localItem.setSyncMarks(marks, version);
        localItem.setMarks(marks);
        localItem.updateMarks();
        localItem.synchronize();
        didFinishSyncMarksForItem(localItem);
    }

    /**
     * On HTTP 304 the merge uses the stored baseline in place of server marks. A difference is
     * uploaded with the baseline version, and none counts as success. Other errors go to
     * didFailToSyncMarksForItem, which still moves on to reading steps.
     */
    @Override
    public void cloudDidFailToInquireMarksForItemWithError(MainCloud cloud, CloudItem item, int error) {
        MyBooksItem localItem = getItemForIdentifier(item.getIdentifier());
        if (error == HttpURLConnection.HTTP_NOT_MODIFIED) {
            ArrayList<PapyrusMark> mergedMarks = getMergedMarksForItem(localItem, localItem.getSyncMarks());
            if (!localItem.getSyncMarks().equals(mergedMarks)) {
                mMainCloud.saveMarksForItem(mergedMarks, item, localItem.getVersionOfSyncMarks());
                return;
            }

            didFinishSyncMarksForItem(localItem);
        } else {
            didFailToSyncMarksForItem(localItem, error);
        }
    }

    /**
     * The saved marks become baseline and current marks, with the version the server returned.
     */
    @Override
    public void cloudDidSaveMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> marks, CloudItem item, int version) {
        MyBooksItem localItem = getItemForIdentifier(item.getIdentifier());
        localItem.setSyncMarks(marks, version);
        localItem.setMarks(marks);
        localItem.synchronize();
        didFinishSyncMarksForItem(localItem);
    }

    @Override
    public void cloudDidFailToSaveMarksForItemWithError(MainCloud cloud, CloudItem item, int error) {
        MyBooksItem localItem = getItemForIdentifier(item.getIdentifier());
        didFailToSyncMarksForItem(localItem, error);
    }

    /**
     * Only "normal" items need a purchased product that contains them in the store. Any other type
     * counts as having purchase info.
     */
    private boolean hasPurchaseInfoForItem(MyBooksItem item) {
        if (item.getType().equals("normal")) {
            StoreItem storeItem = mMainStore.getItemForIdentifier(item.getIdentifier());
            return storeItem != null && mMainStore.containsItemInPurchasedProducts(storeItem, true);
        } else
            return true;
    }

    /**
     * Starts from the server marks and removes marks that were in the sync baseline but are gone
     * locally, since the user deleted them. Each local-source mark then replaces its equal server
     * entry, or is appended. Example: baseline [m1, m2], local [m2, m3 local], server [m1, m2, m4]
     * gives [m2, m4, m3].
     */
    private ArrayList<PapyrusMark> getMergedMarksForItem(MyBooksItem item, ArrayList<PapyrusMark> serverMarks) {
        ArrayList<PapyrusMark> mergedMarks = new ArrayList<>(serverMarks);
        ArrayList<PapyrusMark> localMarks = getLocalMarksForItem(item);

        ArrayList<PapyrusMark> deletingMarks = BKArrayList.getArrayByRemovingObjectsInArray(item.getSyncMarks(), localMarks);
        mergedMarks.removeAll(deletingMarks);
        for (PapyrusMark localMark : localMarks) {
            if (localMark.getSource().equals("local")) {
                int i = mergedMarks.indexOf(localMark);
                if (i >= 0)
                    mergedMarks.remove(i);
                mergedMarks.add(localMark);
            }
        }

        return mergedMarks;
    }

    /**
     * Makes the book's marks valid before reading them, so the merge sees current local state. It
     * needs the item's book.
     */
    private ArrayList<PapyrusMark> getLocalMarksForItem(MyBooksItem item) {
        item.getBook().ensureMarksValid();
        return item.getBook().getMarks();
    }

    /**
     * A marks failure does not stop the chain: the syncing item still moves on to reading steps,
     * which alone decide whether the item leaves the queue.
     */
    private void didFailToSyncMarksForItem(MyBooksItem item, int error) {
        if (mDelegate != null)
            mDelegate.myBooksStorageDidFailToSyncMarksForItemWithError(this, item, error);
        if (item == mSyncingItem)
            syncReadingStepsForItem(mSyncingItem);
    }

    /**
     * Reading steps are the last link in the chain for the syncing item.
     */
    private void didFinishSyncMarksForItem(MyBooksItem item) {
        if (mDelegate != null)
            mDelegate.myBooksStorageDidSyncMarksForItem(this, item);
        if (item == mSyncingItem)
            syncReadingStepsForItem(mSyncingItem);
    }

    /**
     * Keyed by step identifier. Local-source steps overwrite server entries with the same key.
     * Unlike marks, steps missing locally are not removed.
     */
    private HashMap<String, PapyrusReadingStep> getMergedReadingStepsForItemWithRemoteSteps(MyBooksItem item, HashMap<String, PapyrusReadingStep> remoteSteps) {
        HashMap<String, PapyrusReadingStep> mergedSteps = new HashMap<>(remoteSteps);

        HashMap<String, PapyrusReadingStep> localSteps = getLocalReadingStepsForItem(item);
        Collection<PapyrusReadingStep> localStepList = localSteps.values();
        for (PapyrusReadingStep localStep : localStepList) {
            if (localStep.getSource().equals("local"))
                mergedSteps.put(localStep.getIdentifier(), localStep);
        }

        return mergedSteps;
    }

    /**
     * Makes the book's steps valid before they are read for the merge.
     */
    private HashMap<String, PapyrusReadingStep> getLocalReadingStepsForItem(MyBooksItem item) {
        item.getBook().ensureReadingStepsValid();
        return item.getBook().getReadingSteps();
    }

    /**
     * Clears the syncing slot but leaves the item queued, so the sync timer tries it again within
     * one period. A running full sync is ended with this error.
     */
    private void didFailToSyncReadingStepsForItemWithError(MyBooksItem item, int error) {
        if (mDelegate != null)
            mDelegate.myBooksStorageDidFailToSyncReadingStepsForItemWithError(this, item, error);
        if (item == mSyncingItem)
            mSyncingItem = null;
        if (mSyncingCloud) {
            mSyncingCloud = false;
            if (mDelegate != null)
                mDelegate.myBooksStorageDidFailToSyncToCloudWithError(this, error);
        }
    }

    /**
     * Only for the syncing item: it is removed from the queue, the slot is cleared, and the next
     * queued item starts if reachable. Once a full sync finds the queue empty, the delegate is
     * told it finished.
     */
    private void didFinishSyncReadingStepsForItem(MyBooksItem item) {
        if (mDelegate != null)
            mDelegate.myBooksStorageDidSyncReadingStepsForItem(this, item);
        if (item == mSyncingItem) {
            if (containsItemInSyncQueue(item))
                removeItemInSyncQueue(item);
            mSyncingItem = null;

            if (BKNetwork.isNetworkReachable())
                syncFirstItemInSyncQueue();
        }
        if (mSyncingCloud && isSyncQueueEmpty()) {
            mSyncingCloud = false;
            if (mDelegate != null)
                mDelegate.myBooksStorageDidFinishSyncToCloud(this);
        }
    }

    /**
     * Account, profile, review and device events need no action from this storage.
     */
    @Override
    public void cloudDidLoginViaChannel(MainCloud cloud, String channel, CloudSession session) {

    }

    @Override
    public void cloudDidFailToLoginViaChannelWithError(MainCloud cloud, String channel, int error) {

    }

    @Override
    public void cloudDidLogoutForSession(MainCloud cloud, CloudSession session) {

    }

    @Override
    public void cloudDidRegisterViaChannel(MainCloud cloud, String channel, HashMap<String, Object> info) {

    }

    @Override
    public void cloudDidFailToRegisterViaChannelWithError(MainCloud cloud, String channel, int error) {

    }

    @Override
    public void cloudDidVerifyUserForChannel(MainCloud cloud, String channel, HashMap<String, Object> info) {

    }

    @Override
    public void cloudDidFailToVerifyUserForChannelWithError(MainCloud cloud, String channel, int error) {

    }

    @Override
    public void cloudDidInquireUserInfo(MainCloud cloud, UserInfo info) {

    }

    @Override
    public void cloudDidFailToInquireUserInfoWithError(MainCloud cloud, int error) {

    }

    @Override
    public void cloudDidSaveUserInfo(MainCloud cloud, UserInfo info) {

    }

    @Override
    public void cloudDidFailToSaveUserInfoWithError(MainCloud cloud, UserInfo info, int error) {

    }

    @Override
    public void cloudDidInquireUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> data, String identifier) {

    }

    @Override
    public void cloudDidFailToInquireUserDataForIdentifier(MainCloud cloud, String identifier, int error) {

    }

    @Override
    public void cloudDidSaveUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> data, String identifier) {

    }

    @Override
    public void cloudDidFailToSaveUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> data, String identifier, int error) {

    }

    @Override
    public void cloudDidInquireReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem item) {

    }

    @Override
    public void cloudDidFailToInquireReviewForItemWithError(MainCloud cloud, CloudItem item, int error) {

    }

    @Override
    public void cloudDidSaveReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem item) {

    }

    @Override
    public void cloudDidFailToSaveReviewForItemWithError(MainCloud cloud, CloudItem item, int error) {

    }

    @Override
    public void cloudDidSendInquiry(MainCloud cloud, UserInquiry inquiry) {

    }

    @Override
    public void cloudDidFailToSendInquiryWithError(MainCloud cloud, UserInquiry inquiry, int error) {

    }

    @Override
    public void cloudDidInquireProfileImage(MainCloud cloud, Bitmap bitmap) {

    }

    @Override
    public void cloudDidFailToInquireProfileImageWithError(MainCloud cloud, int error) {

    }

    @Override
    public void cloudDidSaveProfileImage(MainCloud cloud, Bitmap bitmap) {

    }

    @Override
    public void cloudDidFailToSaveProfileImageWithError(MainCloud cloud, Bitmap bitmap, int error) {

    }

    @Override
    public void cloudDidResetPasswordForEmail(MainCloud cloud, String email) {

    }

    @Override
    public void cloudDidFailToResetPasswordForEmailWithError(MainCloud cloud, String email, int error) {

    }

    @Override
    public void cloudDidRegisterDevice(MainCloud cloud, CloudDevice device) {

    }

    @Override
    public void cloudDidFailToRegisterDeviceWithError(MainCloud cloud, CloudDevice device, int error) {

    }

    @Override
    public void cloudDidUnregisterDevice(MainCloud cloud, CloudDevice device) {

    }

    @Override
    public void cloudDidFailToUnregisterDeviceWithError(MainCloud cloud, CloudDevice device, int error) {

    }

    @Override
    public void cloudDidRepairDevice(MainCloud cloud) {

    }

    @Override
    public void cloudDidFailToRepairDeviceWithError(MainCloud cloud, int error) {

    }

    @Override
    public void cloudDidRegisterPurchaseList(MainCloud cloud, HashMap<String, PurchaseInfo> purchaseList, HashMap<String, Integer> membershipDays) {

    }

    @Override
    public void cloudDidFailToRegisterPurchaseListWithError(MainCloud cloud, HashMap<String, PurchaseInfo> purchaseList, int error) {

    }

    @Override
    public void cloudDidRequestToActivate(MainCloud cloud) {

    }

    @Override
    public void cloudDidFailToRequestToActivateWithError(MainCloud cloud, int error) {

    }

    /**
     * Store catalog, purchase, point and coupon events need no action here. Only item download,
     * progress and the current date are handled below.
     */
    @Override
    public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {
        // nop
    }

    @Override
    public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int error) {
        // nop
    }

    @Override
    public void storeDidFailToInquireMembershipsWithError(MainStore store, int error) {
        // nop
    }

    @Override
    public void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> productDict) {
        // nop
    }

    @Override
    public void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String imageName) {
        // nop
    }

    @Override
    public void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> submitData, Uri url, int error) {
        // nop
    }

    @Override
    public void storeDidFailToRepairDeviceForOldIdentifierWithError(MainStore store, String oldIdentifier, int error) {
        // nop
    }

    @Override
    public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {
        // nop
    }

    @Override
    public void storeDidInquireMembershipForIdentifier(MainStore store, String identifier, MembershipInvoice invoice) {
        // nop
    }

    @Override
    public void storeDidUnregisterDeviceToken(MainStore store, String token) {
        // nop
    }

    @Override
    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String token, int error) {
        // nop
    }

    @Override
    public void storeDidReceiveRewardForAd(MainStore store, StoreAd ad, ArrayList<PaymentInvoice> invoices) {
        // nop
    }

    @Override
    public void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd ad, int error) {
        // nop
    }

    @Override
    public void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int error) {
        // nop
    }

    @Override
    public void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int error) {
        // nop
    }

    @Override
    public void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String token, int error) {
        // nop
    }

    @Override
    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {
        // nop
    }

    @Override
    public void storeDidFailToConsumePointsWithError(MainStore store, StorePoints points, int error) {
        // nop
    }

    @Override
    public void storeDidFinishDownloadFile(MainStore store, StoreFile file, String destPath) {
        // nop
    }

    @Override
    public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, ArrayList<PaymentInvoice> invoices) {
        // nop
    }

    @Override
    public void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String imageName, int error) {
        // nop
    }

    /**
     * Reply to the query sent by verifyWorkingDate. A gap over 1800000 ms (30 minutes) between
     * server time and device time, while expiring purchases exist, discards expiring books and
     * stamps a new working date. Example: a device 45 minutes ahead differs by 2700000 and
     * triggers the discard.
     */
    @Override
    public void storeDidReceiveCurrentDate(MainStore store, Date currentDate) {
        if (Math.abs(currentDate.getTime() - new Date().getTime()) > 1800000) {
            if (mMainStore.hasExpiryPurchases()) {
                String message = BKResources.getLocalizedString(AppResourceIds.string.msg_device_002, "디바이스의 시간 설정이 올바르지 않습니다.");
                alertMessage(message);
                discardExpiryItems();
                recordLastWorkingDate();

                if (mDelegate != null)
                    mDelegate.myBooksStorageDidDiscardExpiryItems(this);
            }
        }
    }

    @Override
    public void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog) {
        // nop
    }

    @Override
    public void storeDidRegisterDeviceToken(MainStore store, String token) {
        // nop
    }

    @Override
    public void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String collectionName) {
        // nop
    }

    @Override
    public void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String identifier) {
        // nop
    }

    @Override
    public void storeDidReceiveProductListForIdentifiers(MainStore store, ArrayList<StoreProduct> products, ArrayList<String> identifiers) {
        // nop
    }

    @Override
    public void storeDidFailToInquirePointsForIdentifierWithError(MainStore store, String identifier, int error) {
        // nop
    }

    @Override
    public void storeDidFailToInquirePointsWithError(MainStore store, int error) {
        // nop
    }

    @Override
    public void storeDidRestoreProducts(MainStore store, ArrayList<PaymentInvoice> invoices) {
        // nop
    }

    @Override
    public void storeDidFailToRestoreProductsWithError(MainStore store, int error) {
        // nop
    }

    @Override
    public void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String identifier) {
        // nop
    }

    @Override
    public void storeDidReceiveProductForIdentifier(MainStore store, StoreProduct product, String identifier) {
        // nop
    }

    @Override
    public void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String identifier, int error) {
        // nop
    }

    @Override
    public void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> apps, ArrayList<String> identifiers) {
        // nop
    }

    @Override
    public void storeDidDownloadCoverImageForIdentifier(MainStore store, String identifier) {
        // nop
    }

    @Override
    public void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> items, ArrayList<String> identifiers) {
        // nop
    }

    @Override
    public void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> products, StorePoints points, int error) {
        // nop
    }

    @Override
    public void storeDidReceiveItemListForProductIdentifier(MainStore store, ArrayList<StoreItem> items, String productIdentifier) {
        // nop
    }

    @Override
    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> productDict, int error) {
        // nop
    }

    @Override
    public void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> products, StorePoints points, ArrayList<PaymentInvoice> invoices) {
        // nop
    }

    @Override
    public void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoices) {
        // nop
    }

    @Override
    public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String productIdentifier, int error) {
        // nop
    }

    @Override
    public void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> invoices) {
        // nop
    }

    @Override
    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String identifier, int error) {
        // nop
    }

    @Override
    public void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> submitData, Uri url, HashMap<String, Object> resultData) {
        // nop
    }

    @Override
    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String identifier, int error) {
        // nop
    }

    @Override
    public void storeDidRepairDeviceForOldIdentifier(MainStore store, String oldIdentifier) {
        // nop
    }

    @Override
    public void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String showcaseName) {
        // nop
    }

    @Override
    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String identifier, int error) {
        // nop
    }

    @Override
    public void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String identifier) {
        // nop
    }

    @Override
    public void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long expectedContentLength) {
        // nop
    }

    @Override
    public void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long receivedContentLength) {
        // nop
    }

    @Override
    public void storeDidFailToDownloadFileWithError(MainStore store, StoreFile file, int error) {
        // nop
    }

    @Override
    public void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String bannerName) {
        // nop
    }

    @Override
    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String identifier, int error) {
        // nop
    }

    @Override
    public void storeDidConsumePoints(MainStore store, StorePoints points, PointsInvoice invoice) {
        // nop
    }

    /**
     * Replaces the Long.MAX_VALUE size set when the item was queued, so progress can be worked out
     * from here on.
     */
    @Override
    public void storeWillStartDownloadItem(MainStore store, StoreItem item, long expectedContentLength) {
        MyBooksItem localItem = getItemForIdentifier(item.getIdentifier());
        localItem.setFileSize(expectedContentLength);
        if (mDelegate != null)
            mDelegate.myBooksStorageWillStartDownloadItem(this, localItem, expectedContentLength);
    }

    @Override
    public void storeDidInquirePointsForIdentifier(MainStore store, String identifier, PointsInvoice invoice) {
        // nop
    }

    @Override
    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String identifier, int error) {
        // nop
    }

    /**
     * Marks the item as unzipping, then on a background thread drops the book's resources, unpacks
     * the archive into the book and deletes it. It returns to the main thread for
     * didFinishDownloadItem, because that step touches the queue, the timers' state and the
     * delegate.
     */
    @Override
    public void storeDidFinishDownloadItem(MainStore store, StoreItem storeItem) {
        final MyBooksItem item = getItemForIdentifier(storeItem.getIdentifier());
        item.setUnzippingFile(true);
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                String downloadPath = getPathForDownloadItem(item);
                item.getBook().discardResources();
                item.getBook().updateWithZippedFile(downloadPath);
                BKFileManager.removeItemAtPath(downloadPath);
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didFinishDownloadItem(item);
                    }
                });
            }
        });
    }

    @Override
    public void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String identifier, int error) {
        // nop
    }

    @Override
    public void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> invoices) {
        // nop
    }

    @Override
    public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {
        // nop
    }

    @Override
    public void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        // nop
    }

    @Override
    public void storeDidExchangeCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        // nop
    }

    @Override
    public void storeDidFailToReceiveCurrentDateWithError(MainStore store, int error) {
        // nop
    }

    @Override
    public void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints points, int error) {
        // nop
    }

    @Override
    public void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> series, ArrayList<String> identifiers) {
        // nop
    }

    @Override
    public void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership membership, String identifier) {
        // nop
    }

    @Override
    public void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> invoices) {
        // nop
    }

    @Override
    public void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String identifier) {
        // nop
    }

    @Override
    public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String identifier, int error) {
        // nop
    }

    @Override
    public void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String identifier) {
        // nop
    }

    @Override
    public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {
        // nop
    }

    @Override
    public void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String identifier) {
        // nop
    }

    @Override
    public void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> invoices) {
        // nop
    }

    @Override
    public void storeDidReceiveMembershipListForIdentifiers(MainStore store, ArrayList<StoreMembership> memberships, ArrayList<String> identifiers) {
        // nop
    }

    @Override
    public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {
        // nop
    }

    @Override
    public void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> points, ArrayList<String> identifiers) {
        // nop
    }

    /**
     * Only a non-null store item is mapped back to its local item and failed, which drops it from
     * the queue.
     */
    @Override
    public void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int error) {
        if (item != null) {
            MyBooksItem localItem = getItemForIdentifier(item.getIdentifier());
            didFailToDownloadItem(localItem, error);
        }
    }

    @Override
    public void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon coupon, int error) {
        // nop
    }

    @Override
    public void storeDidFailToInquireAdultWithError(MainStore store, int error) {
        // nop
    }

    /**
     * Stores the running byte count that the delegate and any progress display read against the
     * file size.
     */
    @Override
    public void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long receivedContentLength) {
        MyBooksItem localItem = getItemForIdentifier(item.getIdentifier());
        localItem.setReceivedSize(receivedContentLength);
        if (mDelegate != null)
            mDelegate.myBooksStorageDidReceivePortionOfItem(this, localItem, receivedContentLength);
    }

    @Override
    public void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String bannerName, int error) {
        // nop
    }

    @Override
    public void storeDidDownloadAppIconForIdentifier(MainStore store, String identifier) {
        // nop
    }

    @Override
    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String collectionName, int error) {
        // nop
    }

    @Override
    public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String identifier, int error) {
        // nop
    }

    @Override
    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String identifier, int error) {
        // nop
    }

    @Override
    public void storeDidInquireAdult(MainStore store, boolean adult) {
        // nop
    }

    @Override
    public void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String identifier) {
        // nop
    }

    @Override
    public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore store, String identifier, int error) {
        // nop
    }

    @Override
    public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int error) {
        // nop
    }

    @Override
    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String showcaseName, int error) {
        // nop
    }

    @Override
    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String identifier, int error) {
        // nop
    }

    @Override
    public void storeWillStartDownloadFile(MainStore store, StoreFile file, long expectedContentLength) {
        // nop
    }

    @Override
    public void storeDidReceivePortionOfFile(MainStore store, StoreFile file, long receivedContentLength) {
        // nop
    }

    @Override
    public void storeDidCompleteProcessingPurchases(MainStore store, ArrayList<PaymentInvoice> invoices) {
        // nop
    }

    /**
     * Valid when no readable stamp exists, or the stamp lies before now. A stamp in the future
     * means the device clock was set back. Example: stamp at T and now T minus one hour gives
     * false.
     */
    public boolean isValidWorkingDate() {
        Date workingDate = loadWorkingDate();
        return workingDate == null || workingDate.before(new Date());
    }

    // 작업 날짜가 유효하지 않으면 만료 아이템을 폐기하고, 유효하면 서버 시간을 조회한다.
    public void verifyWorkingDate() {
        // Does nothing without expiring purchases. With a bad stamp, the books are discarded at
        // once. With a good stamp, the server time is queried and checked in
        // storeDidReceiveCurrentDate.
        if (mMainStore.hasExpiryPurchases()) {
            if (!isValidWorkingDate()) {
                String message = BKResources.getLocalizedString(AppResourceIds.string.msg_device_002, "디바이스의 시간 설정이 올바르지 않습니다.");
                alertMessage(message);
                discardExpiryItems();
                recordLastWorkingDate();

                if (mDelegate != null)
                    mDelegate.myBooksStorageDidDiscardExpiryItems(this);
            }
            else
                mMainStore.queryCurrentDate();
        }
    }

    /**
     * Shows a one-button notice on the topmost controller, using resource ids for the title and
     * button. Unlike promptMessageWithNumber, it can be dismissed freely and reports nothing back.
     */
    public void alertMessage(String message) {
        BKViewController controller = BKViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(controller);
        builder.setTitle(AppResourceIds.string.alert_notify);
        builder.setMessage(message);
        builder.setPositiveButton(AppResourceIds.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Discards every downloaded book that has any expiry date, whether or not it has passed yet.
     * purgeExpiredItems only drops those already expired.
     */
    public void discardExpiryItems() {
        for (MyBooksItem item : mItemDict.values()) {
            if (item.getExpiredDate() != null && item.hasValidBook())
                item.discardBook();
        }
    }

    /**
     * Drops only downloaded books whose expiry has passed. Items stay in the map, so they can be
     * downloaded again.
     */
    public void purgeExpiredItems() {
        for (MyBooksItem item : mItemDict.values()) {
            if (item.expired() && item.hasValidBook())
                item.discardBook();
        }
    }

    public void repairAllPreviewItems() {
        for (MyBooksItem item : mItemDict.values()) {
            if (item.hasValidBook() && item.getType().equals("preview")) {
                item.getBook().repair();
            }
        }
    }

    /**
     * Uses mItemDict.get instead of getItemForIdentifier, so identifiers known only to the cloud
     * are skipped and not created.
     */
    public void repairAllItemsInCloud() {
        for (String identifier : mMainCloud.getItemList().keySet()) {
            MyBooksItem item = mItemDict.get(identifier);
            if (item != null && item.hasValidBook()) {
                item.getBook().repair();
            }
        }
    }

    /**
     * Also uses mItemDict.get, so product items with no local entry are skipped.
     */
    public void repairItemsForProduct(StoreProduct product) {
        for (String identifier : BKArrayList.safeArray(product.getItems())) {
            MyBooksItem item = mItemDict.get(identifier);
            if (item != null && item.hasValidBook()) {
                item.getBook().repair();
            }
        }
    }

    /**
     * Stamps now. verifyWorkingDate and the server time check call it after discarding, so the
     * next check starts from this time.
     */
    public void recordLastWorkingDate() {
        saveWorkingDate(new Date());
    }

    /**
     * The cloud item may be absent. didFinishDownloadItem calls this only after canItemSyncToCloud
     * confirms it.
     */
    public void recordActionForItem(String action, MyBooksItem item) {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());
        mMainCloud.recordActionForItem(action, cloudItem);
    }

    /**
     * Cancels in-flight work before clearing, so no callback refers to a cleared slot, and saves
     * both queues empty. The track list is left alone. After the map is cleared,
     * getItemForIdentifier creates new objects, so references held elsewhere no longer match by
     * identity.
     */
    public void resetItems() {
        // 1. 다운로드 중이면 취소한다.
        if (mDownloadingItem != null)
            cancelDownloading();

        // 2. 남아있는 다운로드 큐를 모두 제거한다.
        removeAllItemsInDownloadQueue();
        saveDownloadList();

        // 3. 동기화 중이면 취소한다.
        if (mSyncingItem != null)
            cancelSyncing();

        // 4. 남아있는 동기화 큐를 모두 제거한다.
        removeAllItemsInSyncQueue();
        saveSyncList();

        // 5. 아이템 목록을 비운다.
        mItemDict.clear();
    }

    /**
     * Refreshes each item's paths and then its cached size, so getStorageSize reflects the new
     * locations.
     */
    public void refreshItemPaths() {
        for (MyBooksItem item : mItemDict.values()) {
            item.refreshPaths();
            // 아이템 하드 사용량 업데이트.
            item.updateStorageSize();
        }
    }
}
