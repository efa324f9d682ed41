/*
 * Loads the player's statistics through the Games Stats API and reports the result to native code
 * through didLoadPlayerStats.
 */
package com.drarovex.GooglePlayServices;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.games.stats.Stats.LoadPlayerStatsResult;

public class GoogleStats {

    private static final String TAG = "GoogleStats";

    public void loadPlayerStatsShim(GoogleApiClient client, boolean forceReload) {
        // forceReload true asks for fresh data from the server rather than locally cached data.
        PendingResult<LoadPlayerStatsResult> pendingResult = Games.Stats.loadPlayerStats(client, forceReload);

        ResultCallback<LoadPlayerStatsResult> callback = new ResultCallback<LoadPlayerStatsResult>() {
            @Override
            public void onResult(LoadPlayerStatsResult result) {
                Status status = result.getStatus();

                // Three outcomes reach native code: success with stats (wrapped, with the status),
                // success without stats (both arguments null), and failure (null stats with the
                // failure status).
                if (status.isSuccess()){
                    PlayerStats playerStats = result.getPlayerStats();
                    if (playerStats == null) {
                        Log.e(TAG, "The status was a success but PlayerStats was null");
                        didLoadPlayerStats(null, null);
                    } else {
                        GooglePlayerStats googlePlayerStats = new GooglePlayerStats(playerStats);
                        didLoadPlayerStats(googlePlayerStats, status);
                    }
                } else {
                    didLoadPlayerStats(null, status);
                }
            }
        };

        // The callback runs when the load completes; this method returns before that.
        pendingResult.setResultCallback(callback);
    }

    /*
     * The delegate which PlayerStats should be sent to with PlayerStats.
     */
    public native void didLoadPlayerStats(GooglePlayerStats googlePlayerStats, Status status);
}
