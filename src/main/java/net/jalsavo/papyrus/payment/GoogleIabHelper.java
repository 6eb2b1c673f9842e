/*
 * Wraps the in-app billing IabHelper as one shared instance that sets up the billing connection,
 * launches and consumes purchases, and queries store inventory. startSetup must run first, because
 * it creates the underlying helper and the query queue that the other methods use. Each listener
 * is called through BaseKit.performBlockOnMainThread rather than on the billing callback's thread.
 * Product queries can be run one at a time through scheduleToQueryProducts, which keeps a FIFO of
 * jobs and starts the next one when the previous query completes. Purchase payloads and owned-item
 * identifiers share a "consumable." prefix, and restores split owned items into consumable and
 * non-consumable sets by that prefix and the subscription item type.
 */
package net.jalsavo.papyrus.payment;

import android.content.Intent;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;

public class GoogleIabHelper {

    /**
     * Used both when launching the purchase flow and when handling the activity result, so both
     * calls carry the same code.
     */
    public static final int REQUEST_CODE = 9001;

    public interface StartSetupFinishedListener {
        void onStartSetupFinished(IabResult result);
    }

    public interface QueryProductsFinishedListener {
        void onQueryProductsFinished(IabResult result, HashMap<String,SkuDetails> productDetails);
    }

    public interface PurchaseProductFinishedListener {
        void onPurchaseProductFinished(IabResult result, Purchase purchase);
    }

    public interface ConsumePurchaseFinishedListener {
        void onConsumePurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Receives owned, purchased items that isConsumablePurchase rejects, keyed by identifier; the
     * map is empty when the query fails.
     */
    public interface RestorePurchasesFinishedListener {
        void onRestorePurchasesFinished(IabResult result, HashMap<String,Purchase> purchases);
    }

    /**
     * Receives owned, purchased items that isConsumablePurchase accepts, keyed by identifier; the
     * map is empty when the query fails.
     */
    public interface RestoreTransactionsFinishedListener {
        void onRestoreTransactionsFinished(IabResult result, HashMap<String,Purchase> transactions);
    }

    /**
     * Created on the first getInstance call and kept in a static field from then on.
     */
    private static GoogleIabHelper sInstance;

    /**
     * Null until startSetup runs; every billing call goes through it.
     */
    private IabHelper mIabHelper;
    /**
     * The queued job whose query is in flight, or null when no queued query is running; guarded by
     * mQueryQueue.
     */
    private QueryProductsJob mQueryJob;
    /**
     * Jobs in FIFO order; the running job stays at index 0 until its query finishes. Also serves
     * as the lock for mQueryJob.
     */
    private ArrayList<QueryProductsJob> mQueryQueue;

    private GoogleIabHelper () {

    }

    /**
     * Consumables get the "consumable." prefix in the developer payload, e.g. ("gold100", true)
     * gives "consumable.gold100"; non-consumables keep the bare identifier.
     */
    private static String buildPayload(String identifier, boolean consumable) {
        if (consumable)
            return String.format("consumable.%s", identifier);

        return identifier;
    }

    /**
     * Uses the SKU minus any "consumable." prefix, e.g. "consumable.gold100" gives "gold100". When
     * the SKU is empty it falls back to the token, upper-cased only if it starts with "p_", so
     * "p_ab1" becomes "P_AB1".
     */
    private static String getIdentifierForPurchase(Purchase purchase) {
        String sku = purchase.getSku();

        if (sku.length() == 0) {
            String token = purchase.getToken();

            if (token.startsWith("p_")) {
                token = token.toUpperCase();
            }

            return token;
        }

        if (sku.startsWith("consumable.")) {
            sku = sku.substring("consumable.".length());
        }

        return  sku;
    }

    public static GoogleIabHelper getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleIabHelper();
        }

