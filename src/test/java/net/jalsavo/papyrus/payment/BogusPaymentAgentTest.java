/*
 * Checks that a payment agent for a store that sells nothing still answers its delegate. A dynamic
 * proxy stands in for the delegate and records each call under its method name with its arguments.
 * The test makes three requests, runs the main looper, and then checks which delegate methods were
 * called and what they received.
 */
package net.jalsavo.papyrus.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DeviceAppDelegate;

/**
 * A store that sells nothing (uplus, standalone, unknown) still answers its queries and restores,
 * so that the store agent, which waits for every store, can finish.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceAppDelegate.class)
public class BogusPaymentAgentTest {

    @Test
    public void queriesAndRestoresAnswerThatNothingIsSold() {
        // An activity built and set up by Robolectric is registered with BaseKit before the agent
        // exists, as the app has one at that point.
        BaseKit.setMainActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // Calls are keyed by method name, so a second call of the same method would overwrite the
        // first; the final size check therefore counts distinct method names.
        final HashMap<String, Object[]> calls = new HashMap<>();
        PaymentAgent.Delegate delegate = (PaymentAgent.Delegate)Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { PaymentAgent.Delegate.class }, (proxy, method, args) -> {
                    calls.put(method.getName(), args);
                    // Null is what a void delegate method expects from a proxy handler.
                    return null;
                });
        BogusPaymentAgent agent = new BogusPaymentAgent("standalone", "app");
        agent.setDelegate(delegate);

        agent.queryProductsForIdentifiers(new ArrayList<>(Arrays.asList("P1", "P2")));
        agent.restorePurchases();
        // A purchase with no product and no invoice must reach no delegate method, because the
        // final check allows exactly two names.
        agent.purchaseProduct(null, null);
        // Runs whatever the agent posted to the main looper during the 50 ms, so the answers
        // arrive before the assertions.
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);

        Object[] received = calls.get("paymentAgentDidReceiveProducts");
        // The arguments are, in order, the agent itself, the products found (none), and the
        // requested identifiers handed back unchanged.
        assertEquals(agent, received[0]);
        assertTrue(((ArrayList<?>)received[1]).isEmpty());
        assertEquals(Arrays.asList("P1", "P2"), received[2]);
        Object[] restored = calls.get("paymentAgentDidRestoreProducts");
        // A restore reports an empty list of restored products, not a failure.
        assertTrue(((ArrayList<?>)restored[1]).isEmpty());
        assertEquals(2, calls.size());
    }
}
