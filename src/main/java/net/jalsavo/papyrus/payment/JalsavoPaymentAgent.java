package net.jalsavo.papyrus.payment;

import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.RunLoop;
import net.jalsavo.papyrus.basekit.URLConnection;
import net.jalsavo.papyrus.basekit.URLResponse;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.store.CouponInfo;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreToken;
import net.jalsavo.papyrus.store.SubscriptionInfo;

/**
 * Acts as the URLConnection.Delegate of every connection it creates in sendRequest, so the four
 * connection callbacks below receive the events of all requests this agent sends.
 */
public class JalsavoPaymentAgent extends PaymentAgent implements URLConnection.Delegate {

    /**
     * Shared helper obtained once in the constructor; used only by purchaseProduct for products
     * whose payment type is "normal" and that are not free.
     */
    private JalsavoIabHelper mIabHelper;

    /**
     * Maps each live URLConnection to the request it carries. Keys are Objects, but only
     * URLConnections are put in. Every read and write synchronizes on the map itself, because the
     * connection callbacks and the queue's worker threads touch it concurrently. An entry lives
     * from sendRequest until the first terminal callback removes it.
     */
    protected HashMap<Object,JalsavoPaymentRequest> mRequests;
    /**
     * Runs one Runnable per request; the constructor limits it to four at a time, and each
     * Runnable stays busy until its RunLoop is stopped.
     */
    protected OperationQueue mOperationQueue;
    /**
     * Product waiting for an answer to the confirmation prompt tagged 9001; set by purchaseProduct
     * and cleared by didClickButtonAtIndex.
     */
    protected JalsavoProduct mProductToPurchase;
    /**
     * Points chosen for the pending prompted purchase, possibly null; paired with
     * mProductToPurchase and cleared with it.
     */
    protected StorePoints mPointsForPurchase;

    //====================================================================================================
    // Delegate
    //====================================================================================================

    public interface Delegate extends PaymentAgent.Delegate {

        /**
         * getSessionForPaymentAgent and getSettingsForPaymentAgent are asked again for every new
         * request through getSession and getSettings, so a changed login or settings object
         * applies to the next request without rebuilding the agent.
         */
        CloudSession getSessionForPaymentAgent(PaymentAgent paymentAgent);
        AppSettings getSettingsForPaymentAgent(PaymentAgent paymentAgent);

        /**
         * Every exchange, consume, coupon and reward success callback receives one flat invoice
         * list. didFinishToRequest fills it with product invoices first, then membership invoices,
         * then points invoices.
         */
        void paymentAgentDidExchangePurchaseInfo(PaymentAgent paymentAgent, PurchaseInfo purchaseInfo, String productId, ArrayList<PaymentInvoice> invoices);
        void paymentAgentDidFailToExchangePurchaseInfoWithError(PaymentAgent paymentAgent, PurchaseInfo purchaseInfo, String productId, int errorCode);

        void paymentAgentDidExchangeToken(PaymentAgent paymentAgent, StoreToken token, ArrayList<PaymentInvoice> invoices);
        void paymentAgentDidFailToExchangeTokenWithError(PaymentAgent paymentAgent, StoreToken token, int errorCode);

        void paymentAgentDidConsumePoints(PaymentAgent paymentAgent, StorePoints points, PointsInvoice invoice);
        void paymentAgentDidFailToConsumePointsWithError(PaymentAgent paymentAgent, StorePoints points, long amount, int errorCode);

        void paymentAgentDidReceiveCurrentDate(PaymentAgent paymentAgent, Date now);
        void paymentAgentDidFailToReceiveCurrentDateWithError(PaymentAgent paymentAgent, int errorCode);

        void paymentAgentDidRegisterCoupon(PaymentAgent paymentAgent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices);
        void paymentAgentDidFailToRegisterCouponWithError(PaymentAgent paymentAgent, StoreCoupon coupon, int errorCode);

        void paymentAgentDidExchangeCoupon(PaymentAgent paymentAgent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices);
        void paymentAgentDidFailToExchangeCouponWithError(PaymentAgent paymentAgent, StoreCoupon coupon, int errorCode);

        void paymentAgentDidReceiveRewardForAd(PaymentAgent paymentAgent, StoreAd ad, ArrayList<PaymentInvoice> invoices);
        void paymentAgentDidFailToReceiveRewardForAdWithError(PaymentAgent paymentAgent, StoreAd ad, int errorCode);

        /**
         * The filter and range handed back are the ones stored on the request, so a caller running
         * several history queries at once can tell the answers apart.
         */
        void paymentAgentDidInquirePurchases(PaymentAgent paymentAgent, String filter, Range range, ArrayList<ProductInvoice> invoices);
        void paymentAgentDidFailToInquirePurchasesWithError(PaymentAgent paymentAgent, String filter, Range range, int errorCode);

        void paymentAgentDidInquireCoupons(PaymentAgent paymentAgent, ArrayList<CouponInfo> coupons);
        void paymentAgentDidFailToInquireCouponsWithError(PaymentAgent paymentAgent, int errorCode);

        /**
         * The single-identifier membership and points callbacks are chosen when the request
         * carries an identifier; the list variants below are used when it does not.
         */
        void paymentAgentDidInquireMembershipForIdentifier(PaymentAgent paymentAgent, String productId, MembershipInvoice invoice);
        void paymentAgentDidFailToInquireMembershipForIdentifierWithError(PaymentAgent paymentAgent, String productId, int errorCode);

        void paymentAgentDidInquirePointsForIdentifier(PaymentAgent paymentAgent, String productId, PointsInvoice invoice);
        void paymentAgentDidFailToInquirePointsForIdentifierWithError(PaymentAgent paymentAgent, String productId, int errorCode);

        void paymentAgentDidInquireMemberships(PaymentAgent paymentAgent, ArrayList<MembershipInvoice> invoices);
        void paymentAgentDidFailToInquireMembershipsWithError(PaymentAgent paymentAgent, int errorCode);

        void paymentAgentDidInquirePoints(PaymentAgent paymentAgent, ArrayList<PointsInvoice> invoices);
        void paymentAgentDidFailToInquirePointsWithError(PaymentAgent paymentAgent, int errorCode);

        void paymentAgentDidInquireAdult(PaymentAgent paymentAgent, boolean adult);
        void paymentAgentDidFailToInquireAdultWithError(PaymentAgent paymentAgent, int errorCode);
    }

    @Override
    public Delegate getDelegate() {
        // Narrows the base delegate to this class's Delegate; a base-class delegate that does not
        // implement it would throw ClassCastException on the first call here.
        return (Delegate)super.getDelegate();
    }

    /**
     * The identifier passed here is later sent as the app ID of every request through
     * getIdentifier().
     */
    public JalsavoPaymentAgent(String identifier, String name) {
        super(identifier, name);

        mRequests = new HashMap<Object, JalsavoPaymentRequest>();

        mOperationQueue = new OperationQueue();
        // With four as the limit, a fifth request sent while four are still waiting for their
        // connections queues behind them rather than opening another connection.
        mOperationQueue.setMaxConcurrentOperationCount(4);

        // Fetched once per agent through getInstance, so agents created in the same process share
        // one helper.
        mIabHelper = JalsavoIabHelper.getInstance();
    }