        return sInstance;
    }

    /**
     * Reads the license key from the app's main settings under "Google/PublicKey"; it is passed to
     * IabHelper in startSetup.
     */
    private String getPublicKey() {
        return AppSettings.getMainSettings().getStringAtPath("Google/PublicKey");
    }

    /**
     * Subscriptions ("subs" item type) count as consumable here, so they are returned by
     * restoreTransactions, not restorePurchases.
     */
    private static boolean isConsumablePurchase(Purchase purchase) {
        if (purchase.getSku().startsWith("consumable.")) {
            return true;
        }

        if (purchase.getItemType().equals("subs")) {
            return true;
        }

        return false;
    }

    /**
     * The listener receives the purchase and result reported by the consume callback, posted to
     * the main thread.
     */
    public void consumePurchase(final Purchase purchase, final ConsumePurchaseFinishedListener listener) {
        mIabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(final Purchase purchase, final IabResult result) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumePurchaseFinished(result, purchase);
                    }
                });
            }
        });
    }

    /**
     * Forwards the activity result to the underlying helper along with REQUEST_CODE and returns
     * the helper's answer.
     */
    public boolean handleActivityResult(int requestCode, Intent data) {
        return mIabHelper.handleActivityResult(REQUEST_CODE, requestCode, data);
    }

    /**
     * The product id is lower-cased for the SKU sent to the store, while the payload keeps the
     * original case plus the consumable prefix. The purchase flow is launched from the topmost
     * view controller.
     */
    public void purchaseProduct(String productId, boolean consumable, final PurchaseProductFinishedListener listener) {
        final BKViewController topmostViewController = BKViewController.getTopmostViewController();
        final String payload = buildPayload(productId, consumable);

        mIabHelper.launchPurchaseFlow(topmostViewController, productId.toLowerCase(), REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPurchaseProductFinished(result, purchase);
                    }
                });
            }
        }, payload);
    }

    /**
     * Queries the store with lower-cased ids but keys the results by the caller's ids, e.g.
     * "Gold100" is looked up as "gold100" and stored under "Gold100"; ids the store does not know
     * are left out.
     */
    public void queryProducts(final List<String> productIds, final QueryProductsFinishedListener listener) {
        ArrayList<String> lowerCaseProductIds = new ArrayList<String>();

        for (String productId : productIds) {
            lowerCaseProductIds.add(productId.toLowerCase());
        }

        mIabHelper.queryInventoryAsync(true, lowerCaseProductIds, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
                final HashMap<String,SkuDetails> productDetails = new HashMap<String, SkuDetails>();

                // On failure the listener still receives the result, with an empty map.
                if (result.isSuccess()) {
                    for (String productId : productIds) {
                        SkuDetails detail = inventory.getSkuDetails(productId.toLowerCase());

                        if (detail != null) {
                            productDetails.put(productId, detail);
                        }
                    }
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryProductsFinished(result, productDetails);
                    }
                });

                // Runs on the billing callback's thread, after posting the listener. It drops the
                // finished queued job and starts the next one at the head of the queue, so queued
                // queries run one after another. A call made directly, not through the queue, also
                // starts the next waiting job when it finishes.
                synchronized (mQueryQueue) {
                    if (mQueryJob != null) {
                        mQueryQueue.remove(mQueryJob);
                        mQueryJob = null;
                    }

                    if (mQueryQueue.size() > 0) {
                        QueryProductsJob job = mQueryQueue.get(0);
                        queryProducts(job.identifiers, job.listener);
                        mQueryJob = job;
                    }
                }
            }
        });
    }

    /**
     * Queries owned items without SKU details and keeps only purchased, non-consumable ones. If
     * two purchases map to the same identifier, the later one replaces the earlier.
     */
    public void restorePurchases(final RestorePurchasesFinishedListener listener) {
        mIabHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
                final HashMap<String,Purchase> purchases = new HashMap<String,Purchase>();

                if (result.isSuccess()) {
                    for (Purchase purchase : inventory.getAllPurchases()) {
                        // A purchase state of 0 means purchased in the billing API; other states
                        // are skipped.
                        if (purchase.getPurchaseState() == 0) {
                            String identifier = getIdentifierForPurchase(purchase);

                            if (!isConsumablePurchase(purchase))
                                purchases.put(identifier, purchase);
                        }
                    }
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRestorePurchasesFinished(result, purchases);
                    }
                });
            }
        });
    }

    /**
     * Same as restorePurchases, but keeps only the purchases that isConsumablePurchase accepts.
     */
    public void restoreTransactions(final RestoreTransactionsFinishedListener listener) {
        mIabHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
                final HashMap<String,Purchase> transactions = new HashMap<String,Purchase>();

                if (result.isSuccess()) {
                    for (Purchase purchase : inventory.getAllPurchases()) {
                        if (purchase.getPurchaseState() == 0) {
                            String identifier = getIdentifierForPurchase(purchase);

                            if (isConsumablePurchase(purchase))
                                transactions.put(identifier, purchase);
                        }
                    }
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRestoreTransactionsFinished(result, transactions);
                    }
                });
            }
        });
    }

    /**
     * Appends the job and starts it right away only if no queued query is running; otherwise it
     * waits until the earlier jobs finish.
     */
    public void scheduleToQueryProducts(List<String> identifiers, QueryProductsFinishedListener listener) {
        QueryProductsJob job = new QueryProductsJob();
        job.identifiers = identifiers;
        job.listener = listener;

        synchronized (mQueryQueue) {
            mQueryQueue.add(job);

            if (mQueryJob == null) {
                this.queryProducts(job.identifiers, job.listener);
                mQueryJob = job;
            }
        }
    }

    /**
     * Calling this again replaces the helper and discards any queued jobs. Debug logging is turned
     * on for the helper.
     */
    public void startSetup(final StartSetupFinishedListener listener) {
        mIabHelper = new IabHelper(BaseKit.getApplication(), this.getPublicKey());
        mQueryQueue = new ArrayList<QueryProductsJob>();
        mIabHelper.enableDebugLogging(true);

        // The listener receives the setup result on the main thread.
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(final IabResult result) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStartSetupFinished(result);
                    }
                });
            }
        });
    }

    /**
     * One pending product query: the ids to look up and the listener to call with their details.
     */
    private class QueryProductsJob {
        public List<String> identifiers;
        public QueryProductsFinishedListener listener;
    }
}
