/*
 * Exercises the sign-in bridge: GIDSignInShim, an activity the engine starts to sign in or out,
 * along with AuthenticationChecker and GoogleStats. Each test builds VerdeActivity first and then
 * clears Engine.calls, so only calls made by the test are checked. startShim follows the real
 * path: the static startActivity call asks the game activity to start the shim, and the test
 * builds the shim from that intent and idles the main looper. Results come back through
 * onActivityResult into nativeDidSignInForUser, and the signed-in account stays cached in
 * GoogleSignIn until the after-hook resets it.
 */
package com.drarovex.GooglePlayServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.drarovex.activity.R;
import com.drarovex.activity.VerdeActivity;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    /**
     * Account returned in each successful sign-in result; its toString appears inside the expected
     * engine call.
     */
    private static final GoogleSignInAccount ACCOUNT = new GoogleSignInAccount("7", "ann@example.com", "Ann", "t");
    /**
     * Status text the engine receives when no account is available.
     */
    private static final String NOT_SIGNED_IN = "Status{statusCode=SIGN_IN_REQUIRED, resolution=null}";

    private VerdeActivity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(VerdeActivity.class).setup().get();
        Engine.calls.clear();
    }

    @After
    public void forgetAccount() {
        GoogleSignIn.setLastSignedInAccount(null); // the stand-in device outlives the test
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent accountResult() {
        // Builds the result data a sign-in activity hands back, with the account under the extra
        // key the sign-in library reads.
        return new Intent().putExtra("googleSignInAccount", ACCOUNT);
    }

    /** The engine's call, then Android starting the shim it asked for. */
    private GIDSignInShim startShim(boolean signOut) {
        GIDSignInShim.startActivity(signOut);
        Intent intent = shadowOf(game).getNextStartedActivity();
        // The shim must be started from the game activity; clearing the queue afterwards keeps
        // later checks on the game from seeing this start.
        assertEquals(GIDSignInShim.class.getName(), intent.getComponent().getClassName());
        shadowOf(game).clearNextStartedActivities();
        // setup takes the shim through create, start and resume, and the idle runs what it posted,
        // so by return it has launched sign-in, reported a cached account or signed out.
        GIDSignInShim shim = Robolectric.buildActivity(GIDSignInShim.class, intent).setup().get();
        idle();
        return shim;
    }

    @Test
    public void signInReportsAccountThenCachedSignInIsReportedThenSignOutFinishes() {
        GIDSignInShim shim = startShim(false);
        ShadowActivity.IntentForResult signIn = shadowOf(shim).getNextStartedActivityForResult();
        // The sign-in request must use request code 9001 and carry the server client id from
        // resources.
        assertEquals(9001, signIn.requestCode);
        assertEquals(game.getString(R.string.server_client_id), signIn.intent.getStringExtra("serverClientId"));
        assertFalse(shim.isFinishing());
        // A successful result reports the account with a null status and finishes the shim.
        shadowOf(shim).receiveResult(signIn.intent, Activity.RESULT_OK, accountResult());
        List<String> signedIn = List.of("GIDSignInShim.nativeDidSignInForUser(" + ACCOUNT + ", null)");
        assertEquals(signedIn, Engine.calls);
        assertTrue(shim.isFinishing());

        Engine.calls.clear();
        // A second sign-in finds the cached account, so no activity is started and the same call
        // is made at once.
        shim = startShim(false);
        assertNull(shadowOf(shim).getNextStartedActivity());
        assertEquals(signedIn, Engine.calls);
        assertTrue(shim.isFinishing());

        Engine.calls.clear();
        // Sign-out reports nothing to the engine and clears the cached account.
        shim = startShim(true);
        assertTrue(shim.isFinishing());
        assertEquals(List.of(), Engine.calls);
        assertNull(GoogleSignIn.getLastSignedInAccount(game));
    }

    @Test
    public void failedSignInReportsStatusOtherResultsAreIgnoredConnectionFailureFinishesSilently() {
        GIDSignInShim shim = startShim(false);
        ShadowActivity.IntentForResult signIn = shadowOf(shim).getNextStartedActivityForResult();
        // A result with a different request code is ignored: nothing is reported and the shim
        // stays open.
        shim.onActivityResult(1, Activity.RESULT_OK, accountResult());
        assertFalse(shim.isFinishing());
        // A cancelled result with no data is reported as a null account with the sign-in-required
        // status.
        shadowOf(shim).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("GIDSignInShim.nativeDidSignInForUser(null, " + NOT_SIGNED_IN + ")"), Engine.calls);
        assertTrue(shim.isFinishing());

        Engine.calls.clear();
        shim = startShim(false);
        // A failed connection finishes the shim without any engine call.
        shim.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        assertTrue(shim.isFinishing());
        assertEquals(List.of(), Engine.calls);
    }

    @Test
    public void loggedInOnlyWithAccountOnConnectedClient() {
        // isLoggedIn is false for a null client, for a connected client with no account and after
        // disconnecting; it is true only for a connected client that has an account.
        assertFalse(AuthenticationChecker.isLoggedIn(null));
        GoogleApiClient client = new GoogleApiClient.Builder(game).build();
        client.connect();
        idle();
        assertFalse(AuthenticationChecker.isLoggedIn(client));
        // Reading an account result is what makes an account known to the client here.
        Auth.GoogleSignInApi.getSignInResultFromIntent(accountResult());
        assertTrue(AuthenticationChecker.isLoggedIn(client));
        client.disconnect();
        assertFalse(AuthenticationChecker.isLoggedIn(client));
    }

    @Test
    public void playerStatsReachEngineWrappedOnceSignedInElseSignInRequired() {
        GoogleApiClient client = new GoogleApiClient.Builder(game).build();
        GoogleStats googleStats = new GoogleStats();
        // Before any sign-in, the load answers once the looper runs, with null stats and the
        // sign-in-required status.
        googleStats.loadPlayerStatsShim(client, true);
        idle();
        assertEquals(List.of("GoogleStats.didLoadPlayerStats(null, " + NOT_SIGNED_IN + ")"), Engine.calls);
        GIDSignInShim shim = startShim(false);
        // Signing in through the shim is what lets the later load succeed.
        shadowOf(shim).receiveResult(shadowOf(shim).getNextStartedActivityForResult().intent, Activity.RESULT_OK, accountResult());
        Engine.calls.clear();
        googleStats.loadPlayerStatsShim(client, false);
        idle();
        assertEquals(1, Engine.calls.size());
        // The stats arrive wrapped in a GooglePlayerStats object, matched by class name because
        // its hash suffix varies, with a SUCCESS status.
        assertTrue(Engine.calls.get(0), Engine.calls.get(0).matches(
                "GoogleStats\\.didLoadPlayerStats\\(com\\.drarovex\\.GooglePlayServices\\.GooglePlayerStats@\\w+, "
                        + "Status\\{statusCode=SUCCESS, resolution=null\\}\\)"));
    }
}
