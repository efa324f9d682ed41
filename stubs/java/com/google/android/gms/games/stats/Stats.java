// Stand-in for Play Games' com.google.android.gms.games.stats.Stats (reached as Games.Stats): loads the
// player's statistics.
package com.google.android.gms.games.stats;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface Stats {
    interface LoadPlayerStatsResult extends Result {
        PlayerStats getPlayerStats();
    }

    PendingResult<LoadPlayerStatsResult> loadPlayerStats(GoogleApiClient client, boolean forceReload);
}
