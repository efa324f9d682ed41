/*
 * Relays Flurry interstitial ad events to native code. Each listener method here is declared
 * native, so fetch, render, display, click, close, app-exit, video-completion and error callbacks
 * go straight to native handlers with the ad object as Flurry supplied it.
 */
package com.drarovex.flurry;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;

public class FlurryAdInterstitialListenerShim implements FlurryAdInterstitialListener {

    @Override
    public native void onFetched(FlurryAdInterstitial flurryAdInterstitial);

    @Override
    public native void onRendered(FlurryAdInterstitial flurryAdInterstitial);

    @Override
    public native void onDisplay(FlurryAdInterstitial flurryAdInterstitial);

    @Override
    public native void onClose(FlurryAdInterstitial flurryAdInterstitial);

    @Override
    public native void onAppExit(FlurryAdInterstitial flurryAdInterstitial);

    @Override
    public native void onClicked(FlurryAdInterstitial flurryAdInterstitial);

    @Override
    public native void onVideoCompleted(FlurryAdInterstitial flurryAdInterstitial);

    /**
     * Error callbacks carry both Flurry's error category and a numeric code, and this class passes
     * both through without reading them.
     */
    @Override
    public native void onError(FlurryAdInterstitial flurryAdInterstitial, FlurryAdErrorType flurryAdErrorType, int errorCode);
}
