/*
 * Connects PaymentAgent to the billing helper from OneStoreIabHelper.getInstance() and turns the
 * helper's asynchronous listener results into Delegate callbacks. Setup passes its success flag to
 * a RunBlock and shows an alert when it fails. Product queries are split into batches of at most
 * 20, and their replies are merged into one report. A purchase result becomes a ProductInvoice
 * with a JSON receipt and a purchase date. Each callback calls getDelegate() when its result
 * arrives, so a delegate must be set before any request starts.
 */
package net.jalsavo.papyrus.payment;

import com.skplanet.dodo.pdu.d_2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StorePoints;

import org.json.JSONException;
import org.json.JSONObject;

public class OneStorePaymentAgent extends PaymentAgent {

    // OneStoreIabHelper
    private OneStoreIabHelper   mIabHelper;

    public OneStorePaymentAgent(String appID, String identifier) {
        super(appID, identifier);

        mIabHelper = OneStoreIabHelper.getInstance();
    }

    /**
     * Puts the two values into a JSON object under the receipt and txid keys. If JSONObject.put
     * throws, it returns the bare token, so a receipt string is still produced.
     */
    private static String buildReceipt(String token, String txid) {
        JSONObject json = new JSONObject();
        try {
            json.put("receipt", token);
            json.put("txid", txid);
        } catch (JSONException e) {
            return token;
        }
        return json.toString();
    }

