/*
 * Runs IapServiceClient's key exchange against an in-process StoreService bound through
 * Robolectric's shadow application. Client overrides binding, the installed check and the response
 * check, and Listener keeps what onConnected hands over and counts onError calls. In the first
 * test, a product id is encrypted with the listener's cipher, the stub decrypts it and answers
 * encrypted, and the answer is decrypted. In the second test, the response check fails and the
 * test expects one error and no cipher.
 */
package com.valralio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.valralio.client.iap.IapListener;
import com.valralio.ipc.common.RequestOptions;
import com.valralio.ipc.common.ResultCallback;
import com.valralio.ipc.iap.IapRequest;
import com.valralio.ipc.iap.IapResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;

import crypto.AsymmetricCipher;
import crypto.CryptoProvider;
import crypto.HybridCipher;
import crypto.KeyPairHolder;

@RunWith(RobolectricTestRunner.class)
public class IapServiceClientTest {
    private static final String STORE = "com.example.store";

    /** The store's side of the key exchange: it answers connect with its own public key. */
    static class StoreService extends IapRequest.IapRequestStub {
        /**
         * Created in connect from the client's public key and the stub's own private key, then
         * used by sendRequest; it stays null until connect has run.
         */
        HybridCipher cipher;
        String lastProduct;

        @Override
        public void connect(String packageName, ResultCallback callback, String publicKey, RequestOptions options) {
            AsymmetricCipher rsa = CryptoProvider.getAsymmetricCipher();
            KeyPair pair = rsa.generateKeyPair();
            // Like the client's cipher, this one pairs the other side's public key, decoded from
            // text, with this side's private key.
            cipher = new HybridCipher(new KeyPairHolder(rsa.decodePublicKey(publicKey), pair.getPrivate()), rsa);
            try {
                // The stub replies with its own public key as text, which the client needs to
                // complete its cipher.
                callback.onResult(rsa.encodePublicKey(pair.getPublic()));
            } catch (android.os.RemoteException e) {
                // RemoteException is checked and this override declares none, so the exception is
                // wrapped to fail the test.
                throw new AssertionError(e);
            }
        }

        @Override
        public String queryToken(String packageName) {
            return null;
        }

        @Override
        public Intent getBuyIntent(String packageName, IapResult result, String purchaseInfo) {
            return null;
        }

        @Override
        public void sendRequest(String packageName, IapResult result, String productId, String extraInfo)
                throws android.os.RemoteException {
            lastProduct = cipher.decrypt(productId);
            // The encrypted product id is echoed back, the code 1 is passed through, and the extra
            // info carries "unpaid:" plus the product, encrypted for the client.
            result.onResponse(productId, 1, cipher.encrypt("unpaid:" + lastProduct));
        }
    }

    static class Client extends IapServiceClient {
        /**
         * Returned by isValidResponse, so a test can make the client reject the store's answer.
         */
        final boolean valid;

        Client(Context context, boolean valid) {
            super(context, STORE, null);
            this.valid = valid;
        }

        @Override
        protected void bindService(Context context, ServiceConnection connection) {
            // The Intent carries only the store package and equals the Intent registered with the
            // shadow application, which is how Robolectric connects the bind to the stub.
            context.bindService(new Intent().setPackage(STORE), connection, Context.BIND_AUTO_CREATE);
        }

        @Override
        public boolean isInstalled(Context context) {
            return true;
        }

        @Override
        protected boolean isValidResponse() {
            return valid;
        }
    }

    static class Listener implements IapListener {
        IapRequest request;
        HybridCipher cipher;
        /**
         * A count rather than a flag, so the second test can check that onError ran exactly once.
         */
        int errors;

        public void onConnected(IapRequest request, HybridCipher cipher) {
            this.request = request;
            this.cipher = cipher;
        }

        public void onError() {
            errors++;
        }

        public void onCancelled() {
        }

        public void onDisconnected() {
        }

        public void onTimeout() {
        }
    }

    private Listener connect(StoreService store, boolean valid) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setPackage(STORE),
                new ComponentName(STORE, STORE + ".IapService"), store);
        Listener listener = new Listener();
        new Client(app, valid).connect(listener);
        // The bind and the connect exchange finish on the main looper, so the looper is idled
        // before the listener is read.
        shadowOf(Looper.getMainLooper()).idle();
        return listener;
    }

    @Test
    public void keyExchangeLetsRequestAndResponseCrossEncrypted() throws Exception {
        StoreService store = new StoreService();
        Listener listener = connect(store, true);
        assertNotNull(listener.cipher);

        String[] answer = new String[1];
        String sent = listener.cipher.encrypt("product-7");
        assertTrue(!sent.contains("product-7"));
        // The request goes straight to the stub through the IapRequest passed to onConnected, and
        // the reply is decrypted with the same client cipher.
        listener.request.sendRequest(STORE, new IapResult.IapResultStub() {
            public void onResponse(String productId, int resultCode, String extraInfo) {
                answer[0] = listener.cipher.decrypt(extraInfo);
            }

            public void onFailure(String message) {
            }
        }, sent, null);

        assertEquals("product-7", store.lastProduct);
        assertEquals("unpaid:product-7", answer[0]);
    }

    @Test
    public void invalidResponseEndsInErrorWithoutCipher() throws Exception {
        Listener listener = connect(new StoreService(), false);
        assertNull(listener.cipher);
        assertEquals(1, listener.errors);
    }
}
