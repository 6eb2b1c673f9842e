/*
 * Lists the apps the cloud reports for the user as showcase display units. reloadData asks the
 * cloud for the app list unless an inquiry is already pending, and while one is pending the
 * environment carries LOADING=yes. The cloud's answer is received only while the view is active
 * and registered as an observer; it rebuilds the list without asking again and refreshes the empty
 * view. buildDisplayUnits maps the cloud's identifiers to store apps and drops some of them.
 * sortDisplayUnits orders the apps by title when the sort rule asks, and each app becomes a cached
 * DisplayUnit keyed by "APPS:" plus its identifier.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreProduct;

public class AppsObjectView extends ShowcaseObjectView implements MainCloud.CloudObserver {

//------------------------------------------------------------------------------------------------------------
// Attributes
//------------------------------------------------------------------------------------------------------------

    protected MainCloud mMainCloud;
    /**
     * Apps currently shown, in display order; the indexes given to the display-unit methods refer
     * to this list.
     */
    protected ArrayList<StoreApp> mApps;
    /**
     * True from sending the app-list inquiry until its answer, a failure or deactivation. It
     * blocks duplicate inquiries and drives the LOADING flag.
     */
    protected boolean mInquiringApps;

    /**
     * Read from the "filter" property, default "all", and passed to isAppFiltered.
     */
    private String mFilter;
    /**
     * Read from "shows-master-apps", default false; when false, master apps are left out of the
     * list.
     */
    private boolean mShowsMasterApps;

