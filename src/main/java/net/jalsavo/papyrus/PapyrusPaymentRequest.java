/*
 * Wraps a PaymentRequest with a completion handler. handleOpenURL claims only URLs the request
 * recognises as its redirect, lets the request process them, and passes the Integer result on to
 * the stored handler.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.PaymentRequest;

public class PapyrusPaymentRequest {
    public PapyrusPaymentRequest(PaymentRequest request, RunBlock handler) {
        mRequest = request;
        mHandler = handler;
    }

    public boolean handleOpenURL(Uri url) {
        if (mRequest.isRedirectURL(url)) {
            mRequest.handleOpenURL(url, new RunBlock() {
                @Override
                public void run(Object obj) {
                    Integer success = (Integer)obj;
                    success.intValue();

                    mHandler.run(success);
                }
            });

            // True tells the caller the URL was consumed; false leaves it for others.
            return true;
        }

        return false;
    }

    protected PaymentRequest mRequest;
    protected RunBlock mHandler;
}
