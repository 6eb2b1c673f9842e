/*
 * Lists the user's coupons in a showcase by asking a payment agent for them page by page and
 * turning each coupon into a cached display unit. setObject creates the agent with this view as
 * its delegate, and setOwner supplies the cloud and settings that the agent later asks for through
 * the delegate callbacks. requestMoreCells sends a range request whose answer arrives in
 * paymentAgentDidInquireCoupons, which appends to mCoupons. The base class then reads mCoupons
 * through the count, index and range methods. sortDisplayUnits reorders that same list in place by
 * created or expired date.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKDate;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.DateFormatter;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.payment.JalsavoPaymentAgent;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentAgent;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PaymentProduct;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.CouponInfo;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreToken;

public class CouponsObjectView extends ShowcaseObjectView implements JalsavoPaymentAgent.Delegate {

    /**
     * Assigned in setOwner only when the owner is non-null, so a null owner leaves the previous
     * cloud in place.
     */
    protected MainCloud mMainCloud;
    protected AppSettings mAppSettings;
    /**
     * Null until setObject runs, so requestMoreCells and didDeactivate need setObject to have been
     * called first.
     */
    protected JalsavoPaymentAgent mAgent;
    /**
     * Loaded coupons in display order: position i here is display unit i and entry i of
     * mSelectedArray.
     */
    protected ArrayList<CouponInfo> mCoupons;

    public CouponsObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        // Detaching the delegate means the agent can no longer reach this view through it after
        // deactivation; only a later setObject attaches a delegate again, through a new agent.
        mAgent.setDelegate(null);
    }

    /**
     * Key "date" compares created dates and "expired" compares expiry dates. Any other key,
     * including a null key, yields null, which sortDisplayUnits treats as leave unsorted. Every
     * order other than DESCENDING sorts ascending.
     */
    protected Comparator<CouponInfo> getComparatorForSortRule(final CatalogSortRule sortRule) {
        // A null key becomes the empty string so the equals calls cannot throw; the empty key
        // matches no branch.
        String sortKey = sortRule.sortKey != null ? sortRule.sortKey : "";

        if (sortKey.equals("date")) {
            return new Comparator<CouponInfo>() {

                @Override
                public int compare(CouponInfo o1, CouponInfo o2) {
                    // A missing date counts as the epoch, so in ascending order an undated coupon
                    // sorts before every dated one, and in descending order after them.
                    Date date1 = o1.getCreatedDate() != null ? o1.getCreatedDate() : new Date(0);
                    Date date2 = o2.getCreatedDate() != null ? o2.getCreatedDate() : new Date(0);

                    if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
                        return BKDate.compareTo(date2, date1);
                    } else {
                        return BKDate.compareTo(date1, date2);
                    }
                }
            };
        } else if (sortKey.equals("expired")) {
            return new Comparator<CouponInfo>() {

                @Override
                public int compare(CouponInfo o1, CouponInfo o2) {
                    Date date1 = o1.getExpiredDate() != null ? o1.getExpiredDate() : new Date(0);
                    Date date2 = o2.getExpiredDate() != null ? o2.getExpiredDate() : new Date(0);

                    if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
                        return BKDate.compareTo(date2, date1);
                    } else {
                        return BKDate.compareTo(date1, date2);
                    }
                }
            };
        }

        return null;
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        // The index is a position in mCoupons and must lie between zero and its size minus one.
        return getDisplayUnitForCoupon(mCoupons.get(index));
    }

    protected DisplayUnit getDisplayUnitForCoupon(CouponInfo coupon) {
        HashMap<String, Object> sbp = new HashMap<>();
        // The cache key comes from the coupon code alone, e.g. code ABC gives COUPONS:ABC, so
        // coupons sharing a code share one unit.
        String ID = String.format("COUPONS:%s", coupon.getCode());
        DisplayUnit unit = getCachedDisplayUnitForIdentifier(ID);

        // A cached unit is returned as it is, so changes to a coupon with the same code do not
        // show while the entry stays cached.
        if (unit != null) {
            return unit;
        }

        sbp.put("id", ID);
        sbp.put("code", coupon.getCode());
        sbp.put("title", coupon.getTitle());
        sbp.put("product", coupon.getProduct());
        sbp.put("status", coupon.getStatus());
        sbp.put("template", coupon.getStatus());
        // The created date is always written, in the form year-month-day and 24-hour time to the
        // second. The expiry and exchange dates below are written only when present, so readers of
        // the unit must allow those keys to be absent.
        sbp.put("created-at", getStringFromDate(coupon.getCreatedDate()));

        if (coupon.getExpiredDate() != null) {
            sbp.put("expired-at", getStringFromDate(coupon.getExpiredDate()));
        }

        if (coupon.getExchangedDate() != null) {
            sbp.put("exchanged-at", getStringFromDate(coupon.getExchangedDate()));
        }

        unit = new DisplayUnit(ID, "showcase", "coupons", sbp);
        // Caching here means the next request for the same code returns at the check above without
        // rebuilding.
        cacheDisplayUnit(unit);

        return unit;
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
        // Each index in the range is looked up in mCoupons in ascending order, so the whole range
        // must lie within the loaded coupons.
        IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> units = new ArrayList<>();

        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {

            @Override
            public void run(int index, BooleanPtr stop) {
                CouponInfo coupon = mCoupons.get(index);
                DisplayUnit unit = getDisplayUnitForCoupon(coupon);

                units.add(unit);
            }
        });

        return units;
    }

    @Override
    protected int getNumberOfDisplayUnits() {
        return mCoupons.size();
    }

    protected JalsavoPaymentAgent getPaymentAgent() {
        // Each call builds a fresh agent; setObject calls this, so every setObject replaces
        // mAgent.
        JalsavoPaymentAgent agent = new JalsavoPaymentAgent("jalsavo", getAppID());

        agent.setDelegate(this);

        return agent;
    }

    @Override
    public CloudSession getSessionForPaymentAgent(PaymentAgent agent) {
        // Requires setOwner to have run with a non-null owner; otherwise mMainCloud is null and
        // this throws a NullPointerException.
        return mMainCloud.getSession();
    }

    @Override
    public AppSettings getSettingsForPaymentAgent(PaymentAgent agent) {
        return mAppSettings;
    }

    protected String getStringFromDate(Date date) {
        // A new formatter is made on each call, with a fixed pattern that ignores the user's
        // locale format.
        DateFormatter formatter = new DateFormatter();

        formatter.setDateFormat("yyyy-MM-dd HH:mm:ss");

        return formatter.getStringFromDate(date);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // Created empty here so the count and the load callbacks work before the first reply
        // arrives.
        mCoupons = new ArrayList<>();
    }

    @Override
    public void paymentAgentDidConsumePoints(PaymentAgent agent, StorePoints points, PointsInvoice invoice) {}

    @Override
    public void paymentAgentDidExchangeCoupon(PaymentAgent agent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoiceList) {}

    @Override
    public void paymentAgentDidExchangePurchaseInfo(PaymentAgent agent, PurchaseInfo purchaseInfo, String statusText, ArrayList<PaymentInvoice> invoiceList) {}

    @Override
    public void paymentAgentDidExchangeToken(PaymentAgent agent, StoreToken token, ArrayList<PaymentInvoice> invoiceList) {}

    @Override
    public void paymentAgentDidFailToConsumePointsWithError(PaymentAgent agent, StorePoints points, long amount, int error) {}

    @Override
    public void paymentAgentDidFailToExchangeCouponWithError(PaymentAgent agent, StoreCoupon coupon, int error) {}

    @Override
    public void paymentAgentDidFailToExchangePurchaseInfoWithError(PaymentAgent agent, PurchaseInfo purchaseInfo, String statusText, int error) {}

    @Override
    public void paymentAgentDidFailToExchangeTokenWithError(PaymentAgent agent, StoreToken token, int error) {}

    @Override
    public void paymentAgentDidFailToInquireAdultWithError(PaymentAgent agent, int error) {}

    @Override
    public void paymentAgentDidFailToInquireCouponsWithError(PaymentAgent agent, int error) {
        // The second argument is the fallback text used when the resource is not found; the alert
        // also carries the agent's error code.
        String msg = BKResources.getLocalizedString(AppResourceIds.string.msg_store_999, "요청을 완료할 수 없습니다.");

        alertMessageWithError(msg, error);
    }

    @Override
    public void paymentAgentDidFailToInquireMembershipForIdentifierWithError(PaymentAgent agent, String ID, int error) {}

    @Override
    public void paymentAgentDidFailToInquireMembershipsWithError(PaymentAgent agent, int error) {}

    @Override
    public void paymentAgentDidFailToInquirePointsForIdentifierWithError(PaymentAgent agent, String ID, int error) {}

    @Override
    public void paymentAgentDidFailToInquirePointsWithError(PaymentAgent agent, int error) {}

    @Override
    public void paymentAgentDidFailToInquirePurchasesWithError(PaymentAgent agent, String pageToken, Range range, int error) {}

    @Override
    public void paymentAgentDidFailToPurchaseProductForIdentifierWithError(PaymentAgent agent, String IDs, StorePoints points, int error) {}

    @Override
    public void paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(PaymentAgent agent, ArrayList<String> IDs, StorePoints points, int error) {}

    @Override
    public void paymentAgentDidFailToReceiveCurrentDateWithError(PaymentAgent agent, int error) {}

    @Override
    public void paymentAgentDidFailToReceiveProductsForIdentifiersWithError(PaymentAgent agent, ArrayList<String> IDs, int error) {}

    @Override
    public void paymentAgentDidFailToReceiveRewardForAdWithError(PaymentAgent agent, StoreAd ad, int error) {}

    @Override
    public void paymentAgentDidFailToRegisterCouponWithError(PaymentAgent agent, StoreCoupon coupon, int error) {}

    @Override
    public void paymentAgentDidFailToRestoreProductsWithError(PaymentAgent agent, int error) {}

    @Override
    public void paymentAgentDidInquireAdult(PaymentAgent agent, boolean adult) {}

    @Override
    public void paymentAgentDidInquireCoupons(PaymentAgent agent, ArrayList<CouponInfo> coupons) {
        // On a reload the old coupons and selections are cleared before appending, so the reply
        // replaces the list instead of extending it.
        if (mReloadingData) {
            mCoupons.clear();
            mSelectedArray.clear();

            // A destroyed view skips the cell reset but still updates its lists.
            if (!destroyed()) {
                resetMoreCells();
            }
        }

        mCoupons.addAll(coupons);

        // Appends one false per new coupon so mSelectedArray stays aligned with mCoupons, e.g. 20
        // loaded plus 10 received gives 30 entries.
        BKArrayList.addObjectForCount(mSelectedArray, false, coupons.size());

        // The loading flag is cleared before loadMoreCells so the base class may issue the next
        // request.
        mLoadingCells = false;

        if (!destroyed()) {
            loadMoreCells();
        }
    }

    @Override
    public void paymentAgentDidInquireMembershipForIdentifier(PaymentAgent agent, String ID, MembershipInvoice membership) {}

    @Override
    public void paymentAgentDidInquireMemberships(PaymentAgent agent, ArrayList<MembershipInvoice> memberships) {}

    @Override
    public void paymentAgentDidInquirePoints(PaymentAgent agent, ArrayList<PointsInvoice> points) {}

    @Override
    public void paymentAgentDidInquirePointsForIdentifier(PaymentAgent agent, String ID, PointsInvoice points) {}

    @Override
    public void paymentAgentDidInquirePurchases(PaymentAgent agent, String pageToken, Range range, ArrayList<ProductInvoice> newInvoiceList) {}

    @Override
    public void paymentAgentDidPurchaseProductForIdentifier(PaymentAgent agent, String ID, StorePoints points, ArrayList<PaymentInvoice> invoiceList) {}

    @Override
    public void paymentAgentDidPurchaseProductListForIdentifiers(PaymentAgent agent, ArrayList<String> IDs, StorePoints points, ArrayList<PaymentInvoice> invoiceList) {}

    @Override
    public void paymentAgentDidReceiveCurrentDate(PaymentAgent agent, Date currentDate) {}

    @Override
    public void paymentAgentDidReceiveProducts(PaymentAgent agent, ArrayList<PaymentProduct> products, ArrayList<String> invalidIDs) {}

    @Override
    public void paymentAgentDidReceiveRewardForAd(PaymentAgent agent, StoreAd ad, ArrayList<PaymentInvoice> invoiceList) {}

    @Override
    public void paymentAgentDidRegisterCoupon(PaymentAgent agent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoiceList) {}

    @Override
    public void paymentAgentDidRequestToCompletePurchasesWithInvoices(PaymentAgent agent, ArrayList<ProductInvoice> invoiceList) {}

    @Override
    public void paymentAgentDidRestoreProducts(PaymentAgent agent, ArrayList<ProductInvoice> invoiceList) {}

    @Override
    protected void requestMoreCells() {
        // A reload fetches again from index zero; otherwise paging continues after what is already
        // loaded, e.g. with 40 coupons loaded the next request starts at 40 and asks for
        // getMoreCount items.
        int start = mReloadingData ? 0 : mCoupons.size();
        Range range = new Range(start, getMoreCount());

        mAgent.inquireCouponsForRange(range);

        // Stays true until paymentAgentDidInquireCoupons clears it.
        mLoadingCells = true;
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // The agent is built after super.setObject and must exist before any call to
        // requestMoreCells.
        mAgent = getPaymentAgent();
    }

    @Override
    public void setOwner(View owner) {
        super.setOwner(owner);

        // A null owner keeps the previous cloud and settings instead of clearing them.
        mMainCloud = owner != null ? getMainCloud() : mMainCloud;
        mAppSettings = owner != null ? getAppSettings() : mAppSettings;
    }

    @Override
    protected void sortDisplayUnits() {
        Comparator<CouponInfo> comparator;
        CatalogSortRule sortRule = getSortRule();

        comparator = getComparatorForSortRule(sortRule);

        if (comparator != null) {
            // The list is sorted in place, so the display index of each coupon changes. Units are
            // cached by code, so reordering does not rebuild them.
            Collections.sort(mCoupons, comparator);
        }
    }
}