    /**
     * Translates a failed request into the failure callback that matches its class. Only the two
     * purchase request types can show an alert first; their delegate call is then deferred into
     * the alert's handler. The first matching instanceof branch wins, so a request class that
     * extends an earlier listed one would never reach its own branch. A request of a class not
     * listed here gets no delegate call at all.
     */
    private void didFailToRequestWithError(final JalsavoPaymentRequest request, int errorCode) {
        if (request instanceof JalsavoPaymentProductRequest) {
            JalsavoPaymentProductRequest _request = (JalsavoPaymentProductRequest)request;

             // delegate
            if (getDelegate() != null) {
                // Passes back the identifiers the request was built with, so the delegate learns
                // which query failed.
                getDelegate().paymentAgentDidFailToReceiveProductsForIdentifiersWithError(this,
                        _request.getIdentifiers(),
                        errorCode);
            }

        } else if (request instanceof JalsavoPaymentPurchaseByPointsRequest) {
            final JalsavoPaymentPurchaseByPointsRequest _request = (JalsavoPaymentPurchaseByPointsRequest)request;

            // HTTP 401 shows the msg_cloud_014 message first and calls the delegate only from the
            // alert's RunBlock, so the purchase failure is reported after the user dismisses the
            // alert.
            if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                alertMessageWithHandler(BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_014, "로그인 후 이용할 수 있습니다."), new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        // delegate
                        if (getDelegate() != null) {
                            getDelegate().paymentAgentDidFailToPurchaseProductForIdentifierWithError(JalsavoPaymentAgent.this,
                                    _request.getProduct().getIdentifier(),
                                    _request.getPoints(),
                                    errorCode);
                        }
                    }
                });

            } else if (errorCode == 493 && _request.getPoints() != null && _request.getPoints().promptsPurchase()) {
                // Status 493 gets an alert only when points were chosen and those points
                // promptsPurchase. The message inserts the product's own name for those points,
                // looked up by the points identifier. With no points or non-prompting points, 493
                // falls through to the plain failure call below.
                alertMessageWithHandler(String.format(BKResources.getLocalizedString(AppResourceIds.string.msg_store_026, "%s 부족으로 구매에 실패했습니다."), _request.getProduct().getPointsNameForPoints(_request.getPoints().getIdentifier())), new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        // delegate
                        if (getDelegate() != null) {
                            getDelegate().paymentAgentDidFailToPurchaseProductForIdentifierWithError(JalsavoPaymentAgent.this,
                                    _request.getProduct().getIdentifier(),
                                    _request.getPoints(),
                                    errorCode);
                        }
                    }
                });

            } else {
                // delegate
                if (getDelegate() != null) {
                    // Any other code, or 493 without prompting points, reports the failure
                    // immediately without an alert.
                    getDelegate().paymentAgentDidFailToPurchaseProductForIdentifierWithError(this,
                            _request.getProduct().getIdentifier(),
                            _request.getPoints(),
                            errorCode);
                }
            }

        } else if (request instanceof JalsavoPaymentPurchasesRequest) {
            final JalsavoPaymentPurchasesRequest _request = (JalsavoPaymentPurchasesRequest)request;

            // Same 401 handling as the single-product purchase, but reported through the
            // product-list failure callback with the request's product identifiers.
            if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                alertMessageWithHandler(BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_014, "로그인 후 이용할 수 있습니다."), new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        // delegate
                        if (getDelegate() != null) {
                            getDelegate().paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(JalsavoPaymentAgent.this,
                                    _request.getProductIdentifiers(),
                                    _request.getPoints(),
                                    errorCode);
                        }
                    }
                });

            } else if (errorCode == 493 && _request.getPoints() != null && _request.getPoints().promptsPurchase()) {
                // Same handling for a product list. The points name is taken from the first
                // product, so the list must be non-empty and its first entry must be a
                // JalsavoProduct.
                alertMessageWithHandler(String.format(BKResources.getLocalizedString(AppResourceIds.string.msg_store_026, "%s 부족으로 구매에 실패했습니다."), ((JalsavoProduct)_request.getProducts().get(0)).getPointsNameForPoints(_request.getPoints().getIdentifier())), new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        // delegate
                        if (getDelegate() != null) {
                            getDelegate().paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(JalsavoPaymentAgent.this,
                                    _request.getProductIdentifiers(),
                                    _request.getPoints(),
                                    errorCode);
                        }
                    }
                });

            } else {
                // delegate
                if (getDelegate() != null) {
                    // Immediate product-list failure for any code not handled by an alert above.
                    getDelegate().paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(this,
                            _request.getProductIdentifiers(),
                            _request.getPoints(),
                            errorCode);
                }
            }

        } else if (request instanceof JalsavoPaymentRestoreRequest) {
            // delegate
            if (getDelegate() != null) {
                // Restore failures carry only the code, because the restore request has no
                // parameters to echo back.
                getDelegate().paymentAgentDidFailToRestoreProductsWithError(this, errorCode);
            }

        } else if (request instanceof JalsavoPaymentPurchaseInfoExchangeRequest) {
            JalsavoPaymentPurchaseInfoExchangeRequest _request = (JalsavoPaymentPurchaseInfoExchangeRequest)request;

            // delegate
            if (getDelegate() != null) {
                // Echoes both the purchase info and the product identifier, so the delegate can
                // retry the same exchange.
                getDelegate().paymentAgentDidFailToExchangePurchaseInfoWithError(this,
                        _request.getPurchaseInfo(),
                        _request.getIdentifier(),
                        errorCode);
            }

        } else if (request instanceof JalsavoPaymentTokenExchangeRequest) {
            JalsavoPaymentTokenExchangeRequest _request = (JalsavoPaymentTokenExchangeRequest)request;

            // delegate
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToExchangeTokenWithError(this,
                        _request.getToken(),
                        errorCode);
            }

        } else if (request instanceof JalsavoPaymentConsumeRequest) {
            JalsavoPaymentConsumeRequest _request = (JalsavoPaymentConsumeRequest)request;

            // delegate
            if (getDelegate() != null) {
                // Returns the requested amount along with the points object, since nothing was
                // consumed on failure.
                getDelegate().paymentAgentDidFailToConsumePointsWithError(this,
                        _request.getPoints(),
                        _request.getAmount(),
                        errorCode);
            }

        } else if (request instanceof JalsavoPaymentCouponRegisterRequest) {
            JalsavoPaymentCouponRegisterRequest _request = (JalsavoPaymentCouponRegisterRequest)request;

            // delegate
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToRegisterCouponWithError(this,
                        _request.getCoupon(),
                        errorCode);
            }

        } else if (request instanceof JalsavoPaymentCouponExchangeRequest) {
            JalsavoPaymentCouponExchangeRequest _request = (JalsavoPaymentCouponExchangeRequest)request;

            // delegate
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToExchangeCouponWithError(this,
                        _request.getCoupon(),
                        errorCode);
            }

        } else if (request instanceof JalsavoPaymentRewardRequest) {
            JalsavoPaymentRewardRequest _request = (JalsavoPaymentRewardRequest)request;

            // delegate
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToReceiveRewardForAdWithError(this,
                        _request.getAd(),
                        errorCode);
            }

        } else if (request instanceof JalsavoPaymentPurchaseHistoryRequest) {
            JalsavoPaymentPurchaseHistoryRequest _request = (JalsavoPaymentPurchaseHistoryRequest)request;

            // delegate
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToInquirePurchasesWithError(this,
                        _request.getFilter(),
                        _request.getRange(),
                        errorCode);
            }

        } else if (request instanceof JalsavoPaymentCouponsRequest) {
            // delegate
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToInquireCouponsWithError(this, errorCode);
            }

        } else if (request instanceof JalsavoPaymentMembershipsRequest) {
            JalsavoPaymentMembershipsRequest _request = (JalsavoPaymentMembershipsRequest)request;
            // A request that carries an identifier came from inquireMembershipForIdentifier and
            // fails through the per-identifier callback; otherwise it came from
            // inquireMemberships.
            if (_request.getIdentifier() != null) {
                // delegate
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidFailToInquireMembershipForIdentifierWithError(this,
                            _request.getIdentifier(),
                            errorCode);
                }

            } else {
                // delegate
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidFailToInquireMembershipsWithError(this, errorCode);
                }
            }

        } else if (request instanceof JalsavoPaymentPointsRequest) {
            JalsavoPaymentPointsRequest _request = (JalsavoPaymentPointsRequest)request;
            // Same split as memberships: inquirePointsForIdentifier sets the identifier,
            // inquirePoints leaves it null.
            if (_request.getIdentifier() != null) {
                // delegate
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidFailToInquirePointsForIdentifierWithError(this,
                            _request.getIdentifier(),
                            errorCode);
                }

            } else {
                // delegate
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidFailToInquirePointsWithError(this, errorCode);
                }
            }

        } else if (request instanceof JalsavoPaymentAdultRequest) {
            // delegate
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToInquireAdultWithError(this, errorCode);
            }

        } else if (request instanceof JalsavoPaymentDateRequest) {
            // delegate
            if (getDelegate() != null) {
                // The date query fails with the code alone.
                getDelegate().paymentAgentDidFailToReceiveCurrentDateWithError(this, errorCode);
            }
        }
    }

    /**
     * Parses a finished request's response data and calls the matching success callback. It runs
     * on the main thread when posted from the connection callbacks, and on mIabHelper's callback
     * thread for normal-type purchases. Most branches read the dictionary from getDataDict(); the
     * coupons branch reads getDataArray(). Keys absent from a response generally yield null values
     * or skipped arrays, but several numbers and entries are used without null checks, as noted
     * per branch.
     */
    private void didFinishToRequest(final JalsavoPaymentRequest request) {
        if (request instanceof JalsavoPaymentProductRequest) {
            JalsavoPaymentDataRequest _request = (JalsavoPaymentProductRequest)request;
            ArrayList<PaymentProduct> products = new ArrayList<PaymentProduct>();
            ArrayList<String> invalidIdentifiers = new ArrayList<String>();
            // The loop below uses the returned list directly, so this relies on getSafeArrayForKey
            // returning a list even when "products" is missing.
            ArrayList<HashMap> array = BKHashMap.getSafeArrayForKey(_request.getDataDict(), "products");
            for (HashMap dict : array) {
                // Products flagged "invalid" contribute only their product_id to
                // invalidIdentifiers and build no JalsavoProduct, e.g. [{product_id:"a",
                // invalid:true}, {product_id:"b"}] yields one product and the invalid list ["a"].
                boolean invalid = BKHashMap.getBoolForKey(dict, "invalid");
                if (invalid) {
                    invalidIdentifiers.add(BKHashMap.getStringForKey(dict, "product_id"));
                    continue;
                }
                // The whole entry dictionary is handed to JalsavoProduct, which reads its own
                // fields from it.
                PaymentProduct object = new JalsavoProduct(dict);
                products.add(object);
            }

            // delegate
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidReceiveProducts(this,
                        products,
                        invalidIdentifiers);
            }

        } else if (request instanceof JalsavoPaymentPurchaseByPointsRequest) {
            JalsavoPaymentPurchaseByPointsRequest _request = (JalsavoPaymentPurchaseByPointsRequest)request;
            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();

            // Each of the three arrays is optional: a null from getArrayForKey just skips that
            // kind of invoice. All three append to the same list, in the order products,
            // memberships, points.
            ArrayList<HashMap> products = BKHashMap.<HashMap>getArrayForKey(_request.getDataDict(), "products");
            if (products != null) {
                for (HashMap product:products) {
                    String productId = BKHashMap.getStringForKey(product, "product_id");
                    HashMap purchaseInfoDict = BKHashMap.getDictionaryForKey(product, "purchase_info");
                    String receipt = BKHashMap.getStringForKey(purchaseInfoDict, "receipt");
                    String productType = BKHashMap.getStringForKey(purchaseInfoDict, "type");
                    Date createdAt = BKHashMap.getDateForKey(purchaseInfoDict, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(purchaseInfoDict, "expired_at");
                    // Every PurchaseInfo built in this method gets the literals "jalsavo" and
                    // "local" as its last two constructor arguments, whatever the response says.
                    PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, productType, "jalsavo", "local");
                    purchaseInfo.setPurchaseDate(createdAt);
                    purchaseInfo.setExpiredDate(expiredAt);
                    ProductInvoice invoice = new ProductInvoice(productId, purchaseInfo);
                    invoices.add(invoice);
                }
            }

            // Membership entries keep membership_id both as the invoice key and as the
            // SubscriptionInfo identifier; product_id, the dates and membership_number come from
            // the nested subscription_info.
            ArrayList<HashMap> memberships = BKHashMap.<HashMap>getArrayForKey(_request.getDataDict(), "memberships");
            if (memberships != null) {
                for (HashMap membership:memberships) {
                    String membershipId = BKHashMap.getStringForKey(membership, "membership_id");
                    String productId = BKHashMap.getStringForKey(membership, "product_id");
                    HashMap subscriptionInfoDict = BKHashMap.getDictionaryForKey(membership, "subscription_info");
                    Date createdAt = BKHashMap.getDateForKey(subscriptionInfoDict, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(subscriptionInfoDict, "expired_at");
                    String membershipNumber = BKHashMap.getStringForKey(subscriptionInfoDict, "membership_number");
                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo(membershipId);
                    subscriptionInfo.setCreatedDate(createdAt);
                    subscriptionInfo.setExpiredDate(expiredAt);
                    subscriptionInfo.setProduct(productId);
                    subscriptionInfo.setNumber(membershipNumber);
                    MembershipInvoice invoice = new MembershipInvoice(membershipId, subscriptionInfo);
                    invoices.add(invoice);
                }
            }

            // Points entries read their numbers from the nested points_info dictionary.
            ArrayList<HashMap> points = BKHashMap.<HashMap>getArrayForKey(_request.getDataDict(), "points");
            if (points != null) {
                for (HashMap _point:points) {
                    String pointsId = BKHashMap.getStringForKey(_point, "points_id");
                    String productId = BKHashMap.getStringForKey(_point, "product_id");
                    HashMap pointsInfoDict = BKHashMap.getDictionaryForKey(_point, "points_info");
                    Number consumedPoints = BKHashMap.getNumberForKey(pointsInfoDict, "amount");
                    Number amount = BKHashMap.getNumberForKey(pointsInfoDict, "total_amount");
                    Date refillDate = BKHashMap.getDateForKey(pointsInfoDict, "refill_at");
                    PointsInfo pointsInfo = new PointsInfo(pointsId);
                    // longValue() is called without a null check, so each points entry must carry
                    // numeric "total_amount" and "amount" values.
                    pointsInfo.setTotalAmount(amount.longValue());
                    // The used amount is reset to 0 rather than derived from the response; only
                    // the total and the invoice amount come from the server.
                    pointsInfo.setAmountUsed(0L);
                    pointsInfo.setProduct(productId);
                    pointsInfo.setRefillDate(refillDate);
                    // Unlike the consume and points-inquiry branches, this keeps the signed
                    // "amount". With amount -30 and total_amount 120 the invoice holds -30 and its
                    // PointsInfo a total of 120 with 0 used; those branches would report 30.
                    PointsInvoice invoice = new PointsInvoice(pointsId, consumedPoints.longValue(), pointsInfo);
                    invoices.add(invoice);
                }
            }

            // delegate
            if (getDelegate() != null) {
                // Reports the identifier and points stored on the request, not values from the
                // response.
                getDelegate().paymentAgentDidPurchaseProductForIdentifier(this,
                        _request.getProduct().getIdentifier(),
                        _request.getPoints(),
                        invoices);
            }

        } else if (request instanceof JalsavoPaymentPurchasesRequest) {
            // Parsed exactly like the single-product points purchase; only the success callback
            // differs, reporting the list of product identifiers.
            JalsavoPaymentPurchasesRequest _request = (JalsavoPaymentPurchasesRequest)request;
            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();

            ArrayList<HashMap> products = BKHashMap.<HashMap>getArrayForKey(_request.getDataDict(), "products");
            if (products != null) {
                for (HashMap product:products) {
                    String productId = BKHashMap.getStringForKey(product, "product_id");
                    HashMap purchaseInfoDict = BKHashMap.getDictionaryForKey(product, "purchase_info");
                    String receipt = BKHashMap.getStringForKey(purchaseInfoDict, "receipt");
                    String productType = BKHashMap.getStringForKey(purchaseInfoDict, "type");
                    Date createdAt = BKHashMap.getDateForKey(purchaseInfoDict, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(purchaseInfoDict, "expired_at");
                    PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, productType, "jalsavo", "local");
                    purchaseInfo.setPurchaseDate(createdAt);
                    purchaseInfo.setExpiredDate(expiredAt);
                    ProductInvoice invoice = new ProductInvoice(productId, purchaseInfo);
                    invoices.add(invoice);
                }
            }

            ArrayList<HashMap> memberships = BKHashMap.<HashMap>getArrayForKey(_request.getDataDict(), "memberships");
            if (memberships != null) {
                for (HashMap membership:memberships) {
                    String membershipId = BKHashMap.getStringForKey(membership, "membership_id");
                    String productId = BKHashMap.getStringForKey(membership, "product_id");
                    HashMap subscriptionInfoDict = BKHashMap.getDictionaryForKey(membership, "subscription_info");
                    Date createdAt = BKHashMap.getDateForKey(subscriptionInfoDict, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(subscriptionInfoDict, "expired_at");
                    String membershipNumber = BKHashMap.getStringForKey(subscriptionInfoDict, "membership_number");
                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo(membershipId);
                    subscriptionInfo.setCreatedDate(createdAt);
                    subscriptionInfo.setExpiredDate(expiredAt);
                    subscriptionInfo.setProduct(productId);
                    subscriptionInfo.setNumber(membershipNumber);
                    MembershipInvoice invoice = new MembershipInvoice(membershipId, subscriptionInfo);
                    invoices.add(invoice);
                }
            }

            ArrayList<HashMap> points = BKHashMap.<HashMap>getArrayForKey(_request.getDataDict(), "points");
            if (points != null) {
                for (HashMap _point:points) {
                    String pointsId = BKHashMap.getStringForKey(_point, "points_id");
                    String productId = BKHashMap.getStringForKey(_point, "product_id");
                    HashMap pointsInfoDict = BKHashMap.getDictionaryForKey(_point, "points_info");
                    Number consumedPoints = BKHashMap.getNumberForKey(pointsInfoDict, "amount");
                    Number amount = BKHashMap.getNumberForKey(pointsInfoDict, "total_amount");
                    Date refillDate = BKHashMap.getDateForKey(pointsInfoDict, "refill_at");
                    PointsInfo pointsInfo = new PointsInfo(pointsId);
                    pointsInfo.setTotalAmount(amount.longValue());
                    pointsInfo.setAmountUsed(0L);
                    pointsInfo.setProduct(productId);
                    pointsInfo.setRefillDate(refillDate);
                    PointsInvoice invoice = new PointsInvoice(pointsId, consumedPoints.longValue(), pointsInfo);
                    invoices.add(invoice);
                }
            }

            // delegate
            if (getDelegate() != null) {
                // The delegate gets the request's own identifiers and points alongside the
                // combined invoice list.
                getDelegate().paymentAgentDidPurchaseProductListForIdentifiers(this,
                        _request.getProductIdentifiers(),
                        _request.getPoints(),
                        invoices);
            }

        } else if (request instanceof JalsavoPaymentRestoreRequest) {
            // Restore builds only product invoices; memberships or points in the response are
            // ignored.
            JalsavoPaymentRestoreRequest _request = (JalsavoPaymentRestoreRequest)request;
            ArrayList<ProductInvoice> invoices = new ArrayList<ProductInvoice>();
            // As with the product query, the list from getSafeArrayForKey is iterated without a
            // null check.
            ArrayList<HashMap> array = BKHashMap.getSafeArrayForKey(_request.getDataDict(), "products");

            for (HashMap dict : array) {
                String productId = BKHashMap.getStringForKey(dict, "product_id");
                HashMap purchaseInfoDict = BKHashMap.getDictionaryForKey(dict, "purchase_info");
                String receipt = BKHashMap.getStringForKey(purchaseInfoDict, "receipt");
                String productType = BKHashMap.getStringForKey(purchaseInfoDict, "type");
                Date createdAt = BKHashMap.getDateForKey(purchaseInfoDict, "created_at");
                Date expiredAt = BKHashMap.getDateForKey(purchaseInfoDict, "expired_at");
                PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, productType, "jalsavo","local");
                purchaseInfo.setPurchaseDate(createdAt);
                purchaseInfo.setExpiredDate(expiredAt);
                ProductInvoice invoice = new ProductInvoice(productId, purchaseInfo);
                invoices.add(invoice);
            }

            // delegate
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidRestoreProducts(this, invoices);
            }

        } else if (request instanceof JalsavoPaymentPurchaseInfoExchangeRequest) {
            // Same three-part invoice parsing as the purchase branches, answering
            // exchangePurchaseInfo.
            JalsavoPaymentPurchaseInfoExchangeRequest _request = (JalsavoPaymentPurchaseInfoExchangeRequest)request;
            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();

            ArrayList<HashMap> products = BKHashMap.<HashMap>getArrayForKey(_request.getDataDict(), "products");
            if (products != null) {
                for (HashMap product:products) {
                    String productId = BKHashMap.getStringForKey(product, "product_id");
                    HashMap purchaseInfoDict = BKHashMap.getDictionaryForKey(product, "purchase_info");
                    String receipt = BKHashMap.getStringForKey(purchaseInfoDict, "receipt");
                    String productType = BKHashMap.getStringForKey(purchaseInfoDict, "type");
                    Date createdAt = BKHashMap.getDateForKey(purchaseInfoDict, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(purchaseInfoDict, "expired_at");
                    PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, productType, "jalsavo","local");
                    purchaseInfo.setPurchaseDate(createdAt);
                    purchaseInfo.setExpiredDate(expiredAt);
                    ProductInvoice invoice = new ProductInvoice(productId, purchaseInfo);
                    invoices.add(invoice);
                }
            }

            ArrayList<HashMap> memberships = BKHashMap.<HashMap>getArrayForKey(_request.getDataDict(), "memberships");
            if (memberships != null) {
                for (HashMap membership:memberships) {
                    String membershipId = BKHashMap.getStringForKey(membership, "membership_id");
                    String productId = BKHashMap.getStringForKey(membership, "product_id");
                    HashMap subscriptionInfoDict = BKHashMap.getDictionaryForKey(membership, "subscription_info");
                    Date createdAt = BKHashMap.getDateForKey(subscriptionInfoDict, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(subscriptionInfoDict, "expired_at");
                    String membershipNumber = BKHashMap.getStringForKey(subscriptionInfoDict, "membership_number");
                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo(membershipId);
                    subscriptionInfo.setCreatedDate(createdAt);
                    subscriptionInfo.setExpiredDate(expiredAt);
                    subscriptionInfo.setProduct(productId);
                    subscriptionInfo.setNumber(membershipNumber);
                    MembershipInvoice invoice = new MembershipInvoice(membershipId, subscriptionInfo);
                    invoices.add(invoice);
                }
            }

            ArrayList<HashMap> points = BKHashMap.<HashMap>getArrayForKey(_request.getDataDict(), "points");
            if (points != null) {
                for (HashMap _point:points) {
                    String pointsId = BKHashMap.getStringForKey(_point, "points_id");
                    String productId = BKHashMap.getStringForKey(_point, "product_id");
                    HashMap pointsInfoDict = BKHashMap.getDictionaryForKey(_point, "points_info");
                    Number consumedPoints = BKHashMap.getNumberForKey(pointsInfoDict, "amount");
                    Number amount = BKHashMap.getNumberForKey(pointsInfoDict, "total_amount");
                    Date refillDate = BKHashMap.getDateForKey(pointsInfoDict, "refill_at");
                    PointsInfo pointsInfo = new PointsInfo(pointsId);
                    pointsInfo.setTotalAmount(amount.longValue());
                    pointsInfo.setAmountUsed(0L);
                    pointsInfo.setProduct(productId);
                    pointsInfo.setRefillDate(refillDate);
                    PointsInvoice invoice = new PointsInvoice(pointsId, consumedPoints.longValue(), pointsInfo);
                    invoices.add(invoice);
                }
            }

            // delegate
            if (getDelegate() != null) {
                // Hands back the purchase info and product identifier the exchange was started
                // with.
                getDelegate().paymentAgentDidExchangePurchaseInfo(this,
                        _request.getPurchaseInfo(),
                        _request.getIdentifier(),
                        invoices);
            }

        } else if (request instanceof JalsavoPaymentTokenExchangeRequest) {
            // Same three-part invoice parsing, answering exchangeToken.
            JalsavoPaymentTokenExchangeRequest _request = (JalsavoPaymentTokenExchangeRequest)request;
            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();

            ArrayList<HashMap> products = BKHashMap.<HashMap>getArrayForKey(_request.getDataDict(), "products");
            if (products != null) {
                for (HashMap product:products) {
                    String productId = BKHashMap.getStringForKey(product, "product_id");
                    HashMap purchaseInfoDict = BKHashMap.getDictionaryForKey(product, "purchase_info");
                    String receipt = BKHashMap.getStringForKey(purchaseInfoDict, "receipt");
                    String productType = BKHashMap.getStringForKey(purchaseInfoDict, "type");
                    Date createdAt = BKHashMap.getDateForKey(purchaseInfoDict, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(purchaseInfoDict, "expired_at");
                    PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, productType, "jalsavo","local");
                    purchaseInfo.setPurchaseDate(createdAt);
                    purchaseInfo.setExpiredDate(expiredAt);
                    ProductInvoice invoice = new ProductInvoice(productId, purchaseInfo);
                    invoices.add(invoice);
                }
            }

            ArrayList<HashMap> memberships = BKHashMap.<HashMap>getArrayForKey(_request.getDataDict(), "memberships");
            if (memberships != null) {
                for (HashMap membership:memberships) {
                    String membershipId = BKHashMap.getStringForKey(membership, "membership_id");
                    String productId = BKHashMap.getStringForKey(membership, "product_id");
                    HashMap subscriptionInfoDict = BKHashMap.getDictionaryForKey(membership, "subscription_info");
                    Date createdAt = BKHashMap.getDateForKey(subscriptionInfoDict, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(subscriptionInfoDict, "expired_at");
                    String membershipNumber = BKHashMap.getStringForKey(subscriptionInfoDict, "membership_number");
                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo(membershipId);
                    subscriptionInfo.setCreatedDate(createdAt);
                    subscriptionInfo.setExpiredDate(expiredAt);
                    subscriptionInfo.setProduct(productId);
                    subscriptionInfo.setNumber(membershipNumber);
                    MembershipInvoice invoice = new MembershipInvoice(membershipId, subscriptionInfo);
                    invoices.add(invoice);
                }
            }

            ArrayList<HashMap> points = BKHashMap.<HashMap>getArrayForKey(_request.getDataDict(), "points");
            if (points != null) {
                for (HashMap _point:points) {
                    String pointsId = BKHashMap.getStringForKey(_point, "points_id");
                    String productId = BKHashMap.getStringForKey(_point, "product_id");
                    HashMap pointsInfoDict = BKHashMap.getDictionaryForKey(_point, "points_info");
                    Number consumedPoints = BKHashMap.getNumberForKey(pointsInfoDict, "amount");
                    Number amount = BKHashMap.getNumberForKey(pointsInfoDict, "total_amount");
                    Date refillDate = BKHashMap.getDateForKey(pointsInfoDict, "refill_at");
                    PointsInfo pointsInfo = new PointsInfo(pointsId);
                    pointsInfo.setTotalAmount(amount.longValue());
                    pointsInfo.setAmountUsed(0L);
                    pointsInfo.setProduct(productId);
                    pointsInfo.setRefillDate(refillDate);
                    PointsInvoice invoice = new PointsInvoice(pointsId, consumedPoints.longValue(), pointsInfo);
                    invoices.add(invoice);
                }
            }

            // delegate
            if (getDelegate() != null) {
                // The token echoed back is the StoreToken object given to exchangeToken.
                getDelegate().paymentAgentDidExchangeToken(this,
                        _request.getToken(),
                        invoices);
            }

        } else if (request instanceof JalsavoPaymentConsumeRequest) {
            JalsavoPaymentConsumeRequest _request = (JalsavoPaymentConsumeRequest)request;
            // Only the first "points" entry is used; the array must be present and non-empty,
            // since get(0) is called on it directly.
            HashMap pointsDict = BKHashMap.<HashMap>getArrayForKey(_request.getDataDict(), "points").get(0);
            String pointsId = BKHashMap.getStringForKey(pointsDict, "points_id");
            String productId = BKHashMap.getStringForKey(pointsDict, "product_id");
            HashMap pointsInfoDict = BKHashMap.getDictionaryForKey(pointsDict, "points_info");
            Number consumedPoints = BKHashMap.getNumberForKey(pointsInfoDict, "amount");
            Number amount = BKHashMap.getNumberForKey(pointsInfoDict, "total_amount");
            Date refillDate = BKHashMap.getDateForKey(pointsInfoDict, "refill_at");
            PointsInfo pointsInfo = new PointsInfo(pointsId);
            pointsInfo.setTotalAmount(amount.longValue());
            pointsInfo.setAmountUsed(0L);
            pointsInfo.setProduct(productId);
            pointsInfo.setRefillDate(refillDate);
            // The consumed amount is made positive, e.g. a response amount of -50 gives an invoice
            // of 50, so the delegate sees how many points were spent regardless of the server's
            // sign.
            PointsInvoice pointsInvoice = new PointsInvoice(pointsId, Math.abs(consumedPoints.longValue()), pointsInfo);

            // delegate
            if (getDelegate() != null) {
                // Passes the request's original points object together with an invoice built from
                // the server's figures.
                getDelegate().paymentAgentDidConsumePoints(this,
                        _request.getPoints(),
                        pointsInvoice);
            }

        } else if (request instanceof JalsavoPaymentCouponRegisterRequest) {
            // Coupon registration can grant products, memberships and points, so it reuses the
            // full three-part parsing.
            JalsavoPaymentCouponRegisterRequest _request = (JalsavoPaymentCouponRegisterRequest)request;
            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();

            ArrayList<HashMap> products = BKHashMap.<HashMap>getArrayForKey(_request.getDataDict(), "products");
            if (products != null) {
                for (HashMap product:products) {
                    String productId = BKHashMap.getStringForKey(product, "product_id");
                    HashMap purchaseInfoDict = BKHashMap.getDictionaryForKey(product, "purchase_info");
                    String receipt = BKHashMap.getStringForKey(purchaseInfoDict, "receipt");
                    String productType = BKHashMap.getStringForKey(purchaseInfoDict, "type");
                    Date createdAt = BKHashMap.getDateForKey(purchaseInfoDict, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(purchaseInfoDict, "expired_at");
                    PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, productType, "jalsavo","local");
                    purchaseInfo.setPurchaseDate(createdAt);
                    purchaseInfo.setExpiredDate(expiredAt);
                    ProductInvoice invoice = new ProductInvoice(productId, purchaseInfo);
                    invoices.add(invoice);
                }
            }

            ArrayList<HashMap> memberships = BKHashMap.<HashMap>getArrayForKey(_request.getDataDict(), "memberships");
            if (memberships != null) {
                for (HashMap membership:memberships) {
                    String membershipId = BKHashMap.getStringForKey(membership, "membership_id");
                    String productId = BKHashMap.getStringForKey(membership, "product_id");
                    HashMap subscriptionInfoDict = BKHashMap.getDictionaryForKey(membership, "subscription_info");
                    Date createdAt = BKHashMap.getDateForKey(subscriptionInfoDict, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(subscriptionInfoDict, "expired_at");
                    String membershipNumber = BKHashMap.getStringForKey(subscriptionInfoDict, "membership_number");
                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo(membershipId);
                    subscriptionInfo.setCreatedDate(createdAt);
                    subscriptionInfo.setExpiredDate(expiredAt);
                    subscriptionInfo.setProduct(productId);
                    subscriptionInfo.setNumber(membershipNumber);
                    MembershipInvoice invoice = new MembershipInvoice(membershipId, subscriptionInfo);
                    invoices.add(invoice);
                }
            }

            ArrayList<HashMap> points = BKHashMap.<HashMap>getArrayForKey(_request.getDataDict(), "points");
            if (points != null) {
                for (HashMap _point:points) {
                    String pointsId = BKHashMap.getStringForKey(_point, "points_id");
                    String productId = BKHashMap.getStringForKey(_point, "product_id");
                    HashMap pointsInfoDict = BKHashMap.getDictionaryForKey(_point, "points_info");
                    Number consumedPoints = BKHashMap.getNumberForKey(pointsInfoDict, "amount");
                    Number amount = BKHashMap.getNumberForKey(pointsInfoDict, "total_amount");
                    Date refillDate = BKHashMap.getDateForKey(pointsInfoDict, "refill_at");
                    PointsInfo pointsInfo = new PointsInfo(pointsId);
                    pointsInfo.setTotalAmount(amount.longValue());
                    pointsInfo.setAmountUsed(0L);
                    pointsInfo.setProduct(productId);
                    pointsInfo.setRefillDate(refillDate);
                    PointsInvoice invoice = new PointsInvoice(pointsId, consumedPoints.longValue(), pointsInfo);
                    invoices.add(invoice);
                }
            }

            // delegate
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidRegisterCoupon(this,
                        _request.getCoupon(),
                        invoices);
            }

        } else if (request instanceof JalsavoPaymentCouponExchangeRequest) {
            // Exchanging a coupon is parsed the same way as registering one and reported through
            // its own callback.
            JalsavoPaymentCouponExchangeRequest _request = (JalsavoPaymentCouponExchangeRequest)request;
            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();

            ArrayList<HashMap> products = BKHashMap.<HashMap>getArrayForKey(_request.getDataDict(), "products");
            if (products != null) {
                for (HashMap product:products) {
                    String productId = BKHashMap.getStringForKey(product, "product_id");
                    HashMap purchaseInfoDict = BKHashMap.getDictionaryForKey(product, "purchase_info");
                    String receipt = BKHashMap.getStringForKey(purchaseInfoDict, "receipt");
                    String productType = BKHashMap.getStringForKey(purchaseInfoDict, "type");
                    Date createdAt = BKHashMap.getDateForKey(purchaseInfoDict, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(purchaseInfoDict, "expired_at");
                    PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, productType, "jalsavo","local");
                    purchaseInfo.setPurchaseDate(createdAt);
                    purchaseInfo.setExpiredDate(expiredAt);
                    ProductInvoice invoice = new ProductInvoice(productId, purchaseInfo);
                    invoices.add(invoice);
                }
            }

            ArrayList<HashMap> memberships = BKHashMap.<HashMap>getArrayForKey(_request.getDataDict(), "memberships");
            if (memberships != null) {
                for (HashMap membership:memberships) {
                    String membershipId = BKHashMap.getStringForKey(membership, "membership_id");
                    String productId = BKHashMap.getStringForKey(membership, "product_id");
                    HashMap subscriptionInfoDict = BKHashMap.getDictionaryForKey(membership, "subscription_info");
                    Date createdAt = BKHashMap.getDateForKey(subscriptionInfoDict, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(subscriptionInfoDict, "expired_at");
                    String membershipNumber = BKHashMap.getStringForKey(subscriptionInfoDict, "membership_number");
                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo(membershipId);
                    subscriptionInfo.setCreatedDate(createdAt);
                    subscriptionInfo.setExpiredDate(expiredAt);
                    subscriptionInfo.setProduct(productId);
                    subscriptionInfo.setNumber(membershipNumber);
                    MembershipInvoice invoice = new MembershipInvoice(membershipId, subscriptionInfo);
                    invoices.add(invoice);
                }
            }

            ArrayList<HashMap> points = BKHashMap.<HashMap>getArrayForKey(_request.getDataDict(), "points");
            if (points != null) {
                for (HashMap _point:points) {
                    String pointsId = BKHashMap.getStringForKey(_point, "points_id");
                    String productId = BKHashMap.getStringForKey(_point, "product_id");
                    HashMap pointsInfoDict = BKHashMap.getDictionaryForKey(_point, "points_info");
                    Number consumedPoints = BKHashMap.getNumberForKey(pointsInfoDict, "amount");
                    Number amount = BKHashMap.getNumberForKey(pointsInfoDict, "total_amount");
                    Date refillDate = BKHashMap.getDateForKey(pointsInfoDict, "refill_at");
                    PointsInfo pointsInfo = new PointsInfo(pointsId);
                    pointsInfo.setTotalAmount(amount.longValue());
                    pointsInfo.setAmountUsed(0L);
                    pointsInfo.setProduct(productId);
                    pointsInfo.setRefillDate(refillDate);
                    PointsInvoice invoice = new PointsInvoice(pointsId, consumedPoints.longValue(), pointsInfo);
                    invoices.add(invoice);
                }
            }

            // delegate
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidExchangeCoupon(this,
                        _request.getCoupon(),
                        invoices);
            }

        } else if (request instanceof JalsavoPaymentRewardRequest) {
            // Ad rewards can likewise grant any of the three invoice kinds.
            JalsavoPaymentRewardRequest _request = (JalsavoPaymentRewardRequest)request;
            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();

            ArrayList<HashMap> products = BKHashMap.<HashMap>getArrayForKey(_request.getDataDict(), "products");
            if (products != null) {
                for (HashMap product:products) {
                    String productId = BKHashMap.getStringForKey(product, "product_id");
                    HashMap purchaseInfoDict = BKHashMap.getDictionaryForKey(product, "purchase_info");
                    String receipt = BKHashMap.getStringForKey(purchaseInfoDict, "receipt");
                    String productType = BKHashMap.getStringForKey(purchaseInfoDict, "type");
                    Date createdAt = BKHashMap.getDateForKey(purchaseInfoDict, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(purchaseInfoDict, "expired_at");
                    PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, productType, "jalsavo","local");
                    purchaseInfo.setPurchaseDate(createdAt);
                    purchaseInfo.setExpiredDate(expiredAt);
                    ProductInvoice invoice = new ProductInvoice(productId, purchaseInfo);
                    invoices.add(invoice);
                }
            }

            ArrayList<HashMap> memberships = BKHashMap.<HashMap>getArrayForKey(_request.getDataDict(), "memberships");
            if (memberships != null) {
                for (HashMap membership:memberships) {
                    String membershipId = BKHashMap.getStringForKey(membership, "membership_id");
                    String productId = BKHashMap.getStringForKey(membership, "product_id");
                    HashMap subscriptionInfoDict = BKHashMap.getDictionaryForKey(membership, "subscription_info");
                    Date createdAt = BKHashMap.getDateForKey(subscriptionInfoDict, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(subscriptionInfoDict, "expired_at");
                    String membershipNumber = BKHashMap.getStringForKey(subscriptionInfoDict, "membership_number");
                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo(membershipId);
                    subscriptionInfo.setCreatedDate(createdAt);
                    subscriptionInfo.setExpiredDate(expiredAt);
                    subscriptionInfo.setProduct(productId);
                    subscriptionInfo.setNumber(membershipNumber);
                    MembershipInvoice invoice = new MembershipInvoice(membershipId, subscriptionInfo);
                    invoices.add(invoice);
                }
            }

            ArrayList<HashMap> points = BKHashMap.<HashMap>getArrayForKey(_request.getDataDict(), "points");
            if (points != null) {
                for (HashMap _point:points) {
                    String pointsId = BKHashMap.getStringForKey(_point, "points_id");
                    String productId = BKHashMap.getStringForKey(_point, "product_id");
                    HashMap pointsInfoDict = BKHashMap.getDictionaryForKey(_point, "points_info");
                    Number consumedPoints = BKHashMap.getNumberForKey(pointsInfoDict, "amount");
                    Number amount = BKHashMap.getNumberForKey(pointsInfoDict, "total_amount");
                    Date refillDate = BKHashMap.getDateForKey(pointsInfoDict, "refill_at");
                    PointsInfo pointsInfo = new PointsInfo(pointsId);
                    pointsInfo.setTotalAmount(amount.longValue());
                    pointsInfo.setAmountUsed(0L);
                    pointsInfo.setProduct(productId);
                    pointsInfo.setRefillDate(refillDate);
                    PointsInvoice invoice = new PointsInvoice(pointsId, consumedPoints.longValue(), pointsInfo);
                    invoices.add(invoice);
                }
            }

            // delegate
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidReceiveRewardForAd(this,
                        _request.getAd(),
                        invoices);
            }

        } else if (request instanceof JalsavoPaymentPurchaseHistoryRequest) {
            // History entries are flat dictionaries: receipt, type and dates sit directly on each
            // purchase instead of inside a nested purchase_info.
            JalsavoPaymentPurchaseHistoryRequest _request = (JalsavoPaymentPurchaseHistoryRequest)request;
            ArrayList<ProductInvoice> invoices = new ArrayList<ProductInvoice>();
            // Iterated without a null check, so the history response must contain a "purchases"
            // array, possibly empty.
            ArrayList<HashMap> array = BKHashMap.getArrayForKey(_request.getDataDict(), "purchases");

            for (HashMap dict : array) {
                String productId = BKHashMap.getStringForKey(dict, "product_id");
                String receipt = BKHashMap.getStringForKey(dict, "receipt");
                String productType = BKHashMap.getStringForKey(dict, "type");
                Date createdAt = BKHashMap.getDateForKey(dict, "created_at");
                Date expiredAt = BKHashMap.getDateForKey(dict, "expired_at");
                // otid and points_name are set only on history invoices; the other purchase
                // branches never fill them.
                String otid = BKHashMap.getStringForKey(dict, "otid");
                Number price = BKHashMap.getNumberForKey(dict, "price");
                String pointsName = BKHashMap.getStringForKey(dict, "points_name");
                PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, productType, "jalsavo", "local");
                purchaseInfo.setPurchaseDate(createdAt);
                purchaseInfo.setExpiredDate(expiredAt);
                purchaseInfo.setOtid(otid);
                // A missing price becomes 0.0f, e.g. an entry without "price" shows a price of 0.
                purchaseInfo.setPrice(price != null ? price.floatValue() : 0.0f);
                purchaseInfo.setPointsName(pointsName);
                ProductInvoice invoice = new ProductInvoice(productId, purchaseInfo);
                invoices.add(invoice);
            }

            // delegate
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidInquirePurchases(this,
                        _request.getFilter(),
                        _request.getRange(),
                        invoices);
            }

        } else if (request instanceof JalsavoPaymentCouponsRequest) {
            JalsavoPaymentCouponsRequest _request = (JalsavoPaymentCouponsRequest)request;
            ArrayList<CouponInfo> array = new ArrayList<CouponInfo>();

            // The coupons response is a top-level array; the double cast through raw ArrayList
            // lets it be iterated as HashMaps, so a non-map element would throw ClassCastException
            // inside the loop.
            for (HashMap dict : (ArrayList<HashMap>)(ArrayList)_request.getDataArray()) {
                String couponCode = BKHashMap.getStringForKey(dict, "coupon_code");
                String title = BKHashMap.getStringForKey(dict, "title");
                String entityId = BKHashMap.getStringForKey(dict, "product_id");
                String status = BKHashMap.getStringForKey(dict, "status");
                // CouponInfo takes product_id as its entity identifier; the three dates are set
                // afterwards and may stay null when absent.
                CouponInfo info = new CouponInfo(couponCode, title, entityId, status);
                info.setCreatedDate(BKHashMap.getDateForKey(dict, "created_at"));
                info.setExpiredDate(BKHashMap.getDateForKey(dict, "expired_at"));
                info.setExchangedDate(BKHashMap.getDateForKey(dict, "exchanged_at"));
                array.add(info);
            }

            // delegate
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidInquireCoupons(this, array);
            }

        } else if (request instanceof JalsavoPaymentMembershipsRequest) {
            // Parses the memberships array exactly like the purchase branches, but into a list of
            // MembershipInvoice only.
            JalsavoPaymentMembershipsRequest _request = (JalsavoPaymentMembershipsRequest)request;
            ArrayList<MembershipInvoice> invoices = new ArrayList<MembershipInvoice>();

            ArrayList<HashMap> memberships = BKHashMap.<HashMap>getArrayForKey(_request.getDataDict(), "memberships");
            if (memberships != null) {
                for (HashMap membership:memberships) {
                    String membershipId = BKHashMap.getStringForKey(membership, "membership_id");
                    String productId = BKHashMap.getStringForKey(membership, "product_id");
                    HashMap subscriptionInfoDict = BKHashMap.getDictionaryForKey(membership, "subscription_info");
                    Date createdAt = BKHashMap.getDateForKey(subscriptionInfoDict, "created_at");
                    Date expiredAt = BKHashMap.getDateForKey(subscriptionInfoDict, "expired_at");
                    String membershipNumber = BKHashMap.getStringForKey(subscriptionInfoDict, "membership_number");
                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo(membershipId);
                    subscriptionInfo.setCreatedDate(createdAt);
                    subscriptionInfo.setExpiredDate(expiredAt);
                    subscriptionInfo.setProduct(productId);
                    subscriptionInfo.setNumber(membershipNumber);
                    MembershipInvoice invoice = new MembershipInvoice(membershipId, subscriptionInfo);
                    invoices.add(invoice);
                }
            }

            // The identifier set by inquireMembershipForIdentifier selects the single-invoice
            // callback.
            if (_request.getIdentifier() != null) {
                // delegate
                if (getDelegate() != null) {
                    // Only the first invoice is reported, so for an identified query the response
                    // must list at least one membership; get(0) on an empty list throws.
                    getDelegate().paymentAgentDidInquireMembershipForIdentifier(this,
                            _request.getIdentifier(),
                            invoices.get(0));
                }

            } else {
                // delegate
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidInquireMemberships(this, invoices);
                }
            }

        } else if (request instanceof JalsavoPaymentPointsRequest) {
            // Points inquiries add an activation flag and an optional purchase record to each
            // PointsInvoice.
            JalsavoPaymentPointsRequest _request = (JalsavoPaymentPointsRequest)request;
            ArrayList<PointsInvoice> invoices = new ArrayList<PointsInvoice>();

            ArrayList<HashMap> points = BKHashMap.<HashMap>getArrayForKey(_request.getDataDict(), "points");
            if (points != null) {
                for (HashMap _point:points) {
                    String pointsId = BKHashMap.getStringForKey(_point, "points_id");
                    String status = BKHashMap.getStringForKey(_point, "status");
                    String productId = BKHashMap.getStringForKey(_point, "product_id");
                    HashMap pointsInfoDict = BKHashMap.getDictionaryForKey(_point, "points_info");
                    Number consumedPoints = BKHashMap.getNumberForKey(pointsInfoDict, "amount");
                    Number amount = BKHashMap.getNumberForKey(pointsInfoDict, "total_amount");
                    Date refillDate = BKHashMap.getDateForKey(pointsInfoDict, "refill_at");
                    PointsInfo pointsInfo = new PointsInfo(pointsId);
                    // status must be present because equals is called on it; only the exact value
                    // "activated" marks the points active.
                    pointsInfo.setActivated(status.equals("activated") ? true : false);
                    pointsInfo.setTotalAmount(amount.longValue());
                    pointsInfo.setAmountUsed(0L);
                    pointsInfo.setProduct(productId);
                    pointsInfo.setRefillDate(refillDate);
                    // Absolute value, as in the consume branch: an amount of -20 is reported as
                    // 20.
                    PointsInvoice invoice = new PointsInvoice(pointsId, Math.abs(consumedPoints.longValue()), pointsInfo);
                    // Entries with a product_id also get a PurchaseInfo attached, built from the
                    // same points_info dictionary that supplied the amounts, so receipt, type and
                    // dates are read from there.
                    if (productId != null) {
                        HashMap purchaseDict = BKHashMap.getDictionaryForKey(_point, "points_info");
                        String receipt = BKHashMap.getStringForKey(purchaseDict, "receipt");
                        String productType = BKHashMap.getStringForKey(purchaseDict, "type");
                        Date createdAt = BKHashMap.getDateForKey(purchaseDict, "created_at");
                        Date expiredAt = BKHashMap.getDateForKey(purchaseDict, "expired_at");
                        PurchaseInfo purchase = new PurchaseInfo(receipt, productType, "jalsavo", "local");
                        purchase.setPurchaseDate(createdAt);
                        purchase.setExpiredDate(expiredAt);
                        // Marks this purchase record as paid with points, which the other purchase
                        // branches never set.
                        purchase.setUsesPoints(true);
                        invoice.setPurchaseInfo(purchase, productId);
                    }
                    invoices.add(invoice);
                }
            }

            // As with memberships, an identified query reports only the first invoice and needs at
            // least one points entry in the response.
            if (_request.getIdentifier() != null) {
                // delegate
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidInquirePointsForIdentifier(this,
                            _request.getIdentifier(),
                            invoices.get(0));
                }

            } else {
                // delegate
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidInquirePoints(this, invoices);
                }
            }

        } else if (request instanceof JalsavoPaymentAdultRequest) {
            JalsavoPaymentAdultRequest _request = (JalsavoPaymentAdultRequest)request;
            // Defaults to false when the response lacks "adult".
            boolean adult = BKHashMap.getBoolForKey(_request.getDataDict(), "adult", false);

            // delegate
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidInquireAdult(this, adult);
            }

        } else if (request instanceof JalsavoPaymentDateRequest) {
            JalsavoPaymentDateRequest _request = (JalsavoPaymentDateRequest)request;
            // The server time comes from "timestamp"; a missing key passes null to the delegate.
            Date date = BKHashMap.getDateForKey(_request.getDataDict(), "timestamp");

            // delegate
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidReceiveCurrentDate(this, date);
            }
        }
    }

    /**
     * Reverse lookup of mRequests: walks the keys under the map's lock and returns the connection
     * whose value is this exact request object, or null.
     */
    private URLConnection getConnectionForRequest(JalsavoPaymentRequest request) {
        synchronized (mRequests) {
            Set<Object> keys = mRequests.keySet();
            for (Object key : keys) {
                if (key instanceof URLConnection) {
                    URLConnection connection = (URLConnection)key;
                    // Compares by identity, so an equal but distinct request object does not
                    // match.
                    if (mRequests.get(connection) == request) {
                        return connection;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null for a connection that was never registered or has already been removed by a
     * terminal callback; the callbacks rely on that null to ignore late events.
     */
    private JalsavoPaymentRequest getRequestForConnection(URLConnection connection) {
        synchronized (mRequests) {
            return mRequests.get(connection);
        }
    }

    /**
     * Null when no delegate is set, in which case requests are sent with a null session.
     */
    private CloudSession getSession() {
        if (getDelegate() != null) {
            return getDelegate().getSessionForPaymentAgent(this);
        }
        return null;
    }

    /**
     * Null without a delegate, like getSession.
     */
    private AppSettings getSettings() {
        if (getDelegate() != null) {
            return getDelegate().getSettingsForPaymentAgent(this);
        }
        return null;
    }

    /**
     * True only when the product asks for a prompt and the chosen points, if any, do too. For
     * example, a prompting product with null points gives true; the same product with points whose
     * promptsPurchase is false gives false.
     */
    private boolean promptsPurchaseForProduct(JalsavoProduct product, StorePoints points) {
        if (!product.promptsPurchase()) {
            return false;
        }
        if (points != null) {
            if (!points.promptsPurchase()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called by every terminal callback before stopping the run loop, so any later event for the
     * same connection finds no request.
     */
    private void removeRequestForConnection(URLConnection connection) {
        synchronized (mRequests) {
            mRequests.remove(connection);
        }
    }

    /**
     * Queues one operation per request; the operation runs on a queue thread and does not return
     * until the request's run loop is stopped by a terminal callback.
     */
    private void sendRequest(final JalsavoPaymentRequest request) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // Each request gets a fresh URLConnection with this agent as its delegate, so its
                // events land in the callbacks below.
                URLConnection connection = new URLConnection(request.getUrlRequest(), JalsavoPaymentAgent.this, false);
                // Registered before start() so the first callback can already find the request;
                // callbacks that find no request do nothing.
                setRequestForConnection(request, connection);
                // Stored on the request so whichever callback ends it can stop exactly this loop
                // through stopRunLoopForRequest.
                request.setRunLoop(RunLoop.getCurrentRunLoop());
                connection.scheduleInRunLoop(request.getRunLoop());
                connection.start();
                // Keeps this operation, and one of the queue's four slots, busy until
                // stopRunLoopForRequest calls stop on this loop.
                RunLoop.run();
            }
        };
        // The caller does not wait for the response; results reach the delegate later through the
        // connection callbacks.
        mOperationQueue.addOperation(operation);
    }

    /**
     * Write side of mRequests, under the same lock as the reads.
     */
    private void setRequestForConnection(JalsavoPaymentRequest request, URLConnection connection) {
        synchronized (mRequests) {
            mRequests.put(connection, request);
        }
    }

    private void stopRunLoopForRequest(JalsavoPaymentRequest request) {
        RunLoop runLoop = request.getRunLoop();
        // Ends RunLoop.run() in the request's sendRequest operation. Every path that ends a
        // connection calls this after removing the mapping.
        runLoop.stop();
    }

    /**
     * Empty body, so completion calls made through the base class have no effect for this agent.
     */
    @Override
    public void completePurchase(final ProductInvoice invoice) {}

    /**
     * Ignores connections it no longer knows, e.g. one already ended by a non-200 response, so a
     * request is reported at most once.
     */
    @Override
    public void connectionDidFailWithError(final URLConnection connection, int errorCode) {
        final JalsavoPaymentRequest request = getRequestForConnection(connection);
        if (request == null) {
            return;
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Reports the fixed code -1001 rather than the errorCode given to this callback.
                didFailToRequestWithError(request, -1001);
            }
        });
        // Unmapping and stopping happen on this thread right after posting; the posted block holds
        // the request itself, so it does not need the mapping.
        removeRequestForConnection(connection);
        stopRunLoopForRequest(request);
    }

    /**
     * A data request has its collected bytes parsed by buildData before success is reported. Any
     * other known request is reported as finished directly. A connection with no mapped request,
     * such as one already failed in connectionDidReceiveResponse, matches neither branch and is
     * ignored.
     */
    @Override
    public void connectionDidFinishLoading(final URLConnection connection) {
        final JalsavoPaymentRequest request = getRequestForConnection(connection);
        if (request instanceof JalsavoPaymentDataRequest) {
            final JalsavoPaymentDataRequest _request = (JalsavoPaymentDataRequest)request;
            // When buildData returns false the request fails with HTTP_NOT_IMPLEMENTED (501)
            // instead of reaching didFinishToRequest.
            if (!_request.buildData()) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didFailToRequestWithError(_request, HttpURLConnection.HTTP_NOT_IMPLEMENTED);
                    }
                });
                removeRequestForConnection(connection);
                stopRunLoopForRequest(_request);
                return;
            }
            // Success is posted to the main thread, then the connection is unmapped and its loop
            // stopped, the same order as the failure path.
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    didFinishToRequest(_request);
                }
            });
            removeRequestForConnection(connection);
            stopRunLoopForRequest(_request);
            return;
        }

        // Only non-data requests with a mapping reach here; they are reported without any parsing
        // step.
        if (request != null) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    didFinishToRequest(request);
                }
            });
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }

    }

    /**
     * Bytes are buffered on the request, so a response can arrive in several chunks before
     * connectionDidFinishLoading parses it.
     */
    @Override
    public void connectionDidReceiveData(final URLConnection connection, byte[] data, int length) {
        JalsavoPaymentRequest request = getRequestForConnection(connection);
        if (request instanceof JalsavoPaymentDataRequest) {
            JalsavoPaymentDataRequest _request = (JalsavoPaymentDataRequest)request;
            // Chunks of length 0 or less are skipped; appendData receives only the first length
            // bytes of data.
            if (length > 0) {
                _request.appendData(data, length);
            }
        }
    }

    @Override
    public void connectionDidReceiveResponse(final URLConnection connection, URLResponse response) {
        final JalsavoPaymentRequest request = getRequestForConnection(connection);
        final int statusCode = response.getStatusCode();

        // Status and request path are logged only in debuggable builds.
        if (BaseKit.isDebuggable()) {
            Log.d("JalsavoPaymentAgent", String.format("statusCode: %d", statusCode));
            Log.d("JalsavoPaymentAgent", String.format("pathForURL: %s", request.getPathForURL()));
        }

        // Any status other than 200 fails the request with that status, e.g. 401 becomes the login
        // alert for purchases. The mapping is removed at once, so later data and finish events for
        // this connection are ignored.
        if (statusCode != HttpURLConnection.HTTP_OK && request != null) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    didFailToRequestWithError(request, statusCode);
                }
            });
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }

    /**
     * Consumes points.
     * @param points A StorePoints object.
     * @param amount The amount of points.
     */
    public void consumePoints(StorePoints points, long amount) {
        // Success comes back through paymentAgentDidConsumePoints with an invoice built from the
        // first points entry of the response; failure returns the requested amount.
        JalsavoPaymentRequest request = new JalsavoPaymentConsumeRequest(points, amount);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int tag) {
        // Only tag 9001, the confirmation prompt raised in purchaseProduct, is handled; other tags
        // have no effect here.
        if (tag == 9001) {
            // The prompt was given the cancel label before the OK label. Index 1 sends the stored
            // purchase as a points purchase request; any other index reports failure.
            if (buttonIndex == 1) {
                JalsavoPaymentPurchaseByPointsRequest request = new JalsavoPaymentPurchaseByPointsRequest(mProductToPurchase, mPointsForPurchase);
                request.setSession(getSession());
                request.setAppID(getIdentifier());

                sendRequest(request);

            } else {
                // delegate
                if (getDelegate() != null) {
                    // A declined prompt fails the purchase with code 206 and the stored product
                    // and points; no request is sent.
                    getDelegate().paymentAgentDidFailToPurchaseProductForIdentifierWithError(this,
                            mProductToPurchase.getIdentifier(),
                            mPointsForPurchase,
                            206);
                }
            }

            // Cleared after either answer. The two fields hold a single pending purchase, so a
            // second prompted purchase started before this click replaces the first one.
            mProductToPurchase = null;
            mPointsForPurchase = null;
        }
    }

    /**
     * Exchanges a coupon code.
     * @param coupon A StoreCoupon object.
     */
    public void exchangeCoupon(StoreCoupon coupon) {
        // Answered through paymentAgentDidExchangeCoupon with the invoices granted by the coupon.
        JalsavoPaymentRequest request = new JalsavoPaymentCouponExchangeRequest(coupon);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    /**
     * Exchanges purchase info attained from the store.
     * @param purchaseInfo A purchaseInfo object.
     * @param productId    The product identifier.
     */
    public void exchangePurchaseInfo(PurchaseInfo purchaseInfo, String productId) {
        // The request is built with the product identifier first and the purchase info second;
        // both are echoed back in either callback.
        JalsavoPaymentRequest request = new JalsavoPaymentPurchaseInfoExchangeRequest(productId, purchaseInfo);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    /**
     * Exchanges a token.
     * @param token A StoreToken object.
     */
    public void exchangeToken(StoreToken token) {
        // The request is built with the literal "token" as its second argument; results arrive
        // through paymentAgentDidExchangeToken.
        JalsavoPaymentRequest request = new JalsavoPaymentTokenExchangeRequest(token, "token");
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    /**
     * Inquires whether the user is an adult or not.
     */
    public void inquireAdult() {
        // The answer is a single boolean, false when the response omits it.
        JalsavoPaymentRequest request = new JalsavoPaymentAdultRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    /**
     * Inquires coupons for range.
     * @param range A Range object.
     */
    public void inquireCouponsForRange(Range range) {
        // The range is stored on the coupons request; results come back as CouponInfo objects in
        // response order.
        JalsavoPaymentRequest request = new JalsavoPaymentCouponsRequest(range);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    /**
     * Inquires the membership info for the product identifier.
     * @param productId The product identifier.
     */
    public void inquireMembershipForIdentifier(String productId) {
        JalsavoPaymentMembershipsRequest request = new JalsavoPaymentMembershipsRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());
        // Setting the identifier is what makes the result arrive through the single-membership
        // callbacks instead of the list ones.
        request.setIdentifier(productId);

        sendRequest(request);
    }

    /**
     * Inquires the ownership of the membership.
     */
    public void inquireMemberships() {
        // Without an identifier the response is reported as the full membership list.
        JalsavoPaymentRequest request = new JalsavoPaymentMembershipsRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    /**
     * Inquires the ownership of the points.
     */
    public void inquirePoints() {
        // Reports every points entry in the response, each with its activation flag.
        JalsavoPaymentRequest request = new JalsavoPaymentPointsRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    /**
     * Inquires the ownership of the points for the product identifier.
     * @param productId The product identifier.
     */
    public void inquirePointsForIdentifier(String productId) {
        JalsavoPaymentPointsRequest request = new JalsavoPaymentPointsRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());
        // The identifier switches the result to the single-invoice points callbacks.
        request.setIdentifier(productId);

        sendRequest(request);
    }

    /**
     * Inquires purchases with the filter.
     * @param filter A filter.
     * @param range  A Range object.
     */
    public void inquirePurchasesWithFilter(String filter, Range range) {
        // Filter and range are kept on the request and returned unchanged with the results.
        JalsavoPaymentRequest request = new JalsavoPaymentPurchaseHistoryRequest(filter, range);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    /***
     * Purchases a product.
     * @param product The product to purchase.
     * @param points  The points to pay with, or null.
     */
    @Override
    public void purchaseProduct(final PaymentProduct product, StorePoints points) {
        // The cast requires a JalsavoProduct; any other PaymentProduct throws ClassCastException
        // here.
        JalsavoProduct p = (JalsavoProduct)product;
        // e is just another name for points and goes only into the normal-type request.
        StorePoints e = points;
        // Stays null when no points are given; the product lookups below then receive null.
        String identifier = null;
        String msg = null;
        String paymentType = null;
        String priceWithPoints = null;
        String title = null;
        
        if (points != null) {
            identifier = points.getIdentifier();
        }
        
        // paymentType is compared with equals, so getPaymentTypeForPoints must return a non-null
        // value for this identifier.
        paymentType = p.getPaymentTypeForPoints(identifier);
        // Only a paid product whose payment type for these points is "normal" goes to mIabHelper.
        // A free product takes the else branch even when its type is "normal", and so does any
        // other payment type.
        if (paymentType.equals("normal") && !product.isFreeOfCharge()) {
            final JalsavoPaymentPurchaseByPointsRequest request;
            // This request is never passed to sendRequest. It only carries the product, points,
            // session and settings so the billing callback can reuse didFinishToRequest and
            // didFailToRequestWithError.
            request = new JalsavoPaymentPurchaseByPointsRequest(p, e);
            request.setSession(getSession());
            request.setSettings(getSettings());
            request.setAppID(getIdentifier());

            // 구글스토어에 결제 요청
            mIabHelper.purchaseProduct(product.getIdentifier(), new RunBlock() {
                @Override
                public void run(Object arg) {
                    // The callback argument must be a HashMap; it carries the status code and any
                    // purchase data to parse.
                    HashMap dict = (HashMap)arg;
                    // status_code arrives as a string. "200" becomes 200 and leads to
                    // didFinishToRequest; "401" becomes a failure with 401, which shows the login
                    // alert first for this request type.
                    int statusCode = BKString.getIntegerValue( BKHashMap.getStringForKey(dict, "status_code") );
                    // The whole callback dictionary becomes the response data, so
                    // didFinishToRequest reads its products, memberships and points arrays just as
                    // it would a server response.
                    request.setDataDict(dict);
                    // These calls run on the thread that invokes the callback; unlike the
                    // connection callbacks they are not posted through performBlockOnMainThread
                    // here.
                    if (statusCode != HttpURLConnection.HTTP_OK) {
                        didFailToRequestWithError(request, statusCode);
                    } else {
                        didFinishToRequest(request);
                    }
                }
            });
        } else {
            // Price text and title are needed only for the confirmation message, which is built
            // even when no prompt follows.
            priceWithPoints = p.getPriceForPoints(identifier);
            title = p.getTitle();
            // A free product gets msg_store_022 with the title alone; otherwise msg_store_021 is
            // filled with the title and the price for the chosen points.
            if (product.isFreeOfCharge()) {
                msg = String.format(BKResources.getLocalizedString(AppResourceIds.string.msg_store_022, "%s를 무료로 받으시겠습니까?"), title);
            } else {
                msg = String.format(BKResources.getLocalizedString(AppResourceIds.string.msg_store_021, "%s를 %s에 구입하시겠습니까?"), title, priceWithPoints);
            }

            // A prompt is shown only when promptsPurchaseForProduct returns true; its answer
            // arrives in didClickButtonAtIndex with tag 9001.
            if (this.promptsPurchaseForProduct(p, points)) {
                // prompt
                this.promptMessageWithNumber(9001, BKResources.getLocalizedString(AppResourceIds.string.alert_purchase, "구매 확인"), msg, BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소"), BKResources.getLocalizedString(AppResourceIds.string.label_ok, "확인"), null);
                // Remembered for didClickButtonAtIndex, which builds the purchase request from
                // these two fields.
                mProductToPurchase = p;
                mPointsForPurchase = points;

            } else {
                // No confirmation is needed, so the points purchase goes straight to sendRequest
                // and its result returns through the connection callbacks.
                final JalsavoPaymentPurchaseByPointsRequest request = new JalsavoPaymentPurchaseByPointsRequest(p, points);
                request.setSession(getSession());
                request.setSettings(getSettings());
                request.setAppID(getIdentifier());
                
                sendRequest(request);
            }

        }

    }

    @Override
    public void purchaseProductList(ArrayList<PaymentProduct> products, StorePoints points) {
        // Sent without any prompt. For status 493 with prompting points, the failure alert names
        // the points using the first product in the list.
        JalsavoPaymentRequest request = new JalsavoPaymentPurchasesRequest(products, points);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    /**
     * Queries current date.
     */
    public void queryCurrentDate() {
        // The server date comes back from the response's "timestamp" value through
        // paymentAgentDidReceiveCurrentDate.
        JalsavoPaymentRequest request = new JalsavoPaymentDateRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    /**
     * Queries products for identifiers.
     * @param identifiers The identifiers of a product.
     */
    @Override
    public void queryProductsForIdentifiers(ArrayList<String> identifiers) {
        // Answered with valid JalsavoProducts and the identifiers the server flagged invalid; a
        // failure reports the identifiers that were asked for.
        JalsavoPaymentRequest request = new JalsavoPaymentProductRequest(identifiers);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());
        sendRequest(request);
    }

    /**
     * Registers a coupon code.
     * @param coupon A StoreCoupon object.
     */
    public void registerCoupon(StoreCoupon coupon) {
        // Registration success reports whatever products, memberships and points the coupon
        // granted.
        JalsavoPaymentRequest request = new JalsavoPaymentCouponRegisterRequest(coupon);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    /**
     * Requests a reward for ad.
     * @param ad A StoreAd object.
     */
    public void requestingRewardForAd(StoreAd ad) {
        // Success reports the invoices granted for the ad; failure reports the ad object with the
        // code.
        JalsavoPaymentRequest request = new JalsavoPaymentRewardRequest(ad);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    /**
     * Restores all purchased products on the account.
     */
    @Override
    public void restorePurchases() {
        // Only product invoices are rebuilt from a restore response.
        JalsavoPaymentRequest request = new JalsavoPaymentRestoreRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    /**
     * Sets a delegate.
     * @param delegate A delegate
     */
    public void setDelegate(Delegate delegate) {
        // Accepts only this class's Delegate, which keeps the cast in getDelegate valid for
        // delegates set through this method.
        super.setDelegate(delegate);
    }
}
