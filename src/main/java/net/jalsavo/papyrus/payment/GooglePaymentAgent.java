/*
 * Implements the PaymentAgent operations for the Google Play store on top of the shared
 * GoogleIabHelper instance and reports outcomes to the delegate. startSetup must run first,
 * because it creates mTransactions and starts the billing connection. Consumable purchases,
 * whether just bought or found by restoreProcessingPurchases, are held in mTransactions until
 * completePurchase consumes them, and getProcessingPurchases turns the held purchases into
 * invoices. Each invoice carries a JSON receipt built from the purchase's original JSON and its
 * signature. Product lookups are split into batches of twenty that run in turn through the
 * helper's query queue, and the delegate is called once, after all batches are done.
 */
package net.jalsavo.papyrus.payment;

import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StorePoints;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePaymentAgent extends PaymentAgent {

    private GoogleIabHelper mIabHelper;
    /**
     * Consumable purchases not yet consumed, keyed by product identifier; a later purchase with
     * the same identifier replaces the earlier one.
     */
    private HashMap<String,Purchase> mTransactions;

    public GooglePaymentAgent(String userId, String username) {
        super(userId, username);

        mIabHelper = GoogleIabHelper.getInstance();
    }

    /**
     * Wraps the purchase JSON, Base64-encoded from its default-charset bytes, together with its
     * signature in a JSON object. If building the object throws, the raw purchase data is returned
     * instead.
     */
    private static String buildReceipt(String purchaseData, String signature) {
        JSONObject object = new JSONObject();

        try {
            object.put("purchase_data", Base64.getEncoder().encodeToString(purchaseData.getBytes()));
            object.put("signature", signature);

            purchaseData = object.toString();
        } catch (JSONException e) {

        }

        return purchaseData;
    }

    /**
     * The purchase time is in milliseconds, as Date expects; the other PurchaseInfo fields are
     * fixed strings.
     */
    private static ProductInvoice generateInvoice(String identifier, Purchase purchase) {
        String receipt = buildReceipt(purchase.getOriginalJson(), purchase.getSignature());

        PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, "normal", "google", "local");
        purchaseInfo.setPurchaseDate(new Date(purchase.getPurchaseTime()));

        return new ProductInvoice(identifier, purchaseInfo);
    }

    @Override
    public boolean canQueryProcessingPurchases() {
        return true;
    }

    @Override
    public void completePurchase(ProductInvoice invoice) {
        // Consumes the held purchase whose identifier matches the invoice; with no match, nothing
        // happens.
        for (final String identifier : mTransactions.keySet()) {
            if (identifier.equals(invoice.getIdentifier())) {
                mIabHelper.consumePurchase(mTransactions.get(identifier), new GoogleIabHelper.ConsumePurchaseFinishedListener() {
                    @Override
                    public void onConsumePurchaseFinished(IabResult result, Purchase purchase) {
                        // Runs on the main thread and removes the entry without checking the
                        // consume result.
                        mTransactions.remove(identifier);
                    }
                });
            }
        }
    }

    @Override
    public ArrayList<ProductInvoice> getProcessingPurchases() {
        ArrayList<ProductInvoice> invoices = new ArrayList<ProductInvoice>();

        for (String identifier : mTransactions.keySet()) {
            ProductInvoice invoice = GooglePaymentAgent.generateInvoice(identifier, mTransactions.get(identifier));
            invoices.add(invoice);
        }

        return invoices;
    }

    @Override
    public boolean hasProcessingPurchases() {
        return mTransactions.size() > 0;
    }

    @Override
    public void purchaseProduct(final PaymentProduct product, final StorePoints point) {
        mIabHelper.purchaseProduct(product.getIdentifier(), product.consumable(), new GoogleIabHelper.PurchaseProductFinishedListener() {
            @Override
            public void onPurchaseProductFinished(IabResult result, Purchase purchase) {
                if (result.isFailure()) {
                    GooglePaymentAgent.this.getDelegate().paymentAgentDidFailToPurchaseProductForIdentifierWithError(GooglePaymentAgent.this, product.getIdentifier(), point, result.getResponse());
                }
                else {
                    if (product.consumable())
                        mTransactions.put(product.getIdentifier(), purchase);

                    ProductInvoice invoice = generateInvoice(product.getIdentifier(), purchase);

                    GooglePaymentAgent.this.getDelegate().paymentAgentDidPurchaseProductForIdentifier(GooglePaymentAgent.this, product.getIdentifier(), point, BKArrayList.getArrayWithObjects(new PaymentInvoice[]{invoice}));
                }
            }
        });
    }

    @Override
    public void purchaseProductList(ArrayList<PaymentProduct> products, StorePoints point) {
        /* Unsupported */
    }

    @Override
    public void queryProductsForIdentifiers(final ArrayList<String> identifiers) {
        try {
            final ArrayList<PaymentProduct> products = new ArrayList<PaymentProduct>();
            // Starts with every id; each one the store returns is removed, so what is left at the
            // end counts as invalid.
            final ArrayList<String> invalidIdentifiers = new ArrayList<String>(identifiers);
            // Batches still waiting for their result; the delegate is called when this becomes
            // empty.
            final ArrayList<ArrayList<String>> queries = new ArrayList<ArrayList<String>>();

            // With an empty identifier list no batch is scheduled, so the delegate is called here
            // at once.
            if (identifiers.isEmpty()) {
                getDelegate().paymentAgentDidReceiveProducts(this, products, invalidIdentifiers);
                return;
            }
            // Splits the ids into batches of twenty: 45 ids give batches 0–19, 20–39 and 40–44,
            // each scheduled on the helper's queue.
            for (int location = 0; location < identifiers.size(); location += 20) {
                final ArrayList<String> identifiersToQuery = new ArrayList<String>();
                int length = Math.min(identifiers.size() - location, 20);

                for (int i = location; i < (location + length); i++) {
                    identifiersToQuery.add(identifiers.get(i));
                }

                queries.add(identifiersToQuery);

                mIabHelper.scheduleToQueryProducts(identifiersToQuery, new GoogleIabHelper.QueryProductsFinishedListener() {
                    @Override
                    public void onQueryProductsFinished(IabResult result, HashMap<String, SkuDetails> productDetails) {
                        // When a batch fails, its ids stay in invalidIdentifiers.
                        if (result.isSuccess()) {
                            for (String identifier : identifiersToQuery) {
                                SkuDetails detail = productDetails.get(identifier);

                                if (detail != null) {
                                    GoogleProduct product = new GoogleProduct(identifier, detail);
                                    products.add(product);

                                    invalidIdentifiers.remove(identifier);
                                }
                            }
                        }

                        // The delegate is called once, after the last batch finishes.
                        queries.remove(identifiersToQuery);

                        if (queries.size() == 0) {
                            GooglePaymentAgent.this.getDelegate().paymentAgentDidReceiveProducts(GooglePaymentAgent.this, products, invalidIdentifiers);
                        }
                    }
                });
            }
        }
        catch (Exception exception) {

        }
    }

    @Override
    public void restoreProcessingPurchases(final RunBlock handler) {
        // Clears the held purchases so that only what the store reports now is kept.
        mTransactions.clear();

        mIabHelper.restoreTransactions(new GoogleIabHelper.RestoreTransactionsFinishedListener() {
            @Override
            public void onRestoreTransactionsFinished(IabResult result, HashMap<String, Purchase> transactions) {
                ArrayList<ProductInvoice> invoices = new ArrayList<ProductInvoice>();

                for (String identifier : transactions.keySet()) {
                    Purchase purchase = transactions.get(identifier);

                    // Subscriptions go straight to the delegate as invoices to complete; other
                    // consumables are held until completePurchase.
                    if (purchase.getItemType().equals("subs")) {
                        ProductInvoice invoice = GooglePaymentAgent.generateInvoice(identifier, purchase);
                        invoices.add(invoice);
                    }
                    else {
                        mTransactions.put(identifier, purchase);
                    }
                }

                if (invoices.size() > 0) {
                    GooglePaymentAgent.this.getDelegate().paymentAgentDidRequestToCompletePurchasesWithInvoices(GooglePaymentAgent.this, invoices);
                }

                // The handler is called with null every time, including when the query failed and
                // no transactions came back.
                handler.run(null);
            }
        });
    }

    @Override
    public void restorePurchases() {
        mIabHelper.restorePurchases(new GoogleIabHelper.RestorePurchasesFinishedListener() {
            @Override
            public void onRestorePurchasesFinished(IabResult result, HashMap<String, Purchase> purchases) {
                // When result.isFailure() holds, result.getResponse() is passed to the failure callback and no
                // invoices are produced.
                if (result.isFailure()) {
                    GooglePaymentAgent.this.getDelegate().paymentAgentDidFailToRestoreProductsWithError(GooglePaymentAgent.this, result.getResponse());
                }
                else {
                    // One invoice per non-consumable purchase the store reports as owned.
                    ArrayList<ProductInvoice> invoices = new ArrayList<ProductInvoice>();

                    for (String identifier : purchases.keySet()) {
                        ProductInvoice invoice = GooglePaymentAgent.generateInvoice(identifier, purchases.get(identifier));
                        invoices.add(invoice);
                    }

                    GooglePaymentAgent.this.getDelegate().paymentAgentDidRestoreProducts(GooglePaymentAgent.this, invoices);
                }
            }
        });
    }

    @Override
    public void startSetup(final RunBlock handler) {
        // Created here, so any method that reads mTransactions needs startSetup to have run first.
        mTransactions = new HashMap<String,Purchase>();

        mIabHelper.startSetup(new GoogleIabHelper.StartSetupFinishedListener() {
            @Override
            public void onStartSetupFinished(IabResult result) {
                // The handler receives the boolean from result.isSuccess().
                handler.run(result.isSuccess());
            }
        });
    }
}
