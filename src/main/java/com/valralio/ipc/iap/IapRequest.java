/*
 * Defines the Binder interface a client uses to reach the purchase service, with the stub and
 * proxy that carry its four calls between processes. A service subclasses IapRequestStub and
 * implements the methods. asInterface hands callers either that same-process object directly or an
 * IapRequestProxy that writes arguments into a Parcel. onTransact reads them back in the same
 * order under the same descriptor string, so each proxy method and its matching case must stay in
 * step. connect and sendRequest are one-way and answer through the callback objects passed in;
 * queryToken and getBuyIntent block for a reply.
 */
package com.valralio.ipc.iap;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.valralio.ipc.common.RequestOptions;
import com.valralio.ipc.common.ResultCallback;

public interface IapRequest extends IInterface {
    /**
     * One-way: returns as soon as the transaction is sent, and IapServiceClient expects the answer
     * through the callback's onResult, onError or onCancel.
     */
    void connect(String packageName, ResultCallback callback, String publicKey, RequestOptions options) throws RemoteException;

    String queryToken(String packageName) throws RemoteException;

    /**
     * May return null; the proxy and stub encode that with a leading 0 instead of an Intent.
     */
    Intent getBuyIntent(String packageName, IapResult result, String purchaseInfo) throws RemoteException;

    void sendRequest(String packageName, IapResult result, String productId, String extraInfo) throws RemoteException;

    abstract class IapRequestStub extends Binder implements IapRequest {
        public IapRequestStub() {
            // Registering the descriptor lets queryLocalInterface find this object when caller and
            // service share a process.
            this.attachInterface(this, "com.valralio.ipc.iap.RequestBinder");
        }

        /**
         * In the same process the local object is returned and calls skip parceling; across
         * processes every call goes through IapRequestProxy.
         */
        public static IapRequest asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface("com.valralio.ipc.iap.RequestBinder");
            if (iface != null && iface instanceof IapRequest) {
                return (IapRequest) iface;
            }
            return new IapRequestProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query with the same string the proxy
                    // writes as its interface token.
                    reply.writeString("com.valralio.ipc.iap.RequestBinder");
                    return true;
                }
                case TRANSACTION_connect: {
                    // Rejects a parcel whose leading token is not this descriptor, which is why
                    // every proxy method writes it first.
                    data.enforceInterface("com.valralio.ipc.iap.RequestBinder");

                    String packageName = data.readString();
                    // The callback travels as a binder and is wrapped back into a ResultCallback,
                    // local or proxy.
                    ResultCallback callback = ResultCallback.ResultCallbackStub.asInterface(data.readStrongBinder());
                    String publicKey = data.readString();

                    RequestOptions options = null;
                    // The proxy writes 1 before a non-null RequestOptions and 0 for null, so a 0
                    // leaves options null.
                    if (0 != data.readInt()) {
                        options = RequestOptions.CREATOR.createFromParcel(data);
                    }
                    // No reply is written because the proxy sends this call one-way with a null
                    // reply parcel.
                    connect(packageName, callback, publicKey, options);
                    return true;
                }
                case TRANSACTION_queryToken: {
                    data.enforceInterface("com.valralio.ipc.iap.RequestBinder");

                    String packageName = data.readString();
                    String token = queryToken(packageName);
                    // writeNoException must precede the value, because the proxy calls
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(token);
                    return true;
                }
                case TRANSACTION_getBuyIntent: {
                    data.enforceInterface("com.valralio.ipc.iap.RequestBinder");

                    String packageName = data.readString();
                    IapResult result = IapResult.IapResultStub.asInterface(data.readStrongBinder());
                    String purchaseInfo = data.readString();
                    Intent intent = getBuyIntent(packageName, result, purchaseInfo);
                    reply.writeNoException();
                    if (null != intent) {
                        reply.writeInt(1);
                        // The 1 flag tells the proxy an Intent follows;
                        // PARCELABLE_WRITE_RETURN_VALUE marks it as a return value.
                        intent.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_sendRequest: {
                    data.enforceInterface("com.valralio.ipc.iap.RequestBinder");
                    String packageName = data.readString();
                    IapResult result = IapResult.IapResultStub.asInterface(data.readStrongBinder());
                    String productId = data.readString();
                    // Read fourth to match the proxy's write order, then passed through as
                    // sendRequest's last argument.
                    String purchaseId = data.readString();
                    sendRequest(packageName, result, productId, purchaseId);
                    return true;
                }
                default:
                    // Unknown codes fall back to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class IapRequestProxy implements IapRequest {
            private IBinder remote;

            IapRequestProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void connect(String packageName, ResultCallback callback, String publicKey, RequestOptions options) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.valralio.ipc.iap.RequestBinder");
                    data.writeString(packageName);
                    // A null callback is sent as a null binder, which asInterface on the other
                    // side turns back into null.
                    data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    data.writeString(publicKey);
                    if (null != options) {
                        data.writeInt(1);
                        options.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY returns without waiting, so exceptions thrown by the service's
                    // connect are not reported back here.
                    remote.transact(TRANSACTION_connect, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public String queryToken(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.valralio.ipc.iap.RequestBinder");
                    data.writeString(packageName);
                    remote.transact(TRANSACTION_queryToken, data, reply, 0);
                    // Rethrows here any exception the stub recorded instead of writeNoException.
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Both parcels go back to the pool in finally, also when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Intent getBuyIntent(String packageName, IapResult result, String purchaseInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.valralio.ipc.iap.RequestBinder");
                    data.writeString(packageName);
                    data.writeStrongBinder((result != null ? result.asBinder() : null));
                    data.writeString(purchaseInfo);
                    remote.transact(TRANSACTION_getBuyIntent, data, reply, 0);
                    reply.readException();
                    // Follows the stub's 1/0 flag: 1 means an Intent follows, 0 returns null.
                    return (0 != reply.readInt()) ? Intent.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendRequest(String packageName, IapResult result, String productId, String purchaseId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.valralio.ipc.iap.RequestBinder");
                    data.writeString(packageName);
                    data.writeStrongBinder((result != null ? result.asBinder() : null));
                    data.writeString(productId);
                    data.writeString(purchaseId);
                    remote.transact(TRANSACTION_sendRequest, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        /**
         * Both sides use these codes, so their offsets 0 to 3 from FIRST_CALL_TRANSACTION must not
         * be reordered or reused.
         */
        private static final int TRANSACTION_connect = (FIRST_CALL_TRANSACTION + 0);
        private static final int TRANSACTION_queryToken = (FIRST_CALL_TRANSACTION + 1);
        private static final int TRANSACTION_getBuyIntent = (FIRST_CALL_TRANSACTION + 2);
        private static final int TRANSACTION_sendRequest = (FIRST_CALL_TRANSACTION + 3);
    }
}
