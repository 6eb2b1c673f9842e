/*
 * Defines request codes offset from a shared base of 9000, so the two store codes are 9001 and
 * 9002.
 */
package net.jalsavo.papyrus.payment;

public class PaymentStore {
    public static final int BASE_REQUEST_CODE   = 9000;
    public static final int GOOGLE_REQUEST_CODE = (BASE_REQUEST_CODE+1);
    public static final int ONESTORE_REQUEST_CODE = (BASE_REQUEST_CODE+2);
}
