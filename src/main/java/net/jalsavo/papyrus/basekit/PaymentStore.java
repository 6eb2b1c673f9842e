/*
 * Request codes for payment flows, offset from 9000 so they come out as 9001, 9002 and 9003.
 */
package net.jalsavo.papyrus.basekit;

public class PaymentStore {

    public static final int BASE_REQUEST_CODE = 9000;

    public static final int GOOGLE_REQUEST_CODE = BASE_REQUEST_CODE + 1;
    public static final int AMAZON_REQUEST_CODE = BASE_REQUEST_CODE + 2;
    public static final int NAVER_REQUEST_CODE  = BASE_REQUEST_CODE + 3;

}
