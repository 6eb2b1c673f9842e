/*
 * Showcase view that lists purchases as display units, one for each ProductInvoice in mInvoices.
 * The "source" property decides where invoices come from. "local" builds them at once from the
 * main store's purchase list, and any other value creates a payment agent whose delegate callbacks
 * append pages of results. setObject must run before buildDisplayUnits, because it sets mSource.
 * setOwner supplies the cloud session and settings that the agent asks for. Units are cached under
 * "PURCHASES:<identifier>" and can be sorted by purchase date or expiry date.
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
import net.jalsavo.papyrus.store.StoreAgent;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreToken;

public class PurchasesObjectView extends ShowcaseObjectView implements JalsavoPaymentAgent.Delegate
{
    /**
     * Backing list, indexed by display position. It is created in initAttributes, filled by
     * buildDisplayUnits or by agent callbacks, and cleared when a reload result arrives.
     */
    protected ArrayList<ProductInvoice> mInvoices;
    /**
     * Set only for non-local sources. It stays null when the source is "local".
     */
    protected PaymentAgent mAgent;
    protected MainCloud mMainCloud;
    protected AppSettings mAppSettings;
    /**
     * From the "source" property, defaulting to "local". "jalsavo" selects range-paged inquiries.
     */
    private String mSource;
    /**
     * From the "filter" property, defaulting to "items". Only the "jalsavo" agent receives it.
     */
    private String mFilter;

    public PurchasesObjectView(Context context, Rect bounds)
    {
        super(context, bounds);
    }

    /**
     * The local branch replaces the whole list synchronously. The remote branch only creates the
     * agent; invoices arrive later through paymentAgentDidInquirePurchases after requestMoreCells
     * asks for them.
     */
    public void buildDisplayUnits()
    {
        if (mSource.equals("local"))
        {
            mInvoices.clear();
            mInvoices.addAll(getInvoicesForPurchaseList());
        }
        else
            mAgent = getPaymentAgentForSource(mSource);
    }

    /**
     * Unhooks this view as the agent's delegate when it deactivates.
     */
    protected void didDeactivate()
    {
        super.didDeactivate();
        if (mAgent != null)
            mAgent.setDelegate(null);
    }

    /**
     * A null sort key is treated as "", and any key other than "date" or "expired" returns null,
     * which makes sortDisplayUnits leave the order alone. A missing date counts as the epoch
     * (Date(0)). With invoice A undated and B dated, ascending gives A, B and descending gives B,
     * A.
     */
    protected Comparator<ProductInvoice> getComparatorForSortRule(CatalogSortRule sortRule)
    {
        String sortKey = sortRule.sortKey;
        if (sortKey == null)
            sortKey = "";

        if (sortKey.equals("date"))
        {
            return new Comparator<ProductInvoice>() {
                @Override
                public int compare(ProductInvoice o1, ProductInvoice o2) {
                    Date date1, date2;
                    date1 = o1.getPurchaseInfo().getPurchaseDate() != null ? o1.getPurchaseInfo().getPurchaseDate() : new Date(0);
                    date2 = o2.getPurchaseInfo().getPurchaseDate() != null ? o2.getPurchaseInfo().getPurchaseDate() : new Date(0);
                    // Descending order swaps the arguments instead of negating the result.
                    if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING)
                        return BKDate.compareTo(date2, date1);
                    else
                        return BKDate.compareTo(date1, date2);
                }
            };
        }
        else if (sortKey.equals("expired"))
        {
            return new Comparator<ProductInvoice>() {
                @Override
                public int compare(ProductInvoice o1, ProductInvoice o2) {
                    Date date1, date2;
                    date1 = o1.getPurchaseInfo().getExpiredDate() != null ? o1.getPurchaseInfo().getExpiredDate() : new Date(0);
                    date2 = o2.getPurchaseInfo().getExpiredDate() != null ? o2.getPurchaseInfo().getExpiredDate() : new Date(0);
                    if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING)
                        return BKDate.compareTo(date2, date1);
                    else
                        return BKDate.compareTo(date1, date2);
                }
            };
        }
        else
            return null;
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index)
    {
        // The index must lie within mInvoices.
        return getDisplayUnitForInvoice(mInvoices.get(index));
    }

    /**
     * The cache is checked before any data is built, so a cached unit is returned exactly as first
     * created. For invoice "p1", id becomes "PURCHASES:p1" and product becomes "p1". The purchase
     * type fills both "type" and "template", and the price is stored as a string.
     */
    protected DisplayUnit getDisplayUnitForInvoice(ProductInvoice invoice)
    {
        HashMap<String, Object> dataDict = new HashMap<>();
        PurchaseInfo purchaseInfo = invoice.getPurchaseInfo();

        String unitIdentifier = String.format("PURCHASES:%s", invoice.getIdentifier());
        DisplayUnit cachedDisplayUnit = getCachedDisplayUnitForIdentifier(unitIdentifier);
        if (cachedDisplayUnit != null) {
            return cachedDisplayUnit;
        }

        dataDict.put("id", unitIdentifier);
        dataDict.put("product", invoice.getIdentifier());
        dataDict.put("type", purchaseInfo.getType());
        dataDict.put("template", purchaseInfo.getType());
        dataDict.put("price", String.valueOf(purchaseInfo.getPrice()));

        // Optional fields are added only when present, so templates must cope with missing keys.
        if (purchaseInfo.getOtid() != null)
            dataDict.put("otid", purchaseInfo.getOtid());
        if (purchaseInfo.getPurchaseDate() != null)
            dataDict.put("purchased-at", getStringFromDate(purchaseInfo.getPurchaseDate()));
        if (purchaseInfo.getExpiredDate() != null)
            dataDict.put("expired-at", getStringFromDate(purchaseInfo.getExpiredDate()));
        if (purchaseInfo.getPointsName() != null)
            dataDict.put("points-name", purchaseInfo.getPointsName());

        DisplayUnit displayUnit = new DisplayUnit(unitIdentifier, "showcase", "purchases", dataDict);
        cacheDisplayUnit(displayUnit);
        return displayUnit;
    }

    /**
     * Turns the range into an index set and maps each index through the same cached path as single
     * lookups. The range must lie within mInvoices.
     */
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range)
    {
        IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                ProductInvoice invoice = mInvoices.get(index);
                displayUnits.add(getDisplayUnitForInvoice(invoice));
            }
        });
        return displayUnits;
    }

    /**
     * Creates one invoice per purchase-list entry, keyed by product identifier. The order follows
     * HashMap iteration, so it is unspecified until sortDisplayUnits runs.
     */
    protected ArrayList<ProductInvoice> getInvoicesForPurchaseList()
    {
        HashMap<String, PurchaseInfo> purchaseList = mMainStore.getPurchaseList();
        ArrayList<ProductInvoice> invoices = new ArrayList<>(purchaseList.size());
        for (String identifier : purchaseList.keySet())
        {
            PurchaseInfo purchaseInfo = purchaseList.get(identifier);
            invoices.add(new ProductInvoice(identifier, purchaseInfo));
        }
        return invoices;
    }

    protected int getNumberOfDisplayUnits()
    {
        return mInvoices.size();
    }

    /**
     * Each call creates a new agent and registers this view as its delegate, so the agent's
     * session and settings queries come back to this view.
     */
    protected PaymentAgent getPaymentAgentForSource(String source)
    {
        PaymentAgent agent;
        agent = StoreAgent.createPaymentAgentForStore(source, getAppID());
        agent.setDelegate(this);
        return agent;
    }

    /**
     * Returns the session from the cloud captured in setOwner.
     */
    public CloudSession getSessionForPaymentAgent(PaymentAgent paymentAgent)
    {
        return mMainCloud.getSession();
    }

    /**
     * Null until setOwner has run with an owner.
     */
    public AppSettings getSettingsForPaymentAgent(PaymentAgent paymentAgent)
    {
        return mAppSettings;
    }

    /**
     * Uses a new formatter on each call. The pattern gives a 24-hour time to the second.
     */
    protected String getStringFromDate(Date date)
    {
        DateFormatter formatter = new DateFormatter();
        formatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.getStringFromDate(date);
    }

    protected void initAttributes()
    {
        super.initAttributes();
        mInvoices = new ArrayList<>();
    }

    public void paymentAgentDidConsumePoints(PaymentAgent paymentAgent, StorePoints points, PointsInvoice invoice)
    {
    }

    public void paymentAgentDidExchangeCoupon(PaymentAgent paymentAgent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices)
    {
    }

    public void paymentAgentDidExchangePurchaseInfo(PaymentAgent paymentAgent, PurchaseInfo purchaseInfo, String policyId, ArrayList<PaymentInvoice> invoices)
    {
    }

    public void paymentAgentDidExchangeToken(PaymentAgent paymentAgent, StoreToken token, ArrayList<PaymentInvoice> invoices)
    {
    }

    public void paymentAgentDidFailToConsumePointsWithError(PaymentAgent paymentAgent, StorePoints points, long comsuming, int errorCode)
    {
    }

    public void paymentAgentDidFailToExchangeCouponWithError(PaymentAgent paymentAgent, StoreCoupon coupon, int errorCode)
    {
    }

    public void paymentAgentDidFailToExchangePurchaseInfoWithError(PaymentAgent paymentAgent, PurchaseInfo purchaseInfo, String policyId, int errorCode)
    {
    }

    public void paymentAgentDidFailToExchangeTokenWithError(PaymentAgent paymentAgent, StoreToken token, int errorCode)
    {
    }

    public void paymentAgentDidFailToInquireAdultWithError(PaymentAgent paymentAgent, int errorCode)
    {
    }

    public void paymentAgentDidFailToInquireCouponsWithError(PaymentAgent paymentAgent, int errorCode)
    {
    }

    public void paymentAgentDidFailToInquireMembershipForIdentifierWithError(PaymentAgent paymentAgent, String identifier, int errorCode)
    {
    }

    public void paymentAgentDidFailToInquireMembershipsWithError(PaymentAgent paymentAgent, int errorCode)
    {
    }

    public void paymentAgentDidFailToInquirePointsForIdentifierWithError(PaymentAgent paymentAgent, String identifier, int errorCode)
    {
    }

    public void paymentAgentDidFailToInquirePointsWithError(PaymentAgent paymentAgent, int errorCode)
    {
    }

    /**
     * Shows the localized msg_store_999 message, or the built-in fallback text when that resource
     * is missing, together with the error code. The invoice list is left unchanged.
     */
    public void paymentAgentDidFailToInquirePurchasesWithError(PaymentAgent paymentAgent, String filter, Range range, int errorCode)
    {
        String message;
        message = BKResources.getLocalizedString(AppResourceIds.string.msg_store_999, "요청을 완료할 수 없습니다.");
        alertMessageWithError(message, errorCode);
    }

    public void paymentAgentDidFailToPurchaseProductForIdentifierWithError(PaymentAgent paymentAgent, String productId, StorePoints points, int errorCode)
    {
    }

    public void paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(PaymentAgent paymentAgent, ArrayList<String> productIdList, StorePoints points, int errorCode)
    {
    }

    public void paymentAgentDidFailToReceiveCurrentDateWithError(PaymentAgent paymentAgent, int errorCode)
    {
    }

    public void paymentAgentDidFailToReceiveProductsForIdentifiersWithError(PaymentAgent paymentAgent, ArrayList<String> idList, int errorCode)
    {
    }

    public void paymentAgentDidFailToReceiveRewardForAdWithError(PaymentAgent paymentAgent, StoreAd ad, int errorCode)
    {
    }

    public void paymentAgentDidFailToRegisterCouponWithError(PaymentAgent paymentAgent, StoreCoupon coupon, int errorCode)
    {
    }

    public void paymentAgentDidFailToRestoreProductsWithError(PaymentAgent paymentAgent, int errorCode)
    {
    }

    public void paymentAgentDidInquireAdult(PaymentAgent paymentAgent, boolean adults)
    {
    }

    public void paymentAgentDidInquireCoupons(PaymentAgent paymentAgent, ArrayList<CouponInfo> couponList)
    {
    }

    public void paymentAgentDidInquireMembershipForIdentifier(PaymentAgent paymentAgent, String identifier, MembershipInvoice invoice)
    {
    }

    public void paymentAgentDidInquireMemberships(PaymentAgent paymentAgent, ArrayList<MembershipInvoice> invoices)
    {
    }

    public void paymentAgentDidInquirePoints(PaymentAgent paymentAgent, ArrayList<PointsInvoice> invoices)
    {
    }

    public void paymentAgentDidInquirePointsForIdentifier(PaymentAgent paymentAgent, String identifier, PointsInvoice invoice)
    {
    }

    /**
     * On reload, invoices and selection flags are cleared first, so this page replaces the old
     * list. Otherwise it is appended. One FALSE flag is added per invoice, which keeps
     * mSelectedArray the same length as mInvoices: 20 loaded plus 10 arriving gives 30 of each.
     * Cells are refreshed only if the view still exists.
     */
    public void paymentAgentDidInquirePurchases(PaymentAgent paymentAgent, String filter, Range range, ArrayList<ProductInvoice> invoices)
    {
        if (mReloadingData) {
            mInvoices.clear();
            mSelectedArray.clear();

            if (!destroyed()) {
                resetMoreCells();
            }
        }

        mInvoices.addAll(invoices);
        BKArrayList.addObjectForCount(mSelectedArray, Boolean.FALSE, invoices.size());

        mLoadingCells = false;
        if (!destroyed()) {
            loadMoreCells();
        }
    }

    public void paymentAgentDidPurchaseProductForIdentifier(PaymentAgent paymentAgent, String productId, StorePoints points, ArrayList<PaymentInvoice> invoices)
    {
    }

    public void paymentAgentDidPurchaseProductListForIdentifiers(PaymentAgent paymentAgent, ArrayList<String> productIdList, StorePoints points, ArrayList<PaymentInvoice> invoices)
    {
    }

    public void paymentAgentDidReceiveCurrentDate(PaymentAgent paymentAgent, Date currentDate)
    {
    }

    public void paymentAgentDidReceiveProducts(PaymentAgent paymentAgent, ArrayList<PaymentProduct> products, ArrayList<String> unidentifiedIds)
    {
    }

    public void paymentAgentDidReceiveRewardForAd(PaymentAgent paymentAgent, StoreAd ad, ArrayList<PaymentInvoice> invoices)
    {
    }

    public void paymentAgentDidRegisterCoupon(PaymentAgent paymentAgent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices)
    {
    }

    public void paymentAgentDidRequestToCompletePurchasesWithInvoices(PaymentAgent paymentAgent, ArrayList<ProductInvoice> invoices)
    {
    }

    public void paymentAgentDidRestoreProducts(PaymentAgent paymentAgent, ArrayList<ProductInvoice> invoices)
    {
    }

    /**
     * The offset is 0 on reload, otherwise the count already loaded. With 30 loaded and a
     * more-count of 10, the range is (30, 10).
     */
    protected void requestMoreCells()
    {
        int offset = mReloadingData ? 0 : mInvoices.size();
        Range range = new Range(offset, getMoreCount());

        // Only the "jalsavo" source pages by range and filter, and it is cast to
        // JalsavoPaymentAgent. Other agents restore all purchases at once, ignoring the range.
        if (mSource.equals("jalsavo"))
        {
            JalsavoPaymentAgent jalsavoAgent = (JalsavoPaymentAgent)mAgent;
            jalsavoAgent.inquirePurchasesWithFilter(mFilter, range);
        }
        else if (mAgent != null)
        {
            mAgent.restorePurchases();
        }

        // Marks a request as in flight. paymentAgentDidInquirePurchases clears the flag.
        mLoadingCells = true;
    }

    /**
     * Reads the properties that buildDisplayUnits and requestMoreCells depend on, falling back to
     * the defaults when they are missing.
     */
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.setObject(object, helper);

        mSource = valueForProperty("source", "local");
        mFilter = valueForProperty("filter", "items");
    }

    /**
     * A null owner keeps the previous cloud and settings references instead of clearing them.
     */
    public void setOwner(View owner)
    {
        super.setOwner(owner);

        mMainCloud = owner != null ? getMainCloud() : mMainCloud;
        mAppSettings = owner != null ? getAppSettings() : mAppSettings;
    }

    /**
     * Sorts mInvoices in place. Index-based lookups read from that list, so the displayed units
     * follow the new order.
     */
    protected void sortDisplayUnits()
    {
        CatalogSortRule sortRule = getSortRule();
        Comparator<ProductInvoice> comparator = getComparatorForSortRule(sortRule);
        if (comparator != null)
            Collections.sort(mInvoices, comparator);
    }
}
