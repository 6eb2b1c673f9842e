/*
 * Lets a caller hand an IapResult callback to the service over Binder through a single method,
 * registerResultCallback. Unlike the other interfaces here, the call is two-way. The proxy waits
 * for the reply, and the stub writes writeNoException after registering, so any exception the
 * service records reaches the caller through readException. asInterface returns the local stub in
 * the same process and a SavingCallbackProxy otherwise.
 */
package com.valralio.ipc.iap;

import android.os.IInterface;
import android.os.RemoteException;

public interface SavingCallback extends IInterface {
    /**
     * Blocks until the service has run its registration, because the transaction is sent without
     * FLAG_ONEWAY.
     */
    void registerResultCallback(IapResult callback) throws RemoteException;

    public abstract static class SavingCallbackStub extends android.os.Binder implements SavingCallback {
        public SavingCallbackStub() {
            // The descriptor ties stub and proxy together through writeInterfaceToken and
            // enforceInterface.
            attachInterface(this, "com.valralio.ipc.iap.SavingCallbackRequestBinder");
        }

        public static SavingCallback asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iface = obj.queryLocalInterface("com.valralio.ipc.iap.SavingCallbackRequestBinder");
            if (iface != null && iface instanceof SavingCallback) {
                return (SavingCallback) iface;
            }
            return new SavingCallbackProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.valralio.ipc.iap.SavingCallbackRequestBinder");
                    return true;
                }
                case TRANSACTION_registerResultCallback: {
                    data.enforceInterface("com.valralio.ipc.iap.SavingCallbackRequestBinder");
                    // The IapResult travels as a binder and is rewrapped here; a null binder
                    // yields a null callback.
                    IapResult callback = IapResult.IapResultStub.asInterface(data.readStrongBinder());
                    registerResultCallback(callback);
                    // Required because the proxy reads a reply and calls readException after
                    // transact.
                    reply.writeNoException();
                    return true;
                }
            }
            // Any other code goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class SavingCallbackProxy implements SavingCallback {
            private android.os.IBinder remote;

            SavingCallbackProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerResultCallback(IapResult callback) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.valralio.ipc.iap.SavingCallbackRequestBinder");
                    // A null callback is sent as a null binder rather than rejected here.
                    data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    remote.transact(TRANSACTION_registerResultCallback, data, reply, 0);
                    // Rethrows an exception recorded by the service instead of returning normally.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * The only call code; the stub and proxy both depend on this value.
         */
        private static final int TRANSACTION_registerResultCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }
}
