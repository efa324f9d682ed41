// Stand-in for Play Games' com.google.android.gms.games.Games: no player is signed in on the host, so
// there is no current account name (null) and loading player stats answers SIGN_IN_REQUIRED, no stats.
package com.google.android.gms.games;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.games.stats.Stats.LoadPlayerStatsResult;

public final class Games {
    public static final com.google.android.gms.games.stats.Stats Stats = new StatsApi();

    private Games() {}

    public static String getCurrentAccountName(GoogleApiClient client) { return null; }

    private static final class StatsApi implements com.google.android.gms.games.stats.Stats {
        @Override public PendingResult<LoadPlayerStatsResult> loadPlayerStats(GoogleApiClient client, boolean forceReload) {
            final Status status = new Status(CommonStatusCodes.SIGN_IN_REQUIRED);
            return new PendingResult<>(new LoadPlayerStatsResult() {
                @Override public Status getStatus() { return status; }

                @Override public PlayerStats getPlayerStats() { return null; }
            });
        }
    }
}
