/*
 * Connects to a remote in-app purchase service, runs a public-key exchange with it, and only then
 * hands the service handle and cipher to a listener. connect calls the subclass's bindService.
 * When the binding arrives, BindingConnection wraps the binder, generates a local key pair, starts
 * a ten-second timeout on the main looper and sends the encoded public key with the package name
 * and options. The service answers through ResultCallbackImpl, which cancels the timeout first. On
 * a valid result it stores the service's public key in the shared HybridCipher, then calls
 * onConnected; error and cancel unbind and drop the handle and cipher.
 */
package com.valralio.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.security.KeyPair;

import com.valralio.client.iap.IapListener;
import com.valralio.ipc.common.RequestOptions;
import com.valralio.ipc.common.ResultCallback;
import com.valralio.ipc.iap.IapRequest;
import crypto.AsymmetricCipher;
import crypto.CryptoProvider;
import crypto.HybridCipher;
import crypto.KeyPairHolder;
import exception.ServiceException;

public abstract class IapServiceClient {
    /**
     * Held weakly so the client does not keep the context alive; connect and disconnect silently
     * do nothing once it has been collected.
     */
    private WeakReference<Context> mReferenceContext = null;
    private String mServicePackageName = null;
    private ServiceConnection mServiceConnection = null;
    private ResultCallback mResultCallback = null;
    private TimeoutHandler mHandler = null;
    /**
     * Assigned by connect, and every callback and the timeout read it, so connect has to run
     * before any of them fires.
     */
    private WeakReference<IapListener> mReferenceListener = null;
    /**
     * Non-null only from a successful onServiceConnected until clearBinding; disconnect uses it to
     * decide whether there is anything to unbind.
     */
    private IapRequest mRemoteService = null;
    /**
     * Built anew for each binding holding only the local private key; onResult fills in the
     * service's public key.
     */
    private HybridCipher cipher = null; // key exchange
    private RequestOptions mRequestOptions = null;

    protected IapServiceClient(Context context, String packageName, RequestOptions requestOptions) {
        mReferenceContext = new WeakReference<>(context);
        mServicePackageName = packageName;
        mRequestOptions = requestOptions;
        mServiceConnection = new BindingConnection();
        mResultCallback = new ResultCallbackImpl();
        // The handler runs on the context's main looper, so onTimeout is delivered on the main
        // thread.
        mHandler = new TimeoutHandler(context);
    }

    private void clearBinding() {
        mRemoteService = null;
        cipher = null;
    }

    /**
     * disconnect must run before clearBinding because it returns early once mRemoteService is
     * null; clearBinding then also covers the case where disconnect returned early.
     */
    private void cleanup() {
        disconnect();
        clearBinding();
    }

    private void notifyListenerError() {
        IapListener listener = mReferenceListener.get();
        if (listener != null) {
            listener.onError();
        }
    }

    /**
     * Replaces any earlier listener on each call; if the context is gone, nothing is bound and the
     * listener is not stored.
     */
    public void connect(IapListener listener) throws ServiceException {
        Context context = mReferenceContext.get();
        if (context == null) {
            return;
        }

        mReferenceListener = new WeakReference<>(listener);
        bindService(context, mServiceConnection);
    }

    protected abstract void bindService(Context context, ServiceConnection connection)
            throws ServiceException;

    public abstract boolean isInstalled(Context context);

    protected abstract boolean isValidResponse();

    public void disconnect() {
        Context context = mReferenceContext.get();
        if (context == null || mRemoteService == null) {
            return;
        }

        context.unbindService(mServiceConnection);
        clearBinding();
    }

    private class ResultCallbackImpl extends ResultCallback.ResultCallbackStub {

        @Override
        public void onError() throws RemoteException {
            // Cancelling first keeps the pending message-0 timeout from also firing onTimeout
            // after a result has arrived.
            mHandler.cancelTimeout();

            notifyListenerError();
            cleanup();
        }

        @Override
        public void onResult(String publicKey) throws RemoteException {
            mHandler.cancelTimeout();

            // The subclass decides validity; a rejected response is handled exactly like onError.
            if (!isValidResponse()) {
                notifyListenerError();
                cleanup();
                return;
            }

            // cipher was created in onServiceConnected with a null public key; this completes the
            // pair before the listener sees it.
            KeyPairHolder holder = cipher.getKeyHolder();
            holder.setPublicKey(cipher.getAsymmetricCipher().decodePublicKey(publicKey));

            IapListener listener = mReferenceListener.get();
            if (null != listener) {
                listener.onConnected(mRemoteService, cipher);
            }
        }

        @Override
        public void onCancel() throws RemoteException {
            mHandler.cancelTimeout();

            IapListener listener = mReferenceListener.get();
            if (null != listener) {
                listener.onCancelled();
            }

            cleanup();
        }
    }

    private class BindingConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // asInterface returns null only for a null binder, otherwise a local object or a
            // proxy.
            mRemoteService = IapRequest.IapRequestStub.asInterface(binder);
            if (mRemoteService != null) {
                AsymmetricCipher asymmetricCipher = CryptoProvider.getAsymmetricCipher();
                KeyPair keyPair = asymmetricCipher.generateKeyPair();

                // The public half is left empty here and sent to the service instead; the holder
                // gets the service's key in onResult.
                KeyPairHolder keyHolder = new KeyPairHolder(null, keyPair.getPrivate());
                cipher = new HybridCipher(keyHolder, asymmetricCipher);
                try {
                    // Started before the call so a reply arriving quickly still finds a timeout to
                    // cancel; 10 seconds becomes a message-0 sent after 10000 ms.
                    mHandler.startTimeout(10);
                    mRemoteService.connect(
                            mServicePackageName,
                            mResultCallback,
                            asymmetricCipher.encodePublicKey(keyPair.getPublic()),
                            mRequestOptions
                    );
                } catch (RemoteException e) {
                    // A failed call is only logged; the timeout stays pending, so the listener
                    // gets onTimeout ten seconds later.
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            IapListener listener = mReferenceListener.get();
            if (null != listener) {
                listener.onDisconnected();
            }

            // Only the handle and cipher are dropped; no unbind is done here.
            clearBinding();
        }
    }

    /**
     * Uses message code 0 as the single timeout message, so cancelTimeout removes every pending
     * timeout at once.
     */
    private class TimeoutHandler extends Handler {
        protected TimeoutHandler(Context context) {
            super(context.getMainLooper());
        }

        public void cancelTimeout() {
            removeMessages(0);
        }

        public void startTimeout(int seconds) {
            // Zero or negative seconds start no timeout at all.
            if (seconds > 0) {
                final long timeout = seconds * 1000; // milliseconds
                sendEmptyMessageDelayed(0, timeout);
            }
        }

        @Override
        public final void handleMessage(Message message) {
            // The timeout only notifies the listener; the binding and cipher are left in place.
            super.handleMessage(message);
            switch (message.what) {
                case 0:
                    IapListener listener = mReferenceListener.get();
                    if (null != listener) {
                        listener.onTimeout();
                    }
                    break;
            }
        }
    }

}
