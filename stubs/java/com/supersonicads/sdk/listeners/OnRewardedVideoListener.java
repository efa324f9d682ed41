// Stand-in for Supersonic's rewarded-video callbacks (com.supersonicads.sdk.listeners.OnRewardedVideoListener).
package com.supersonicads.sdk.listeners;

import com.supersonicads.sdk.data.AdUnitsReady;

public interface OnRewardedVideoListener {
    void onRVAdCredited(int amount);
    void onRVNoMoreOffers();
    void onRVInitFail(String description);
    void onRVInitSuccess(AdUnitsReady adUnitsReady);
    void onRVAdClosed();
    void onRVGeneric(String eventType, String description);
}
