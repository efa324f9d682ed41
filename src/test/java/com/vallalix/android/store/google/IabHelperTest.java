/*
 * Tests IabHelper against fake Play Store billing services, registered with Robolectric so that
 * binding to each action returns a binder. The IInAppBillingService stub supports only API 4 and
 * answers eligibility with promoResponse. The IMarketBillingService stub answers with
 * marketResponse. Both record every remote call in calls, so the tests can check which calls were
 * actually made. Listener results are formatted into strings and collected in a queue, read with a
 * 5-second timeout.
 */
package com.vallalix.android.store.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.IMarketBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private final Application app = RuntimeEnvironment.getApplication();
    private final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final List<String> calls = new ArrayList<>();
    private final IabHelper helper = new IabHelper(app);
    /**
     * 9 is described as "Promo Eligible", and the test later changes it to 10, "NOT Promo
     * Eligible".
     */
    private int promoResponse = 9;
    private int marketResponse;

    /** A Play Store billing service as a test installs it: API 4 only, answering promoResponse. */
    private final IInAppBillingService.Stub service = new IInAppBillingService.Stub() {
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            calls.add("isBillingSupported(" + apiVersion + ", " + packageName + ", " + type + ")");
            // Returns 0 (OK) only for API 4 and 3 for any other version.
            return apiVersion == 4 ? 0 : 3;
        }

        public int isPromoEligible(int apiVersion, String packageName, String type) {
            calls.add("isPromoEligible(" + apiVersion + ", " + type + ")");
            return promoResponse;
        }
    };

    private final IMarketBillingService.Stub market = new IMarketBillingService.Stub() {
        public Bundle sendBillingRequest(Bundle request) {
            calls.add(request.getString("BILLING_REQUEST") + " " + request.getString("ITEM_TYPE"));
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", marketResponse);
            return response;
        }
    };

    /**
     * Registers the action as resolving to a service in com.android.vending and binds that intent
     * to the given binder, so bindService reaches the stub.
     */
    private void install(String action, IBinder binder) {
        Intent intent = new Intent(action).setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = action;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", action), binder);
    }

    private void requestEligibility() {
        // Each result is stored as "response message flag", and the looper is idled so posted work
        // runs before the result is read.
        helper.requestEligibility((result, eligible) -> results.add(result.getResponse() + " " + result.getMessage() + " " + eligible));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String next() throws InterruptedException {
        return results.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void withoutABillingServiceEligibilityIsUnavailableAndNotRetried() throws Exception {
        // The first request fails with no service installed. The second still fails after the
        // service is installed and makes no remote call, so a failed setup is not retried.
        requestEligibility();
        install(BIND, service);
        requestEligibility();
        String unavailable = "3 IAB init failed or not complete; could not check eligibility (response: 3:Billing Unavailable) null";
        assertEquals(Arrays.asList(unavailable, unavailable), Arrays.asList(next(), next()));
        assertEquals(List.of(), calls);
        // With no answer ever received, eligibility stays unknown, which is reported as null.
        assertNull(helper.isPromoEligible());
    }

    @Test
    public void eligibilityIsCheckedRememberedAndThrottled() throws Exception {
        install(BIND, service);
        requestEligibility();
        // The first request runs isBillingSupported at API 4, then isPromoEligible, which answers
        // 9.
        assertEquals("9 Promo Eligibility Response (response: 9:Promo Eligible) true", next());
        requestEligibility();
        // A request right after the first is answered -1013 with no remote call, yet still reports
        // the remembered true.
        assertEquals("-1013 Request ignored due to recent request failure (response: -1013:Request Throttled) true", next());
        assertEquals(true, helper.isPromoEligible());

        promoResponse = 10;
        // After 60 s on the main looper's clock a request reaches the service again. calls shows
        // isBillingSupported only once, so setup runs once per helper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        requestEligibility();
        assertEquals("10 Promo Eligibility Response (response: 10:NOT Promo Eligible) false", next());
        assertEquals(Arrays.asList("isBillingSupported(4, com.vallalix.android.dragon, inapp)",
                "isPromoEligible(4, inapp)", "isPromoEligible(4, inapp)"), calls);
    }

    @Test
    public void subscriptionAvailabilityFollowsTheMarketService() {
        // Made before the market service is installed, so it reports -1 "Billing service
        // unavailable" and false.
        helper.requestSubscriptionAvailability((result, available) -> results.add(result.getMessage() + " " + available));
        install("com.android.vending.billing.MarketBillingService.BIND", market);
        for (int code : new int[] {0, 3}) {
            marketResponse = code;
            helper.requestSubscriptionAvailability((result, available) -> results.add(result.getMessage() + " " + available));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The queue is copied in insertion order, and each of the two market requests sends
        // CHECK_BILLING_SUPPORTED for the "subs" item type.
        assertEquals(Arrays.asList("Billing service unavailable on device. (response: -1:Unknown) false",
                "Market billing supported (response: 0:OK) true",
                "Market billing not supported (response: 3:Billing Unavailable) false"), new ArrayList<>(results));
        assertEquals(Arrays.asList("CHECK_BILLING_SUPPORTED subs", "CHECK_BILLING_SUPPORTED subs"), calls);
    }

    @Test
    public void responseDescriptionsFollowTheTables() {
        // Covers both a positive and a negative table. As asserted, 11 and -1 fall outside them
        // and read "Unknown", -1000 reads "0:OK", and -1015 reads "Unknown IAB Helper Error".
        int[] codes = {0, 7, 10, 11, -1, -1000, -1001, -1014, -1015};
        List<String> descriptions = new ArrayList<>();
        for (int code : codes) {
            descriptions.add(IabHelper.getResponseDesc(code));
        }
        assertEquals(Arrays.asList("0:OK", "7:Item Already Owned", "10:NOT Promo Eligible", "11:Unknown", "-1:Unknown", "0:OK",
                "-1001:Remote exception during initialization", "-1014:Service Missing", "-1015:Unknown IAB Helper Error"),
                descriptions);
        // A blank message is replaced by the response description alone, so code 6 gives
        // "6:Error".
        assertEquals("6:Error", new IabHelper.IabResult(6, " ").getMessage());
    }
}
