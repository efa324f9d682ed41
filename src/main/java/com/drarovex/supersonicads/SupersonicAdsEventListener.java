/*
 * Relays the Supersonic SDK's rewarded-video events to native handlers. Every listener method is
 * native, including credited amounts, init success or failure, and generic event type/description
 * pairs.
 */
package com.drarovex.supersonicads;

import com.supersonicads.sdk.data.AdUnitsReady;
import com.supersonicads.sdk.listeners.OnRewardedVideoListener;

public class SupersonicAdsEventListener implements OnRewardedVideoListener
{
    public native void onRVAdCredited(int amount);

    public native void onRVNoMoreOffers();

    public native void onRVInitFail(String description);

    public native void onRVInitSuccess(AdUnitsReady adUnitsReady);

    public native void onRVAdClosed();

    public native void onRVGeneric(String eventType, String description);
}
