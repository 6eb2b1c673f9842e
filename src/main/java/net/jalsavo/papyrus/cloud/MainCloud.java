/*
 * Keeps one cloud account context per identifier. It loads the saved session, user info, profile
 * image, app list and item list from files under its base directory, and passes requests on to a
 * CloudAgent. When the agent calls back, it updates and saves its own state where needed and then
 * notifies its CloudObserver list. Instances come from getMainCloudForIdentifier, which caches
 * them in a static map and takes a reference; releaseMainCloud drops that reference, and
 * didRelease unhooks the store and removes the map entry. While logged in it also observes
 * MainStore, so purchase, restore, coupon and event results go back to the server through
 * registerPurchaseList. Item lists are saved with an MD5 signature bound to the device, and a file
 * whose signature no longer matches is ignored on load.
 */
package net.jalsavo.papyrus.cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAsyncWriter;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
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

/**
 * Plays two roles: it is the agent's delegate, handing out the session and settings and receiving
 * request results, and it is an observer of MainStore; subclasses reach the protected collections
 * directly.
 */
public class MainCloud extends BKSingleInstance
                    implements CloudAgent.Delegate, MainStore.StoreObserver {

    //--------------------------------------------------------------------------------
    // Public Interfaces
    //--------------------------------------------------------------------------------

    public interface CloudObserver {

        /**
         * Observer callbacks come in success and failure pairs, and every failure variant carries
         * the integer error code the agent reported; many pairs also repeat the subject (channel,
         * item, device, user data) so an observer can match the reply to what it asked for.
         */
        void cloudDidLoginViaChannel(MainCloud cloud, String channel, CloudSession session);
        void cloudDidFailToLoginViaChannelWithError(MainCloud cloud, String channel, int error);

        void cloudDidRegisterViaChannel(MainCloud cloud, String channel, HashMap<String,Object> userInfo);
        void cloudDidFailToRegisterViaChannelWithError(MainCloud cloud, String channel, int error);

        void cloudDidVerifyUserForChannel(MainCloud cloud, String channel, HashMap<String,Object> userInfo);
        void cloudDidFailToVerifyUserForChannelWithError(MainCloud cloud, String channel, int error);

        /**
         * Sent after logout, following a delay, with the session that was active when logout
         * began; by then getSession normally returns null already.
         */
        void cloudDidLogoutForSession(MainCloud cloud, CloudSession session);

        /**
         * The plain pair reports the account's app list only after MainCloud has saved it and
         * MainStore has queried those apps; the releaseId overloads below are passed through with
         * no local state change.
         */
        void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> appList);
        void cloudDidFailToInquireAppListWithError(MainCloud cloud, int error);

        void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> appList, String releaseId);
        void cloudDidFailToInquireAppListWithError(MainCloud cloud, String releaseId, int error);

        /**
         * version is the server's item-list version that MainCloud stores and sends back on the
         * next inquireItemList; the releaseId overloads are passed through without touching
         * mItemList.
         */
        void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> itemList, int version);
        void cloudDidFailToInquireItemListWithError(MainCloud cloud, int error);

        void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> itemList, String releaseId);
        void cloudDidFailToInquireItemListWithError(MainCloud cloud, String releaseId, int error);

        /**
         * storeProduct is what MainStore resolved for the product identifier the agent reported,
         * after the purchase info has been attached to it.
         */
        void cloudDidInquirePurchaseInfoForItem(MainCloud cloud, PurchaseInfo purchaseInfo, StoreProduct storeProduct, CloudItem cloudItem);
        void cloudDidFailToInquirePurchaseInfoForItemWithError(MainCloud cloud, CloudItem cloudItem, int error);

        void cloudDidInquireProfileImage(MainCloud cloud, Bitmap image);
        void cloudDidFailToInquireProfileImageWithError(MainCloud cloud, int error);

        void cloudDidInquireMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> marks, CloudItem cloudItem, int version);
        void cloudDidFailToInquireMarksForItemWithError(MainCloud cloud, CloudItem cloudItem, int error);

        void cloudDidInquireReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem cloudItem);
        void cloudDidFailToInquireReviewForItemWithError(MainCloud cloud, CloudItem cloudItem, int error);

        void cloudDidInquireReadingStepsForItem(MainCloud cloud, HashMap<String,PapyrusReadingStep> steps, CloudItem cloudItem, int seconds);
        void cloudDidFailToInquireReadingStepsForItemWithError(MainCloud cloud, CloudItem cloudItem, int error);

        void cloudDidInquireRecentLocationForItem(MainCloud cloud, long page, long offset, Date updatedAt, CloudItem cloudItem, String deviceId);
        void cloudDidFailToInquireRecentLocationForItemWithError(MainCloud cloud, CloudItem cloudItem, String deviceId, int error);

        void cloudDidInquireUserInfo(MainCloud cloud, UserInfo userInfo);
        void cloudDidFailToInquireUserInfoWithError(MainCloud cloud, int error);

        void cloudDidInquireUserDataForIdentifier(MainCloud cloud, HashMap<String,Object> userData, String userId);
        void cloudDidFailToInquireUserDataForIdentifier(MainCloud cloud, String userId, int error);

        void cloudDidInquireDeviceList(MainCloud cloud, ArrayList<CloudDevice> deviceList);
        void cloudDidFailToInquireDeviceListWithError(MainCloud cloud, int error);

        void cloudDidInquireDevice(MainCloud cloud, CloudDevice device, String deviceId);
        void cloudDidFailToInquireDeviceWithError(MainCloud cloud, CloudDevice cloudDevice, int error);

        void cloudDidSaveMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> marks, CloudItem cloudItem, int version);
        void cloudDidFailToSaveMarksForItemWithError(MainCloud cloud, CloudItem cloudItem, int error);

        void cloudDidSaveReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem cloudItem);
        void cloudDidFailToSaveReviewForItemWithError(MainCloud cloud, CloudItem cloudItem, int error);

        void cloudDidSaveReadingStepsForItem(MainCloud cloud, HashMap<String,PapyrusReadingStep> steps, CloudItem cloudItem, int seconds);
        void cloudDidFailToSaveReadingStepsForItemWithError(MainCloud cloud, HashMap<String,PapyrusReadingStep> steps, CloudItem cloudItem, int error);

        void cloudDidSaveRecentLocationForItem(MainCloud cloud, long page, long offset, Date updatedAt, CloudItem cloudItem, String deviceId);
        void cloudDidFailToSaveRecentLocationForItemWithError(MainCloud cloud, CloudItem cloudItem, String deviceId, int error);

        void cloudDidSaveUserInfo(MainCloud cloud, UserInfo userInfo);
        void cloudDidFailToSaveUserInfoWithError(MainCloud cloud, UserInfo userInfo, int error);

        void cloudDidSaveProfileImage(MainCloud cloud, Bitmap image);
        void cloudDidFailToSaveProfileImageWithError(MainCloud cloud, Bitmap image, int error);

        void cloudDidSaveUserDataForIdentifier(MainCloud cloud, HashMap<String,Object> userData, String userId);
        void cloudDidFailToSaveUserDataForIdentifier(MainCloud cloud, HashMap<String,Object> userData, String userId, int error);

        /**
         * registeredItems holds the products the server accepted; any purchaseMap entry missing
         * from it has already had its source set to "cloud" when this arrives.
         */
        void cloudDidRegisterPurchaseList(MainCloud cloud, HashMap<String,PurchaseInfo> purchaseMap, HashMap<String,Integer> registeredItems);
        void cloudDidFailToRegisterPurchaseListWithError(MainCloud cloud, HashMap<String,PurchaseInfo> purchaseMap, int error);

        void cloudDidRegisterDevice(MainCloud cloud, CloudDevice device);
        void cloudDidFailToRegisterDeviceWithError(MainCloud cloud, CloudDevice device, int error);

        void cloudDidUnregisterDevice(MainCloud cloud, CloudDevice device);
        void cloudDidFailToUnregisterDeviceWithError(MainCloud cloud, CloudDevice device, int error);

        void cloudDidRepairDevice(MainCloud cloud);
        void cloudDidFailToRepairDeviceWithError(MainCloud cloud, int error);

        void cloudDidRequestToActivate(MainCloud cloud);
        void cloudDidFailToRequestToActivateWithError(MainCloud cloud, int error);

        void cloudDidResetPasswordForEmail(MainCloud cloud, String email);
        void cloudDidFailToResetPasswordForEmailWithError(MainCloud cloud, String email, int error);

        void cloudDidSendInquiry(MainCloud cloud, UserInquiry userInquiry);
        void cloudDidFailToSendInquiryWithError(MainCloud cloud, UserInquiry userInquiry, int error);

        void cloudDidRecordActionForItem(MainCloud cloud, String action, CloudItem cloudItem);
        void cloudDidFailToRecordActionForItemWithError(MainCloud cloud, String action, CloudItem cloudItem, int error);

    }

    //--------------------------------------------------------------------------------
    // Private Variables
    //--------------------------------------------------------------------------------

    private String mIdentifier;
    /**
     * Directory holding every file this instance saves (session.xml, user.xml, profile.jpg,
     * applist.xml, itemlist.xml); the constructor creates it when absent.
     */
    private String mBasePath;
    /**
     * Last profile image read from disk or received from the server; null when decodeFile could
     * not read profile.jpg, and after logout.
     */
    private Bitmap mProfileImage;
    /**
     * loadUserInfo always installs an object, possibly with no name or email; logout sets it to
     * null.
     */
    private UserInfo mUserInfo;
    /**
     * Null means no saved login or a completed logout; isLoggedIn also requires it to be unexpired
     * and activated. The agent reads it through getSessionForCloudAgent.
     */
    private CloudSession mSession;
    /**
     * Starts as a locally built record with status "unknown" and is replaced by the server's
     * record with the same identifier when a device or device-list reply arrives.
     */
    private CloudDevice mCurrentDevice;

    //--------------------------------------------------------------------------------
    // Protected Variables
    //--------------------------------------------------------------------------------

    protected int mVersionOfItemList;
    /**
     * App identifiers from the last successful inquiry, mirrored in applist.xml.
     */
    protected ArrayList<String> mAppList;
    /**
     * Server item list keyed by item identifier, replaced as a whole by setItemList and saved with
     * mVersionOfItemList in itemlist.xml; both reset to empty and 0 together.
     */
    protected HashMap<String,CloudItem> mItemList;
    /**
     * Items added through cacheItem that were not in mItemList; never saved, searched before
     * mItemList, and cleared after construction only by discardItemList.
     */
    protected HashMap<String,CloudItem> mItemCache;
    /**
     * Registered observers with no duplicates; the list object also serves as the lock for
     * registration and dispatch.
     */
    protected ArrayList<CloudObserver> mObservers;
    /**
     * Store for the same identifier, acquired in the constructor and handed back through
     * MainStore.releaseMainStore in didRelease.
     */
    protected MainStore mMainStore;
    protected AppSettings mAppSettings;
    /**
     * Performs the network requests for this instance and reports results back through the
     * Delegate methods below.
     */
    protected CloudAgent mAgent;

    //--------------------------------------------------------------------------------
    // Static Variables
    //--------------------------------------------------------------------------------

    private static HashMap<String,MainCloud> sMainClouds = null;

    //--------------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------------

    public MainCloud(String basePath, String identifier) {
        // The fields must be set first because every load method builds its path from mBasePath;
        // the agent, observer list and store hookup come last, once all saved state is in memory.
        mBasePath = basePath;
        mIdentifier = identifier;

        //--------------------------------------------------------------------------------
        // Make a directory to store files
        //--------------------------------------------------------------------------------

        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        //--------------------------------------------------------------------------------
        // Create instances for main store and settings
        //--------------------------------------------------------------------------------

        mMainStore = MainStore.getMainStoreForIdentifier(identifier);
        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier);

        //--------------------------------------------------------------------------------
        // Load session
        //--------------------------------------------------------------------------------

        loadSession();
        // When the stored dictionaries are empty the session stays null and user info is an empty
        // object; a profile file that cannot be decoded leaves the image null.
        loadUserInfo();
        loadProfileImage();

        //--------------------------------------------------------------------------------
        // Load app and item list
        //--------------------------------------------------------------------------------

        loadAppList();
        // loadItemList runs after loadSession but checks its file against the device's unique
        // identifier, not the session user.
        loadItemList();

        mCurrentDevice = getDefaultDevice();
        mAgent = new CloudAgent(identifier);
        mAgent.setDelegate(this);
        mObservers = new ArrayList<>();

        // Only a logged-in cloud listens to store purchases; otherwise the hookup waits for
        // cloudAgentDidLoginViaChannel.
        if (isLoggedIn()) {
            mMainStore.addObserver(this);
        }
    }

    //--------------------------------------------------------------------------------
    // publisher
    //--------------------------------------------------------------------------------

    private void didLogoutForSession(CloudSession session) {
        // Runs from the delayed block in logout: it first stops observing the store, so later
        // store purchase callbacks no longer reach registerPurchaseList, and then tells observers
        // which session ended.
        mMainStore.removeObserver(this);
        synchronized (mObservers) {
            // Dispatch iterates a copy, so an observer may add or remove observers during its
            // callback; Java monitors are reentrant, so doing that on the same thread does not
            // block on the held lock.
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidLogoutForSession(this, session);
            }
        }
    }

    //--------------------------------------------------------------------------------
    // methods
    //--------------------------------------------------------------------------------

    private void discardAppList() {
        // The list is cleared in place and the file removed; logout is the only caller of these
        // discard methods.
        mAppList.clear();
        BKFileManager.removeItemAtPath(getPathForAppList());
    }

    private void discardItemList() {
        // Resetting the version to 0 makes the next inquireItemList send 0, the same value
        // refreshItemList uses.
        mItemList.clear();
        mItemCache.clear();
        mVersionOfItemList = 0;
        BKFileManager.removeItemAtPath(getPathForItemList());
    }

    private void discardProfileImage() {
        mProfileImage = null;
        BKFileManager.removeItemAtPath(getPathForProfileImage());
    }

    private void discardSession() {
        // Only the file is removed; logout sets mSession to null itself, after capturing it for
        // the observers.
        BKFileManager.removeItemAtPath(getPathForSession());
    }

    private CloudDevice getDefaultDevice() {
        // Built from the running device's unique identifier, type and name; the device callbacks
        // compare replies against this identifier.
        CloudDevice cloudDevice = new CloudDevice(BKDevice.getCurrentDevice().getUniqueIdentifier());
        cloudDevice.setType(BKDevice.getCurrentDevice().getType());
        cloudDevice.setName(BKDevice.getCurrentDevice().getName());
        cloudDevice.setStatus("unknown");
        return cloudDevice;
    }

    public static MainCloud getMainCloud() {
        // A null identifier selects the default instance, stored under "__MAIN__" with its files
        // in the library directory's Cloud folder.
        return getMainCloudForIdentifier(null);
    }

    public static MainCloud getMainCloudForIdentifier(String identifier) {
        if (sMainClouds == null) {
            sMainClouds = new HashMap<>();
        }
        // Example: identifier "shop" gives key "shop" and base path library/shop; null gives key
        // "__MAIN__" and base path library/Cloud.
        String key = (identifier != null) ? identifier : "__MAIN__";
        MainCloud cloud = sMainClouds.get(key);

        if (cloud == null) {
            String librariesPath = BaseKit.getPathForLibraryDirectory();
            String basePath = BKString.getStringByAppendingPathComponent(librariesPath, "Cloud");
            if (identifier != null) {
                basePath = BKString.getStringByAppendingPathComponent(librariesPath, identifier);
            }
            cloud = new MainCloud(basePath, identifier);
            sMainClouds.put(key, cloud);
        }
        // Every call takes a reference, including the one that created the instance, so each
        // caller must balance it with releaseMainCloud.
        cloud.lockRef();
        return cloud;
    }

    /**
     * Each path getter joins mBasePath with a fixed file name; the .xml files are written through
     * BKHashMap or BKAsyncWriter, and profile.jpg as JPEG.
     */
    private String getPathForAppList() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "applist.xml");
    }

    private String getPathForItemList() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "itemlist.xml");
    }

    private String getPathForProfileImage() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "profile.jpg");
    }

    private String getPathForSession() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "session.xml");
    }

    private String getPathForUserInfo() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "user.xml");
    }

    private ArrayList<String> getProductsForItemList() {
        // Collects the distinct product identifiers of cached and listed items. The HashSet drops
        // duplicates, so two items of one product give one entry, and the order of the returned
        // list is unspecified.
        HashSet<String> productSet = new HashSet<>();
        for (CloudItem cloudItem : mItemCache.values()) {
            productSet.add(cloudItem.getProduct());
        }
        for (CloudItem cloudItem : mItemList.values()) {
            productSet.add(cloudItem.getProduct());
        }
        return new ArrayList<>(productSet);
    }

    private String getSignatureForItemList(ArrayList<HashMap<String,Object>> array, String userId) {
        // Appends each entry's product and, when present, its expiry time in milliseconds, then
        // the user id and device type, and takes the MD5 of the whole string. Example: entries
        // (p1, no date) and (p2, 1000) for user u on type phone hash "p1p21000uphone". Item
        // identifiers and titles are not covered, and a change in entry order changes the hash.
        StringBuilder buffer = new StringBuilder();
        for (HashMap<String,Object> dictionary : array) {
            String identifier = BKHashMap.getStringForKey(dictionary, "product");
            Date date = BKHashMap.getDateForKey(dictionary, "expiredDate");
            buffer.append(identifier);
            if (date != null) {
                buffer.append(date.getTime());
            }
        }
        String type = BKDevice.getCurrentDevice().getType();
        buffer.append(userId);
        buffer.append(type);
        return BKString.md5String(buffer.toString());
    }

    private void loadAppList() {
        HashMap<String,Object> dictionary = BKHashMap.getDictionaryWithContentsOfFile(getPathForAppList());
        ArrayList<String> array = BKHashMap.getArrayForKey(dictionary, "apps");
        // Copied, so the later clear() in discardAppList works on a list this object owns.
        mAppList = new ArrayList<>(BKArrayList.safeArray(array));
    }

    private void loadItemList() {
        HashMap<String,Object> dictionary = BKHashMap.getDictionaryWithContentsOfFile(getPathForItemList());
        ArrayList<HashMap<String,Object>> array = BKHashMap.getSafeArrayForKey(dictionary, "items");
        String userId, signature, savedSignature;

        // Both maps and the version are reset first, so each early return below leaves an empty
        // list at version 0.
        mItemList = new HashMap<>();
        mItemCache = new HashMap<>();
        mVersionOfItemList = 0;

        savedSignature = BKHashMap.getStringForKey(dictionary, "signature");
        // A dictionary with no signature is ignored entirely.
        if (savedSignature == null) {
            return;
        }
        // Recomputes the signature with the device's unique identifier as the user id, the same
        // value saveItemList uses; a file saved on a device with another identifier or type, or
        // with altered products or expiry dates, fails the check.
        userId = BKDevice.getCurrentDevice().getUniqueIdentifier();
        signature = getSignatureForItemList(array, userId);

        if (!signature.equals(savedSignature)) {
            return;
        }

        mVersionOfItemList = BKHashMap.getNumberForKey(dictionary, "version").intValue();

        // Only identifier, title, product and expiry date are restored for each item.
        for (HashMap<String,Object> map : array) {
            String identifier = BKHashMap.getStringForKey(map, "identifier");
            CloudItem cloudItem = new CloudItem(identifier);
            cloudItem.setTitle(BKHashMap.getStringForKey(map, "title"));
            cloudItem.setProduct(BKHashMap.getStringForKey(map, "product"));
            cloudItem.setExpiredDate(BKHashMap.getDateForKey(map, "expiredDate"));
            mItemList.put(identifier, cloudItem);
        }
    }

    private void loadProfileImage() {
        // BitmapFactory.decodeFile returns null for a missing or unreadable file, which leaves no
        // profile image.
        mProfileImage = BitmapFactory.decodeFile(getPathForProfileImage());
    }

    private void loadSession() {
        HashMap<String,Object> sessionInfo = BKHashMap.getDictionaryWithContentsOfFile(getPathForSession());
        mSession = null;
        // Channel, user ID and session key go to the constructor; the other fields are set
        // afterwards and come back null when saveSession left them out.
        if (!sessionInfo.isEmpty()) {
            String channel = BKHashMap.getStringForKey(sessionInfo,"channel");
            String userID = BKHashMap.getStringForKey(sessionInfo,"userID");
            String sessionKey = BKHashMap.getStringForKey(sessionInfo,"sessionKey");
            mSession = new CloudSession(channel, userID, sessionKey);
            mSession.setName(BKHashMap.getStringForKey(sessionInfo, "name"));
            mSession.setEmail(BKHashMap.getStringForKey(sessionInfo, "email"));
            mSession.setExpiredDate(BKHashMap.getDateForKey(sessionInfo,"expiredDate"));
            mSession.setActivated(BKHashMap.getBoolForKey(sessionInfo, "activated"));
            mSession.setDeviceStatus(BKHashMap.getStringForKey(sessionInfo, "deviceStatus"));
            mSession.setEmailStatus(BKHashMap.getStringForKey(sessionInfo, "emailStatus"));
            mSession.setExternalID(BKHashMap.getStringForKey(sessionInfo,"externalID"));
            mSession.setChannelData(BKHashMap.getDictionaryForKey(sessionInfo,"channelData"));
            mSession.setLinkedIDs(BKHashMap.getDictionaryForKey(sessionInfo,"linkedIDs"));
        }
    }

    private void loadUserInfo() {
        HashMap<String,Object> sessionInfo = BKHashMap.getDictionaryWithContentsOfFile(getPathForUserInfo());
        // A new UserInfo is created even when nothing was saved, so getUserInfo is non-null right
        // after construction.
        mUserInfo = new UserInfo();
        if (!sessionInfo.isEmpty()) {
            mUserInfo.setName(BKHashMap.getStringForKey(sessionInfo, "name"));
            mUserInfo.setEmail(BKHashMap.getStringForKey(sessionInfo, "email"));
        }
    }

    private void queryItemListForProducts(final RunBlock handler) {
        // Chains store lookups: first the products for the items' product ids, then the store
        // items of those products. On a background thread it then removes those item ids from the
        // mItemList keys. If some ids remain, it fetches them by identifier and then their series,
        // and hands only those remaining items to handler on the main thread; otherwise handler
        // gets the product items. Example: list {a,b,c} with product items {a,b} leaves [c], so
        // handler receives c's StoreItem.
        mMainStore.queryProductListForIdentifiers(getProductsForItemList(), false,
                new RunBlock() {
                    public void run(Object result) {
                        // MainStore passes untyped results, and these casts take them as the list
                        // types named.
                        ArrayList<StoreProduct> storeProducts = (ArrayList<StoreProduct>) result;
                        mMainStore.queryItemListForProducts(storeProducts,
                                new RunBlock() {
                                    public void run(Object result) {
                                        final ArrayList<StoreItem> storeItems = (ArrayList<StoreItem>) result;
                                        BaseKit.performBlockInBackground(new Runnable() {
                                            public void run() {
                                                // Works on a copy of the keys, so removing the
                                                // matched ids leaves mItemList unchanged.
                                                final ArrayList<String> itemIdentifiers = new ArrayList<>(mItemList.keySet());
                                                for (StoreItem storeItem : storeItems) {
                                                    itemIdentifiers.remove(storeItem.getIdentifier());
                                                }
                                                if (itemIdentifiers.size() > 0) {
                                                    mMainStore.queryItemListForIdentifiers(itemIdentifiers, false,
                                                            new RunBlock() {
                                                                public void run(Object result) {
                                                                    final ArrayList<StoreItem> items = (ArrayList<StoreItem>) result;
                                                                    mMainStore.querySeriesListForItems(items,
                                                                            new RunBlock() {
                                                                                @Override
                                                                                public void run(Object result) {
                                                                                    // The series result is not used; this step only
                                                                                    // waits for the series query to finish before
                                                                                    // calling handler.
                                                                                    BaseKit.performBlockOnMainThread(new Runnable() {
                                                                                        public void run() {
                                                                                            handler.run(items);
                                                                                        }
                                                                                    });
                                                                                }
                                                                            }
                                                                    );
                                                                }
                                                            });
                                                } else {
                                                    BaseKit.performBlockOnMainThread(new Runnable() {
                                                        public void run() {
                                                            handler.run(storeItems);
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                });
                    }
                });
    }

    public static void releaseMainCloud(MainCloud cloud) {
        // Drops one reference taken by getMainCloudForIdentifier; a null cloud throws
        // NullPointerException.
        cloud.unlockRef();
    }

    private void saveAppList() {
        // Queues a copy with the shared async writer, so later changes to mAppList do not alter
        // what gets written.
        HashMap<String,Object> dictionary = new HashMap<>();
        dictionary.put("apps", new ArrayList<>(mAppList));
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(getPathForAppList(), dictionary);
    }

    private void saveItemList() {
        // Serialises mItemList, adding the expiry date only when set, and signs the very array it
        // writes; loadItemList therefore recomputes the hash over the same entries in file order.
        HashMap<String,Object> dictionary = new HashMap<>();
        ArrayList<HashMap<String,Object>> array = new ArrayList<>();
        for (CloudItem cloudItem : mItemList.values()) {
            HashMap<String,Object> map = new HashMap<>();
            map.put("identifier", cloudItem.getIdentifier());
            map.put("title", cloudItem.getTitle());
            map.put("product", cloudItem.getProduct());
            if (cloudItem.getExpiredDate() != null) {
                map.put("expiredDate", cloudItem.getExpiredDate());
            }
            array.add(map);
        }
        String userId = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String signature = getSignatureForItemList(array, userId);
        // Stored as an Integer; loadItemList reads it back as a Number and takes intValue.
        dictionary.put("version", mVersionOfItemList);
        dictionary.put("items", array);
        dictionary.put("signature", signature);
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(getPathForItemList(), dictionary);
    }

    private void saveSession() {
        // Writes synchronously, unlike the app and item lists; with no session nothing is written,
        // and any existing file stays as it was.
        HashMap<String,Object> sessionInfo = new HashMap<>();
        if (mSession != null) {
            sessionInfo.put("channel", mSession.getChannel());
            sessionInfo.put("userID", mSession.getUserID());
            sessionInfo.put("sessionKey", mSession.getSessionKey());
            // These six keys are always put, even when their values are null; the optional ones
            // below are left out when null.
            sessionInfo.put("expiredDate", mSession.getExpiredDate());
            sessionInfo.put("activated", mSession.isActivated());
            sessionInfo.put("deviceStatus", mSession.getDeviceStatus());
            if (mSession.getName() != null) {
                sessionInfo.put("name", mSession.getName());
            }
            if (mSession.getEmail() != null) {
                sessionInfo.put("email", mSession.getEmail());
            }
            if (mSession.getEmailStatus() != null) {
                sessionInfo.put("emailStatus", mSession.getEmailStatus());
            }
            if (mSession.getExternalID() != null) {
                sessionInfo.put("externalID", mSession.getExternalID());
            }
            if (mSession.getChannelData() != null) {
                sessionInfo.put("channelData", mSession.getChannelData());
            }
            if (mSession.getLinkedIDs() != null) {
                sessionInfo.put("linkedIDs", mSession.getLinkedIDs());
            }
            BKHashMap.writeDictionaryToFile(sessionInfo, getPathForSession());
        }
    }

    private void setAppList(ArrayList<String> appList) {
        // Copies the list, so later changes by the caller do not reach mAppList, then saves it.
        mAppList = new ArrayList<>(appList);
        saveAppList();
    }

    private void setItemList(ArrayList<CloudItem> itemList, int version) {
        // A new map replaces mItemList. When two items share an identifier the last one wins, and
        // mItemCache is left as it is.
        mItemList = new HashMap<>();
        for (CloudItem cloudItem : itemList) {
            mItemList.put(cloudItem.getIdentifier(), cloudItem);
        }
        mVersionOfItemList = version;
        saveItemList();
    }

    //-------------------------------------------------------------------------
    // Store Observer
    //-------------------------------------------------------------------------

    public void storeDidReceivePortionOfItem(MainStore cloudStore, StoreItem storeItem, long bytes) {
    }

    /**
     * The download, catalog and invoice notifications from the store have empty bodies; of the
     * store callbacks, only the purchase, purchase-list, restore, coupon exchange, event
     * submission and coupon registration handlers further down do anything.
     */
    public void storeDidFailToDownloadItemWithError(MainStore cloudStore, StoreItem storeItem, int error) {
    }

    public void storeDidFinishDownloadItem(MainStore cloudStore, StoreItem storeItem) {
    }

    public void storeWillStartDownloadItem(MainStore cloudStore, StoreItem storeItem, long bytes) {
    }

    public void storeDidDownloadAppIconForIdentifier(MainStore cloudStore, String identifier) {
    }

    public void storeDidDownloadCoverImageForIdentifier(MainStore cloudStore, String identifier) {
    }

    public void storeDidDownloadImageForName(MainStore cloudStore, StoreCatalog storeCatalog, String imageName) {
    }

    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore cloudStore, String identifier, int error) {
    }

    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore cloudStore, String identifier, int error) {
    }

    public void storeDidFailToDownloadImageForNameWithError(MainStore cloudStore, StoreCatalog storeCatalog, String imageName, int error) {
    }

    public void storeDidUpdateCatalog(MainStore cloudStore, StoreCatalog storeCatalog) {
    }

    public void storeDidFailToUpdateCatalogWithError(MainStore cloudStore, StoreCatalog storeCatalog, int error) {
    }

    public void storeDidUpdateBannerOfName(MainStore cloudStore, StoreCatalog storeCatalog, String name) {
    }

    public void storeDidFailToUpdateBannerOfNameWithError(MainStore cloudStore, StoreCatalog storeCatalog, String name, int error) {
    }

    public void storeDidUpdateShowcaseOfName(MainStore cloudStore, StoreCatalog storeCatalog, String name) {
    }

    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore cloudStore, StoreCatalog storeCatalog, String name, int error) {
    }

    public void storeDidUpdateCollectionOfName(MainStore cloudStore, StoreCatalog storeCatalog, String name) {
    }

    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore cloudStore, StoreCatalog storeCatalog, String name, int error) {
    }

    public void storeDidProcessInvoiceWithInvoices(MainStore cloudStore, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoices) {
    }

    public void storeWillUpdateCatalog(MainStore cloudStore, StoreCatalog catalog, long bytesPerSec) {
    }

    //-------------------------------------------------------------------------
    // Agent callbacks
    //-------------------------------------------------------------------------

    public void cloudAgentDidFailToInquireAppListWithError(CloudAgent agent, int error) {
        // Agent callbacks with no local state to update simply pass the result on to each
        // observer; those that also change state are noted where they do so.
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquireAppListWithError(this, error);
            }
        }
    }

    public void cloudAgentDidFailToInquireItemListWithError(CloudAgent agent, final int error) {
        // Even on failure, the store data for the item list still in memory is refreshed, and
        // observers hear of the error only after those store queries complete.
        queryItemListForProducts(new RunBlock() {
            public void run(Object result) {
                synchronized (mObservers) {
                    for (CloudObserver observer : new ArrayList<>(mObservers)) {
                        observer.cloudDidFailToInquireItemListWithError(MainCloud.this, error);
                    }
                }
            }
        });
    }

    public void cloudAgentDidInquireAppList(CloudAgent agent, final ArrayList<String> appList) {
        // The list is saved before the store lookup; observers are notified only after MainStore
        // has queried those apps, and they receive the agent's list rather than the copy in
        // mAppList.
        setAppList(appList);
        mMainStore.queryAppListForIdentifiers(appList,
                new RunBlock() {
                    public void run(Object result) {
                        synchronized (mObservers) {
                            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                                observer.cloudDidInquireAppList(MainCloud.this, appList);
                            }
                        }
                    }
                });
    }

    public void cloudAgentDidInquireItemList(CloudAgent agent, final ArrayList<CloudItem> itemList, final int version) {
        // The new list and version are stored and written first, so queryItemListForProducts
        // compares the store items against the new keys.
        setItemList(itemList, version);
        queryItemListForProducts(new RunBlock() {
            public void run(Object result) {
                synchronized (mObservers) {
                    for (CloudObserver observer : new ArrayList<>(mObservers)) {
                        observer.cloudDidInquireItemList(MainCloud.this, itemList, version);
                    }
                }
            }
        });
    }

    public void cloudAgentDidInquireAppList(CloudAgent agent, ArrayList<String> appList, String releaseId) {
        // Release app lists are passed on without touching mAppList or applist.xml.
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidInquireAppList(this, appList, releaseId);
            }
        }
    }

    public void cloudAgentDidFailToInquireAppListWithError(CloudAgent agent, String releaseId, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquireAppListWithError(this, releaseId, error);
            }
        }
    }

    public void cloudAgentDidInquireItemList(CloudAgent agent, ArrayList<CloudItem> itemList, String releaseId) {
        // Release item lists are passed on without touching mItemList, its version or
        // itemlist.xml.
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidInquireItemList(this, itemList, releaseId);
            }
        }
    }

    public void cloudAgentDidFailToInquireItemListWithError(CloudAgent agent, String releaseId, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquireItemListWithError(this, releaseId, error);
            }
        }
    }

    public void cloudAgentDidInquirePurchaseInfoForItem(CloudAgent agent, final PurchaseInfo purchaseInfo, String product, final CloudItem cloudItem) {
        // Resolves the product identifier through MainStore and records purchaseInfo for the
        // resolved product in the store; observers are notified only after that, with the resolved
        // product.
        mMainStore.queryProductForIdentifier(product, true,
                new RunBlock() {
                    public void run(Object result) {
                        final StoreProduct storeProduct = (StoreProduct) result;
                        mMainStore.setPurchaseInfoForProduct(purchaseInfo, storeProduct);
                        synchronized (mObservers) {
                            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                                observer.cloudDidInquirePurchaseInfoForItem(MainCloud.this, purchaseInfo, storeProduct, cloudItem);
                            }
                        }
                    }
                });
    }

    public void cloudAgentDidFailToInquirePurchaseInfoForItemWithError(CloudAgent agent, CloudItem cloudItem, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquirePurchaseInfoForItemWithError(this, cloudItem, error);
            }
        }
    }

    public void cloudAgentDidFailToInquireUserDataForIdentifierWithError(CloudAgent agent, final String userId, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquireUserDataForIdentifier(this, userId, error);
            }
        }
    }

    public void cloudAgentDidFailToInquireDeviceListWithError(CloudAgent agent, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquireDeviceListWithError(MainCloud.this, error);
            }
        }
    }

    public void cloudAgentDidInquireProfileImage(CloudAgent agent, Bitmap image) {
        // The image is kept and written to profile.jpg as JPEG before observers see it.
        mProfileImage = image;
        saveProfileImage();
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidInquireProfileImage(this, image);
            }
        }
    }

    public void cloudAgentDidFailToInquireProfileImageWithError(CloudAgent agent, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquireProfileImageWithError(this, error);
            }
        }
    }

    /**
     * Marks, reading steps, reviews and locations are passed through unchanged; MainCloud keeps no
     * local copy of them.
     */
    public void cloudAgentDidInquireMarksForItem(CloudAgent agent, ArrayList<PapyrusMark> marks, CloudItem cloudItem, int version) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidInquireMarksForItem(this, marks, cloudItem, version);
            }
        }
    }

    public void cloudAgentDidFailToInquireMarksForItemWithError(CloudAgent agent, CloudItem cloudItem, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquireMarksForItemWithError(this, cloudItem, error);
            }
        }
    }

    public void cloudAgentDidInquireReviewForItem(CloudAgent agent, PapyrusReview review, CloudItem cloudItem) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidInquireReviewForItem(this, review, cloudItem);
            }
        }
    }

    public void cloudAgentDidFailToInquireReviewForItemWithError(CloudAgent agent, CloudItem cloudItem, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquireReviewForItemWithError(this, cloudItem, error);
            }
        }
    }

    public void cloudAgentDidInquireReadingStepsForItem(CloudAgent agent, HashMap<String,PapyrusReadingStep> steps, CloudItem cloudItem, int seconds) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidInquireReadingStepsForItem(this, steps, cloudItem, seconds);
            }
        }
    }

    public void cloudAgentDidFailToInquireReadingStepsForItemWithError(CloudAgent agent, CloudItem cloudItem, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquireReadingStepsForItemWithError(this, cloudItem, error);
            }
        }
    }

    public void cloudAgentDidInquireRecentLocationForItem(CloudAgent agent, long page, long offset, Date updatedAt, CloudItem cloudItem, String deviceId) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidInquireRecentLocationForItem(this, page, offset, updatedAt, cloudItem, deviceId);
            }
        }
    }

    public void cloudAgentDidFailToInquireRecentLocationForItemWithError(CloudAgent agent, CloudItem cloudItem, String deviceId, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquireRecentLocationForItemWithError(this, cloudItem, deviceId, error);
            }
        }
    }

    public void cloudAgentDidInquireUserInfo(CloudAgent agent, UserInfo userInfo) {
        // The received user info replaces the current one and is written to user.xml before
        // observers are notified.
        mUserInfo = userInfo;
        saveUserInfo();
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidInquireUserInfo(this, mUserInfo);
            }
        }
    }

    public void cloudAgentDidFailToInquireUserInfoWithError(CloudAgent agent, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquireUserInfoWithError(this, error);
            }
        }
    }

    public void cloudAgentDidInquireUserDataForIdentifier(CloudAgent agent, HashMap<String,Object> userData, String userId) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidInquireUserDataForIdentifier(this, userData, userId);
            }
        }
    }

    public void cloudAgentDidInquireDeviceList(CloudAgent agent, ArrayList<CloudDevice> deviceList) {
        // Adopts the server's record for this device, matched by unique identifier, so
        // getCurrentDevice reflects the server's view; other devices are only passed on, and the
        // local record stays when none matches.
        for (CloudDevice device : deviceList) {
            if (mCurrentDevice.getIdentifier().equals(device.getIdentifier())) {
                mCurrentDevice = device;
                break;
            }
        }
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidInquireDeviceList(this, deviceList);
            }
        }
    }

    public void cloudAgentDidInquireDevice(CloudAgent agent, CloudDevice device, String identifier) {
        // Same matching as the device-list callback, applied to a single device.
        if (mCurrentDevice.getIdentifier().equals(device.getIdentifier())) {
            mCurrentDevice = device;
        }
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidInquireDevice(this, device, identifier);
            }
        }
    }

    public void cloudAgentDidFailToInquireDeviceWithError(CloudAgent agent, CloudDevice cloudDevice, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquireDeviceWithError(this, cloudDevice, error);
            }
        }
    }

    public void cloudAgentDidSaveMarksForItem(CloudAgent agent, ArrayList<PapyrusMark> marks, CloudItem cloudItem, int version) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidSaveMarksForItem(this, marks, cloudItem, version);
            }
        }
    }

    public void cloudAgentDidFailToSaveMarksForItemWithError(CloudAgent agent, CloudItem cloudItem, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToSaveMarksForItemWithError(this, cloudItem, error);
            }
        }
    }

    public void cloudAgentDidSaveReviewForItem(CloudAgent agent, PapyrusReview review, CloudItem cloudItem) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidSaveReviewForItem(this, review, cloudItem);
            }
        }
    }

    public void cloudAgentDidFailToSaveReviewForItemWithError(CloudAgent agent, CloudItem cloudItem, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToSaveReviewForItemWithError(this, cloudItem, error);
            }
        }
    }

    public void cloudAgentDidSaveReadingStepsForItem(CloudAgent agent, HashMap<String,PapyrusReadingStep> steps, CloudItem cloudItem, int seconds) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidSaveReadingStepsForItem(this, steps, cloudItem, seconds);
            }
        }
    }

    public void cloudAgentDidFailToSaveReadingStepsForItemWithError(CloudAgent agent, HashMap<String,PapyrusReadingStep> steps, CloudItem cloudItem, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToSaveReadingStepsForItemWithError(this, steps, cloudItem, error);
            }
        }
    }

    public void cloudAgentDidSaveRecentLocationForItem(CloudAgent agent, long page, long offset, Date updatedAt, CloudItem cloudItem, String deviceId) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidSaveRecentLocationForItem(this, page, offset, updatedAt, cloudItem, deviceId);
            }
        }
    }

    public void cloudAgentDidFailToSaveRecentLocationForItemWithError(CloudAgent agent, CloudItem cloudItem, String deviceId, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToSaveRecentLocationForItemWithError(this, cloudItem, deviceId, error);
            }
        }
    }

    public void cloudAgentDidSaveUserInfo(CloudAgent agent, UserInfo userInfo) {
        // A confirmed save replaces mUserInfo and user.xml, as the inquiry path does; the failure
        // callback below leaves both untouched.
        mUserInfo = userInfo;
        saveUserInfo();
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidSaveUserInfo(this, userInfo);
            }
        }
    }

    public void cloudAgentDidFailToSaveUserInfoWithError(CloudAgent agent, UserInfo userInfo, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToSaveUserInfoWithError(this, userInfo, error);
            }
        }
    }

    public void cloudAgentDidSaveUserDataForIdentifier(CloudAgent agent, HashMap<String,Object> userData, String userId) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidSaveUserDataForIdentifier(this, userData, userId);
            }
        }
    }

    public void cloudAgentDidFailToSaveUserDataForIdentifierWithError(CloudAgent agent, HashMap<String,Object> userData, String userId, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToSaveUserDataForIdentifier(this, userData, userId, error);
            }
        }
    }

    /**
     * Only observers are told; mProfileImage and profile.jpg change through
     * cloudAgentDidInquireProfileImage, not here.
     */
    public void cloudAgentDidSaveProfileImage(CloudAgent agent, Bitmap image) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidSaveProfileImage(this, image);
            }
        }
    }

    public void cloudAgentDidFailToSaveProfileImageWithError(CloudAgent agent, Bitmap image, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToSaveProfileImageWithError(this, image, error);
            }
        }
    }

    public void cloudAgentDidRegisterPurchaseList(CloudAgent agent, HashMap<String,PurchaseInfo> purchaseMap, HashMap<String,Integer> registeredItems) {
        // Example: purchaseMap {p1, p2} with registeredItems holding only p1 sets p2's purchase
        // info source to "cloud", while p1 keeps its source.
        for (String product : purchaseMap.keySet()) {
            PurchaseInfo purchaseInfo = purchaseMap.get(product);
            if (!registeredItems.containsKey(product)) {
                purchaseInfo.setSource("cloud");
            }
        }
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidRegisterPurchaseList(this, purchaseMap, registeredItems);
            }
        }
    }

    public void cloudAgentDidFailToRegisterPurchaseListWithError(CloudAgent agent, HashMap<String,PurchaseInfo> purchaseMap, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToRegisterPurchaseListWithError(this, purchaseMap, error);
            }
        }
    }

    public void cloudAgentDidRegisterDevice(CloudAgent agent, CloudDevice device) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidRegisterDevice(this, device);
            }
        }
    }

    public void cloudAgentDidFailToRegisterDeviceWithError(CloudAgent agent, CloudDevice device, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToRegisterDeviceWithError(this, device, error);
            }
        }
    }

    public void cloudAgentDidUnregisterDevice(CloudAgent agent, CloudDevice device) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidUnregisterDevice(this, device);
            }
        }
    }

    public void cloudAgentDidFailToUnregisterDeviceWithError(CloudAgent agent, CloudDevice device, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToUnregisterDeviceWithError(this, device, error);
            }
        }
    }

    public void cloudAgentDidRepairDevice(CloudAgent agent) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidRepairDevice(MainCloud.this);
            }
        }
    }

    public void cloudAgentDidFailToRepairDeviceWithError(CloudAgent agent, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToRepairDeviceWithError(MainCloud.this, error);
            }
        }
    }

    public void cloudAgentDidLoginViaChannel(CloudAgent agent, String channel, CloudSession session) {
        // The session is stored and written before observers hear of the login, and store
        // observation starts at the same point, so later purchases are registered for this
        // account.
        mSession = session;
        saveSession();
        mMainStore.addObserver(this);
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidLoginViaChannel(this, channel, session);
            }
        }
    }

    public void cloudAgentDidFailToLoginViaChannelWithError(CloudAgent agent, String channel, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToLoginViaChannelWithError(this, channel, error);
            }
        }
    }

    public void cloudAgentDidRegisterViaChannel(CloudAgent agent, String channel, HashMap<String,Object> userInfo) {
        // Registration and verification leave mSession unchanged; only a login reply or
        // syncSession installs a session.
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidRegisterViaChannel(this, channel, userInfo);
            }
        }
    }

    public void cloudAgentDidFailToRegisterViaChannelWithError(CloudAgent agent, String channel, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToRegisterViaChannelWithError(this, channel, error);
            }
        }
    }

    public void cloudAgentDidVerifyUserForChannel(CloudAgent agent, String channel, HashMap<String,Object> userInfo) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidVerifyUserForChannel(this, channel, userInfo);
            }
        }
    }

    public void cloudAgentDidFailToVerifyUserForChannelWithError(CloudAgent agent, String channel, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToVerifyUserForChannelWithError(this, channel, error);
            }
        }
    }

    /**
     * A successful activation request does not change the local session's activated flag.
     */
    public void cloudAgentDidRequestToActivate(CloudAgent agent) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidRequestToActivate(this);
            }
        }
    }

    public void cloudAgentDidFailToRequestToActivateWithError(CloudAgent agent, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToRequestToActivateWithError(this, error);
            }
        }
    }

    public void cloudAgentDidResetPasswordForEmail(CloudAgent agent, String email) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidResetPasswordForEmail(this, email);
            }
        }
    }

    public void cloudAgentDidFailToResetPasswordForEmailWithError(CloudAgent agent, String email, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToResetPasswordForEmailWithError(this, email, error);
            }
        }
    }

    public void cloudAgentDidSendInquiry(CloudAgent agent, UserInquiry userInquiry) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidSendInquiry(this, userInquiry);
            }
        }
    }

    public void cloudAgentDidFailToSendInquiryWithError(CloudAgent agent, UserInquiry userInquiry, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToSendInquiryWithError(this, userInquiry, error);
            }
        }
    }

    public void cloudAgentDidRecordActionForItem(CloudAgent agent, String action, CloudItem cloudItem) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidRecordActionForItem(this, action, cloudItem);
            }
        }
    }

    public void cloudAgentDidFailToRecordActionForItemWithError(CloudAgent agent, String action, CloudItem cloudItem, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToRecordActionForItemWithError(this, action, cloudItem, error);
            }
        }
    }

    //--------------------------------------------------------------------------------
    // Store callbacks
    //--------------------------------------------------------------------------------

    public void storeDidReceiveAppListForIdentifiers(MainStore cloudStore, ArrayList<StoreApp> appList, ArrayList<String> identifiers) {

    }

    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore cloudStore, ArrayList<String> identifiers, int error) {

    }

    public void storeDidReceiveAppForIdentifier(MainStore cloudStore, StoreApp storeApp, String identifier) {

    }

    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore cloudStore, String identifier, int error) {

    }

    public void storeWillStartDownloadFile(MainStore cloudStore, StoreFile storeFile, long bytes) {

    }

    public void storeDidReceivePortionOfFile(MainStore cloudStore, StoreFile storeFile, long bytes) {

    }

    public void storeDidFailToDownloadFileWithError(MainStore cloudStore, StoreFile storeFile, int error) {

    }

    public void storeDidFinishDownloadFile(MainStore cloudStore, StoreFile storeFile, String directory) {

    }

    public void storeDidReceiveItemForIdentifier(MainStore cloudStore, StoreItem storeItem, String identifier) {

    }

    public void storeDidFailToReceiveItemForIdentifierWithError(MainStore cloudStore, String identifier, int error) {

    }

    public void storeDidReceiveItemListForIdentifiers(MainStore cloudStore, ArrayList<StoreItem> items, ArrayList<String> identifiers) {

    }

    public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore cloudStore, ArrayList<String> identifiers, int error) {

    }

    public void storeDidReceiveItemListForProductIdentifier(MainStore cloudStore, ArrayList<StoreItem> items, String identifier) {

    }

    public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore cloudStore, String identifier, int error) {

    }

    public void storeDidReceiveProductListForIdentifiers(MainStore cloudStore, ArrayList<StoreProduct> products, ArrayList<String> identifiers) {

    }

    public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore cloudStore, ArrayList<String> identifiers, int error) {

    }

    public void storeDidReceiveProductForIdentifier(MainStore cloudStore, StoreProduct storeProduct, String identifier) {

    }

    public void storeDidFailToReceiveProductForIdentifierWithError(MainStore cloudStore, String identifier, int error) {

    }

    public void storeDidReceivePortionOfCatalog(MainStore cloudStore, StoreCatalog catalog, long bytes) {

    }

    public void storeDidUpdateProductsForPayment(MainStore cloudStore, HashMap<String,StoreProduct> storeProducts) {

    }

    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore cloudStore, HashMap<String,StoreProduct> storeProducts, int error) {

    }

    public void storeDidPurchaseProduct(MainStore cloudStore, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> invoices) {
        // Collects purchase info from product invoices, skipping those whose store is "jalsavo",
        // and registers the rest with the server keyed by invoice identifier. Other invoice types
        // are ignored, and nothing is sent when no entry remains.
        HashMap<String,PurchaseInfo> purchaseMap = new HashMap<>();
        for (PaymentInvoice invoice : invoices) {
            if (invoice instanceof ProductInvoice) {
                ProductInvoice productInvoice = (ProductInvoice) invoice;
                PurchaseInfo purchaseInfo = productInvoice.getPurchaseInfo();
                if (purchaseInfo.getStore().equals("jalsavo")) {
                    continue;
                }
                purchaseMap.put(productInvoice.getIdentifier(), productInvoice.getPurchaseInfo());
            }
        }
        if (purchaseMap.size() > 0) {
            registerPurchaseList(purchaseMap);
        }
    }

    public void storeDidFailToPurchaseProductWithError(MainStore cloudStore, StoreProduct product, StorePoints points, int error) {

    }

    public void storeDidPurchaseProductList(MainStore cloudStore, ArrayList<StoreProduct> products, StorePoints points, ArrayList<PaymentInvoice> invoices) {
        // Same filtering as a single purchase, applied to the invoices of a purchase of several
        // products.
        HashMap<String,PurchaseInfo> purchaseMap = new HashMap<>();
        for (PaymentInvoice invoice : invoices) {
            if (invoice instanceof ProductInvoice) {
                ProductInvoice productInvoice = (ProductInvoice) invoice;
                PurchaseInfo purchaseInfo = productInvoice.getPurchaseInfo();
                if (purchaseInfo.getStore().equals("jalsavo")) {
                    continue;
                }
                purchaseMap.put(productInvoice.getIdentifier(), productInvoice.getPurchaseInfo());
            }
        }
        if (purchaseMap.size() > 0) {
            registerPurchaseList(purchaseMap);
        }
    }

    public void storeDidFailToPurchaseProductListWithError(MainStore cloudStore, ArrayList<StoreProduct> products, StorePoints points, int error) {

    }

    public void storeDidCompleteProcessingPurchases(MainStore cloudStore, ArrayList<PaymentInvoice> invoices) {

    }

    public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore cloudStore, int error) {

    }

    public void storeDidRestoreProducts(MainStore cloudStore, ArrayList<PaymentInvoice> invoices) {
        // Unlike purchases, every invoice is cast to ProductInvoice, no store is skipped, and
        // registerPurchaseList is called even when the map is empty.
        HashMap<String,PurchaseInfo> purchaseMap = new HashMap<>();
        for (PaymentInvoice invoice : invoices) {
            ProductInvoice productInvoice = (ProductInvoice) invoice;
            purchaseMap.put(invoice.getIdentifier(), productInvoice.getPurchaseInfo());
        }
        registerPurchaseList(purchaseMap);
    }

    public void storeDidFailToRestoreProductsWithError(MainStore cloudStore, int error) {

    }

    public void storeDidExchangeCoupon(MainStore cloudStore, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        // A coupon exchange keeps product invoices from any store and registers the map even when
        // it is empty.
        HashMap<String,PurchaseInfo> purchaseMap = new HashMap<>();
        for (PaymentInvoice invoice : invoices) {
            if (invoice instanceof ProductInvoice) {
                ProductInvoice productInvoice = (ProductInvoice) invoice;
                purchaseMap.put(invoice.getIdentifier(), productInvoice.getPurchaseInfo());
            }
        }
        registerPurchaseList(purchaseMap);
    }

    public void storeDidFailToExchangeCouponWithError(MainStore cloudStore, StoreCoupon storeCoupon, int error) {

    }

    public void storeDidSubmitEvent(MainStore cloudStore, StoreEvent event, ArrayList<PaymentInvoice> invoices) {
        // An event submission follows the same rule as a coupon exchange.
        HashMap<String,PurchaseInfo> purchaseMap = new HashMap<>();
        for (PaymentInvoice invoice : invoices) {
            if (invoice instanceof ProductInvoice) {
                ProductInvoice productInvoice = (ProductInvoice) invoice;
                purchaseMap.put(invoice.getIdentifier(), productInvoice.getPurchaseInfo());
            }
        }
        registerPurchaseList(purchaseMap);
    }

    public void storeDidFailToSubmitEvent(MainStore cloudStore, StoreEvent event, int error) {

    }

    public void storeDidProcessTokenWithInvoices(MainStore cloudStore, StoreToken token, ArrayList<PaymentInvoice> invoices) {

    }

    public void storeDidReceiveMembershipListForIdentifiers(MainStore cloudStore, ArrayList<StoreMembership> membershipList, ArrayList<String> identifiers) {

    }

    public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore cloudStore, ArrayList<String> identifiers, int error) {

    }

    public void storeDidReceiveMembershipForIdentifier(MainStore cloudStore, StoreMembership membership, String identifier) {

    }

    public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore cloudStore, String identifier, int error) {

    }

    public void storeDidInquireMemberships(MainStore cloudStore, ArrayList<MembershipInvoice> invoices) {

    }

    public void storeDidFailToInquireMembershipsWithError(MainStore cloudStore, int error) {

    }

    public void storeDidInquireMembershipForIdentifier(MainStore cloudStore, String identifier, MembershipInvoice invoice) {

    }

    public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore cloudStore, String identifier, int error) {

    }

    public void storeDidInquireAdult(MainStore cloudStore, boolean adult) {

    }

    public void storeDidFailToInquireAdultWithError(MainStore cloudStore, int error) {

    }

    public void storeDidReceivePointsListForIdentifiers(MainStore cloudStore, ArrayList<StorePoints> storePoints, ArrayList<String> identifiers) {

    }

    public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore cloudStore, ArrayList<String> identifiers, int error) {

    }

    public void storeDidReceivePointsForIdentifier(MainStore cloudStore, StorePoints storePoints, String identifier) {

    }

    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore cloudStore, String identifier, int error) {

    }

    public void storeDidReceiveNotificationForIdentifier(MainStore cloudStore, StoreNotification notification, String identifier) {

    }

    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore cloudStore, String identifier, int error) {

    }

    public void storeDidInquirePoints(MainStore cloudStore, ArrayList<PointsInvoice> invoices) {

    }

    public void storeDidFailToInquirePointsWithError(MainStore cloudStore, int error) {

    }

    public void storeDidConsumePoints(MainStore cloudStore, StorePoints result, PointsInvoice invoice) {
    }

    public void storeDidFailToConsumePointsWithError(MainStore cloudStore, StorePoints points, int error) {

    }

    public void storeDidInquirePointsForIdentifier(MainStore cloudStore, String identifier, PointsInvoice invoice) {

    }

    public void storeDidFailToInquirePointsForIdentifierWithError(MainStore cloudStore, String identifier, int error) {

    }

    public void storeDidReceiveSeriesListForIdentifiers(MainStore cloudStore, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {

    }

    public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore cloudStore, ArrayList<String> identifiers, int error) {

    }

    public void storeDidReceiveSeriesForIdentifier(MainStore cloudStore, StoreSeries series, String identifier) {

    }

    public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore cloudStore, String identifier, int error) {

    }

    public void storeDidReceiveCurrentDate(MainStore cloudStore, Date date) {

    }

    public void storeDidFailToReceiveCurrentDateWithError(MainStore cloudStore, int error) {

    }

    @Override
    public void storeDidReceiveEventForIdentifier(MainStore cloudStore, StoreEvent storeEvent, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore cloudStore, String identifier, int error) {

    }

    @Override
    public void storeDidRegisterDeviceToken(MainStore cloudStore, String deviceToken) {

    }

    @Override
    public void storeDidFailToRegisterDeviceTokenWithError(MainStore cloudStore, String deviceToken, int error) {

    }

    @Override
    public void storeDidUnregisterDeviceToken(MainStore cloudStore, String deviceToken) {

    }

    @Override
    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore cloudStore, String deviceToken, int error) {

    }

    @Override
    public void storeDidReceiveAdForIdentifier(MainStore cloudStore, StoreAd storeAd, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore cloudStore, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveRewardForAd(MainStore cloudStore, StoreAd storeAd, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToReceiveRewardForAdWithError(MainStore cloudStore, StoreAd storeAd, int error) {

    }

    @Override
    public void storeDidRepairDeviceForOldIdentifier(MainStore cloudStore, String oldIdentifier) {

    }

    @Override
    public void storeDidFailToRepairDeviceForOldIdentifierWithError(MainStore cloudStore, String oldIdentifier, int error) {

    }

    @Override
    public void storeDidSubmitDataToURL(MainStore cloudStore, HashMap<String, Object> data, Uri url, HashMap<String, Object> result) {

    }

    @Override
    public void storeDidFailToSubmitDataToURL(MainStore cloudStore, HashMap<String, Object> data, Uri url, int error) {

    }

    @Override
    public void storeDidRegisterCoupon(MainStore cloudStore, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        // Coupon registration builds and sends the map the same way as a coupon exchange.
        HashMap<String,PurchaseInfo> purchaseMap = new HashMap<>();
        for (PaymentInvoice invoice : invoices) {
            if (invoice instanceof ProductInvoice) {
                ProductInvoice productInvoice = (ProductInvoice) invoice;
                purchaseMap.put(invoice.getIdentifier(), productInvoice.getPurchaseInfo());
            }
        }
        registerPurchaseList(purchaseMap);
    }

    @Override
    public void storeDidFailToRegisterCouponWithError(MainStore cloudStore, StoreCoupon coupon, int error) {

    }

    //--------------------------------------------------------------------------------
    // accessors
    //--------------------------------------------------------------------------------

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getBasePath() {
        return mBasePath;
    }

    public Bitmap getProfileImage() {
        return mProfileImage;
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public CloudSession getSession() {
        return mSession;
    }

    public CloudDevice getCurrentDevice() {
        return mCurrentDevice;
    }

    public CloudItem getItemForIdentifier(String itemIdentifier) {
    	// The cache is checked first, so an item present in both maps resolves to the cached copy;
    	// the result is null when neither map knows the id.
    	CloudItem cloudItem = mItemCache.get(itemIdentifier);
    	if (cloudItem == null) {
    		cloudItem = mItemList.get(itemIdentifier);
		}
		return cloudItem;
	}

    public HashMap<String,CloudItem> getItemList() {
        // Returns the live map, not a copy; setItemList later swaps in a new map, so a reference
        // held by a caller then points at the old one.
        return mItemList;
    }

    public ArrayList<String> getAppList() {
        // Live list: discardAppList clears it in place, while setAppList replaces it.
        return mAppList;
    }

    public int getVersionOfItemList() {
        return mVersionOfItemList;
    }

    //--------------------------------------------------------------------------------
    // public methods
    //--------------------------------------------------------------------------------

    public void addObserver(CloudObserver observer) {
        // Adding the same observer twice has no effect.
        synchronized (mObservers) {
            if (!mObservers.contains(observer)) {
                mObservers.add(observer);
            }
        }
    }

    public void cacheItem(CloudItem item) {
        // An item already in mItemList is replaced there; any other item goes to mItemCache,
        // replacing an earlier cached item with the same identifier.
        CloudItem cachedItem = mItemList.get(item.getIdentifier());
        if (cachedItem != null) {
            mItemList.put(item.getIdentifier(), item);
        } else {
        	mItemCache.put(item.getIdentifier(), item);
        }
    }

    public void cancelRequestsForItem(CloudItem cloudItem) {
        mAgent.cancelRequestsForItem(cloudItem);
    }

    public boolean containsItem(CloudItem cloudItem, boolean includeSubscription) {
        // Decides from the item alone, not from either map. With includeSubscription false, an
        // item with any expiry date counts as absent; otherwise the result is the negation of
        // expired(). Example: an unexpired subscription item gives false for (item, false) and
        // true for (item, true).
        if (!includeSubscription) {
            if (cloudItem.getExpiredDate() != null) {
                return false;
            }
        }
        return cloudItem.expired() ? false : true;
    }

    public boolean containsItemsForProduct(StoreProduct storeProduct, boolean includeSubscription) {
        // Every item of the product must be found through getItemForIdentifier and pass
        // containsItem; a product whose item list is empty gives true.
        for (String identifier : BKArrayList.safeArray(storeProduct.getItems())) {
            CloudItem cloudItem = getItemForIdentifier(identifier);
            if (cloudItem == null || !containsItem(cloudItem, includeSubscription)) {
                return false;
            }
        }
        return true;
    }

    public void didRelease() {
        // Undoes the constructor's acquisitions: it stops observing the store, releases the store
        // and settings, and removes the static entry so the next getMainCloudForIdentifier builds
        // a new instance.
        super.didRelease();
        mMainStore.removeObserver(this);
        MainStore.releaseMainStore(mMainStore);
        AppSettings.releaseMainSettings(mAppSettings);

        //--------------------------------------------------------------------------------
        // Remove this cloud instance from the shared instances.
        //--------------------------------------------------------------------------------

        synchronized (sMainClouds) {
            // Uses the same key rule as getMainCloudForIdentifier; the two must stay in step, or
            // the entry would remain in the map.
            String key = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            sMainClouds.remove(key);
        }
    }

    public void inquireAppList() {
        mAgent.inquireAppList();
    }

    public void inquireDevice(CloudDevice device) {
        mAgent.inquireDevice(device);
    }

    public void inquireDeviceList() {
        // Always asks from version 0, since no device-list version is kept here.
        mAgent.inquireDeviceListWithVersion(0);
    }

    public void inquireItemList() {
        // Subscription items are requested when the store allows adding items to purchased
        // products or when a subscription was purchased; the saved list version is sent along with
        // that choice.
        boolean includeSubscription;
        if (mMainStore.itemAddableInPurchasedProducts()) {
            includeSubscription = true;
        } else {
            includeSubscription = mMainStore.hasSubscriptionInPurchasedProducts();
        }
        mAgent.inquireItemListWithVersion(mVersionOfItemList, includeSubscription);
    }

    public void inquireItemListWithFilter(String filter) {
        mAgent.inquireItemListWithFilter(filter);
    }

    public void inquireMarksForItem(CloudItem cloudItem, int updatedAt) {
        mAgent.inquireMarksForItem(cloudItem, updatedAt);
    }

    public void inquireProfileImage() {
        mAgent.inquireProfileImage();
    }

    public void inquirePurchaseInfoForItem(CloudItem cloudItem) {
        mAgent.inquirePurchaseInfoForItem(cloudItem);
    }

    public void inquireReadingStepsForItem(CloudItem cloudItem, int updatedAt) {
        mAgent.inquireReadingStepsForItem(cloudItem, updatedAt);
    }

    public void inquireRecentLocationForItem(CloudItem cloudItem, String deviceId) {
        mAgent.inquireRecentLocationForItem(cloudItem, deviceId);
    }

    public void inquireReviewForItem(CloudItem cloudItem) {
        mAgent.inquireReviewForItem(cloudItem);
    }

    public void inquireUserDataForIdentifier(String identifier) {
        mAgent.inquireUserDataForIdentifier(identifier);
    }

    public void inquireUserInfo() {
        mAgent.inquireUserInfo();
    }

    public void refreshItemList() {
        // Asks from version 0 with subscriptions included, whatever the stored version and the
        // purchased products are.
        mAgent.inquireItemListWithVersion(0, true);
    }

    public boolean hasAnyProduct(ArrayList<String> products) {
        // True when any unexpired item in the cache or the list belongs to one of products.
        // Example: products [p1] and a cached unexpired p1 item return true before mItemList is
        // scanned at all.
        for (CloudItem cloudItem : mItemCache.values()) {
            if (!cloudItem.expired() && products.contains(cloudItem.getProduct())) {
                return true;
            }
        }
        for (CloudItem cloudItem : mItemList.values()) {
            if (!cloudItem.expired() && products.contains(cloudItem.getProduct())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasProduct(StoreProduct storeProduct) {
        // Unlike hasAnyProduct, only mItemList is consulted, and the item must be listed in the
        // product and also name this product as its own.
        for (String identifier : BKArrayList.safeArray(storeProduct.getItems())) {
            CloudItem cloudItem = mItemList.get(identifier);
            if (cloudItem != null && !cloudItem.expired() && storeProduct.getIdentifier().equals(cloudItem.getProduct())) {
                return true;
            }
        }
        return false;
    }

    public boolean isLoggedIn() {
        // A null or expired session fails first; an unexpired session must also be activated.
        if (mSession == null || mSession.isExpired()) {
            return false;
        }
        if (!mSession.isActivated()) {
            return false;
        }
        return true;
    }

    public void loginViaChannel(String channel, HashMap<String,Object> params) {
        mAgent.loginViaChannel(channel, params);
    }

    public void logout() {
        // Pending requests are cancelled first, then the session file, profile image, app list and
        // item list are removed from disk and memory.
        mAgent.cancelAllRequests();
        discardSession();
        discardProfileImage();
        discardAppList();
        discardItemList();
        // Captured before mSession is set to null, so observers receive the session that ended;
        // the notification runs through performBlockAfterDelay with a delay of 10, after the
        // fields below are cleared.
        final CloudSession session = mSession;
        BaseKit.performBlockAfterDelay(10,
                new Runnable() {
                    public void run() {
                        didLogoutForSession(session);
                    }
                });
        mSession = null;
        mUserInfo = null;
    }

    public void queryProductListForItems(final RunBlock handler) {
        // Queries store products for the items' product ids, then store items for every mItemList
        // identifier, and maps each returned store item id to its CloudItem, cache first; handler
        // gets this map on the main thread. The product result is not used, and an id unknown to
        // both maps maps to null.
        mMainStore.queryProductListForIdentifiers(getProductsForItemList(), false,
                new RunBlock() {
                    public void run(Object result) {
                        // Only mItemList keys are looked up, so items held only in mItemCache do
                        // not appear in the map.
                        ArrayList<String> itemIdentifiers = new ArrayList<>(mItemList.keySet());
                        mMainStore.queryItemListForIdentifiers(itemIdentifiers, false,
                                new RunBlock() {
                                    public void run(final Object result) {
                                        final HashMap<String, CloudItem> itemMap = new HashMap<>();
                                        ArrayList<StoreItem> storeItems = (ArrayList<StoreItem>) result;
                                        for (StoreItem storeItem : storeItems) {
                                            CloudItem cloudItem = mItemCache.get(storeItem.getIdentifier());
                                            if (cloudItem == null) {
                                                cloudItem = mItemList.get(storeItem.getIdentifier());
											}
											itemMap.put(storeItem.getIdentifier(), cloudItem);
                                        }
                                        BaseKit.performBlockOnMainThread(new Runnable() {
                                            public void run() {
                                                handler.run(itemMap);
                                            }
                                        });
                                    }
                                });
                    }
                });
    }

    public void recordActionForItem(String action, CloudItem cloudItem) {
        mAgent.recordActionForItem(action, cloudItem);
    }

    public void registerDevice(CloudDevice device) {
        mAgent.registerDevice(device);
    }

    /**
     * The server's answer arrives in cloudAgentDidRegisterPurchaseList or its failure counterpart.
     */
    public void registerPurchaseList(HashMap<String,PurchaseInfo> purchaseMap) {
        mAgent.registerPurchaseList(purchaseMap);
    }

    public void registerViaChannel(String channel, HashMap<String,Object> userInfo) {
        mAgent.registerViaChannel(channel, userInfo);
    }

    public void removeObserver(CloudObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    public void repairDeviceWithOldIdentifier(String oldIdentifier) {
        mAgent.repairDeviceWithOldIdentifier(oldIdentifier);
    }

    public void requestToActivate() {
        mAgent.requestToActivate();
    }

    public void resetPasswordForEmail(String email) {
        mAgent.resetPasswordForEmail(email);
    }

    public void saveMarksForItem(ArrayList<PapyrusMark> marks, CloudItem cloudItem, int updatedAt) {
        mAgent.saveMarksForItem(marks, cloudItem, updatedAt);
    }

    public void saveProfileImage(Bitmap image) {
        // Only uploads; the local image changes when the next profile-image inquiry returns.
        mAgent.saveProfileImage(image);
    }

    public void saveReadingStepsForItem(HashMap<String,PapyrusReadingStep> steps, CloudItem cloudItem, int updatedAt) {
        mAgent.saveReadingStepsForItem(steps, cloudItem, updatedAt);
    }

    public void saveRecentLocationForItem(long page, long offset, CloudItem cloudItem, String deviceId) {
        mAgent.saveRecentLocationForItem(page, offset, cloudItem, deviceId);
    }

    public void saveReviewForItem(PapyrusReview review, CloudItem cloudItem) {
        mAgent.saveReviewForItem(review, cloudItem);
    }

    public void saveUserDataForIdentifier(HashMap<String,Object> userData, String userId) {
        mAgent.saveUserDataForIdentifier(userData, userId);
    }

    public void sendInquiry(UserInquiry inquiry) {
        mAgent.sendInquiry(inquiry);
    }

    public void saveUserInfo(UserInfo userInfo) {
        // Only uploads; mUserInfo and user.xml change when cloudAgentDidSaveUserInfo confirms the
        // save.
        mAgent.saveUserInfo(userInfo);
    }

    public void syncSession(MainCloud cloud) {
        // Copies another instance's login state into this one. If this one is logged in and the
        // other is not, logout first clears the files, lists and image; then session, user info
        // and image are taken from the other cloud and the session is saved. Example: when the
        // other is logged out, mSession becomes null, saveSession writes nothing, and session.xml
        // stays removed.
        if (isLoggedIn() && !cloud.isLoggedIn()) {
            logout();
        }
        mSession = cloud.getSession();
        mUserInfo = cloud.getUserInfo();
        mProfileImage = cloud.getProfileImage();
        saveSession();
    }

    public void unregisterDevice(CloudDevice device) {
        mAgent.unregisterDevice(device);
    }

    public void verifyUserForChannel(String channel, HashMap<String, Object> params) {
        mAgent.verifyUserForChannel(channel, params);
    }

    private void saveProfileImage() {
        // Writes only when an image is present; a null image leaves any earlier profile.jpg in
        // place.
        if (mProfileImage != null) {
            ImageUtils.writeImageToFile(mProfileImage, getPathForProfileImage(), Bitmap.CompressFormat.JPEG);
        }
    }

    private void saveUserInfo() {
        // Writes name and email synchronously; with no user info the file is left as it was.
        HashMap<String,Object> userInfo = new HashMap<>();
        if (mUserInfo != null) {
            userInfo.put("name", mUserInfo.getName());
            userInfo.put("email", mUserInfo.getEmail());
            BKHashMap.writeDictionaryToFile(userInfo, getPathForUserInfo());
        }
    }

    /**
     * Returns the live field, so the agent sees whatever login, logout or syncSession last stored.
     */
    @Override
    public CloudSession getSessionForCloudAgent(CloudAgent agent) {
        return mSession;
    }

    public AppSettings getSettingsForCloudAgent(CloudAgent agent) {
        // The settings acquired in the constructor for this identifier and released in didRelease.
        return mAppSettings;
    }
}
