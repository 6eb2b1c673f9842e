/*
 * Carries purchase-request results from the service back to a client over Binder. onResponse
 * passes a string, an int result code and another string, and onFailure passes a message. The
 * service calls these on the IapResult object it received through IapRequest.getBuyIntent or
 * sendRequest, so the client subclasses IapResultStub. Both calls are one-way: the proxy sends
 * without a reply parcel and the service does not wait for the client to handle them.
 */
package com.valralio.ipc.iap;

import android.os.IInterface;
import android.os.RemoteException;

public interface IapResult extends IInterface {
    /**
     * Arguments cross the wire in the order string, int, string; parameter names differ between
     * declaration, stub and proxy, but only the order matters.
     */
    void onResponse(String productId, int resultCode, String extraInfo) throws RemoteException;

    void onFailure(String message) throws RemoteException;

    public abstract static class IapResultStub extends android.os.Binder implements IapResult {
        public IapResultStub() {
            // Uses its own descriptor, distinct from IapRequest's, so enforceInterface rejects
            // parcels meant for the other interface.
            attachInterface(this, "com.valralio.ipc.iap.ResultIap");
        }

        /**
         * Returns the local stub directly in the same process, otherwise a proxy around the remote
         * binder.
         */
        public static IapResult asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iface = obj.queryLocalInterface("com.valralio.ipc.iap.ResultIap");
            if (iface != null && iface instanceof IapResult) {
                return (IapResult) iface;
            }
            return new IapResultProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.valralio.ipc.iap.ResultIap");
                    return true;
                }
                case TRANSACTION_onResponse: {
                    data.enforceInterface("com.valralio.ipc.iap.ResultIap");
                    String productId = data.readString();
                    // Read between the two strings to mirror the proxy's writeString, writeInt,
                    // writeString order.
                    int responseCode = data.readInt();
                    String purchases = data.readString();
                    onResponse(productId, responseCode, purchases);
                    return true;
                }
                case TRANSACTION_onFailure: {
                    data.enforceInterface("com.valralio.ipc.iap.ResultIap");
                    String errorMessage = data.readString();
                    // No reply is written, since both proxy methods send one-way with a null reply
                    // parcel.
                    onFailure(errorMessage);
                    return true;
                }
            }
            // Codes not handled above, including unknown ones, go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class IapResultProxy implements IapResult {
            private android.os.IBinder remote;

            IapResultProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResponse(String packageName, int responseCode, String purchases) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.valralio.ipc.iap.ResultIap");
                    data.writeString(packageName);
                    data.writeInt(responseCode);
                    data.writeString(purchases);
                    // FLAG_ONEWAY makes the sender continue at once; a failure inside the client's
                    // onResponse is not seen by the service.
                    remote.transact(TRANSACTION_onResponse, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onFailure(String errorMessage) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.valralio.ipc.iap.ResultIap");
                    data.writeString(errorMessage);
                    remote.transact(TRANSACTION_onFailure, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        /**
         * Shared by stub and proxy; changing either offset breaks calls between builds that
         * disagree.
         */
        private static final int TRANSACTION_onResponse = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        private static final int TRANSACTION_onFailure = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    }
}
