// Stand-in for Play Games' com.google.android.gms.games.Games: the current account name is the email of
// the account signed in on the device (GoogleSignIn; null while nobody is). The host has no Play Games
// server, so loading player stats answers SIGN_IN_REQUIRED with no stats, unless test code answers for
// the server through Games.TestServer.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.games.stats.Stats.LoadPlayerStatsResult;

public final class Games {
    public static final com.google.android.gms.games.stats.Stats Stats = new StatsApi();

    private Games() {}

    public static String getCurrentAccountName(GoogleApiClient client) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(client.getContext());
        return account != null ? account.getEmail() : null;
    }

    /** Only test code uses this: it gives the answer to the next player stats load, once. */
    public static final class TestServer {
        static Status nextStatus;
        static PlayerStats nextStats;

        private TestServer() {}

        public static synchronized void answerNextPlayerStats(Status status, PlayerStats stats) {
            nextStatus = status;
            nextStats = stats;
        }
    }

    private static final class StatsApi implements com.google.android.gms.games.stats.Stats {
        @Override public PendingResult<LoadPlayerStatsResult> loadPlayerStats(GoogleApiClient client, boolean forceReload) {
            final Status status;
            final PlayerStats stats;
            synchronized (TestServer.class) {
                status = TestServer.nextStatus != null ? TestServer.nextStatus : new Status(CommonStatusCodes.SIGN_IN_REQUIRED);
                stats = TestServer.nextStats;
                TestServer.nextStatus = null;
                TestServer.nextStats = null;
            }
            return new PendingResult<>(new LoadPlayerStatsResult() {
                @Override public Status getStatus() { return status; }

                @Override public PlayerStats getPlayerStats() { return stats; }
            });
        }
    }
}
