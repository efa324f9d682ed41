/*
 * Exercises InAppBilling under Robolectric against TestStore and checks the exact order of
 * listener callbacks recorded in Engine.calls. Each test starts with a new activity, a reset
 * store, a new InAppBilling singleton and an empty call list. Main-looper tasks run only when a
 * test idles or steps the looper, so each assertion sees only what has already run. The engine()
 * helper rewrites array identity strings, which lets the expected lists be written as literals.
 */
package com.drarovex.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.TestStore;
import com.android.billingclient.api.Purchase;
import com.drarovex.activity.VerdeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {
    /**
     * Every recorded listener call starts with this prefix, so each expected entry reads S +
     * "method(args)".
     */
    private static final String S = "InAppBillingListenerShim.";
    private final InAppBillingListenerShim shim = new InAppBillingListenerShim();
    private InAppBilling billing;

    @Before
    public void setUp() throws Exception {
        // The order matters: activity, store reset, new instance, then clearing Engine.calls, so
        // nothing recorded during this setup counts in a test.
        Robolectric.buildActivity(VerdeActivity.class).setup();
        TestStore.reset();
        billing = fresh();
        Engine.calls.clear();
    }

    /** A new process's InAppBilling (the singleton would otherwise outlive each test). */
    private static InAppBilling fresh() throws Exception {
        // setAccessible lets reflection write the field whatever its access; setting it to null
        // makes getInstance build a new object with no connection or queued requests.
        Field instance = InAppBilling.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return InAppBilling.getInstance();
    }

    private static void idle() {
        // Runs every task on the paused main looper, including tasks posted while idling; without
        // this, billing callbacks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> engine() {
        // Copies the list while holding its monitor, so the copy cannot interleave with code that
        // appends while synchronized on the same list.
        synchronized (Engine.calls) {
            List<String> calls = new ArrayList<>(Engine.calls);
            // Replaces the default toString of an object array, such as
            // "[Lcom.x.ProductDetails;@1a2b", with "products", so the expected strings do not
            // depend on a hash.
            calls.replaceAll(c -> c.replaceAll("\\[L.*;@\\w+", "products"));
            return calls;
        }
    }

    /**
     * Produces purchase JSON for product "gems" with orderId "GPA." + token and the given
     * purchaseState; json("t1", 0) is the exact text expected back inside iapCompleted.
     */
    private static String json(String token, int state) {
        return "{\"orderId\":\"GPA." + token + "\",\"productId\":\"gems\",\"purchaseToken\":\"" + token
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":" + state + ",\"acknowledged\":false}";
    }

    private static void deliver(String token, int state) throws Exception {
        // Hands the store a Purchase with the signature "sig", as if the store itself had
        // delivered it.
        TestStore.deliverPurchase(new Purchase(json(token, state), "sig"));
    }

    /** Loads the catalog's "gems" and opens a purchase flow for it. */
    private void openPurchaseFlow() {
        TestStore.addProduct("gems", BillingClient.ProductType.INAPP);
        billing.create(shim);
        billing.requestProductData(new String[] {"gems"}, new String[0], shim);
        idle();
        billing.purchaseProduct("gems", shim);
        // Unlike idle(), this runs only the next queued main-looper task and leaves any later
        // tasks queued.
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    @Test
    public void purchaseReachesTheEngine() throws Exception {
        openPurchaseFlow();
        deliver("t1", 0);
        idle();
        // After a destroy and a new create, only a second setupSucceeded follows, so the purchase
        // that was already reported is not reported again.
        billing.destroy();
        billing.create(shim);
        idle();
        // The last iapCompleted argument is true for a purchase that comes through the flow; the
        // owned-purchases test expects false.
        assertEquals(Arrays.asList(S + "setupSucceeded()", S + "onProductRequestFinished(products)",
                S + "iapCompleted(gems, t1, 1700000000000, GPA.t1, " + json("t1", 0) + ", sig, true)",
                S + "setupSucceeded()"), engine());
    }

    @Test
    public void requestsWaitForTheClientAndRunInOrder() {
        TestStore.addProduct("gems", BillingClient.ProductType.INAPP);
        // These four requests are made before create, so they have to wait for the client.
        billing.purchaseProduct("gems", shim);
        billing.requestProductData(new String[] {"gems"}, new String[] {"vip"}, shim);
        billing.purchaseProduct("gems", shim);
        billing.loadOwnedPurchases(shim);
        idle();
        // Idling before create delivers nothing: the queued requests have not run.
        assertEquals(List.of(), engine());
        billing.create(shim);
        idle();
        // Once connected, the requests run in the order they were made. The first purchase fails
        // because no product data is loaded yet. The second reaches the store, and the store
        // cancels it.
        assertEquals(Arrays.asList(S + "setupSucceeded()", S + "iapFailed(Purchase, No product with ID: gems)",
                S + "onProductRequestFinished(products)",
                S + "iapFailed(Purchase, USER_CANCELED: User canceled the purchase flow.)",
                S + "queryPurchasesCompleted(false)"), engine());
    }

    @Test
    public void serviceErrorsRetryTenTimesOtherFailuresReportAtOnce() throws Exception {
        // SERVICE_UNAVAILABLE is retried, so the failure is not reported at once.
        TestStore.setConnectionResult(BillingResponseCode.SERVICE_UNAVAILABLE, "Play Store unreachable");
        billing.create(shim);
        idle();
        // Nothing is reported after 9999 ms of simulated time; the single setupFailure appears
        // only within the next 60 s, after the retries run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertEquals(List.of(), engine());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(List.of(S + "setupFailure(SERVICE_UNAVAILABLE: Play Store unreachable)"), engine());

        Engine.calls.clear();
        // BILLING_UNAVAILABLE is reported right after idle with no delay; fresh() is needed
        // because the previous instance has already failed.
        TestStore.setConnectionResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available");
        fresh().create(shim);
        idle();
        assertEquals(List.of(S + "setupFailure(BILLING_UNAVAILABLE: Billing is not available)"), engine());
    }

    @Test
    public void pendingAndUnknownPurchasesFail() throws Exception {
        openPurchaseFlow();
        deliver("p1", 4);
        idle();
        deliver("u1", 2);
        idle();
        // The first two entries are setupSucceeded and onProductRequestFinished from
        // openPurchaseFlow.
        List<String> calls = engine();
        assertEquals(Arrays.asList(S + "iapFailed(Purchase, PENDING)", S + "iapFailed(Purchase, Unknown purchase state: 0)"),
                calls.subList(2, calls.size()));
    }

    @Test
    public void ownedPurchasesAreAcknowledgedReportedAndConsumed() throws Exception {
        billing.create(shim);
        idle();
        deliver("t1", 0);
        // Acknowledging first makes the later load report the purchase with "acknowledged":true.
        billing.acknowledgePurchase("t1");
        billing.loadOwnedPurchases(shim);
        billing.consumeOwnedPurchases(shim, shim);
        billing.consumePurchase("t1");
        // The second consume of t1 is expected to log a double-consume message under the tag
        // "Consume" and to send nothing to the engine.
        billing.consumePurchase("t1");
        idle();
        List<String> calls = engine();
        assertEquals(S + "queryPurchasesCompleted(true)", calls.get(1));
        assertTrue(calls.get(2), calls.get(2).startsWith(S + "iapCompleted(gems, t1, 1700000000000, GPA.t1, {")
                && calls.get(2).contains("\"acknowledged\":true") && calls.get(2).endsWith("}, sig, false)"));
        assertEquals(S + "consumeUnconsumedPurchasesCompleted()", calls.get(3));
        // Four calls in all: index 0 comes from create, and the consumePurchase calls add none.
        assertEquals(4, calls.size());
        assertEquals(List.of("Double consume called - attempt to consume a purchase that is already consumed"),
                messages("Consume"));
    }

    @Test
    public void eachLoadReportsOnlyWhatTheStoreOwnsNow() throws Exception {
        billing.create(shim);
        idle();
        deliver("t1", 0);
        deliver("t2", 0);
        billing.loadOwnedPurchases(shim);
        billing.consumePurchase("t1");
        billing.loadOwnedPurchases(shim);
        billing.loadOwnedPurchases(shim);
        billing.consumeOwnedPurchases(shim, shim);
        idle();
        List<String> calls = engine();
        // The exact count of six limits how often t1 and t2 can have been reported across the
        // three loads; the entry just before the consume completion is t2.
        assertEquals(6, calls.size());
        assertTrue(calls.get(4), calls.get(4).startsWith(S + "iapCompleted(gems, t2, "));
        assertEquals(S + "consumeUnconsumedPurchasesCompleted()", calls.get(5));
    }

    @Test
    public void threadAssertionLogsOnlyOffTheMainThread() throws Exception {
        billing.create(shim);
        idle();
        assertEquals(List.of(), messages("InAppBilling"));
        // Calling create from a second thread is expected to log "Not on main thread", while the
        // main-thread create above logged nothing under that tag.
        Thread other = new Thread(() -> billing.create(shim));
        other.start();
        other.join();
        assertEquals(List.of("Not on main thread"), messages("InAppBilling"));
    }

    private static List<String> messages(String tag) {
        // Only the message text is kept, in log order.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).toList();
    }
}
