// Stand-in for the stats the Play Games server gives for a signed-in player it has recorded no play for
// (see Games): no sessions and no purchases, so the session length, churn, high-spender and spend
// probabilities, percentiles and 28-day spend are all 0, as are the session and purchase counts, and the
// days since last played are -1 (never played). Its bundle is empty; it is its own frozen copy and stays
// valid.
package com.google.android.gms.games.stats;

import android.os.Bundle;
import android.os.Parcel;

public final class UnplayedPlayerStats implements PlayerStats {
    @Override public float getAverageSessionLength() { return 0f; }

    @Override public float getChurnProbability() { return 0f; }

    @Override public int getDaysSinceLastPlayed() { return -1; }

    @Override public float getHighSpenderProbability() { return 0f; }

    @Override public int getNumberOfPurchases() { return 0; }

    @Override public int getNumberOfSessions() { return 0; }

    @Override public float getSessionPercentile() { return 0f; }

    @Override public float getSpendPercentile() { return 0f; }

    @Override public float getSpendProbability() { return 0f; }

    @Override public float getTotalSpendNext28Days() { return 0f; }

    @Override public Bundle zzcn() { return new Bundle(); }

    @Override public PlayerStats freeze() { return this; }

    @Override public boolean isDataValid() { return true; }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(getAverageSessionLength());
        dest.writeFloat(getChurnProbability());
        dest.writeInt(getDaysSinceLastPlayed());
        dest.writeFloat(getHighSpenderProbability());
        dest.writeInt(getNumberOfPurchases());
        dest.writeInt(getNumberOfSessions());
        dest.writeFloat(getSessionPercentile());
        dest.writeFloat(getSpendPercentile());
        dest.writeFloat(getSpendProbability());
        dest.writeFloat(getTotalSpendNext28Days());
    }
}
