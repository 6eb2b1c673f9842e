// Stand-in for the store IPC SDK's key-exchange callback contract (its AIDL interface is not
// here): the service answers a connect with its encoded public key, an error or a cancel.
package com.valralio.ipc.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ResultCallback extends IInterface {
    void onError() throws RemoteException;

    void onResult(String publicKey) throws RemoteException;

    void onCancel() throws RemoteException;

    abstract class ResultCallbackStub extends Binder implements ResultCallback {
        private static final String DESCRIPTOR = "com.valralio.ipc.common.ResultCallback";
        private static final int TRANSACTION_onError = (FIRST_CALL_TRANSACTION + 0);
        private static final int TRANSACTION_onResult = (FIRST_CALL_TRANSACTION + 1);
        private static final int TRANSACTION_onCancel = (FIRST_CALL_TRANSACTION + 2);

        public ResultCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ResultCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof ResultCallback) {
                return (ResultCallback) iface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    onError();
                    return true;
                case TRANSACTION_onResult:
                    data.enforceInterface(DESCRIPTOR);
                    onResult(data.readString());
                    return true;
                case TRANSACTION_onCancel:
                    data.enforceInterface(DESCRIPTOR);
                    onCancel();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ResultCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private void send(int code, String value, boolean withValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (withValue) {
                        data.writeString(value);
                    }
                    remote.transact(code, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onError() throws RemoteException {
                send(TRANSACTION_onError, null, false);
            }

            @Override
            public void onResult(String publicKey) throws RemoteException {
                send(TRANSACTION_onResult, publicKey, true);
            }

            @Override
            public void onCancel() throws RemoteException {
                send(TRANSACTION_onCancel, null, false);
            }
        }
    }
}
