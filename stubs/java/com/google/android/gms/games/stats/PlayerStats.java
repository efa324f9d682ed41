// Stand-in for Play Games' com.google.android.gms.games.stats.PlayerStats: a signed-in player's
// statistics (the host has none of its own; see Games).
package com.google.android.gms.games.stats;

import android.os.Bundle;
import android.os.Parcelable;

import com.google.android.gms.common.data.Freezable;

public interface PlayerStats extends Freezable<PlayerStats>, Parcelable {
    float getAverageSessionLength();

    float getChurnProbability();

    int getDaysSinceLastPlayed();

    float getHighSpenderProbability();

    int getNumberOfPurchases();

    int getNumberOfSessions();

    float getSessionPercentile();

    float getSpendPercentile();

    float getSpendProbability();

    float getTotalSpendNext28Days();

    Bundle zzcn();
}
