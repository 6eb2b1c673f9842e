/*
 * Keeps a bookcase's contents in step with the cloud item list. reloadData starts an item-list
 * inquiry through a CloudAgent unless one is already pending, and mInquiringItems tracks that
 * pending state. The success callback queues an operation that looks up the store items and their
 * series. It then writes store metadata and the cloud product and expiry into each local book item
 * in the background, adds new items to the bookcase and records the returned version, and finally
 * reloads on the main thread. setObject creates the agent, so it must run before reloadData or
 * didDeactivate. Of the delegate callbacks, only the session, settings and version-based item-list
 * ones do any work.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.CloudAgent;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreItem;

public class ItemsObjectView extends BookcaseObjectView implements CloudAgent.Delegate {
    /**
     * Created in setObject for the bookcase identifier, with this view as its delegate; it is null
     * until then and is replaced if setObject runs again.
     */
    protected CloudAgent mAgent;
    /**
     * Set when an inquiry starts in reloadData and cleared by the failure callback or by the final
     * main-thread step of the success path; while it is true, reloadData skips the inquiry and
     * getEnvironment adds LOADING.
     */
    protected boolean mInquiringItems;

    public ItemsObjectView(Context context, Rect bounds) {
        super(context, bounds);
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        // Undoes the delegate link made in getCloudAgentForIdentifier, so this deactivated view is
        // no longer the agent's delegate.
        mAgent.setDelegate(null);
    }

    //------------------------------------------------------------------------------------
    // Member - Data Presentation
    //------------------------------------------------------------------------------------

    @Override
    public void reloadData() {
        // Allows only one inquiry at a time: a reload while one is pending only refreshes the view
        // through super.reloadData, and the first call of a session both starts the request and
        // sets the flag.
        if (!mInquiringItems) {
            inquireItemList();
            mInquiringItems = true;
        }
        // The flag is already true here on the call that started the inquiry, so getEnvironment
        // reports LOADING during this reload.
        super.reloadData();
    }

    @Override
    public void reloadReadingsView() {
        super.reloadReadingsView();
        // Each book's unit holds its marks and reading progress, whatever the filter: marks read
        // or synced rebuild the units.
        discardCachedDisplayUnits();
        // Runs after the cached units are discarded, so the next reload builds fresh units rather
        // than reusing stale ones.
        scheduleToReload();
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> env = super.getEnvironment();

        // The key is added only while an inquiry is outstanding; otherwise it is absent rather
        // than set to another value.
        if (mInquiringItems) {
            env.put("LOADING", "yes");
        }
        return env;
    }

    //------------------------------------------------------------------------------------
    // Member - Cloud
    //------------------------------------------------------------------------------------

    protected CloudAgent getCloudAgentForIdentifier(String identifier) {
        // Each call builds a new agent; setObject keeps the one it returns in mAgent.
        CloudAgent agent = new CloudAgent(identifier);
        agent.setDelegate(this);
        return agent;
    }

    protected void inquireItemList() {
        // The bookcase stores the version from the last successful sync under "version". A
        // bookcase that has never synced has none, so its first inquiry asks with version 0.
        Integer versionNumber = (Integer) mBookcase.getObjectForKey("version");
        if (versionNumber == null) {
            versionNumber = new Integer(0);
        }
        // The version passed here comes back as the version argument of the success callback,
        // which saves it for the next inquiry.
        mAgent.inquireItemListWithVersion(versionNumber, false);
    }

    @Override
    public void cloudAgentDidInquireItemList(CloudAgent agent, final ArrayList<CloudItem> items, final int version) {
        addOperation(new Runnable() {
            @Override
            public void run() {
                // Indexes the cloud items by identifier; if an identifier appears twice, the later
                // item wins, and the key set gives the distinct identifiers sent to the store.
                final HashMap<String, CloudItem> itemsDict = new HashMap<>();

                for (CloudItem item : items) {
                    itemsDict.put(item.getIdentifier(), item);
                }

                // The loop below walks the store's result, so a cloud identifier the store does
                // not return is never added to the bookcase.
                mMainStore.queryItemListForIdentifiers(new ArrayList<String>(itemsDict.keySet()), false, new RunBlock() {
                    @Override
                    public void run(Object object) {
                        final ArrayList<StoreItem> storeItems = (ArrayList<StoreItem>) object;

                        // The background write starts only after this series query has called
                        // back.
                        mMainStore.querySeriesListForItems(storeItems, new RunBlock() {
                            @Override
                            public void run(Object object) {
                                // The per-item writes and the storage synchronize run off the main
                                // thread; only the final UI step hops back.
                                BaseKit.performBlockInBackground(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (StoreItem storeItem : storeItems) {
                                            MyBooksItem bookcaseItem = mBooksStorage.getItemForIdentifier(storeItem.getIdentifier());
                                            CloudItem cloudItem = itemsDict.get(storeItem.getIdentifier());

                                            // The store supplies the descriptive fields (title,
                                            // short title, author, publisher, publication date);
                                            // the cloud item supplies product and expiry; the type
                                            // is always set to normal.
                                            bookcaseItem.setType("normal");
                                            bookcaseItem.setProduct(cloudItem.getProduct());
                                            bookcaseItem.setTitle(storeItem.getTitle());
                                            bookcaseItem.setShortTitle(storeItem.getShortTitle());
                                            bookcaseItem.setAuthor(storeItem.getAuthor());
                                            bookcaseItem.setPublisher(storeItem.getPublisher());
                                            bookcaseItem.setPublicationDate(storeItem.getPublicationDate());
                                            bookcaseItem.setExpiredDate(cloudItem.getExpiredDate());
                                            bookcaseItem.synchronize();

                                            // The containment check keeps each item in the
                                            // bookcase once, so syncing the same list again adds
                                            // nothing new.
                                            if (!mBookcaseStorage.containsItemInBookcase(bookcaseItem, mBookcase)) {
                                                mBookcaseStorage.addItemToBookcase(bookcaseItem, mBookcase);
                                            }
                                        }
                                        // The version is written after every item is updated, and
                                        // one synchronize call then persists the bookcase and this
                                        // version together; the next inquiry sends it.
                                        mBookcase.setObjectForKey("version", new Integer(version));
                                        mBookcaseStorage.synchronize();

                                        BaseKit.performBlockOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // reloadData runs while mInquiringItems is still
                                                // true, so it refreshes without starting another
                                                // inquiry; the flag is cleared afterwards. It is
                                                // cleared even when the view is destroyed, while the
                                                // UI calls are skipped.
                                                if (!destroyed()) {
                                                    reloadData();
                                                }

                                                mInquiringItems = false;
                                                if (!destroyed()) {
                                                    updateEmptyView();
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireItemListWithError(CloudAgent cloudAgent, int errorCode) {
        // Clearing the flag lets the next reloadData try again; the stored version stays unchanged
        // because nothing was written.
        mInquiringItems = false;

        if (!destroyed()) {
            updateEmptyView();
        }
    }

    @Override
    protected void cacheDisplayUnit(DisplayUnit unit) {
        super.cacheDisplayUnit(unit);

        // A unit whose data names an item gets a matching entry in the main cloud's cache. If the
        // cloud has no entry yet, one is built from the local book item's title, product and
        // expiry date, and an existing cloud entry is left alone.
        String itemIdentifier = BKHashMap.getStringForKey(unit.getDataDict(), "item");
        if (itemIdentifier != null) {
            if (getMainCloud().getItemForIdentifier(itemIdentifier) == null) {
                CloudItem cloudItem = new CloudItem(itemIdentifier);
                MyBooksItem myBooksItem = mBooksStorage.getItemForIdentifier(itemIdentifier);

                cloudItem.setTitle(myBooksItem.getTitle());
                cloudItem.setProduct(myBooksItem.getProduct());
                cloudItem.setExpiredDate(myBooksItem.getExpiredDate());
                getMainCloud().cacheItem(cloudItem);
            }
        }

        // Every cached unit gets the view's app property in its data dict when that property is
        // set, and nothing is added when it is absent.
        String app = valueForProperty("app", null);
        if (app != null) {
            // The double-brace map is an anonymous HashMap subclass holding the single app entry,
            // which is appended to the unit's existing data.
            unit.appendDataDict(new HashMap<String, Object>() {{
                put("app", app);
            }});
        }
    }

    //------------------------------------------------------------------------------------
    // Member - Overrides
    //------------------------------------------------------------------------------------

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        // Binds a fresh agent to this bookcase's identifier, with this view as delegate, each time
        // an object is set.
        mAgent = getCloudAgentForIdentifier(mBookcase.getIdentifier());
    }

    @Override
    public String valueForProperty(String name) {
        // A request for the bookcase property is answered with the app property, so asking for
        // bookcase returns whatever super returns for app; other names pass through unchanged.
        if (name.equals("bookcase")) {
            name = "app";
        }

        return super.valueForProperty(name);
    }

    //------------------------------------------------------------------------------------
    // <CloudAgent.Delegate>
    //------------------------------------------------------------------------------------

    @Override
    public CloudSession getSessionForCloudAgent(CloudAgent cloudAgent) {
        // The agent shares the main cloud's session, so its requests run under that same session.
        return getMainCloud().getSession();
    }

    @Override
    public AppSettings getSettingsForCloudAgent(CloudAgent cloudAgent) {
        // Settings come from the view's app settings.
        return getAppSettings();
    }

    /**
     * User-info results are not used by this view; only the version-based item-list callbacks
     * change its state.
     */
    @Override
    public void cloudAgentDidInquireUserInfo(CloudAgent cloudAgent, UserInfo userInfo) {

    }

    @Override
    public void cloudAgentDidFailToInquireUserInfoWithError(CloudAgent cloudAgent, int errorCode) {

    }

    /**
     * The cursor-based item-list variant does nothing; only the version-based callback above
     * updates the bookcase and clears the flag.
     */
    @Override
    public void cloudAgentDidInquireItemList(CloudAgent cloudAgent, ArrayList<CloudItem> items, String cursor) {

    }

    @Override
    public void cloudAgentDidFailToInquireItemListWithError(CloudAgent cloudAgent, String cursor, int errorCode) {

    }

    /**
     * App-list results, both the plain and cursor variants, are left unhandled here.
     */
    @Override
    public void cloudAgentDidInquireAppList(CloudAgent cloudAgent, ArrayList<String> apps) {

    }

    @Override
    public void cloudAgentDidFailToInquireAppListWithError(CloudAgent cloudAgent, int errorCode) {

    }

    @Override
    public void cloudAgentDidInquireAppList(CloudAgent cloudAgent, ArrayList<String> apps, String cursor) {

    }

    @Override
    public void cloudAgentDidFailToInquireAppListWithError(CloudAgent cloudAgent, String cursor, int errorCode) {

    }

    /**
     * Purchase, inquiry, profile and user-data callbacks from here on have empty bodies and change
     * no view state.
     */
    @Override
    public void cloudAgentDidInquirePurchaseInfoForItem(CloudAgent cloudAgent, PurchaseInfo purchaseInfo, String description, CloudItem cloudItem) {

    }

    @Override
    public void cloudAgentDidFailToInquirePurchaseInfoForItemWithError(CloudAgent cloudAgent, CloudItem cloudItem, int errorCode) {

    }

    @Override
    public void cloudAgentDidSendInquiry(CloudAgent cloudAgent, UserInquiry userInquiry) {

    }

    @Override
    public void cloudAgentDidFailToSendInquiryWithError(CloudAgent cloudAgent, UserInquiry userInquiry, int errorCode) {

    }

    @Override
    public void cloudAgentDidInquireProfileImage(CloudAgent cloudAgent, Bitmap profileImage) {

    }

    @Override
    public void cloudAgentDidFailToInquireProfileImageWithError(CloudAgent cloudAgent, int errorCode) {

    }

    @Override
    public void cloudAgentDidSaveProfileImage(CloudAgent cloudAgent, Bitmap profileImage) {

    }

    @Override
    public void cloudAgentDidFailToSaveProfileImageWithError(CloudAgent cloudAgent, Bitmap profileImage, int errorCode) {

    }

    @Override
    public void cloudAgentDidInquireUserDataForIdentifier(CloudAgent cloudAgent, HashMap<String, Object> userData, String identifier) {

    }

    @Override
    public void cloudAgentDidFailToInquireUserDataForIdentifierWithError(CloudAgent cloudAgent, String identifier, int errorCode) {

    }

    @Override
    public void cloudAgentDidSaveUserDataForIdentifier(CloudAgent cloudAgent, HashMap<String, Object> userData, String identifier) {

    }

    @Override
    public void cloudAgentDidFailToSaveUserDataForIdentifierWithError(CloudAgent cloudAgent, HashMap<String, Object> userData, String identifier, int errorCode) {

    }

    /**
     * Account callbacks (user-info saves, password resets, registration, verification and login)
     * are no-ops for this view.
     */
    @Override
    public void cloudAgentDidSaveUserInfo(CloudAgent cloudAgent, UserInfo userInfo) {

    }

    @Override
    public void cloudAgentDidFailToSaveUserInfoWithError(CloudAgent cloudAgent, UserInfo userInfo, int errorCode) {

    }

    @Override
    public void cloudAgentDidResetPasswordForEmail(CloudAgent cloudAgent, String email) {

    }

    @Override
    public void cloudAgentDidFailToResetPasswordForEmailWithError(CloudAgent cloudAgent, String email, int errorCode) {

    }

    @Override
    public void cloudAgentDidRegisterViaChannel(CloudAgent cloudAgent, String channel, HashMap<String, Object> parameters) {

    }

    @Override
    public void cloudAgentDidFailToRegisterViaChannelWithError(CloudAgent cloudAgent, String channel, int errorCode) {

    }

    @Override
    public void cloudAgentDidVerifyUserForChannel(CloudAgent cloudAgent, String channel, HashMap<String, Object> parameters) {

    }

    @Override
    public void cloudAgentDidFailToVerifyUserForChannelWithError(CloudAgent cloudAgent, String channel, int errorCode) {

    }

    @Override
    public void cloudAgentDidLoginViaChannel(CloudAgent cloudAgent, String channel, CloudSession session) {

    }

    @Override
    public void cloudAgentDidFailToLoginViaChannelWithError(CloudAgent cloudAgent, String channel, int errorCode) {

    }

    /**
     * Item action and review results are not reflected in the bookcase view.
     */
    @Override
    public void cloudAgentDidRecordActionForItem(CloudAgent cloudAgent, String action, CloudItem cloudItem) {

    }

    @Override
    public void cloudAgentDidFailToRecordActionForItemWithError(CloudAgent cloudAgent, String action, CloudItem cloudItem, int errorCode) {

    }

    @Override
    public void cloudAgentDidInquireReviewForItem(CloudAgent cloudAgent, PapyrusReview review, CloudItem cloudItem) {

    }

    @Override
    public void cloudAgentDidFailToInquireReviewForItemWithError(CloudAgent cloudAgent, CloudItem cloudItem, int errorCode) {

    }

    @Override
    public void cloudAgentDidSaveReviewForItem(CloudAgent cloudAgent, PapyrusReview review, CloudItem cloudItem) {

    }

    @Override
    public void cloudAgentDidFailToSaveReviewForItemWithError(CloudAgent cloudAgent, CloudItem cloudItem, int errorCode) {

    }

    /**
     * Reading-step and mark results do not reach the view through this agent; the view rebuilds
     * units only through reloadReadingsView.
     */
    @Override
    public void cloudAgentDidInquireReadingStepsForItem(CloudAgent cloudAgent, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem cloudItem, int version) {

    }

    @Override
    public void cloudAgentDidFailToInquireReadingStepsForItemWithError(CloudAgent cloudAgent, CloudItem cloudItem, int errorCode) {

    }

    @Override
    public void cloudAgentDidSaveReadingStepsForItem(CloudAgent cloudAgent, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem cloudItem, int version) {

    }

    @Override
    public void cloudAgentDidFailToSaveReadingStepsForItemWithError(CloudAgent cloudAgent, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem cloudItem, int errorCode) {

    }

    @Override
    public void cloudAgentDidInquireMarksForItem(CloudAgent cloudAgent, ArrayList<PapyrusMark> marks, CloudItem cloudItem, int version) {

    }

    @Override
    public void cloudAgentDidFailToInquireMarksForItemWithError(CloudAgent cloudAgent, CloudItem cloudItem, int errorCode) {

    }

    @Override
    public void cloudAgentDidSaveMarksForItem(CloudAgent cloudAgent, ArrayList<PapyrusMark> marks, CloudItem cloudItem, int version) {

    }

    @Override
    public void cloudAgentDidFailToSaveMarksForItemWithError(CloudAgent cloudAgent, CloudItem cloudItem, int errorCode) {

    }

    /**
     * Recent-location results for an item are not handled by this view.
     */
    @Override
    public void cloudAgentDidInquireRecentLocationForItem(CloudAgent cloudAgent, long paragraph, long characterOffset, Date timestamp, CloudItem cloudItem, String deviceInfo) {

    }

    @Override
    public void cloudAgentDidFailToInquireRecentLocationForItemWithError(CloudAgent cloudAgent, CloudItem cloudItem, String deviceInfo, int errorCode) {

    }

    @Override
    public void cloudAgentDidSaveRecentLocationForItem(CloudAgent cloudAgent, long paragraph, long characterOffset, Date timestamp, CloudItem cloudItem, String deviceInfo) {

    }

    @Override
    public void cloudAgentDidFailToSaveRecentLocationForItemWithError(CloudAgent cloudAgent, CloudItem cloudItem, String deviceInfo, int errorCode) {

    }

    /**
     * Device list, device inquiry, activation, registration and repair callbacks all have empty
     * bodies.
     */
    @Override
    public void cloudAgentDidInquireDeviceList(CloudAgent cloudAgent, ArrayList<CloudDevice> devices) {

    }

    @Override
    public void cloudAgentDidFailToInquireDeviceListWithError(CloudAgent cloudAgent, int errorCode) {

    }

    @Override
    public void cloudAgentDidInquireDevice(CloudAgent cloudAgent, CloudDevice device, String identifier) {

    }

    @Override
    public void cloudAgentDidFailToInquireDeviceWithError(CloudAgent cloudAgent, CloudDevice device, int errorCode) {

    }

    @Override
    public void cloudAgentDidRequestToActivate(CloudAgent cloudAgent) {

    }

    @Override
    public void cloudAgentDidFailToRequestToActivateWithError(CloudAgent cloudAgent, int errorCode) {

    }

    @Override
    public void cloudAgentDidRegisterDevice(CloudAgent cloudAgent, CloudDevice device) {

    }

    @Override
    public void cloudAgentDidFailToRegisterDeviceWithError(CloudAgent cloudAgent, CloudDevice device, int errorCode) {

    }

    @Override
    public void cloudAgentDidUnregisterDevice(CloudAgent cloudAgent, CloudDevice device) {

    }

    @Override
    public void cloudAgentDidFailToUnregisterDeviceWithError(CloudAgent cloudAgent, CloudDevice device, int errorCode) {

    }

    @Override
    public void cloudAgentDidRepairDevice(CloudAgent cloudAgent) {

    }

    @Override
    public void cloudAgentDidFailToRepairDeviceWithError(CloudAgent cloudAgent, int errorCode) {

    }

    /**
     * Purchase-list registration results, including the per-item error codes, are not used here.
     */
    @Override
    public void cloudAgentDidRegisterPurchaseList(CloudAgent cloudAgent, HashMap<String, PurchaseInfo> purchaseInfos, HashMap<String, Integer> errorCodes) {

    }

    @Override
    public void cloudAgentDidFailToRegisterPurchaseListWithError(CloudAgent cloudAgent, HashMap<String, PurchaseInfo> purchaseInfos, int errorCode) {

    }

    //------------------------------------------------------------------------------------
    // </CloudAgent.Delegate>
    //------------------------------------------------------------------------------------
}
