/*
 * Reports the outcome of a payment back to a client over Binder, either a purchase-info string
 * through onResult or a cancellation through onCancel with no arguments. The client subclasses
 * PayResultStub and hands its binder to the paying side. That side wraps it with asInterface,
 * getting the local stub in the same process or a PayResultProxy otherwise. Both calls are
 * one-way, so the sender never blocks on the client's handling.
 */
package com.valralio.ipc.iap;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PayResult extends IInterface {
    void onResult(String purchaseInfo) throws RemoteException;

    void onCancel() throws RemoteException;

    abstract class PayResultStub extends Binder implements PayResult {
        public PayResultStub() {
            // The descriptor is written as the interface token by the proxy and checked by
            // enforceInterface in onTransact.
            attachInterface(this, "com.valralio.ipc.iap.ResultPay");
        }

        public static PayResult asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface("com.valralio.ipc.iap.ResultPay");
            if (iface != null && iface instanceof PayResult) {
                return (PayResult) iface;
            }
            return new PayResultProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Replies with the same descriptor the proxy writes, so descriptor queries and
                    // token checks agree.
                    reply.writeString("com.valralio.ipc.iap.ResultPay");
                    return true;
                }
                case TRANSACTION_onResult: {
                    data.enforceInterface("com.valralio.ipc.iap.ResultPay");
                    String payload = data.readString();
                    onResult(payload);
                    return true;
                }
                case TRANSACTION_onCancel: {
                    data.enforceInterface("com.valralio.ipc.iap.ResultPay");
                    // The parcel carries only the interface token, so there is nothing to read
                    // before calling onCancel.
                    onCancel();
                    return true;
                }
            }
            // Unrecognised codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class PayResultProxy implements PayResult {
            private IBinder remote;

            PayResultProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(String purchaseInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.valralio.ipc.iap.ResultPay");
                    data.writeString(purchaseInfo);
                    // Sent one-way with no reply parcel, so this returns before the client has
                    // processed the result.
                    remote.transact(TRANSACTION_onResult, data, null, FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the parcel returns to the pool even if transact
                    // throws.
                    data.recycle();
                }
            }

            @Override
            public void onCancel() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.valralio.ipc.iap.ResultPay");
                    remote.transact(TRANSACTION_onCancel, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        /**
         * Written with the offset first, but these equal FIRST_CALL_TRANSACTION plus 0 and 1 and
         * must match on both sides.
         */
        private static final int TRANSACTION_onResult = (0x00 + IBinder.FIRST_CALL_TRANSACTION);
        private static final int TRANSACTION_onCancel = (0x01 + IBinder.FIRST_CALL_TRANSACTION);
    }
}