//------------------------------------------------------------------------------------------------------------
// MainCloud.CloudObserver
//------------------------------------------------------------------------------------------------------------

    public void cloudDidInquireDevice(MainCloud cloud, CloudDevice cloudDevice, String src) {}
    /**
     * These observer callbacks are left empty; only the app-list answer and the app-list failure
     * without a src argument change this view.
     */
    public void cloudDidInquireDeviceList(MainCloud cloud, ArrayList<CloudDevice> deviceList) {}
    public void cloudDidFailToInquireDeviceListWithError(MainCloud cloud, int error) {}
    public void cloudDidFailToInquireDeviceWithError(MainCloud cloud, CloudDevice cloudDevice, int error) {}

    public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> items, String src) {}
    public void cloudDidFailToInquireItemListWithError(MainCloud cloud, int error) {}
    public void cloudDidFailToInquireItemListWithError(MainCloud cloud, String src, int error) {}

    public void cloudDidInquireMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> marks, CloudItem cloudItem, int error) {}
    public void cloudDidFailToInquireMarksForItemWithError(MainCloud cloud, CloudItem cloudItem, int error) {}
    public void cloudDidSaveMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> marks, CloudItem cloudItem, int error) {}
    public void cloudDidFailToSaveMarksForItemWithError(MainCloud cloud, CloudItem cloudItem, int error) {}
    public void cloudDidFailToSaveReadingStepsForItemWithError(MainCloud cloud, HashMap<String, PapyrusReadingStep> readingSteps,
                                                               CloudItem cloudItem, int error) {}

    public void cloudDidInquireRecentLocationForItem(MainCloud cloud, long chapterId, long locationId, Date date, CloudItem cloudItem, String src) {}
    public void cloudDidFailToInquireRecentLocationForItemWithError(MainCloud cloud, CloudItem cloudItem, String src, int error) {}
    public void cloudDidSaveRecentLocationForItem(MainCloud cloud, long chapterId, long locationId, Date date, CloudItem cloudItem, String src) {}
    public void cloudDidFailToSaveRecentLocationForItemWithError(MainCloud cloud, CloudItem cloudItem, String src, int error) {}

    public void cloudDidInquireReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> readingSteps,
                                                   CloudItem cloudItem, int error) {}
    public void cloudDidFailToInquireReadingStepsForItemWithError(MainCloud cloud, CloudItem cloudItem, int error) {}

    public void cloudDidInquirePurchaseInfoForItem(MainCloud cloud, PurchaseInfo purchaseInfo, StoreProduct storeProduct, CloudItem cloudItem) {}
    public void cloudDidFailToInquirePurchaseInfoForItemWithError(MainCloud cloud, CloudItem cloudItem, int error) {}

    public void cloudDidRecordActionForItem(MainCloud cloud, String actionName, CloudItem cloudItem) {}
    public void cloudDidFailToRecordActionForItemWithError(MainCloud cloud, String actionName, CloudItem cloudItem, int error) {}

    public void cloudDidInquireReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem cloudItem) {}
    public void cloudDidFailToInquireReviewForItemWithError(MainCloud cloud, CloudItem cloudItem, int error) {}
    public void cloudDidSaveReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem cloudItem) {}
    public void cloudDidFailToSaveReviewForItemWithError(MainCloud cloud, CloudItem cloudItem, int error) {}

    public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> apps) {
        if (!destroyed()) {
            // Every apps view observing the cloud gets the answer, also one that did not ask
            // (its flag clear): the list is rebuilt without sending another inquiry, else each
            // answer would make such a view ask again, and the views would keep asking.
            super.reloadData();
        }

        // Cleared even when the view is destroyed, so the flag never stays set after an answer. It
        // is cleared before updateEmptyView, so the empty view is refreshed with no inquiry
        // pending.
        mInquiringApps = false;

        if (!destroyed()) {
            updateEmptyView();
        }
    }

    public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> apps, String src) {}

    public void cloudDidFailToInquireAppListWithError(MainCloud cloud, String src, int error) {}

    /**
     * A failure ends the pending inquiry in the same way, leaving the current list unchanged so
     * the next reloadData can ask again.
     */
    public void cloudDidFailToInquireAppListWithError(MainCloud cloud, int error) {
        mInquiringApps = false;
        if (!destroyed()) {
            this.updateEmptyView();
        }
    }

    public void cloudDidRegisterViaChannel(MainCloud cloud, String channelId, HashMap<String, Object> response) {}
    public void cloudDidFailToRegisterViaChannelWithError(MainCloud cloud, String channelId, int error) {}
    public void cloudDidVerifyUserForChannel(MainCloud cloud, String channelId, HashMap<String, Object> response) {}
    public void cloudDidFailToVerifyUserForChannelWithError(MainCloud cloud, String channelId, int error) {}

    public void cloudDidLoginViaChannel(MainCloud cloud, String channelId, CloudSession cloudSession) {}
    public void cloudDidFailToLoginViaChannelWithError(MainCloud cloud, String channelId, int error) {}
    public void cloudDidLogoutForSession(MainCloud cloud, CloudSession cloudSession) {}

    public void cloudDidRegisterDevice(MainCloud cloud, CloudDevice device) {}
    public void cloudDidFailToRegisterDeviceWithError(MainCloud cloud, CloudDevice device, int error) {}
    public void cloudDidUnregisterDevice(MainCloud cloud, CloudDevice device) {}
    public void cloudDidFailToUnregisterDeviceWithError(MainCloud cloud, CloudDevice device, int error) {}
    public void cloudDidRepairDevice(MainCloud cloud) {}
    public void cloudDidFailToRepairDeviceWithError(MainCloud cloud, int error) {}

    public void cloudDidInquireUserInfo(MainCloud cloud, UserInfo userInfo) {}
    public void cloudDidFailToInquireUserInfoWithError(MainCloud cloud, int error) {}
    public void cloudDidSaveUserInfo(MainCloud cloud, UserInfo userInfo) {}
    public void cloudDidFailToSaveUserInfoWithError(MainCloud cloud, UserInfo userInfo, int error) {}

    public void cloudDidInquireProfileImage(MainCloud cloud, Bitmap image) {}
    public void cloudDidFailToInquireProfileImageWithError(MainCloud cloud, int error) {}
    public void cloudDidSaveProfileImage(MainCloud cloud, Bitmap image) {}
    public void cloudDidFailToSaveProfileImageWithError(MainCloud cloud, Bitmap image, int error) {}

    public void cloudDidInquireUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, String name) {}
    public void cloudDidFailToInquireUserDataForIdentifier(MainCloud cloud, String name, int error) {}
    public void cloudDidSaveUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, String name) {}
    public void cloudDidFailToSaveUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, String name, int error) {}

    public void cloudDidSaveReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> readingSteps,
                                                CloudItem cloudItem, int error) {}

    public void cloudDidRegisterPurchaseList(MainCloud cloud, HashMap<String, PurchaseInfo> purchaseList,
                                             HashMap<String, Integer> results) {}
    public void cloudDidFailToRegisterPurchaseListWithError(MainCloud cloud, HashMap<String, PurchaseInfo> purchaseList, int error) {}

    public void cloudDidFailToRequestToActivateWithError(MainCloud cloud, int error) {}
    public void cloudDidFailToResetPasswordForEmailWithError(MainCloud cloud, String email, int error) {}

    public void cloudDidSendInquiry(MainCloud cloud, UserInquiry inquiry) {}
    public void cloudDidFailToSendInquiryWithError(MainCloud cloud, UserInquiry inquiry, int error) {}

    public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> items, int error) {}
    public void cloudDidRequestToActivate(MainCloud cloud) {}
    public void cloudDidResetPasswordForEmail(MainCloud cloud, String email) {}