    /**
     * Fields d and c of the purchase result become the receipt and txid of the signed data. The
     * date comes from the first element of list f. A non-empty h is parsed in the 14-digit
     * yyyyMMddHHmmss form, and a null or empty h gives the current time. A parse failure, or a
     * null or empty list, leaves setPurchaseDate uncalled.
     */
    private static ProductInvoice generateInvoice(String identifier, d_2.b_2 data) {
        String signedData = buildReceipt(data.d, data.c);

        PurchaseInfo purchaseInfo = new PurchaseInfo(signedData, "normal", "onestore", "local");
        if (data.f != null && data.f.size() > 0) {
            d_2.a_2 purchaseData = data.f.get(0);
            if (purchaseData.h != null && purchaseData.h.length() > 0) {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                try {
                    Date receiptDate = format.parse(purchaseData.h);
                    purchaseInfo.setPurchaseDate(receiptDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                purchaseInfo.setPurchaseDate(new Date());
            }
        }
        return new ProductInvoice(identifier, purchaseInfo);
    }

    @Override
    public void startSetup(final RunBlock handler) {
        mIabHelper.startSetup(new OneStoreIabHelper.StartSetupFinishedListener() {

            @Override
            public void onStartSetupFinished(OneStoreIabHelper.IabResult result) {
                // With an error code, the helper's own message is shown with the code appended.
                // Without one, a fixed Korean message is shown.
                if (result.isFailure()) {
                    if ( result.getErrorCode() != null ) {
                        alertMessage( result.getErrorMessage() + " (ERROR=" + result.getErrorCode() + ")" );
                    } else {
                        alertMessage( "원스토어 접속 과정에서 오류가 발생했습니다." );
                    }
                }
                // The handler runs on success and on failure, after any alert has been shown, and
                // receives the helper's success flag.
                handler.run( result.isSuccess() );
            }

        });
    }

    @Override
    public void queryProductsForIdentifiers(ArrayList<String> identifiers) {
        try {
            // Shared by every batch callback, so products found in all batches end up in one list.
            final ArrayList <PaymentProduct> products = new ArrayList<>();
            // Starts as a copy of every requested identifier, and each one found in a batch reply
            // is removed. Identifiers from failed batches, or those without details, stay in the
            // list.
            final ArrayList<String> invalidIdentifiers = new ArrayList<>(identifiers);
            // Holds the batches still waiting for a reply. Each callback removes its own batch,
            // and the delegate is called when the list becomes empty.
            final ArrayList<ArrayList<String>> queries = new ArrayList<>();

            // For example, 45 identifiers give batches of 20, 20 and 5, as location moves through
            // 0, 20, 40 and 45.
            int batchSize = 20;
            int location = 0;

            // With an empty identifier list no batch is issued, so the delegate is called here at once.
            if (identifiers.isEmpty()) {
                getDelegate().paymentAgentDidReceiveProducts(OneStorePaymentAgent.this, products, invalidIdentifiers);
                return;
            }
            while (location < identifiers.size()) {
                final ArrayList<String> identifiersToQuery = new ArrayList<>();

                int actualBatchSize = Math.min(identifiers.size() - location, batchSize);
                for (int i = location; i < (location+actualBatchSize); i ++) {
                    identifiersToQuery.add(identifiers.get(i));
                }
                location += actualBatchSize;

                queries.add(identifiersToQuery);

                mIabHelper.queryProducts(identifiersToQuery, new OneStoreIabHelper.QueryProductsFinishedListener() {
                    @Override
                    public void onQueryProductsFinished(OneStoreIabHelper.IabResult result, HashMap<String, d_2.a_2> productDetailsMap) {

                        if (result.isSuccess()) {
                            for (String identifier : identifiersToQuery ) {
                                d_2.a_2 productDetail = productDetailsMap.get(identifier);
                                if (productDetail != null ) {
                                    products.add(new OneStoreProduct(identifier, productDetail));
                                    invalidIdentifiers.remove(identifier);
                                }
                            }
                        }

                        // ArrayList.remove(Object) matches by equals. Two batches with the same
                        // contents are interchangeable here, and each call still removes exactly
                        // one entry.
                        queries.remove(identifiersToQuery);
                        if ( queries.size() == 0 ) {
                            getDelegate().paymentAgentDidReceiveProducts(OneStorePaymentAgent.this, products, invalidIdentifiers);
                        }
                    }
                });
            }

        } catch ( Exception ex ) {
            return;
        }

    }

    @Override
    public void purchaseProduct(final PaymentProduct product, final StorePoints points)
    {
        mIabHelper.purchaseProduct(product.getIdentifier(), product.consumable(), new OneStoreIabHelper.PurchaseProductFinishedListener() {
            @Override
            public void onPurchaseProductFinished(OneStoreIabHelper.IabResult result, d_2.b_2 data) {

                if (result.isFailure()) {
                    // A failure with no error code is reported as 400. Otherwise the code string
                    // is converted by BKString.getIntegerValue.
                    int error = 400;

                    if ( result.getErrorCode() != null ) {
                        error = BKString.getIntegerValue(result.getErrorCode());
                    }

                    getDelegate().paymentAgentDidFailToPurchaseProductForIdentifierWithError(OneStorePaymentAgent.this, product.getIdentifier(), points, error);
                }

                else {
                    // On success the result becomes a single invoice, passed to the delegate in a
                    // one-element list.
                    ProductInvoice invoice = generateInvoice(product.getIdentifier(), data);

                    getDelegate().paymentAgentDidPurchaseProductForIdentifier(OneStorePaymentAgent.this,
                            product.getIdentifier(), points, BKArrayList.getArrayWithObjects(new PaymentInvoice[]{invoice}));
                }
            }
        });
    }

    @Override
    public void purchaseProductList(ArrayList<PaymentProduct> products, StorePoints points) {

    }

    @Override
    public void restorePurchases() {
        mIabHelper.restorePurchases(new OneStoreIabHelper.RestorePurchasesFinishedListener() {
            @Override
            public void onRestorePurchasesFinished(OneStoreIabHelper.IabResult result, HashMap<String, d_2.a_2> data) {
                ArrayList<ProductInvoice> invoices = new ArrayList<ProductInvoice>();

                OneStorePaymentAgent.this.getDelegate().paymentAgentDidRestoreProducts(OneStorePaymentAgent.this, invoices);
            }
        });
    }
}
