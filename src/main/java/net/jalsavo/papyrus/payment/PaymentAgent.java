/*
 * Base payment agent that holds a store name, an identifier and a Delegate, with defaults that
 * store-specific subclasses override. Request methods such as queryProductsForIdentifiers and
 * purchaseProduct do nothing here. Subclasses report their results through the Delegate methods
 * rather than through return values. startSetup and restoreProcessingPurchases report success
 * through a deferred block, and the processing-purchase queries report nothing pending. The dialog
 * helpers build on the topmost view controller, and promptMessageWithNumber sends button presses
 * to didClickButtonAtIndex.
 */
package net.jalsavo.papyrus.payment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.store.StorePoints;

//
// PaymentAgent
//

public class PaymentAgent {
    //
    // Delegate
    //

    public interface Delegate {
        /**
         * Each callback passes the agent that produced the result, so one delegate can tell
         * several agents apart.
         */
        void paymentAgentDidReceiveProducts(PaymentAgent agent, ArrayList<PaymentProduct> products, ArrayList<String> invalidProductIdentifiers);
        void paymentAgentDidFailToReceiveProductsForIdentifiersWithError(PaymentAgent agent, ArrayList<String> identifiers, int error);
        void paymentAgentDidRequestToCompletePurchasesWithInvoices(PaymentAgent agent, ArrayList<ProductInvoice> invoices);
        void paymentAgentDidPurchaseProductForIdentifier(PaymentAgent agent, String identifier, StorePoints points, ArrayList<PaymentInvoice> invoices);
        void paymentAgentDidPurchaseProductListForIdentifiers(PaymentAgent agent, ArrayList<String> identifiers, StorePoints points, ArrayList<PaymentInvoice> invoices);
        void paymentAgentDidFailToPurchaseProductForIdentifierWithError(PaymentAgent agent, String identifier, StorePoints points, int error);
        void paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(PaymentAgent agent, ArrayList<String> identifiers, StorePoints points, int error);
        void paymentAgentDidRestoreProducts(PaymentAgent agent, ArrayList<ProductInvoice> invoices);
        void paymentAgentDidFailToRestoreProductsWithError(PaymentAgent agent, int error);
    }

    private String      mStore;
    private String      mIdentifier;
    /**
     * Null until setDelegate is called. Subclasses call methods on getDelegate() directly when
     * results arrive, so it must be set before requests are made.
     */
    private Delegate    mDelegate;

    public PaymentAgent(String store, String identifier) {
        mStore      = store;
        mIdentifier = identifier;
    }

    public String getStore() {
        return mStore;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    //
    // Purchase Processing
    //

    public boolean canQueryProcessingPurchases() {
        return false;
    }

    public boolean hasProcessingPurchases() {
        return false;
    }

    /**
     * Returns null rather than an empty list, so callers should check hasProcessingPurchases
     * first.
     */
    public ArrayList<ProductInvoice> getProcessingPurchases() {
        return null;
    }

    public void startSetup(RunBlock handler) {
        // The handler is run with true from a block deferred through
        // BaseKit.performBlockAfterDelay, so the base setup always reports success.
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                handler.run(true);
            }
        });
    }

    public void queryProductsForIdentifiers(ArrayList<String> identifiers) {
    }

    public void purchaseProduct(PaymentProduct product, StorePoints points) {
    }

    public void purchaseProductList(ArrayList<PaymentProduct> products, StorePoints points) {
    }

    public void completePurchase(ProductInvoice invoice) {
    }

    public void restorePurchases() {
    }

    public void restoreProcessingPurchases(RunBlock handler) {
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                handler.run(true);
            }
        });
    }

    /**
     * Shows a cancelable notice with one OK button on the topmost view controller. show() does not
     * wait for the user to dismiss it.
     */
    public void alertMessage( String message ) {
        BKViewController vc = BKViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(vc);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    public void alertMessageWithHandler( String message, final RunBlock handler ) {
        BKViewController vc = BKViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(vc);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The handler runs with null only when OK is pressed. Closing the dialog with
                // back, which setCancelable(true) allows, skips the handler.
                handler.run( null );
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Receives the pressed button's index and the resultCode given to promptMessageWithNumber. It
     * is empty here, for subclasses to override.
     */
    protected void didClickButtonAtIndex( int index, int resultCode ) {
    }

    /**
     * Button indices work as follows: cancel is 0 when it is present; the first other title comes
     * next (0 without cancel, 1 with it); later titles continue in order. For example, with cancel
     * and titles A, B, C: A is 1, and B and C go into a list as 2 and 3.
     */
    public void promptMessageWithNumber( final int resultCode, String title, String message, final String cancelButtonTitle, String ...otherButtonTitles ) {

        BKViewController vc = BKViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(vc);

        builder.setTitle(title);
        builder.setMessage(BKString.getStringByUnescapingNewline(message));
        if (otherButtonTitles != null && otherButtonTitles.length > 0) {
            String buttonTitles = otherButtonTitles[0]; // 버튼 타이틀
            builder.setPositiveButton(buttonTitles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int index = 0;
                    if (cancelButtonTitle != null) index ++;
                    didClickButtonAtIndex(index, resultCode);
                    dialog.dismiss();
                }
            });
        }
        if (cancelButtonTitle != null) {
            builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    didClickButtonAtIndex(0, resultCode);
                    dialog.dismiss();
                }
            });
        }
        // A dialog has a single neutral button, so three or more titles put the ones after the
        // first in a list under the message. A null ends the titles, as callers pass them.
        int titleCount = 0;
        while (otherButtonTitles != null && titleCount < otherButtonTitles.length && otherButtonTitles[titleCount] != null) {
            titleCount++;
        }
        // Created in every case, but placed in the dialog only when there are more than two
        // titles. Otherwise its item listener never fires.
        final ListView extraButtonList = new ListView(vc);
        if (titleCount > 2) {
            extraButtonList.setAdapter(new ArrayAdapter<String>(vc, android.R.layout.simple_list_item_1, Arrays.copyOfRange(otherButtonTitles, 1, titleCount)));
            builder.setView(extraButtonList);
        } else if ( otherButtonTitles != null ) { // 버튼 타이틀이 3개 일경우
            // With at most two titles this loop runs at most once. It sets the second title as the
            // neutral button, with index 1, or 2 after a cancel button.
            for ( int i = 1; i < titleCount; i++) {
                final int buttonIndex = cancelButtonTitle != null ? i+1 : i;
                builder.setNeutralButton(otherButtonTitles[i], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        didClickButtonAtIndex(buttonIndex, resultCode);
                        dialog.dismiss();
                    }
                });
            }
        }
        final Dialog dialog = builder.create();
        extraButtonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List position 0 holds the second title, so its index is 1 without a cancel
                // button and 2 with one.
                didClickButtonAtIndex(((cancelButtonTitle != null) ? 2 : 1) + position, resultCode);
                dialog.dismiss();
            }
        });
        // Not cancelable, so back cannot close it; only a button or list item that reports an
        // index can.
        dialog.setCancelable(false);
        dialog.show();

    }
}
