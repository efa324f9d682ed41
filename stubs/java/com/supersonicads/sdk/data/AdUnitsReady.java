// Stand-in for Supersonic's rewarded-video availability report (com.supersonicads.sdk.data.AdUnitsReady).
package com.supersonicads.sdk.data;

public class AdUnitsReady {
    public AdUnitsReady() {}
}
