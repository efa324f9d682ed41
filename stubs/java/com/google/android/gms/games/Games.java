// Stand-in for Play Games' com.google.android.gms.games.Games: the current account name is the email of
// the account signed in on the device (GoogleSignIn; null while nobody is). The host has no Play Games
// server; loading player stats answers as one that has recorded no play: SIGN_IN_REQUIRED with no stats
// while nobody is signed in, else SUCCESS with UnplayedPlayerStats.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.games.stats.UnplayedPlayerStats;
import com.google.android.gms.games.stats.Stats.LoadPlayerStatsResult;

public final class Games {
    public static final com.google.android.gms.games.stats.Stats Stats = new StatsApi();

    private Games() {}

    public static String getCurrentAccountName(GoogleApiClient client) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(client.getContext());
        return account != null ? account.getEmail() : null;
    }

    private static final class StatsApi implements com.google.android.gms.games.stats.Stats {
        @Override public PendingResult<LoadPlayerStatsResult> loadPlayerStats(GoogleApiClient client, boolean forceReload) {
            final boolean signedIn = GoogleSignIn.getLastSignedInAccount(client.getContext()) != null;
            final Status status = new Status(signedIn ? CommonStatusCodes.SUCCESS : CommonStatusCodes.SIGN_IN_REQUIRED);
            final PlayerStats stats = signedIn ? new UnplayedPlayerStats() : null;
            return new PendingResult<>(new LoadPlayerStatsResult() {
                @Override public Status getStatus() { return status; }

                @Override public PlayerStats getPlayerStats() { return stats; }
            });
        }
    }
}
