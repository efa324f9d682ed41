// Stand-in for a Flurry interstitial ad (com.flurry.android.ads.FlurryAdInterstitial): keeps its ad space.
package com.flurry.android.ads;

import android.content.Context;

public class FlurryAdInterstitial {
    private final String adSpace;

    public FlurryAdInterstitial(Context context, String adSpace) { this.adSpace = adSpace; }

}