//------------------------------------------------------------------------------------------------------------
// Methods
//------------------------------------------------------------------------------------------------------------

    protected void buildDisplayUnits() {
        // Builds a fresh list and swaps it in at the end; identifiers with no matching store app
        // are skipped.
        ArrayList<StoreApp> apps = new ArrayList<StoreApp>();

        ArrayList<String> appList = mMainCloud.getAppList();
        for (String identifier : appList) {
            StoreApp app = mMainStore.getAppForIdentifier(identifier);
            if (app != null) {
                // isAppFiltered returns true for apps to keep, so a false result drops the app.
                if (!this.isAppFiltered(app, mFilter)) {
                    continue;
                }
                apps.add(app);
            }
        }

        mApps = apps;
    }

    @Override
    protected void didActivate() {
        super.didActivate();
        // The view receives cloud answers only between activation and deactivation.
        mMainCloud.addObserver(this);
    }
    @Override
    protected void didDeactivate() {
        super.didDeactivate();
        mMainCloud.removeObserver(this);
        // The answer to a pending inquiry can no longer arrive, so the next reload asks again.
        mInquiringApps = false;
    }

    protected Comparator<StoreApp> getComparatorForSortRule(final CatalogSortRule sortRule) {
        // A null key is treated as empty and yields no comparator.
        String sortKey = (sortRule.sortKey != null) ? sortRule.sortKey : "";

        Comparator<StoreApp> comparator = null;
        // Only the "title" key has a comparator; for any other key sortDisplayUnits keeps the
        // cloud's order. The descending check runs in each comparison, so titles B, A, C sort to
        // A, B, C ascending and to C, B, A descending.
        if (sortKey.equals("title")) {
            comparator = new Comparator<StoreApp>() {
                public int compare(StoreApp app1, StoreApp app2) {
                    if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
                        return app2.getTitle().compareTo(app1.getTitle());
                    }

                    return app1.getTitle().compareTo(app2.getTitle());
                }
            };
        }

        return comparator;
    }

    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        StoreApp app = mApps.get(index);
        return getDisplayUnitForApp(app);
    }

    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
        // Each index in the range is looked up in mApps, so the range must lie within that list's
        // size.
        IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

        indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                StoreApp app = mApps.get(index);
                DisplayUnit displayUnit = getDisplayUnitForApp(app);
                displayUnits.add(displayUnit);
            }
        });

        return displayUnits;
    }

    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();

        // Lets the page show a loading state while the app-list inquiry is pending.
        if (mInquiringApps) {
            environment.put("LOADING", "yes");
        }

        return environment;
    }

    protected int getNumberOfDisplayUnits() {
        // Zero until the first build, because initAttributes starts with an empty list.
        return mApps.size();
    }

    /**
     * Example: app "com.x" gets identifier "APPS:com.x", and a later call for the same app returns
     * the cached unit instead of building a new one.
     */
    protected DisplayUnit getDisplayUnitForApp(StoreApp app) {
        HashMap<String, Object> dataDict = new HashMap<String, Object>();
        String identifier = String.format("APPS:%s", app.getIdentifier());

        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null) {
            return displayUnit;
        }

        dataDict.put("id", identifier);
        dataDict.put("app", app.getIdentifier());
        dataDict.put("title", app.getTitle());

        // Units are typed "showcase" with subtype "apps", and their data dict holds the unit id,
        // the app identifier and the title.
        displayUnit = new DisplayUnit(identifier, "showcase", "apps", dataDict);
        cacheDisplayUnit(displayUnit);

        return displayUnit;
    }

    protected boolean isAppFiltered(StoreApp app, String filter) {
        // Drops the running app itself, private apps, and master apps unless shows-master-apps is
        // set; every other app is kept.
        PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();
        if (app.getIdentifier().equals(appInfo.getAppID())) {
            return false;
        }
        if (app.isPrivate()) {
            return false;
        }

        if (!mShowsMasterApps) {
            if (app.isMaster()) {
                return false;
            }
        }

        return true;
    }

    protected void initAttributes() {
        super.initAttributes();
        mApps = new ArrayList<StoreApp>();
    }

    protected void requestMoreCells() {

    }

    /**
     * Sends at most one inquiry at a time. The superclass reload runs on every call, whether or
     * not an inquiry was sent, and the answer reloads again later through cloudDidInquireAppList.
     */
    public void reloadData() {
        if (!mInquiringApps) {
            mMainCloud.inquireAppList();
            mInquiringApps = true;
        }

        super.reloadData();
    }

    public void setObject(PapyrusObject psobj, PapyrusObjectHelper helper) {
        super.setObject(psobj, helper);
        mFilter = this.valueForProperty("filter", "all");
        mShowsMasterApps = this.boolValueForProperty("shows-master-apps", false);
    }

    public void setOwner(View owner) {
        super.setOwner(owner);
        // The cloud is fetched only when an owner is set; clearing the owner keeps the previous
        // reference.
        mMainCloud = (owner != null) ? getMainCloud() : mMainCloud;
    }

    protected void sortDisplayUnits() {
        CatalogSortRule sortRule = getSortRule();
        Comparator<StoreApp> comparator = getComparatorForSortRule(sortRule);

        if (comparator != null) {
            // Sorts mApps in place; with no comparator the cloud's order stands.
            Collections.sort(mApps, comparator);
        }
    }

    public AppsObjectView(Context context, Rect frame) {
        super(context, frame);
    }
}
