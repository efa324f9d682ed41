/*
 * Checks that callbacks from several SDKs are forwarded to the engine. Each handler is called
 * directly or through its SDK, and the recorded engine calls must match one expected string per
 * callback, in call order.
 */
package com.drarovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarovex.Branch.BranchCreateLinkCompletionHandler;
import com.drarovex.Branch.BranchReferalInitCompletionHandler;
import com.drarovex.flurry.FlurryAdInterstitialListenerShim;
import com.drarovex.flurry.FlurryAgentListenerShim;
import com.drarovex.supersonicads.SupersonicAdsEventListener;
import com.facebook.applinks.AppLinkData;
import com.flurry.android.ads.FlurryAdErrorType;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.Engine;

/** Branch (started by BranchApplication), Facebook, Flurry and Supersonic callbacks reach the engine. */
@RunWith(RobolectricTestRunner.class)
public class AttributionHandlersTest {
    @Test
    public void sdkCallbacksReachTheEngine() throws Exception {
        // The assert relies on BranchApplication having set Branch up when VerdeApplication was
        // created and notified its Lifecycle listeners.
        assertTrue(Branch.getInstance().isReferrable());
        // Clears calls recorded during start-up so the list holds exactly these six callbacks.
        Engine.calls.clear();
        // The deferred app-link fetch is expected to answer with null data, as the first expected
        // entry shows.
        AppLinkData.fetchDeferredAppLinkData(RuntimeEnvironment.getApplication(), new AppLinkDataCompletionHandler());
        new BranchReferalInitCompletionHandler().onInitFinished(new JSONObject("{\"+clicked_branch_link\":true}"), null);
        new BranchCreateLinkCompletionHandler().onLinkCreate(null, new BranchError("Trouble creating a URL.", -105));
        new FlurryAgentListenerShim().onSessionStarted();
        new FlurryAdInterstitialListenerShim().onError(null, FlurryAdErrorType.FETCH, 7);
        new SupersonicAdsEventListener().onRVAdCredited(25);
        // List order is call order; a handler that reached the engine twice or not at all fails
        // here.
        assertEquals(Arrays.asList("AppLinkDataCompletionHandler.onDeferredAppLinkDataFetched(null)",
                "BranchReferalInitCompletionHandler.onInitFinished({\"+clicked_branch_link\":true}, null)",
                "BranchCreateLinkCompletionHandler.onLinkCreate(null, Trouble creating a URL.)",
                "FlurryAgentListenerShim.onSessionStarted()",
                "FlurryAdInterstitialListenerShim.onError(null, FETCH, 7)",
                "SupersonicAdsEventListener.onRVAdCredited(25)"), Engine.calls);
    }
}
